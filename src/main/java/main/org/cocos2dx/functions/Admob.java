/*
 * Wraps the rewarded video ad API for Lua callers. InitAdmob must run first: it initializes ads
 * with APP_ID, takes the rewarded video instance, registers the inner listener and starts a load.
 * showRewardedVideo stores the Lua callback id in a static field, and the listener later answers
 * that id on the GL thread with "0" or "-1" and releases it. The rewarded flag is shared by
 * showRewardedVideo and the listener, and it decides whether closing the video counts as a
 * failure. onPause, onResume and Destroy pass the activity lifecycle on to the ad instance.
 */
package main.org.cocos2dx.functions;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import main.org.cocos2dx.lua.AppActivity;
import main.org.cocos2dx.lua.GameBase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Admob {
    AppActivity mApp;
    static final String TAG = "admob";
    /**
     * Both ids are read from GameBase string resources when the object is constructed, before
     * InitAdmob runs.
     */
    String AD_UNIT_ID=GameBase.getResourceString("AD_UNIT_ID");
    String APP_ID=GameBase.getResourceString("APP_ID");
    private static final String TEST_AD_UNIT_ID="ca-app-pub-3940256099942544/5224354917";
    int loadCount=0 ;
    /**
     * This field is static, so only one callback is pending at a time. A second show call made
     * before the first is answered overwrites it, and this class then neither calls nor releases
     * the earlier id.
     */
    static int mLuaFunctionId;
    /**
     * Whether the video shown last gave its reward; it is closed without one otherwise.
     */
    boolean rewarded;
    private RewardedVideoAd mRewardedVideoAd;

    AdmobListener mAdmobListener;
    /**
     * Call this before any other method, because mApp and mRewardedVideoAd stay null until it
     * runs.
     */
    public void InitAdmob(AppActivity ctx)
    {
        mApp=ctx;
        Log.i(TAG,AD_UNIT_ID+APP_ID);
        mAdmobListener=new AdmobListener();
        MobileAds.initialize(mApp, APP_ID);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mApp);
        mRewardedVideoAd.setRewardedVideoAdListener(mAdmobListener);
        loadRewardedVideoAd();
    }

    /**
     * Loading is skipped while an ad is already loaded, so the calls from show and close don't
     * request a second ad while one is ready.
     */
    public void loadRewardedVideoAd() {
        if(!mRewardedVideoAd.isLoaded()) {
            Log.i("Admob","i am go to load ad!");
            mRewardedVideoAd.loadAd(AD_UNIT_ID,new AdRequest.Builder().build());
        }
    }

    /**
     * Lua receives "0" once rewarded, or "-1" at once when no ad is loaded or when the video is
     * closed without a reward; each path releases the id.
     */
    public void showRewardedVideo(int luaFunctionId)
    {
        mLuaFunctionId=luaFunctionId;
        if(mRewardedVideoAd.isLoaded())
        {
            // The flag is reset before each show, so a reward from the previous video cannot
            // suppress the "-1" sent on this close.
            rewarded=false;
            mRewardedVideoAd.show();
        }
        else{
            loadRewardedVideoAd();
            // Lua callbacks go through runOnGLThread, because the Lua state belongs to the Cocos
            // GL thread.
            mApp.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                    }
                });
        }
    }
    private class AdmobListener implements RewardedVideoAdListener{

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        /**
         * Closing without a reward answers "-1" and releases the Lua function id.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            if(!rewarded) {
                mApp.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                    }
                });
            }
            // The next ad is preloaded after a close, so a later showRewardedVideo can find one
            // ready.
            if(!mRewardedVideoAd.isLoaded()) {
                loadRewardedVideoAd();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int code) {
            // A load failure is only logged and no answer goes to Lua. The pending id is answered
            // only by the paths in show and close.
            Log.i(TAG,"onRewardedVideoAdFailedToLoad code is "+code);
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.i(TAG,"onRewardedVideoAdLoaded success!");
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Setting the flag here makes the later close skip its "-1", so Lua gets exactly one
            // answer, "0", for a rewarded view.
            rewarded=true;
            mApp.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "0");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                }
            });
        }

        @Override
        public void onRewardedVideoStarted() {
        }
    }



    public void Destroy(){
        mRewardedVideoAd.destroy(mApp);
    }
    public void onResume(){
        mRewardedVideoAd.resume(mApp);
    }
    public void onPause(){
        mRewardedVideoAd.pause(mApp);
    }
}
