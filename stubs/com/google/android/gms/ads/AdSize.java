/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK, which can't be had here:
 * a banner size in dp, as AppUtil.getAdSize asks for it and CustomAdaptiveRelativeLayout reads it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as asked, anchored to the screen's edge: 50 dp high for a 320 dp phone, growing with the width
     * up to 90 dp, but never more than 15% of the screen's height in the current orientation (and never under 50 dp).
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (metrics.heightPixels / metrics.density);
        int height = Math.max(50, Math.min(90, Math.round(width * 50f / 320f)));
        height = Math.max(50, Math.min(height, screenHeight * 15 / 100));
        return new AdSize(width, height);
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
