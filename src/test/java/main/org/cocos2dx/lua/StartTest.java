/*
 * Checks that launching GameBase builds each SDK wrapper, starts MTA and sets itself as
 * g_activity. Also checks that the lifecycle reaches the rewarded-video ad and the billing
 * connection.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.tencent.stat.StatService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {

    @Test
    public void launchCreatesEachSdkWrapperAndStartsMta() {
        assertNotNull(game.mPay);
        assertNotNull(game.mAd);
        assertNotNull(game.mFb);
        assertNotNull(game.mFbShare);
        assertNotNull(game.mFbInvite);
        assertNotNull(game.mUnity);
        assertTrue(game.mtaInit);
        assertTrue(StatService.EVENTS.contains("onCreate "));
        assertEquals(game, GameBase.g_activity);
    }

    @Test
    public void pauseResumeAndCloseReachAdsAndBilling() {
        controller.pause().resume().pause().stop().destroy();
        // The chain pauses twice, so exactly two "pause" logs are expected.
        assertEquals(2, ShadowLog.getLogsForTag("RewardedVideoAd").stream()
                .filter(log -> log.msg.equals("pause")).count());
        assertTrue(ShadowLog.getLogsForTag("RewardedVideoAd").stream()
                .anyMatch(log -> log.msg.equals("destroy")));
        // Destroying the activity must leave exactly one unbound service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
