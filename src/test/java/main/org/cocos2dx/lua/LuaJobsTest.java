/*
 * Starts each Lua job through LuaCall and checks its visible effect. The effects checked are the
 * vibration pattern, the MAC and system info, random ids, passwords stored in two files on
 * external storage, statistics, downloads from a local server, and the intents opened for web
 * pages, SMS and sharing. Jobs with an answer are read through answer, jobs that open screens
 * through started, and the rest through shadows or library state.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/** The jobs that need no answer from the phone, each started through LuaCall. */
public class LuaJobsTest extends GameTestBase {

    @Test
    public void vibratePlaysThePattern() {
        // A 500 argument is expected to give a two-pulse pattern of 100 off and 400 on, repeated
        // twice.
        LuaCall.vibrate(500);
        idle();
        assertArrayEquals(new long[] {100, 400, 100, 400},
                shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void getMacGivesTheWifiMac() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // GetMacFunction.getMac reads the MAC from the Wi-Fi connection info, so the shadow's
        // connection info is set first.
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        assertEquals("02:11:22:33:44:55", LuaCall.getMac());
    }

    @Test
    public void getSystemInfoGivesModelMakerAndVersion() throws Exception {
        JSONObject info = new JSONObject(LuaCall.getSystemInfo());
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(android.os.Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("version"));
    }

    @Test
    public void getUUidGivesARandomUuid() throws Exception {
        LuaCall.getUUid(1);
        LuaCall.getUUid(2);
        idle();
        String first = answer(1);
        // Lowercase hexadecimal in groups of 8, 4, 4, 4 and 12, joined by dashes; two calls must
        // not repeat.
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertFalse(first.equals(answer(2)));
    }

    @Test
    public void savedPasswordIsGivenBack() throws Exception {
        // The arguments are two folders and a file name for each, under external storage.
        LuaCall.initPasswordPath("/dice/a/", "/dice/b/", "p1", "p2");
        LuaCall.savePassword("secret");
        LuaCall.getPassword(3);
        idle();
        assertEquals("secret", answer(3));
        File sd = Environment.getExternalStorageDirectory();
        // The password is expected in the second folder's file.
        assertEquals("secret", Files.readString(new File(sd, "dice/b/p2").toPath()));
    }

    @Test
    public void passwordFallsBackToFile2AndEmptyWhenNone() throws Exception {
        // With neither file present, the answer is an empty string.
        LuaCall.initPasswordPath("/one/", "/two/", "p1", "p2");
        LuaCall.getPassword(4);
        idle();
        assertEquals("", answer(4));
        File sd = Environment.getExternalStorageDirectory();
        // Once the second file holds a value, it is given back and copied into the first file as
        // well.
        Files.writeString(new File(sd, "two/p2").toPath(), "kept");
        LuaCall.getPassword(5);
        idle();
        assertEquals("kept", answer(5));
        assertEquals("kept", Files.readString(new File(sd, "one/p1").toPath()));
    }

    @Test
    public void statisticsAreReported() throws Exception {
        // An event with an empty second argument is recorded without parameters; a non-empty one
        // is recorded as a name parameter.
        LuaCall.reportCustomEvent("login", "");
        LuaCall.reportCustomEvent("game", "win");
        LuaCall.reportUserId("u42");
        LuaCall.getMTAMid(6);
        idle();
        assertTrue(StatService.EVENTS.contains("login"));
        assertTrue(StatService.EVENTS.contains("game {name=win}"));
        assertEquals("u42", StatConfig.customUserId);
        // The answer must be the id that StatConfig reports for the game.
        assertEquals(StatConfig.getMid(game), answer(6));
    }

    @Test
    public void downloadSavesTheFile() throws Exception {
        String url = serve(200, "image bytes");
        // The nested folders do not exist yet; FileDownload creates them before writing.
        File path = new File(game.getFilesDir(), "new/dir/head.png");
        LuaCall.downLoadImage(url, path.getPath(), 7);
        idle();
        // "1" for a saved file, "-1" for a failure, as the next test shows.
        assertEquals("1", answer(7));
        assertEquals("image bytes", Files.readString(path.toPath()));
    }

    @Test
    public void downloadThatGets404AnswersMinus1() throws Exception {
        String url = serve(404, "missing");
        File path = new File(game.getFilesDir(), "missing.png");
        LuaCall.downLoadImage(url, path.getPath(), 8);
        idle();
        assertEquals("-1", answer(8));
        // No file is left, because FileDownload returns on a non-200 status before creating it.
        assertFalse(path.exists());
    }

    /** Runs what LuaCall posted and gives the activity it started. */
    Intent started() {
        idle();
        // Runs what LuaCall posted and takes the next activity started, or null when there is
        // none.
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void pagesOpenWithViewIntents() {
        LuaCall.goToWeb("https://example.com/a");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/a", web.getDataString());
        // No component, so the phone chooses any app that can view the link.
        assertNull(web.getComponent());
        LuaCall.goToBrowser("https://example.com/b");
        Intent browser = started();
        assertEquals("https://example.com/b", browser.getDataString());
        // goToBrowser targets the platform browser package by default.
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        LuaCall.goToGooglePlay();
        Intent market = started();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.beltavia.dice", market.getDataString());
        // A phone whose only browser is another app's.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.other.browser";
        other.activityInfo.name = "org.other.browser.Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/c")), other);
        // With activity checking on, only the registered other browser resolves, and goToBrowser
        // then sends the intent without a component.
        shadowOf(game.getApplication()).checkActivities(true);
        LuaCall.goToBrowser("https://example.com/c");
        Intent otherBrowser = started();
        assertEquals("https://example.com/c", otherBrowser.getDataString());
        assertNull(otherBrowser.getComponent());
    }

    @Test
    public void smsAndShareTextOpenTheirApps() {
        LuaCall.goToSms("12345", "come and play");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:12345", sms.getDataString());
        // The text is passed in the sms_body extra of a SENDTO intent.
        assertEquals("come and play", sms.getStringExtra("sms_body"));
        LuaCall.shareToFriend("my text");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text intent is wrapped in a chooser, so the user picks the app.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("my text", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteCheckWithoutAppLinkAnswersMinus1() throws Exception {
        LuaCall.inviteCheck(9);
        idle();
        // Without an app link in the launch intent, inviteCheck answers "-1"; AppLinkTest covers
        // the case with one.
        assertEquals("-1", answer(9));
    }
}
