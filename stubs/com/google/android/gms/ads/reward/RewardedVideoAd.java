/*
 * Stand-in for Google Mobile Ads' rewarded video (see MobileAds): loadAd has an ad at once, show
 * plays it through (opened, started, rewarded, closed) and uses it up; destroy drops a loaded ad.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem() {
        });
        listener.onRewardedVideoAdClosed();
    }

    public void pause(Context context) {
        Log.i("RewardedVideoAd", "pause");
    }

    public void resume(Context context) {
        Log.i("RewardedVideoAd", "resume");
    }

    public void destroy(Context context) {
        loaded = false;
        Log.i("RewardedVideoAd", "destroy");
    }
}
