/*
 * Starts Facebook sign-in, sharing and invites through LuaCall, catches the FacebookActivity each
 * one opens, and feeds back a made-up result through the shadow activity. The test then checks
 * what the Lua id received. Most results are built with NativeProtocol, as the SDK expects. The
 * two remaining tests show that a photo share without a sign-in or the Facebook app, and an invite
 * list that is not a JSON array, both end without opening a screen.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Facebook sign-in, share and invites; the dialogs' results come back as activity results. */
public class FacebookTest extends GameTestBase {

    /** Runs what LuaCall posted; the Facebook screen it opened must be for requestCode. */
    IntentForResult facebookScreen(int requestCode) {
        // The LuaCall job is only posted, so the looper must run before the screen exists.
        idle();
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", screen.intent.getComponent().getClassName());
        assertEquals(requestCode, screen.requestCode);
        return screen;
    }

    static void signIn() {
        // Sets a current access token, so the SDK treats the user as signed in.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "000000000000000", "42",
                null, null, null, null, null, null));
    }

    @Test
    public void loginCanceledAnswersUserCancel() throws Exception {
        LuaCall.facebookLogin(1);
        IntentForResult screen = facebookScreen(64206);
        // A canceled login returns no data at all.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("User Cancel", answer(1));
    }

    @Test
    public void logoutForgetsTheToken() {
        signIn();
        LuaCall.facebookLogout();
        idle();
        // Logging out must clear the SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void shareCanceledAnswersUserCancel() throws Exception {
        LuaCall.shareFaceBook("https://example.com/game", 1, 2);
        IntentForResult screen = facebookScreen(10010);
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, NativeProtocol
                .createProtocolResultIntent(screen.intent, null, new FacebookOperationCanceledException()));
        assertEquals("USER CANCEL", answer(2));
    }

    @Test
    public void photoShareGivesAMediaUrlTheAppProvides() throws Exception {
        signIn();
        LuaCall.shareFaceBook(photo().getPath(), 2, 5);
        IntentForResult screen = facebookScreen(10010);
        Bundle params = screen.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        // The photo is passed as a content URI; its authority must resolve to a content provider
        // registered on the phone, so the Facebook app could read the file.
        Uri media = Uri.parse(params.getStringArray("media")[0]);
        assertNotNull(game.getPackageManager().resolveContentProvider(media.getAuthority(), 0));
        Bundle results = new Bundle();
        // A "post" completion gesture marks the share as done.
        results.putString("completionGesture", "post");
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(screen.intent, results, null));
        assertEquals("SUCCESS", answer(5));
    }

    @Test
    public void photoShareThatCannotShowAnswersTheError() throws Exception {
        // Signed out and without the Facebook app, the share dialog cannot show a photo.
        AccessToken.setCurrentAccessToken(null);
        LuaCall.shareFaceBook(photo().getPath(), 2, 6);
        idle();
        // No screen opens; the failure text comes straight back to the Lua id.
        assertEquals("The share dialog cannot show a photo", answer(6));
    }

    @Test
    public void inviteAnswersTheRequestAndItsRecipients() throws Exception {
        LuaCall.inviteFriends("[\"11\",\"12\"]", 3);
        IntentForResult screen = facebookScreen(64210);
        Bundle results = new Bundle();
        results.putString("request", "r7");
        results.putString("to[0]", "11");
        results.putString("to[1]", "12");
        // The results go under RESULT_ARGS of a copy of the request intent, so the SDK matches
        // them to the open request.
        Intent data = new Intent(screen.intent).putExtra("com.facebook.platform.protocol.RESULT_ARGS", results);
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, data);
        JSONObject invite = new JSONObject(answer(3));
        assertEquals("r7", invite.getString("result_id"));
        // The recipients are collected from the to[i] keys into invite_list, in index order.
        assertEquals("[\"11\",\"12\"]", invite.getJSONArray("invite_list").toString());
    }

    @Test
    public void inviteWithTextThatIsNoJsonArrayReleasesTheLuaId() throws Exception {
        LuaCall.inviteFriends("11,12", 4);
        idle();
        // A null answer means the id was released without a value, and the assertion after it
        // shows no screen was opened.
        assertNull(answer(4));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
