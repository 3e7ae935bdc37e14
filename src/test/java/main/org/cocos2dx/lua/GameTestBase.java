/*
 * Base for the Robolectric tests. Before each test it clears the recorded bridge calls, prepares
 * the phone with the billing binder a subclass may supply, launches GameBase with the intent a
 * subclass may supply, and runs the main looper's queued work. A test starts a job through LuaCall
 * and reads the result with answer, which scans Cocos2dxLuaJavaBridge.CALLS for the value given to
 * a Lua id and that id's release. serve and photo supply a local HTTP server and an image file,
 * and every server is stopped after its test.
 */
package main.org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches GameBase on a prepared phone, as the start does, and reads what Lua gets. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    ActivityController<GameBase> controller;
    GameBase game;

    /**
     * Overridden by BillingTest to control purchases; the default is the base
     * PlayStoreBillingService.
     */
    IBinder billingService() {
        return new PlayStoreBillingService();
    }

    /**
     * Overridden by AppLinkTest to launch with an app link.
     */
    Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN);
    }

    @Before
    public void launch() throws Exception {
        // Clearing the calls keeps answers recorded by an earlier test from matching the same Lua
        // id.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        // The phone is prepared before the activity is built, so the launch sees the binder this
        // test supplies.
        Start.preparePhone(billingService());
        controller = Robolectric.buildActivity(GameBase.class, launchIntent()).setup();
        game = controller.get();
        idle();
    }

    /** Request bodies the server below received. */
    final List<byte[]> received = new CopyOnWriteArrayList<>();
    /**
     * Thread-safe lists, because each server's handler runs on the server's own thread.
     */
    final List<HttpServer> servers = new CopyOnWriteArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    /** A server on 127.0.0.1 that answers each request with status and body; gives its url. */
    String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestBody().readAllBytes());
            // The length sent is the string's character count, which equals the byte count for the
            // ASCII bodies the tests use.
            exchange.sendResponseHeaders(status, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A small JPEG in the app's files folder. */
    File photo() throws Exception {
        File file = new File(game.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Produces a 64 by 64 bitmap compressed as JPEG at quality 90.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void idle() {
        // Runs every task queued on the main looper, including those that LuaCall posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for Lua id to be released; what it got then, or null if it got nothing. */
    static String answer(int id) throws InterruptedException {
        // Polls up to 100 times at 100 ms, running the looper between polls, so work that posts
        // back from another thread is delivered.
        for (int i = 0; i < 100 && !Cocos2dxLuaJavaBridge.CALLS.contains("lua " + id + " released"); i++) {
            Thread.sleep(100);
            idle();
        }
        String got = null;
        // Keeps the last value given to the id before its release and returns it at the first
        // release entry, or null when none came first. Example: "lua 3 <- a", "lua 3 <- b", "lua 3
        // released" gives "b".
        for (String call : Cocos2dxLuaJavaBridge.CALLS) {
            if (call.equals("lua " + id + " released")) {
                return got;
            } else if (call.startsWith("lua " + id + " <- ")) {
                got = call.substring(("lua " + id + " <- ").length());
            }
        }
        throw new AssertionError("Lua function " + id + " was not released: " + Cocos2dxLuaJavaBridge.CALLS);
    }
}
