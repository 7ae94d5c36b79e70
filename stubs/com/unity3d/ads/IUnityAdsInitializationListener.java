/*
 * Stand-in for com.unity3d.ads.IUnityAdsInitializationListener of the Unity Ads SDK, which can't be had here:
 * MainActivity.initAds places the Unity banner from it.
 */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
