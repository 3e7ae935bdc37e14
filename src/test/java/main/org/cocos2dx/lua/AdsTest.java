/*
 * Starts rewarded videos through LuaCall and checks the value each Lua id receives: "0" for a
 * rewarded view and "-1" for no ad or no reward. The tests cover a second AdMob view after the
 * first, a view with the AdMob ad destroyed, a video closed before onRewarded, and a Unity video.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import main.org.cocos2dx.functions.Admob;

import org.junit.Test;

/** Rewarded videos through AdMob and Unity. */
public class AdsTest extends GameTestBase {

    @Test
    public void admobVideoRewardsAndAnotherIsLoaded() throws Exception {
        LuaCall.lookAdmob(1);
        idle();
        assertEquals("0", answer(1));
        LuaCall.lookAdmob(2);
        idle();
        // A second view also succeeds, so a new ad was ready after the first one.
        assertEquals("0", answer(2));
    }

    @Test
    public void admobWithNoAdLoadedAnswersMinus1AndLoadsOne() throws Exception {
        // With the ad destroyed, the first request answers "-1" and the next one still gets an ad.
        game.mAd.Destroy();
        LuaCall.lookAdmob(3);
        idle();
        assertEquals("-1", answer(3));
        LuaCall.lookAdmob(4);
        idle();
        assertEquals("0", answer(4));
    }

    @Test
    public void admobVideoClosedBeforeItsRewardAnswersMinus1() throws Exception {
        // The ad and its listener are private fields of Admob, read through reflection.
        Field ad = Admob.class.getDeclaredField("mRewardedVideoAd");
        Field listener = Admob.class.getDeclaredField("mAdmobListener");
        ad.setAccessible(true);
        listener.setAccessible(true);
        RewardedVideoAdListener admob = (RewardedVideoAdListener) listener.get(game.mAd);
        // The user closes the video early, so the ad gives no reward.
        ((RewardedVideoAd) ad.get(game.mAd)).setRewardedVideoAdListener((RewardedVideoAdListener) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RewardedVideoAdListener.class},
                        (proxy, method, args) -> method.getName().equals("onRewarded") ? null : method.invoke(admob, args)));
        // With onRewarded swallowed by the proxy, the view ends without a reward.
        LuaCall.lookAdmob(6);
        idle();
        assertEquals("-1", answer(6));
    }

    @Test
    public void unityVideoCompletes() throws Exception {
        LuaCall.lookUnity(5);
        idle();
        assertEquals("0", answer(5));
    }
}
