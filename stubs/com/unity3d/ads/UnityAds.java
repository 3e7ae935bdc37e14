/*
 * Stand-in for Unity Ads (not served): initialize marks it initialized and every placement ready;
 * show tells the listener start, then finish COMPLETED. No video is played.
 */
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED }

    private static IUnityAdsListener listener;
    private static boolean initialized;

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return initialized;
    }

    public static void show(Activity activity, String placementId) {
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
