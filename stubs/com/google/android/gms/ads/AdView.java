/*
 * Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK, which can't be had here:
 * a plain, empty view that CustomActivity.addAdMobBanner places in the ad container. Like an ad service that has
 * nothing to show, loading leaves it empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad is served here: the view stays empty. */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "no ad for unit " + adUnitId + " ("
                + (adSize == null ? "no size" : adSize.getWidth() + "x" + adSize.getHeight()) + ")");
    }
}
