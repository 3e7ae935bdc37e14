/* Stand-in for Google Mobile Ads' reward (see MobileAds): Admob reads nothing of it. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
