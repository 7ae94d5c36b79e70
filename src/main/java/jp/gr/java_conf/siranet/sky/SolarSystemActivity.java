/*
 * Shows a solar-system view whose date is driven by a self-repeating 100 ms ticker on the main
 * thread, in one of three display modes chosen by three overlay buttons: mode 1 follows the
 * current time (or a saved date), mode 2 fast-forwards, and mode 3 freezes. onCreate loads the
 * locale, theme, ads and preferences into the shared storage object, then wires up the buttons and
 * an ambient-light listener. onResume starts the ticker and registers the listener, and onPause
 * removes both, so they only run while the screen is in the foreground. onStart tints the button
 * icons.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Calendar;

import com.google.android.gms.ads.AdSize;

// Solar System Activity

public class SolarSystemActivity extends CustomActivity {

    /**
     * Read by clockTicker on every tick. 1 means live or saved time (buttonComp), 2 means
     * fast-forward (buttonTrans), and 3 means stopped (buttonOsd). Only the click handlers change
     * it.
     */
    private int displayMode;
    /**
     * Mirrors the visibility of osdScreenView, so the light listener calls setVisibility only when
     * the state actually flips.
     */
    private boolean overlayVisible = true;         // Overlayの表示状態

    /**
     * Bound to the main looper, so clockTicker runs on the UI thread and may call findViewById and
     * invalidate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager sensorManager = null;
    private SensorEventListener lightListener = null;
    /**
     * Holds the last light reading. The starting value of 100 is above the 10 lux threshold, so
     * the overlay starts out visible.
     */
    private float lux = 100;

    // インセット分の余白をマージンに設定する
    private static WindowInsetsCompat applyInsetMargins(View view, final WindowInsetsCompat insets) {
        // Merges the system-bar and display-cutout insets, so the content stays clear of both.
        final Insets margins = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        final ViewGroup.MarginLayoutParams p =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        p.topMargin = margins.top;
        p.leftMargin = margins.left;
        p.bottomMargin = margins.bottom;
        p.rightMargin = margins.right;
        view.setLayoutParams(p);
        // Returning CONSUMED keeps child views from receiving the same insets and applying them a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("SolarSystemActivity onCreate");
        super.onCreate(savedInstanceState);
        // With the language override on, the sky data is set up from a context carrying the saved
        // locale. The locale is set through setLocale on API 24 and later, and through the older
        // locale field below that.
        if (storage.getEnableLanguage()) {
            final Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(storage.getLocale());
            } else {
                config.locale = storage.getLocale();
            }
            Context context = createConfigurationContext(config);
            storage.initSolarSystemSky(context);
        } else {
            storage.initSolarSystemSky(getApplicationContext());
        }

        // Must come before setContentView, or the inflated views would not pick up the night
        // theme.
        if (storage.getNightMode()) {
            setTheme(R.style.AppTheme_NightMode);
        }
        setContentView(R.layout.activity_osd);
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, insets) -> {
            return applyInsetMargins(v, insets);
        });

        // Below API 30 the status bar icon appearance is left unchanged.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
        }

        // AdMob Banner
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtil.getAdSize(this);
            String id = AppUtil.getAdUnitId(this, storage.getAdUnitId());
            addAdMobBanner(this, id, adSize);
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            // UnityAds Banner
            String placementId = getString(R.string.unity_banner_ad);
            addUnityBanner(placementId);
        }

        final ScreenView screenView = (ScreenView) findViewById(R.id.osdScreenView);
        screenView.setScreenId("SolarSystem");

        storage.setRTL(isRtlLanguage(this));

        // Copies the saved preferences into storage. When no calendar has been saved, it defaults
        // to the current time.
        storage.setDisableSleepMode(prefs.getBoolean("mDisableSleepMode", false));
        storage.setDateTime(prefs.getBoolean("dateTime", false));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(prefs.getLong("calendar", cal.getTimeInMillis()));
        storage.setCalendar(cal);
        // With dateTime on, the view starts at the saved date. Otherwise it starts at the current
        // time.
        if (storage.getDateTime()) {
            storage.setSolarSystemCalendar(storage.getCalendar());
        } else {
            storage.setSolarSystemCalendar(Calendar.getInstance());
        }
        storage.setBigFontSize(prefs.getBoolean("bigFontSize", false));

        // 画面がスリープしないようにする
        if (storage.getDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The initial button state matches displayMode 1. The active mode's button stays visible
        // at half alpha (128), and the other shown buttons are fully opaque.
        findViewById(R.id.buttonTrans).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonOsd).setVisibility(View.GONE);
        findViewById(R.id.buttonComp).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.buttonComp)).setImageAlpha(128);

        displayMode = 1;
        findViewById(R.id.buttonTrans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.buttonTrans).setVisibility(View.GONE);
                findViewById(R.id.buttonOsd).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonComp).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.buttonComp)).setImageAlpha(255);

                // Fast-forward mode. buttonTrans hides itself and buttonOsd appears so the user
                // can stop the motion.
                displayMode = 2;
            }
        });

        findViewById(R.id.buttonOsd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.buttonTrans).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonOsd).setVisibility(View.GONE);
                findViewById(R.id.buttonComp).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.buttonComp)).setImageAlpha(255);

                // Stop mode. The ticker leaves the date unchanged from here on.
                displayMode = 3;
            }
        });

        findViewById(R.id.buttonComp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.buttonTrans).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonOsd).setVisibility(View.GONE);
                findViewById(R.id.buttonComp).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.buttonComp)).setImageAlpha(128);

                // Resets to live or saved time. The forced redraw is needed because, with dateTime
                // on, the ticker never redraws in mode 1, so the jump back would not otherwise
                // appear.
                displayMode = 1;
                if (storage.getDateTime()) {
                    storage.setSolarSystemCalendar(storage.getCalendar());
                } else {
                    storage.setSolarSystemCalendar(Calendar.getInstance());
                }
                findViewById(R.id.view).invalidate();  // クリックで強制的に再描画する
            }
        });

        // センサーマネージャ
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        lightListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent ev) {
                // The listener is registered only for the light sensor. This guard ignores any
                // other event type.
                if (ev.sensor.getType() != Sensor.TYPE_LIGHT) return;
                lux = ev.values[0];
                DebugLog.log("lux: " + lux);
                // The overlay is hidden only in night mode at or below 10 lux. For example, 5 lux
                // hides it, while 11 lux, or night mode off, shows it again.
                if (storage.getNightMode() && lux <= 10.0f) {
                    if (overlayVisible) {
                        findViewById(R.id.osdScreenView).setVisibility(View.INVISIBLE);
                        overlayVisible = false;
                    }
                } else if (!overlayVisible) {
                    findViewById(R.id.osdScreenView).setVisibility(View.VISIBLE);
                    overlayVisible = true;
                }
            }
            @Override
            public void onAccuracyChanged(Sensor s, int a) {
            }
        };
    }

    @Override
    protected void onPause() {
        DebugLog.log("SolarSystemActivity onPause");
        super.onPause();
        // Removes the pending ticker so it stops while paused. This pairs with the post in
        // onResume, so only one repeating chain exists at a time.
        handler.removeCallbacks(clockTicker);
        // Clears the keep-screen-on flag while paused. onResume sets it again.
        if (storage.getDisableSleepMode()) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops light updates in the background. onResume registers the listener again.
        sensorManager.unregisterListener(lightListener);
    }

    @Override
    protected void onResume() {
        DebugLog.log("SolarSystemActivity onResume");
        super.onResume();
        // Runs the ticker at once. From then on it reschedules itself.
        handler.post(clockTicker);

        if (storage.getDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Listens at SENSOR_DELAY_UI rate. The listener is removed in onPause.
        sensorManager.registerListener(lightListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStart() {
        DebugLog.log("MainActivity onStart");
        super.onStart();
        ImageView view = (ImageView) findViewById(R.id.buttonTrans);
        Drawable unwrappedDrawable =
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_rounded_corner_24, null);
        // Multiplies the icon by white at alpha 145, which leaves its colors unchanged but dims it
        // to about 57% opacity.
        applyTint(unwrappedDrawable, Color.argb(145, 255, 255, 255));
        view.setImageDrawable(unwrappedDrawable);
        view = (ImageView) findViewById(R.id.buttonOsd);
        unwrappedDrawable =
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_hd_24, null);
        applyTint(unwrappedDrawable, Color.argb(145, 255, 255, 255));
        view.setImageDrawable(unwrappedDrawable);
        view = (ImageView) findViewById(R.id.buttonComp);
        unwrappedDrawable =
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_all_out_24, null);
        applyTint(unwrappedDrawable, Color.argb(145, 255, 255, 255));
        view.setImageDrawable(unwrappedDrawable);
    }

    /**
     * Uses MULTIPLY, so the result is the icon's own color scaled channel by channel. In night
     * mode the color is first passed through AppUtil.toNightColor.
     */
    private void applyTint(Drawable unwrappedDrawable, int color) {
        if (storage.getNightMode()) {
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(AppUtil.toNightColor(color), PorterDuff.Mode.MULTIPLY));
        } else {
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
    }

    // 100msec毎に表示モードに応じて太陽系の日時を更新し再描画する
    final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            // Each tick adds 15 hours. At 10 ticks per second that is 150 hours, about 6.25 days
            // of sky motion per second.
            if (displayMode == 2) {
                final Calendar calendar = storage.getSolarSystemCalendar();
                calendar.add(Calendar.HOUR, 15);
                storage.setSolarSystemCalendar(calendar);
                findViewById(R.id.view).invalidate();
            } else if (displayMode == 3) {
                // 停止中は日時を更新しない
            } else if (displayMode == 1) {
                // In mode 1 with dateTime off, each tick snaps to the current time and redraws.
                // With dateTime on, the saved date stays fixed and no redraw is made.
                if (!storage.getDateTime()) {
                    storage.setSolarSystemCalendar(Calendar.getInstance());
                    findViewById(R.id.view).invalidate();
                }
            }
            // Reschedules itself every 100 ms in every mode, including the stopped mode, until
            // onPause removes it.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onStop() {
        // Only logs. The ticker and sensor are already released in onPause.
        DebugLog.log("SolarSystemActivity onStop");
        super.onStop();
    }

}
