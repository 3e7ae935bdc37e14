package main.org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches GameBase under Robolectric, the Android host here, and plays the Lua side.
 * Each line of standard input is one Lua call, "name arg...": an int where LuaCall's parameter is
 * an int, and the last text parameter takes the rest of the line. It prints what Lua gets (the
 * bridge stand-in prints "lua 3 <- text"), what a call returns and each activity the app starts.
 * After the last line it waits up to WAIT_MILLIS for the Lua ids given to be released, then
 * closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final long WAIT_MILLIS = 10000;
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The phone's part: external storage mounted, the manifest's permissions granted, and
     * billingService installed as the Play Store's billing service.
     */
    public static void preparePhone(IBinder billingService) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", service.serviceInfo.name), billingService);
    }

    /** Runs the app's main looper and prints each activity the app started. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started " + started.getAction() + " " + started.getDataString() + " "
                    + started.getComponent() + " " + started.getExtras());
        }
    }

    @Test
    public void play() throws Exception {
        preparePhone(new PlayStoreBillingService());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<GameBase> game = Robolectric.buildActivity(GameBase.class, launch).setup();
        settle();
        List<Integer> luaIds = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                call(line.trim(), luaIds);
                settle();
            }
        }
        for (long end = System.nanoTime() + WAIT_MILLIS * 1000000; !released(luaIds)
                && System.nanoTime() < end; ) {
            Thread.sleep(100);
            settle();
        }
        game.pause().stop().destroy();
        settle();
        System.out.println("closed");
    }

    static void call(String line, List<Integer> luaIds) throws Exception {
        String[] nameAndRest = line.split("\\s+", 2);
        for (Method method : LuaCall.class.getMethods()) {
            if (method.getName().equals(nameAndRest[0]) && method.getDeclaringClass() == LuaCall.class) {
                Object[] args = parseArgs(method.getParameters(), nameAndRest.length > 1 ? nameAndRest[1] : "");
                for (int i = 0; i < args.length; i++) {
                    if (method.getParameters()[i].getName().equals("luaFunctionId")) {
                        luaIds.add((Integer) args[i]);
                    }
                }
                Object returned = method.invoke(null, args);
                if (method.getReturnType() != void.class) {
                    System.out.println(method.getName() + " -> " + returned);
                }
                return;
            }
        }
        System.out.println("unknown call: " + nameAndRest[0]);
    }

    /** Ints after the last text parameter are read from the end of the line, the others from its start. */
    static Object[] parseArgs(Parameter[] params, String rest) {
        Object[] args = new Object[params.length];
        int lastText = -1;
        for (int i = 0; i < params.length; i++) {
            if (params[i].getType() == String.class) lastText = i;
        }
        for (int i = params.length - 1; i > lastText; i--) {
            rest = rest.trim();
            int cut = rest.lastIndexOf(' ');
            args[i] = Integer.parseInt(rest.substring(cut + 1));
            rest = cut < 0 ? "" : rest.substring(0, cut);
        }
        for (int i = 0; i < lastText; i++) {
            String[] parts = rest.trim().split("\\s+", 2);
            args[i] = params[i].getType() == int.class ? (Object) Integer.parseInt(parts[0]) : parts[0];
            rest = parts.length > 1 ? parts[1] : "";
        }
        if (lastText >= 0) args[lastText] = rest.trim();
        return args;
    }

    /** True when each Lua id given has been released as often as it was given. */
    static boolean released(List<Integer> luaIds) {
        for (Integer id : luaIds) {
            if (Collections.frequency(Cocos2dxLuaJavaBridge.CALLS, "lua " + id + " released")
                    < Collections.frequency(luaIds, id)) {
                return false;
            }
        }
        return true;
    }
}
