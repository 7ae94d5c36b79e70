/*
 * Stand-in for com.unity3d.ads.UnityAds of the Unity Ads SDK, which can't be had here: initialisation has nothing
 * to set up and reports completion at once.
 */
package com.unity3d.ads;

import android.content.Context;
import android.util.Log;

public final class UnityAds {
    /** Why initialisation failed; the stand-in never fails, so it names no reason. */
    public enum UnityAdsInitializationError {
    }

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode,
            IUnityAdsInitializationListener listener) {
        Log.d("UnityAds", "initialized for game " + gameId + (testMode ? " (test mode)" : ""));
        listener.onInitializationComplete();
    }
}
