package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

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
        assertEquals("0", answer(2));
    }

    @Test
    public void admobWithNoAdLoadedAnswersMinus1AndLoadsOne() throws Exception {
        game.mAd.Destroy();
        LuaCall.lookAdmob(3);
        idle();
        assertEquals("-1", answer(3));
        LuaCall.lookAdmob(4);
        idle();
        assertEquals("0", answer(4));
    }

    @Test
    public void unityVideoCompletes() throws Exception {
        LuaCall.lookUnity(5);
        idle();
        assertEquals("0", answer(5));
    }
}
