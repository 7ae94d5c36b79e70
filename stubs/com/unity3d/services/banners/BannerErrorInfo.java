/*
 * Stand-in for com.unity3d.services.banners.BannerErrorInfo of the Unity Ads SDK, which can't be had here: why a
 * banner did not load.
 */
package com.unity3d.services.banners;

public class BannerErrorInfo {
    private final String errorMessage;

    BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
