/*
 * Ad container that sizes itself to the ad size reported by AppUtil.getAdSize, converting its dp
 * width and height to pixels.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CustomAdaptiveRelativeLayout extends ScreenView {
    public CustomAdaptiveRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        com.google.android.gms.ads.AdSize adSize = AppUtil.getAdSize(this.context);
        int width = (int) AppUtil.dpToPx(adSize.getWidth(), this.context);
        int height = (int) AppUtil.dpToPx(adSize.getHeight(), this.context);
        setMeasuredDimension(width, height);
        // The sizes the parent asked for are dropped and only their modes are kept, so children
        // are measured against the ad size in pixels.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.getMode(heightMeasureSpec)));
    }
}
