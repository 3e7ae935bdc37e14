/*
 * Launches the game with a VIEW intent that carries an app link bundle, then checks that
 * inviteCheck answers the link's target_url.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

/** The game launched through an app link. */
public class AppLinkTest extends GameTestBase {

    @Override
    Intent launchIntent() {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.com/invite?from=7");
        // The app link is put as a bundle extra, not as the intent's data URI.
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink);
    }

    @Test
    public void inviteCheckGivesTheAppLinkTarget() throws Exception {
        LuaCall.inviteCheck(1);
        idle();
        assertEquals("https://example.com/invite?from=7", answer(1));
    }
}
