/*
 * Lights the screen with a base color whose opacity the user drags to adjust, and holds the window
 * at full brightness while visible. onCreate picks the theme and base color from the night-mode
 * setting and fits the content inside system bars and cutouts. It also routes touches on the
 * background to a gesture detector, whose scroll handler changes alpha and repaints. onResume
 * saves the window brightness and forces it to maximum, and onPause writes the saved value back,
 * so the two must stay paired. onStart tints the brightness icon dark grey, or its night variant.
 */
package jp.gr.java_conf.siranet.sky;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class LightActivity extends CustomActivity {
    private GestureDetector gestureDetector;

    /**
     * Background opacity in the range 0 to 255, starting at 64 (about a quarter opaque); the
     * scroll handler is the only code that changes it.
     */
    private int alpha = 64;
    /**
     * Its RGB channels are reused on every repaint while its own alpha is ignored; it is set once
     * in onCreate, already converted when night mode is on.
     */
    private int baseColor;
    /**
     * Brightness value read in onResume and written back in onPause.
     */
    private float savedBrightness = 0.0f;

    /**
     * Insets of the types passed to getInsets become margins of the content view. Returning CONSUMED stops
     * them from also being applied to child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Requesting both inset types at once gives, per side, the inset that clears the bars and
        // any cutout.
        Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout()
        );
        // 余白にマージンを指定することで保護領域を回避
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = bars.top;
        mlp.leftMargin = bars.left;
        mlp.bottomMargin = bars.bottom;
        mlp.rightMargin = bars.right;
        // Setting the params again is what makes the changed margins take effect in layout.
        v.setLayoutParams(mlp);
        // ここでは消費されたことを明示します
        return WindowInsetsCompat.CONSUMED;
    }

    private void setColorFilter(final Drawable drawable, final int color) {
        // MULTIPLY scales each channel of the drawable by the tint, so a white icon takes on the
        // tint color; in night mode the tint first goes through toNightColor.
        if (storage.getNightMode()) {
            drawable.setColorFilter(new PorterDuffColorFilter(AppUtil.toNightColor(color), PorterDuff.Mode.MULTIPLY));
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, so the inflated views pick up the
        // night theme.
        if (storage.getNightMode())
            setTheme(R.style.AppTheme_NoActionBar_Night);
        setContentView(R.layout.activity_light);
        // ステータスバーやナビゲーションバーなど、システムバーの領域を避ける
        // ここでは余白をコンテンツのマージンに設定
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, LightActivity::applyWindowInsets);
        // The status bar icon appearance is only switched on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            final View decorView = getWindow().getDecorView();
            final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
            controller.setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
        }

        baseColor = AppUtil.getColor(this, R.color.colorLightBack);
        if (storage.getNightMode())
            baseColor = AppUtil.toNightColor(baseColor);
        final RelativeLayout viewBackground = findViewById(R.id.layout_light);
        viewBackground.setBackgroundColor(Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                DebugLog.log("check1", distanceX + " " + distanceY);
                // Upward or rightward movement raises opacity and the opposite lowers it, because
                // the detector reports distance as previous minus current position. For example,
                // distanceY 12 and distanceX -3 give (12 + 3) / 5 = 3. The cast truncates, so a
                // step whose net movement is under 5 pixels changes nothing.
                alpha += (int) ((distanceY - distanceX) / 5.0f);
                // Clamped to 0..255 because Color.argb expects a single-byte alpha.
                if (alpha > 255) {
                    alpha = 255;
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                viewBackground.setBackgroundColor(Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
                return true;
            }
        });
        viewBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the background goes to the detector, and its result is reported
                // as the handled flag.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = savedBrightness;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        savedBrightness = lp.screenBrightness;
        // 1.0f is the maximum window brightness override.
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Drawable imgIcon;
        ImageView imgView = findViewById(R.id.imgBrightness);
        // The icon is loaded again on each start and given an opaque dark grey (50, 50, 50) tint.
        imgIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_brightness_white_24dp, null);
        setColorFilter(imgIcon, Color.argb(255, 50, 50, 50));
        imgView.setImageDrawable(imgIcon);
    }
}
