/*
 * Stand-in for Google Mobile Ads (its rewarded-video API can't load an ad here): the members
 * Admob calls. Each app context gets one RewardedVideoAd.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
