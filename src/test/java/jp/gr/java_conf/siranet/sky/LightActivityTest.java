/*
 * Starts the light screen under Robolectric, drags on its light layer and checks that the layer's
 * background alpha follows the drag, that the window brightness is forced to full while the screen
 * is up, and that pause hands brightness back to the system.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {
    /**
     * Expects the layer's background to be a ColorDrawable and returns its alpha, 0 to 255.
     */
    private static int alpha(View view) {
        return Color.alpha(((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void dragSetsTheLightAndLeavingRestoresTheBrightness() {
        // The main screen's light button starts the screen with a plain intent.
        ActivityController<LightActivity> controller = Robolectric.buildActivity(LightActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LightActivity.class)).setup();
        LightActivity activity = controller.get();
        // Full brightness, 1.0, while the screen is shown.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        View light = activity.findViewById(R.id.layout_light);
        assertEquals(64, alpha(light));

        // Dragging up 100 px in 20 px steps raises the alpha by 1 per 5 px.
        long now = SystemClock.uptimeMillis();
        light.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int i = 1; i <= 5; i++)
            light.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, MotionEvent.ACTION_MOVE, 100, 500 - 20 * i, 0));
        // 64 + 100 / 5 = 84.
        assertEquals(84, alpha(light));
        // Dragging down lowers it, no further than 0.
        for (int i = 1; i <= 100; i++)
            light.dispatchTouchEvent(MotionEvent.obtain(now, now + 250 + 50 * i, MotionEvent.ACTION_MOVE, 100, 400 + 20 * i, 0));
        // The downward drag carries on from y 400 without a new down event and covers 100 × 20 =
        // 2000 px, worth 400 steps against an alpha of 84, so it stops at 0.
        assertEquals(0, alpha(light));

        controller.pause();
        // BRIGHTNESS_OVERRIDE_NONE returns control of brightness to the system setting.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
