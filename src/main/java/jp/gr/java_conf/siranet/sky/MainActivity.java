/*
 * Runs the compass-driven star chart screen. It loads saved settings into the shared storage
 * object and builds the sky model. Once both an accelerometer and a magnetometer reading have
 * arrived, every sensor event turns the latest pair into azimuth, pitch and roll, stores them and
 * redraws the sky view. Around that it offers a search dialog fed from the sky model, day and
 * second seek bars that shift the shown time, a swipe mode seeded from the current orientation,
 * and a calibration dialog driven by magnetometer accuracy. Station orbit data and extra comets
 * are downloaded in the background, parsed on the main thread and cached in preferences; the cache
 * or bundled data is used when a download or parse fails. Ads follow a chain of remote config,
 * then consent, then choice of ad network, and the saved search selection is re-resolved in
 * onCreate, parseAddComets and parseOrbitData, because comet and station indices only become valid
 * once those lists are filled.
 */
package jp.gr.java_conf.siranet.sky;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 星図をコンパスで操作するコンパス用Activity
 *
 */

public class MainActivity extends CustomActivity {
    static {
        // Runs once, when the class is first initialised and before any instance exists, so a
        // library that cannot be loaded fails at that point with an error.
        System.loadLibrary("native-lib");
    }

    /**
     * Assigned by requestConsent and read by handleConsentStatus, so handleConsentStatus is only
     * reached after requestConsent has stored the instance.
     */
    private ConsentInformation consentInfo;

    /**
     * Created in onCreate before either config task is started; loadAdConfig reads the ad keys
     * from it once defaults are set or a fetch succeeds.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Mirrors the current visibility of the ad layout, so both sensor listeners only touch the
     * view when the wanted state differs. It starts true, so the first orientation reading that is
     * not low enough hides the layout.
     */
    private boolean adVisible = true;
    /**
     * Main-looper handler that CalibrationWarning reposts itself on once a second while its dialog
     * is active.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the calibration dialog opens and cleared by its cancel and return handlers; while
     * it is non-null, onAccuracyChanged opens no second dialog and onResume restarts its refresh
     * loop.
     */
    private CalibrationWarning calibrationWarning = null;
    /**
     * Set from the dialog's check box and kept only in the saved instance state, so it survives a
     * recreation but not a fresh start.
     */
    private boolean dontShowCalibration = false;
    private OrientationFilter orientationFilter;
    /**
     * Looked up in onCreate; onResume registers the listeners with it and onPause unregisters
     * them, so it must be set before the first onResume.
     */
    private SensorManager sensorManager = null;
    private SensorEventListener orientationListener = null;
    private SensorEventListener lightListener = null;
    /**
     * Version code stored by an earlier run, or -1 when none was found, which onCreate treats as a
     * first launch. loadSettings may raise it to 78 after migrating the VM value.
     */
    int previousVersionCode;
    private FirebaseAnalytics analytics;
    /**
     * The current search target. onPause saves it under the mSearchStarName keys, and onCreate,
     * parseAddComets and parseOrbitData rebuild it from those keys once the list its index points
     * into is ready.
     */
    private SearchEntry searchSelection = null;

    /**
     * Latest accelerometer and magnetometer vectors. Both stay null until their first event, and
     * no orientation is computed before both exist.
     */
    private float[] gravity = null;
    private float[] geomagnetic = null;

    /**
     * Last reading from the light sensor in lux. It starts at 100, so the night-mode darkness test
     * (10 or less) is false until a real reading arrives.
     */
    private float lightLevel = 100;

    /**
     * Read from remote config by loadAdConfig. While it is false, requestConsent resets consent
     * information and starts ads without showing a consent form.
     */
    private boolean useCmp = false;

    /**
     * MULTIPLY keeps the drawable's own colour under a white tint and scales its opacity by the
     * tint alpha. For example, alpha 140 gives about 55% and alpha 127 about 50%. Night mode
     * passes the tint through AppUtil.toNightColor first.
     */
    private void applyIconTint(Drawable d, int color) {
        // The tint is mapped by AppUtil.toNightColor first, so one call serves both modes;
        // setColorFilter replaces any earlier filter on the drawable instead of stacking it.
        if (storage.getNightMode()) {
            d.setColorFilter(new PorterDuffColorFilter(AppUtil.toNightColor(color), PorterDuff.Mode.MULTIPLY));
        } else {
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Asks Firebase Dynamic Links for a link carried by the current intent. A link whose q
     * parameter holds three comma-separated parts, longitude and latitude in degrees and then a
     * name, becomes the highlighted point through setArgumentStar.
     */
    private void handleDynamicLink() {
        FirebaseDynamicLinks
                .getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    // Runs on the main thread because the listener is registered with this
                    // activity. For example, q=83.6,22.0,Target calls setArgumentStar(83.6, 22.0,
                    // "Target"), which converts both numbers to radians.
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            DebugLog.log("check1", "link " + deepLink);
                            if (deepLink != null) {
                                String q = deepLink.getQueryParameter("q");
                                if (q != null) {
                                    // A limit of 0 drops trailing empty parts, so "83.6,22.0,"
                                    // gives two parts and is ignored. A name that contains a comma
                                    // gives more than three parts and is ignored too.
                                    String[] parts = q.split(",", 0);
                                    if (parts.length == 3) {
                                        // Any number that fails to parse is swallowed here,
                                        // leaving the highlighted point and search selection as
                                        // they were.
                                        try {
                                            double lon = Double.parseDouble(parts[0]);
                                            double lat = Double.parseDouble(parts[1]);
                                            String name = parts[2];
                                            setArgumentStar(lon, lat, name);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    // A failed lookup is only logged; the sky keeps its current highlight and
                    // selection.
                    @Override
                    public void onFailure(Exception e) {
                        DebugLog.log("check1", "getDynamicLink:onFailure " + e);
                    }
                });
    }

    /**
     * Builds the search list. Each entry is tagged with a category: 1 stars, 2 constellation
     * names, 3 planets, 4 moon, 5 sun, 6 Messier objects, 7 poles, 8 galactic centre, 9
     * highlighted point, 10 comets, 11 meteors, 12 tracked stations. The list is sorted by
     * SearchItemComparator.
     */
    private List buildSearchItems() {
        // Within each loop i counts every element, including those skipped for an empty label, so
        // the index stored in a SearchEntry always equals the element's position in its source
        // list.
        int i;
        List list = new ArrayList();
        SkyModel sky = storage.getSky();
        i = 0;
        for (CelestialBody element : sky.stars) {
            if (storage.getIAUName()) {
                // Uses iauName as the label while the IAU-name setting is on, and localName
                // otherwise. Bodies with an empty label in the active field get no entry.
                if (!"".equals(element.iauName)) {
                    list.add(new SearchEntry(1, i, element.iauName));
                }
            } else {
                if (!"".equals(element.localName)) {
                    list.add(new SearchEntry(1, i, element.localName));
                }
            }
            ++i;
        }

        i = 0;
        for (CelestialBody element : sky.constellationNames) {
            if (storage.getIAUName()) {
                if (!"".equals(element.iauName)) {
                    list.add(new SearchEntry(2, i, element.iauName));
                }
            } else {
                if (!"".equals(element.localName)) {
                    list.add(new SearchEntry(2, i, element.localName));
                }
            }
            ++i;
        }

        // The moon and the sun are always added, even when their label is empty.
        if (storage.getIAUName()) {
            list.add(new SearchEntry(4, 0, sky.moon.iauName));
        } else {
            list.add(new SearchEntry(4, 0, sky.moon.localName));
        }
        i = 0;
        for (CelestialBody element : sky.planets) {
            if (storage.getIAUName()) {
                if (!"".equals(element.iauName)) {
                    list.add(new SearchEntry(3, i, element.iauName));
                }
            } else {
                if (!"".equals(element.localName)) {
                    list.add(new SearchEntry(3, i, element.localName));
                }
            }
            ++i;
        }
        if (storage.showComet) {
            i = 0;
            for (CelestialBody element : sky.comets) {
                if (storage.getIAUName()) {
                    if (!"".equals(element.iauName)) {
                        list.add(new SearchEntry(10, i, element.iauName));
                    }
                } else {
                    if (!"".equals(element.localName)) {
                        list.add(new SearchEntry(10, i, element.localName));
                    }
                }
                ++i;
            }
        }
        if (storage.showMeteor) {
            i = 0;
            for (CelestialBody element : sky.meteors) {
                if (storage.getIAUName()) {
                    if (!"".equals(element.iauName)) {
                        list.add(new SearchEntry(11, i, element.iauName));
                    }
                } else {
                    if (!"".equals(element.localName)) {
                        list.add(new SearchEntry(11, i, element.localName));
                    }
                }
                ++i;
            }
        }

        if (storage.getIAUName()) {
            list.add(new SearchEntry(5, 0, sky.sun.iauName));
        } else {
            list.add(new SearchEntry(5, 0, sky.sun.localName));
        }

        // Messier objects get no empty-label check, and their index i counts every object in
        // sky.messierObjects.
        if (storage.getMessier()) {
            i = 0;

            for (CelestialBody element : sky.messierObjects) {
                if (storage.getIAUName()) {
                    list.add(new SearchEntry(6, i, element.iauName));
                } else {
                    // With IAU names off, an object whose local name differs gets two entries with
                    // the same category and index, so searching either name selects the same
                    // object.
                    list.add(new SearchEntry(6, i, element.iauName));
                    if (!element.localName.equals(element.iauName)) {
                        list.add(new SearchEntry(6, i, element.localName));
                    }
                }
                ++i;
            }
        }

        i = 0;
        // Category 12 uses the index in sky.satellites. Only the two station entries are listed,
        // each gated by its own setting, and entries flagged outOfRange are skipped.
        for (PassPredictor element : sky.satellites) {
            // Station entries still advance i when skipped, so a category 12 index always points
            // into sky.satellites, as parseOrbitData expects when it restores a saved selection.
            if (!element.outOfRange) {
                if ("NORAD25544".equals(element.name)) {
                    if (storage.getISS()) {
                        if (storage.getIAUName()) {
                            list.add(new SearchEntry(12, i, element.iauName));
                        } else {
                            list.add(new SearchEntry(12, i, element.iauName));
                            if (!element.localName.equals(element.iauName)) {
                                list.add(new SearchEntry(12, i, element.localName));
                            }
                        }
                    }
                }
                if ("NORAD48274".equals(element.name)) {
                    if (storage.getCSS()) {
                        if (storage.getIAUName()) {
                            list.add(new SearchEntry(12, i, element.iauName));
                        } else {
                            list.add(new SearchEntry(12, i, element.iauName));
                            if (!element.localName.equals(element.iauName)) {
                                list.add(new SearchEntry(12, i, element.localName));
                            }
                        }
                    }
                }
            }
            ++i;
        }

        // Poles and the galactic centre use localName only, whatever the IAU-name setting.
        if (storage.getPole()) {
            list.add(new SearchEntry(7, 0, sky.poles[0].localName));
            list.add(new SearchEntry(7, 1, sky.poles[1].localName));
        }
        if (storage.getGalacticEquator()) {
            list.add(new SearchEntry(8, 0, sky.galacticCenter.localName));
        }
        // Only present after setArgumentStar has run, from a dynamic link or a restored instance
        // state.
        if (sky.highlighted != null) list.add(new SearchEntry(9, 0, sky.highlighted.localName));

        // The comparator orders entries by their string forms; Collections.sort is stable, so
        // entries with equal strings keep the order in which they were added above.
        Collections.sort(list, new SearchItemComparator());

        return list;
    }

    /**
     * Copies the saved preferences into storage and derives the values built from them. Angles are
     * stored as the raw bits of a double in radians, so each is read with getLong and
     * Double.longBitsToDouble. onCreate and onActivityResult both call it, and the VM migration
     * below runs at most once because it raises previousVersionCode.
     */
    private void loadSettings() {
        storage.setSwipeMove(prefs.getBoolean("swipeMove", false));
        // The key is spelled "longtitude" here and in every writer in this class, so a new writer
        // must use the same spelling. The default is defaultLongitude converted to radians.
        storage.setLongitude(Double.longBitsToDouble(
                prefs.getLong("longtitude", Double.doubleToRawLongBits(Math.toRadians(defaultLongitude)))));
        double latitude = Double.longBitsToDouble(
                prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLatitude))));
        storage.setLatitude(latitude);
        // Sine and cosine of the latitude are cached because parseOrbitData passes them to
        // findPasses along with the latitude itself.
        storage.setSinLatitude(Math.sin(latitude));
        storage.setCosLatitude(Math.cos(latitude));
        storage.setCorrectDirection(Double.longBitsToDouble(
                prefs.getLong("correctdirection", Double.doubleToRawLongBits(Math.toRadians(0)))));
        storage.setDateTime(prefs.getBoolean("dateTime", false));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(prefs.getLong("calendar", calendar.getTimeInMillis()));
        storage.setCalendar(calendar);
        storage.setUseUTC(prefs.getBoolean("mUseUTC", false));
        // Magnetic declination at sea level for the stored position and time; the orientation
        // listener adds it to the sensor azimuth, together with the user's direction correction.
        GeomagneticField geomagneticField = new GeomagneticField((float)Math.toDegrees(storage.getLatitude()),
                (float)Math.toDegrees(storage.getLongitude()), 0,
                storage.getCalendar().getTimeInMillis());
        storage.setDeclination(Math.toRadians(geomagneticField.getDeclination()));
        // Runs only for an upgrade from a version below 78, where VM was stored as an int. For
        // example, a stored int 6 is read as 6, then written back as the raw bits of 6.0, along
        // with the current version code.
        if (previousVersionCode != -1 && previousVersionCode < 78) {
            try {
                // When VM is already stored as another type, such as the long written by this
                // migration, getInt throws ClassCastException and the value falls back to 5.0.
                storage.setVM(prefs.getInt("VM", 5));
            } catch (ClassCastException e) {
                storage.setVM(5.0);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("VM", Double.doubleToRawLongBits(storage.getVM()));
            editor.putInt("versionCode", storage.getVersionCode());
            editor.commit();
            // Raised to 78 so a later call, such as the one from onActivityResult, takes the
            // long-reading branch instead of migrating again.
            previousVersionCode = 78;
        } else {
            storage.setVM(Double.longBitsToDouble(prefs.getLong("VM", Double.doubleToRawLongBits(5.0))));
        }
        storage.setNightMode(prefs.getBoolean("nightMode", false));
        //フォントスケールが1.0より大きければ、規定値は大きいフォントにする
        if (getResources().getConfiguration().fontScale > 1.0) {
            storage.setBigFontSize(prefs.getBoolean("bigFontSize", true));
        } else {
            storage.setBigFontSize(prefs.getBoolean("bigFontSize", false));
        }
        storage.setCrossHair(prefs.getBoolean("crosshair", false));
        storage.setAltitudeAzimuth(prefs.getBoolean("altitude_azimuth", true));
        storage.setRaDec(prefs.getBoolean("ra_dec", false));
        storage.setBelowHorizon(prefs.getBoolean("belowhorizon", true));
        storage.setConstellationLine(prefs.getBoolean("constellation_line", true));
        storage.setConstellationName(prefs.getBoolean("constellation_name", true));
        storage.setStarName(prefs.getBoolean("star_name", true));
        storage.setIAUName(prefs.getBoolean("mIAU_name", false));
        storage.setEcliptic(prefs.getBoolean("mEcliptic", false));
        storage.setEquator(prefs.getBoolean("mEquator", false));
        storage.setGalacticEquator(prefs.getBoolean("mGalacticEquator", false));
        storage.setCardinalPoints(prefs.getBoolean("mCardinalPoints", true));
        storage.setDisableSleepMode(prefs.getBoolean("mDisableSleepMode", false));
        storage.setMessier(prefs.getBoolean("mMessier", false));
        storage.setISS(prefs.getBoolean("mISS", true));
        storage.setCSS(prefs.getBoolean("mCSS", false));
        storage.setPole(prefs.getBoolean("mPole", false));
        storage.setNavigationalStars(prefs.getBoolean("mNavigationalStars", false));
        storage.setEnableLanguage(prefs.getBoolean("mEnableLanguage", false));
        // The locale is stored as JSON and read back with gson. When the JSON yields no Locale,
        // the device default locale is used.
        String localeJson = prefs.getString("mLocale", "");
        DebugLog.log("localeString " + localeJson);
        Locale locale = gson.fromJson(localeJson, new TypeToken<Locale>(){}.getType());
        if (locale == null) {
            locale = Locale.getDefault();
        }
        storage.setLocale(locale);
        storage.setLanguageString(prefs.getString("mLanguageString", ""));
        storage.setMagneticSensorAccuracy(prefs.getBoolean("mMagneticSensorAccuracy", false));
    }

    /**
     * True only when the device has both an accelerometer and a magnetometer; onCreate forces
     * swipe mode and hides both swipe toggles when this is false.
     */
    private boolean hasMotionSensors() {
        Sensor orientationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        return (orientationSensor != null && magneticSensor != null);
    }

    /**
     * Turns the system-bar and display-cutout insets into margins on the content view, so the
     * layout sits inside the visible area. It assumes the view's layout parameters are
     * MarginLayoutParams and would throw ClassCastException otherwise.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // インセット分の余白を設定
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams viewParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        viewParams.topMargin = insets.top;
        viewParams.leftMargin = insets.left;
        viewParams.bottomMargin = insets.bottom;
        viewParams.rightMargin = insets.right;
        view.setLayoutParams(viewParams);
        // Returning CONSUMED stops the insets from being passed on to child views, so the space is
        // not reserved twice.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Takes both coordinates in degrees and stores them in radians as a new highlighted body; for
     * example, ra 90 becomes π/2. The previous highlight is replaced.
     */
    public void setArgumentStar(double ra, double dec, String name) {
        storage.getSky().highlighted = new CelestialBody("", ra * Math.PI / 180.0, Math.PI * dec / 180.0,
                -999.0, 0.0, name, "", 0);
        // The highlight also becomes the search selection, in category 9. onCreate drops a saved
        // category 9 selection, so after a fresh start the highlight only comes back through a
        // dynamic link or a restored instance state.
        SearchEntry selection = new SearchEntry(9, 0, name);
        storage.setSearchStarName(selection);
    }


    /**
     * Shows the full-width calibration help dialog, starts the once-a-second accuracy text refresh
     * on handler, and records when the warning was shown so that onAccuracyChanged waits 60
     * seconds before showing it again.
     */
    public void showCalibrationDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_calibration, null);

        AlertDialog calibrationDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap cancels the dialog. Stopping the loop and
                        // clearing the field lets a later accuracy drop open a new dialog.
                        calibrationWarning.setActive(false);
                        calibrationWarning = null;
                    }
                })
                .show();

        // The window attributes are changed after show(), because getWindow() only holds the
        // dialog's window once it exists; the width is widened to the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = calibrationDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        Button returnButton = (Button) dialogView.findViewById(R.id.returnButton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not call the cancel listener, so this button repeats the cleanup
                // the cancel listener does.
                calibrationWarning.setActive(false);
                calibrationWarning = null;
                calibrationDialog.dismiss();
            }
        });

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read by onAccuracyChanged and saved in onSaveInstanceState;
                // unchecking the box allows the dialog again.
                dontShowCalibration = checkBox.isChecked();
            }
        });

        WebView web = (WebView) dialogView.findViewById(R.id.webView);

        // ダークモード時にWebViewをダークモードにする
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES) {
                web.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }
        web.loadUrl(getString(R.string.calibration_help_url));

        /*
         * キャリブレーションWarning更新用ハンドラ
         */
        TextView warning = (TextView) dialogView.findViewById(R.id.warning);
        // The first run is posted at once. It then reposts itself every second until
        // setActive(false) is called, and one more run may still happen after that.
        calibrationWarning = new CalibrationWarning(warning);
        handler.post(calibrationWarning);

        //最後に警告を表示した時刻を保存する
        SharedPreferences.Editor editor = prefs.edit();
        // Written with apply(), so the 60-second check in onAccuracyChanged sees the new time as
        // soon as it next runs.
        editor.putLong("Last calibration warning time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Shown from onKeyDown in place of the normal back handling. The rate button leaves the
     * activity open, and the return button closes the dialog and finishes the activity.
     */
    public void showExitDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_exit, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view).show();

        Button rate = (Button) view.findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.log("alertDialog onClick");
                // rateApp runs before the dialog is dismissed, and the activity stays open.
                rateApp();
                dialog.dismiss();

            }
        });
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.returnButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // finish() is what ends the activity here, because onKeyDown consumed the back
                // press that opened this dialog.
                finish();
            }
        });
    }

    /**
     * Opens the search dialog at the top of the screen with an auto-complete field fed by
     * buildSearchItems. Choosing a suggestion stores it as the search target and closes the
     * dialog.
     */
    public void showSearchDialog() {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
        // The old target and the four direction indicators are cleared before the dialog opens, so
        // if the user leaves without choosing, no target remains.
        searchSelection = null;
        storage.setSearchStarName(null);
        findViewById(R.id.east_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.south_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.west_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.north_indicator).setVisibility(View.INVISIBLE);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);

        final AutoCompleteTextView searchInput = (AutoCompleteTextView) view.findViewById(R.id.search_input);
        // The list is rebuilt each time the dialog opens, so it follows the current name, Messier,
        // pole and station settings and any comets or stations added since.
        SearchListAdapter searchAdapter = new SearchListAdapter(MainActivity.this, R.layout.search_item, buildSearchItems()) {
            @Override
            protected void onItemClick(View view, int position) {
                super.onItemClick(view, position);
                // getItem(position) gives the entry shown at that row of the filtered drop-down.
                // It is stored both here and in storage, so onPause can save it.
                searchSelection = getItem(position);
                storage.setSearchStarName(searchSelection);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                Handler dismissHandler = new Handler(Looper.getMainLooper());
                // Dismissal waits 10 ms on the main looper, so the adapter's own click handling
                // and the keyboard hide request run before the dialog goes away.
                dismissHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 10);
            }
        };
        // Suggestions appear after one typed character.
        searchInput.setThreshold(1);
        searchInput.setAdapter(searchAdapter);
        SkyView sv = (SkyView) findViewById(R.id.sky_view);
        // The drop-down is limited to a third of the sky view's current height, which is only
        // known after layout.
        searchInput.setDropDownHeight(sv.getHeight() / 3);
        Handler keyboardHandler = new Handler(Looper.getMainLooper());
        // The keyboard request waits 400 ms, so it runs after the dialog window is up and the
        // field can take focus.
        keyboardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        },400);

    }

    /**
     * Logs a Firebase select_content event. Until the background setup in onCreate has assigned
     * analytics, calls are dropped without logging anything.
     */
    protected void logSelectContent(String id, String name, String category) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("MainActivity onActivityResult");

        // Request code 1 is the one the place button uses when it starts PlaceActivity.
        if (requestCode == 1) {
            // Reloading every setting also recomputes the sine and cosine of the latitude and the
            // magnetic declination for the possibly new position.
            loadSettings();

            SeekBar daySeekBar = (SeekBar) findViewById(R.id.dayseekbar);
            SeekBar secSeekBar = (SeekBar) findViewById(R.id.secseekbar);

            if (storage.getDateTime()) {
                daySeekBar.setVisibility(View.VISIBLE);
                secSeekBar.setVisibility(View.VISIBLE);
            } else {
                daySeekBar.setVisibility(View.GONE);
                secSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores settings, migrates older preference layouts, builds the sky model and the views,
     * wires the buttons, seek bars and sensor listeners, and starts the remote config, orbit
     * download and dynamic link work. Settings are loaded before initSky and before
     * setContentView, because both the sky model and the theme depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("MainActivity onCreate");
        super.onCreate(savedInstanceState);

        // Analytics is set up on its own background thread, which ends once it has run. Until then,
        // the analytics field stays null.
        HandlerThread handlerThread = new HandlerThread("Firebase");
        handlerThread.start();
        Handler analyticsHandler = new Handler(handlerThread.getLooper());
        analyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                // Obtain the FirebaseAnalytics instance.
                analytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Locale locale = AppUtil.getLocale(MainActivity.this);
                String country = locale.getCountry();
                String language = locale.getLanguage();
                analytics.setUserProperty("country", country);
                analytics.setUserProperty("language", language);
            }
        });
        // quitSafely lets the already posted runnable finish before the looper stops, so the
        // thread ends after one task.
        handlerThread.quitSafely();

        loadDefaultPosition();

        // check whether the version code is still stored in the old preferences
        boolean settingsInOldPrefs = true;
        // The activity-private preference file of older versions stores the version code under the
        // lower-case key versioncode; finding it means the settings still have to be copied to
        // prefs.
        SharedPreferences fPrefs = getPreferences(MODE_PRIVATE);
        previousVersionCode = fPrefs.getInt("versioncode", -1);
        if (previousVersionCode != -1) {
            settingsInOldPrefs = true;
        } else {
            settingsInOldPrefs = false;
        }


        // otherwise read the version code from the current preferences
        if (!settingsInOldPrefs) {
            // Without old settings, prefs is the source for the scale and ad-touch values read
            // below, and its versionCode key gives the previous version.
            fPrefs = prefs;
            previousVersionCode = prefs.getInt("versionCode", -1);
        }
        storage.setVersionCode(AppUtil.getVersionCode(this));

        // The zoom scale defaults to 2.6 and a negative stored value is reset to 2.6.
        storage.setScale(fPrefs.getFloat("scale", 2.6f));
        if (storage.getScale() < 0.0f) {
            storage.setScale(2.6f);
        }

        // For upgrades from before version 112, the value of the mSatellite key moves to mISS,
        // defaulting to true, and the old key is removed.
        if (previousVersionCode != -1 && previousVersionCode < 112) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mISS",
                    prefs.getBoolean("mSatellite", true));
            editor.remove("mSatellite");
            editor.apply();
        }
        // 以前の設定を読み込む
        // loadSettings moves previousVersionCode past its own migration, so the upgrade notices compare this copy.
        int upgradedFrom = previousVersionCode;
        loadSettings();

        Context context;
        // With a language override on, the sky model is built from a context whose configuration
        // carries the chosen locale, so names come from that locale's resources.
        if (storage.getEnableLanguage()) {
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(storage.getLocale());
            } else {
                config.locale = storage.getLocale();
            }
            context = createConfigurationContext(config);
            storage.initSky(context);
        } else {
            storage.initSky(getApplicationContext());
        }

        // Restores the saved search target. Categories 10 and 11 are kept only when the index is
        // in range and the name still matches, because those lists can change between runs.
        // Categories 9 and 12 start empty here; 12 is restored by parseOrbitData once stations are
        // loaded.
        int searchCategory = prefs.getInt("mSearchStarName.mCategory", -1);
        int searchIndex = prefs.getInt("mSearchStarName.mIndex", -1);
        String searchName = prefs.getString("mSearchStarName.mName", "");
        if (searchCategory == -1 || searchCategory == 9) {
            searchSelection = null;
        } else if (searchCategory == 10) {
            searchSelection = null;
            SkyModel sky = storage.getSky();
            if (searchIndex >= 0 && searchIndex < sky.comets.size()) {
                if (searchName.equals(sky.comets.get(searchIndex).localName)) {
                    searchSelection = new SearchEntry(searchCategory, searchIndex, searchName);
                }
            }
        } else if (searchCategory == 11) {
            searchSelection = null;
            SkyModel sky = storage.getSky();
            if (searchIndex >= 0 && searchIndex < sky.meteors.size()) {
                if (searchName.equals(sky.meteors.get(searchIndex).localName)) {
                    searchSelection = new SearchEntry(searchCategory, searchIndex, searchName);
                }
            }
        } else if (searchCategory == 12) {
            searchSelection = null;
        } else {
            // All other categories, including stars, planets and the moon, are used as saved
            // without checking the index.
            searchSelection = new SearchEntry(searchCategory, searchIndex, searchName);
        }
        storage.setSearchStarName(searchSelection);
        // The night theme must be set before setContentView, or the inflated views would not use
        // it.
        if (storage.getNightMode()) {
            setTheme(R.style.AppTheme_NightMode);
        }
        setContentView(R.layout.activity_main);
        // インセット分の余白を設定してUIの重なりを避ける
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (view, windowInsets) -> {
            return applyWindowInsets(view, windowInsets);
        });

        // Light status bar appearance means dark status bar icons; it is requested unless the app
        // is in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
        }
        if (settingsInOldPrefs) {
            // copy the settings to the current preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("swipeMove", storage.getSwipeMove());
            editor.putLong("longtitude", Double.doubleToRawLongBits(storage.getLongitude()));
            editor.putLong("latitude", Double.doubleToRawLongBits(storage.getLatitude()));
            editor.putLong("correctdirection", Double.doubleToRawLongBits(storage.getCorrectDirection()));
            editor.putBoolean("dateTime", storage.getDateTime());
            editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
            editor.putLong("VM", Double.doubleToRawLongBits(storage.getVM()));
            editor.putBoolean("crosshair", storage.getCrossHair());
            editor.putBoolean("altitude_azimuth", storage.getAltitudeAzimuth());
            editor.putBoolean("belowhorizon", storage.getBelowHorizon());
            editor.putBoolean("constellation_line", storage.getConstellationLine());
            editor.putBoolean("constellation_name", storage.getConstellationName());
            editor.putBoolean("star_name", storage.getStarName());
            editor.putBoolean("mIAU_name", storage.getIAUName());
            editor.apply();
            // The old key is removed after copying, so the next start finds no versioncode there
            // and reads everything from prefs.
            fPrefs = getPreferences(MODE_PRIVATE);
            editor = fPrefs.edit();
            editor.remove("versioncode");
            editor.apply();
        }

        // initialize the google ad
        storage.setAdUnitId(getString(R.string.admob_ad_unit_id));

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Within 3600 seconds of the last fetch, fetchAndActivate keeps the cached values instead
        // of fetching again.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // setup remote config default values from the res/xml/remote_config_defaults.xml file
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Once the bundled defaults are set, the ad values can be read before any
                        // fetch has finished.
                        if (task.isSuccessful()) loadAdConfig();
                    }
                });
        // Get the latest config, then load the ad settings and request consent
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Consent and ad setup start only on this success path; a failed fetch
                        // leaves them unstarted for this run.
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            DebugLog.log("Config params updated: " + updated);
                            loadAdConfig();
                            requestConsent();
                        }
                    }
                });

        // saving the start time
        SharedPreferences.Editor editor = prefs.edit();
        // Written only on the first run; shouldShowRateDialog counts days from this time.
        if (!prefs.contains("StartTime")) editor.putLong("StartTime", new Date().getTime());
        editor.apply();

        // Read from fPrefs, which is the old preference file while its settings are being
        // migrated.
        ScreenView screenView = (ScreenView)findViewById(R.id.sky_view_adlayout);
        screenView.setAdTouchLastDate(fPrefs.getString("adTouchLastDate", "20180101"));
        screenView.setTouchNum(fPrefs.getInt("adTouchNum", 0));
        screenView.setThreshold(6);

        screenView.setScreenId("Main");

        storage.setRTL(isRtlLanguage(this));
        ImageButton placeButton = (ImageButton) findViewById(R.id.open_place);
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whether motion sensors exist before starting PlaceActivity with request
                // code 1, which onActivityResult answers by reloading the settings.
                Intent intent = new Intent(MainActivity.this, PlaceActivity.class);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("sensorAvailable", storage.getSensorAvailable());
                editor.apply();
                startActivityForResult(intent, 1);
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.open_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        final ImageButton swipeOn = (ImageButton) findViewById(R.id.swipeOn);
        final ImageButton swipeOff = (ImageButton) findViewById(R.id.swipeOff);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without motion sensors, swipe mode is forced on and the magnetic accuracy setting off,
        // and both toggles are hidden so the user cannot switch back.
        storage.setSensorAvailable(hasMotionSensors());
        if (!storage.getSensorAvailable()) {
            storage.setSwipeMove(true);
            storage.setMagneticSensorAccuracy(false);
            swipeOn.setVisibility(View.GONE);
            swipeOff.setVisibility(View.GONE);
        } else {
            if (storage.getSwipeMove()) {
                swipeOn.setVisibility(View.GONE);
                swipeOff.setVisibility(View.VISIBLE);
            } else {
                swipeOn.setVisibility(View.VISIBLE);
                swipeOff.setVisibility(View.GONE);
            }
        }
        swipeOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the swipe angles from the current sensor orientation before switching to
                // swipe mode. The roll gets π added before it is used.
                double azimuth = storage.getAzimuth();
                double pitch = storage.getPitch();
                double roll = storage.getRoll() + Math.PI;

                double alpha;
                double beta;
                double gamma;
                // Each of three basis vectors, +Z, +Y and -X, is rotated about Z by the azimuth,
                // then about X by the pitch, then about Y by the roll, in that order.
                Astronomy.Vector3 axis = new Astronomy.Vector3(0.0, 0.0, 1.0);
                axis.rotateZ(azimuth);
                axis.rotateX(pitch);
                axis.rotateY(roll);
                // Each rotated vector (x, y, z) is stored as (y, -x, z), a quarter turn about the
                // z axis; e1h, e2h and e3h are then the images of the three basis vectors.
                Astronomy.Vector3 e1h = new Astronomy.Vector3(axis.y, -axis.x, axis.z);

                axis.setXyz(0.0, 1.0, 0.0);
                axis.rotateZ(azimuth);
                axis.rotateX(pitch);
                axis.rotateY(roll);
                Astronomy.Vector3 e2h = new Astronomy.Vector3(axis.y, -axis.x, axis.z);

                axis.setXyz(-1.0, 0.0, 0.0);
                axis.rotateZ(azimuth);
                axis.rotateX(pitch);
                axis.rotateY(roll);
                Astronomy.Vector3 e3h = new Astronomy.Vector3(axis.y, -axis.x, axis.z);

                // When e1h.z is exactly 1.0, beta and gamma are set to 0 and alpha is taken from
                // e2h alone, in place of the sum and difference formulas below.
                if (e1h.z == 1.0) {
                    alpha = Math.atan2(e2h.y, -e2h.z);
                    beta = 0.0;
                    gamma = 0.0;
                } else {
                    // alphaPlusGamma and alphaMinusGamma are the sum and difference of alpha and
                    // gamma, so alpha = (alphaPlusGamma + alphaMinusGamma) / 2 and gamma =
                    // (alphaPlusGamma - alphaMinusGamma) / 2.
                    double alphaPlusGamma = Math.atan2(-e2h.y - e3h.z, -e3h.y + e2h.z);
                    double alphaMinusGamma = Math.atan2(-e2h.y + e3h.z, -e2h.z - e3h.y);
                    alpha = (alphaPlusGamma + alphaMinusGamma) / 2.0;
                    // Dividing by cos(alpha) recovers the part of e2h.x that beta accounts for.
                    beta = Math.atan2(e2h.x / Math.cos(alpha), e1h.x);
                    gamma = (alphaPlusGamma - alphaMinusGamma) / 2.0;
                }
                storage.setSwipeAlpha(alpha);
                storage.setSwipeBeta(beta);
                storage.setSwipeGamma(gamma);
                // The other three swipe angles start at zero, so swipe mode begins from the seeded
                // orientation.
                storage.setSwipeDelta(0.0);
                storage.setSwipeEpsilon(0.0);
                storage.setSwipeZeta(0.0);

                storage.setSwipeMove(true);
                swipeOn.setVisibility(View.GONE);
                swipeOff.setVisibility(View.VISIBLE);
            }
        });
        swipeOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storage.setSwipeMove(false);
                swipeOn.setVisibility(View.VISIBLE);
                swipeOff.setVisibility(View.GONE);
            }
        });
        // Both time offsets start at zero on each creation, matching the centred seek bar
        // positions set below.
        storage.setOffsetDays(0);
        storage.setOffsetSeconds(0);
        SeekBar daySeekBar = (SeekBar) findViewById(R.id.dayseekbar);
        // Progress runs from 0 to 90 and is centred at 45, giving day offsets from -45 to +45. The
        // listener is attached after setProgress, so setting the start position triggers no
        // callback.
        daySeekBar.setMax(90);
        daySeekBar.setProgress(45);
        daySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 60 gives an offset of +15 days and progress 30 gives -15.
                storage.setOffsetDays(progress-45);
                findViewById(R.id.sky_view).invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar secSeekBar = (SeekBar) findViewById(R.id.secseekbar);
        // Progress runs from 0 to 18000 and is centred at 9000, giving offsets from -9000 to +9000
        // seconds, that is 2.5 hours either way.
        secSeekBar.setMax(18000);
        secSeekBar.setProgress(9000);
        secSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 12600 gives +3600 seconds, one hour ahead.
                storage.setOffsetSeconds(progress-9000);
                findViewById(R.id.sky_view).invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (storage.getDateTime()) {
            daySeekBar.setVisibility(View.VISIBLE);
            secSeekBar.setVisibility(View.VISIBLE);
        } else {
            daySeekBar.setVisibility(View.GONE);
            secSeekBar.setVisibility(View.GONE);
        }
        ImageButton lightButton = (ImageButton) findViewById(R.id.open_light);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LightActivity.class);
                startActivity(intent);

            }
        });

        /*
         * 方位センサ出力にフィルタを掛けるクラス
         */
        orientationFilter = new OrientationFilter();

        /*
         * 方位センサおよび加速度センサからデータを取得するためのイベントハンドラ
         */
        orientationListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Only the magnetometer's accuracy matters; accelerometer accuracy changes are
                // ignored.
                if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
                    return;

                // Stored before any early return, so the CalibrationWarning text always shows the
                // latest accuracy even when no dialog is opened.
                storage.accuracy = accuracy;
                if (dontShowCalibration)
                    return;
                if (calibrationWarning != null)
                    return;
                // Only accuracy 0, which is SENSOR_STATUS_UNRELIABLE, or a lower value can open
                // the dialog; low, medium and high do not.
                if (accuracy > 0)
                    return;
                // キャリブレーションダイアログの再表示は60秒以内なら出さない
                if (System.currentTimeMillis() - prefs.getLong("Last calibration warning time", 0l) < 60000) {
                    return;
                }
                showCalibrationDialog();
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // The arrays are copied because the framework may reuse the event object
                        // and its values array after this callback returns.
                        gravity = event.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        geomagnetic = event.values.clone();
                        // onAccuracyChanged() would be called only when accuracy has been changed
                        onAccuracyChanged(event.sensor, event.accuracy);
                        break;
                }
                // Nothing is computed until both sensors have reported at least once.
                if (gravity == null || geomagnetic ==null) {
                    return;
                }

                float[] rotationMatrix = new float[9];
                // The inclination matrix is not needed, so null is passed for it.
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                float[] remapedRotationMatrix = new float[9]; // ディスプレイの向きに応じた座標系を用意.
                int diplayRotation;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    diplayRotation = getDisplay().getRotation();
                } else {
                    @SuppressWarnings("deprecation")
                    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    diplayRotation = display.getRotation();
                }
                // ディスプレイの向きを考慮し、デバイスの向きを算出
                switch (diplayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        // A 180-degree rotation keeps the axes unchanged, the same as the natural
                        // orientation; only the 90 and 270 cases swap axes.
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remapedRotationMatrix);
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapedRotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapedRotationMatrix);
                        break;
                }
                float[] orientation = new float[3];
                SensorManager.getOrientation(remapedRotationMatrix, orientation);

                /* フィルタにより雑音除去 */
                orientation = orientationFilter.filter(orientation);

                /* フィルタの出力に補正値を加える */
                double azimuth = orientation[0]
                        + storage.getCorrectDirection()
                        + storage.getDeclination();
                double pitch = orientation[1];
                double roll = orientation[2];

                // The stored angles are what the sky view draws with and what the swipe-on button
                // turns into swipe angles.
                storage.setAzimuth(azimuth);
                storage.setPitch(pitch);
                storage.setRoll(roll);

                // -30度以下を向いている時は広告を表示する（夜間モードで暗い場合を除く）
                Astronomy.SpherePoint targetPointEquatorial = new Astronomy.SpherePoint();
                Astronomy.rotateSensorToHorizon(targetPointEquatorial, azimuth, pitch, roll);
                if (targetPointEquatorial.latitude <= Math.toRadians(-30)
                        && !(storage.getNightMode() && lightLevel <= 10.0f)) {
                    // The visibility is only changed when the wanted state differs from adVisible,
                    // so the view is not touched on every sensor event.
                    if (!adVisible) {
                        findViewById(R.id.sky_view_adlayout).setVisibility(View.VISIBLE);
                        adVisible = true;
                    }
                } else {
                    if (adVisible) {
                        findViewById(R.id.sky_view_adlayout).setVisibility(View.INVISIBLE);
                        adVisible = false;
                    }
                }
                // Each processed event triggers one redraw of the sky view with the new
                // orientation.
                findViewById(R.id.sky_view).invalidate();
            }

        };

        lightListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() != Sensor.TYPE_LIGHT) {
                    return;
                }
                // Lux value from the first element of the light sensor's event values.
                lightLevel = event.values[0];
                DebugLog.log("lux: " + lightLevel);

                //センサーがない場合は、ここで広告の表示を切り替える
                if(!storage.getSensorAvailable()) {
                    // With motion sensors present, the orientation listener controls the ad
                    // layout. Only when they are missing does light alone decide it: hidden in
                    // night mode at 10 lux or less, shown otherwise.
                    // 夜間モードで暗い場合は広告を表示しない
                    if (storage.getNightMode() && lightLevel <= 10.0f) {
                        if (adVisible) {
                            findViewById(R.id.sky_view_adlayout).setVisibility(View.INVISIBLE);
                            adVisible = false;
                        }
                    } else {
                        if (!adVisible) {
                            findViewById(R.id.sky_view_adlayout).setVisibility(View.VISIBLE);
                            adVisible = true;
                        }
                    }
                }
            }
        };

        // onResume adds this flag again and onPause clears it, so it is only held while the
        // activity is in the foreground.
        if (storage.getDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // With UTC on, GMT+0 is used in place of the device's default time zone.
        if (storage.getUseUTC()) {
            storage.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        } else {
            storage.setTimeZone(TimeZone.getDefault());
        }

        // Only on a fresh creation, so a recreation after rotation does not show the welcome or
        // upgrade messages again.
        if (savedInstanceState == null) {
            if (-1 == previousVersionCode) {
                // Records the version the app was first installed at. apply() updates the
                // in-memory preferences at once, so the getInt below already sees it.
                editor.putInt("FirstVersionCode", AppUtil.getVersionCode(this));
                editor.apply();
                if (!storage.getSensorAvailable()) {
                    //デバイスにセンサーがない場合に表示する
                    @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier("not_available_msg", "string", getPackageName());

                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.support, null)
                            .setMessage(String.format(getResources().getString(resID), defaultRegion))
                            .show();
                } else {
                    @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier("welcome_msg", "string", getPackageName());
                    //first launch
                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.support, null)
                            .setMessage(String.format(getResources().getString(resID), defaultRegion))
                            .show();
                }
            } else {
                // upgradedFrom keeps the version before the VM migration raised
                // previousVersionCode. For example, an upgrade from 50 shows both the 52 and the
                // 59 notices, and one from 55 shows only the 59 notice.
                if (upgradedFrom < 52) {
                    @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier("versionCode_52_msg", "string", getPackageName());

                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.support, null)
                            .setMessage(String.format(getResources().getString(resID))).show();
                }
                if (upgradedFrom < 59) {
                    @SuppressLint("DiscouragedApi") int resID = getResources().getIdentifier("versionCode_59_msg", "string", getPackageName());

                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.support, null)
                            .setMessage(String.format(getResources().getString(resID))).show();
                }
            }
            // For an existing install, a first version of 29 or lower marks the app as already
            // rated. That includes -1, the value used when FirstVersionCode was never recorded, so
            // the rate dialog never appears for those installs.
            int firstVersion = prefs.getInt("FirstVersionCode", -1);
            //以前のVersioncodeが-1でない　かつ　初めてのバージョンが29以下→評価済みとする
            if (-1 != previousVersionCode && firstVersion <= 29) {
                // 評価済みとして記録
                editor.putBoolean("ratedUs", true);
                editor.apply();
            }
        }
        // Both downloads run in the background and finish on the main thread; the dynamic link
        // lookup runs at the same time.
        fetchOrbitData();
        fetchAddOrbitData();
        handleDynamicLink();
        // For example, a device with both sensors gives "maker / model / 1 / 1", and one without a
        // magnetometer ends in "/ 1 / 0".
        String item_id = Build.MANUFACTURER + " / " + Build.MODEL + " / "
                +(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null ? 1 : 0) + " / "
                +(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null ? 1 : 0);
        logSelectContent(item_id, item_id,"compass");
    }

    /**
     * 戻るキーが押された時、条件を満たせばレビューダイアログを表示する。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // shouldShowRateDialog updates its counters on every call, so only back presses are
        // counted. A back press that shows the dialog is consumed; any other goes on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && shouldShowRateDialog()) {
            showExitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleDynamicLink reads getIntent(), which would otherwise
        // still return the intent that created the activity.
        setIntent(intent);
        handleDynamicLink();
    }

    @Override
    protected void onPause() {
        DebugLog.log("MainActivity onPause");
        super.onPause();
        // Listeners are dropped while paused, and onResume registers them again.
        sensorManager.unregisterListener(orientationListener);
        sensorManager.unregisterListener(lightListener);
        if (storage.getDisableSleepMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("scale", storage.getScale());
        editor.putBoolean("nightMode", storage.getNightMode());
        editor.putBoolean("bigFontSize", storage.getBigFontSize());
        editor.putBoolean("swipeMove", storage.getSwipeMove());
        editor.putLong("longtitude", Double.doubleToRawLongBits(storage.getLongitude()));
        editor.putLong("latitude", Double.doubleToRawLongBits(storage.getLatitude()));
        // With no target, the keys are reset to -1, -1 and empty, which onCreate reads as no
        // selection.
        if (searchSelection != null) {
            editor.putInt("mSearchStarName.mCategory", searchSelection.category);
            editor.putInt("mSearchStarName.mIndex", searchSelection.index);
            editor.putString("mSearchStarName.mName", searchSelection.name);
        } else {
            editor.putInt("mSearchStarName.mCategory", -1);
            editor.putInt("mSearchStarName.mIndex", -1);
            editor.putString("mSearchStarName.mName", "");
        }
        editor.apply();
        // The warning object is kept so onResume can restart it; the pending run sees active false
        // and stops reposting.
        if (calibrationWarning != null) {
            calibrationWarning.setActive(false);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        DebugLog.log("check1", "MainActivity onRestoreInstanceState");
        dontShowCalibration = bundle.getBoolean("mDontshowDialog");
        SkyModel sky = storage.getSky();
        // An existing highlight, such as one set by a dynamic link in onCreate, is not overwritten
        // by the saved one.
        if (sky != null && sky.highlighted == null) {
            double ra = bundle.getDouble("mArgumentStar.ra", -999.0);
            double dec = bundle.getDouble("mArgumentStar.dec", -999.0);
            String name = bundle.getString("mArgumentStar.name", "");
            // -999.0 is the default that marks a bundle with no saved point. The saved values are
            // in radians, so they are turned back into degrees because setArgumentStar converts to
            // radians itself.
            if (ra!=-999.0) {
                setArgumentStar(Math.toDegrees(ra), Math.toDegrees(dec), name);
            }
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        DebugLog.log("MainActivity onResume");
        super.onResume();

        // The accelerometer and the magnetometer share orientationListener, which tells them apart
        // by sensor type. All three sensors use the UI delay rate.
        sensorManager.registerListener(orientationListener,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(orientationListener,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(lightListener,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_LIGHT),
                SensorManager.SENSOR_DELAY_UI);
        if (storage.getDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A warning left over from before the pause is reactivated and posted again, so its text
        // refresh resumes.
        if (calibrationWarning!=null) {
            calibrationWarning.setActive(true);
            handler.post(calibrationWarning);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        DebugLog.log("check1", "MainActivity onSaveInstanceState");
        bundle.putBoolean("mDontshowDialog", dontShowCalibration);
        SkyModel sky = storage.getSky();
        // The highlight is saved in radians, as stored on the body; onRestoreInstanceState
        // converts it back.
        if (sky != null && sky.highlighted != null) {
            bundle.putDouble("mArgumentStar.ra", sky.highlighted.rightAscension);
            bundle.putDouble("mArgumentStar.dec", sky.highlighted.declination);
            bundle.putString("mArgumentStar.name", sky.highlighted.localName);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        DebugLog.log("MainActivity onStart");
        super.onStart();

        // Icons are re-tinted on every start, so a change of night mode made while the activity
        // was stopped takes effect. Buttons use alpha 140 and direction indicators alpha 127.
        ImageView imageView = (ImageButton) findViewById(R.id.swipeOn);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_touch_app_white_48dp, null);
        applyIconTint(drawable, Color.argb(140, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageButton) findViewById(R.id.swipeOff);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_touch_app_48dp, null);
        applyIconTint(drawable, Color.argb(140, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageButton) findViewById(R.id.open_place);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_location_on_white_48dp, null);
        applyIconTint(drawable, Color.argb(140, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageButton) findViewById(R.id.open_search);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_white_18dp, null);
        applyIconTint(drawable, Color.argb(140, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageButton) findViewById(R.id.open_light);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_light_white_18dp, null);
        applyIconTint(drawable, Color.argb(140, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageView) findViewById(R.id.west_indicator);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.azimuth, null);
        applyIconTint(drawable, Color.argb(127, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageView) findViewById(R.id.east_indicator);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.north_west, null);
        applyIconTint(drawable, Color.argb(127, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageView) findViewById(R.id.south_indicator);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.south_west, null);
        applyIconTint(drawable, Color.argb(127, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        imageView = (ImageView) findViewById(R.id.north_indicator);
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.north, null);
        applyIconTint(drawable, Color.argb(127, 255, 255, 255));
        imageView.setImageDrawable(drawable);

        SeekBar daySeekBar = (SeekBar) findViewById(R.id.dayseekbar);
        if (storage.getNightMode()) {
            // Night mode uses a warm tint (250, 197, 144) for the progress bar instead of
            // near-white; both use alpha 128.
            daySeekBar.setProgressTintList(ColorStateList.valueOf(Color.argb(128, 250, 197, 144)));
        } else {
            daySeekBar.setProgressTintList(ColorStateList.valueOf(Color.argb(128, 250, 250, 250)));
        }
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_brightness_7_white_24dp, null);
        // The thumb gets its own drawable and tint for each seek bar.
        applyIconTint(drawable, Color.argb(128, 250, 250, 250));
        daySeekBar.setThumb(drawable);

        SeekBar secondSeekBar = (SeekBar) findViewById(R.id.secseekbar);
        if (storage.getNightMode()) {
            secondSeekBar.setProgressTintList(ColorStateList.valueOf(Color.argb(128, 250, 197, 144)));
        } else {
            secondSeekBar.setProgressTintList(ColorStateList.valueOf(Color.argb(128, 250, 250, 250)));
        }
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_brightness_7_white_24dp, null);
        applyIconTint(drawable, Color.argb(128, 250, 250, 250));
        secondSeekBar.setThumb(drawable);
    }

    @Override
    protected void onStop() {
        DebugLog.log("MainActivity onStop");
        super.onStop();
    }

    /**
     * Reads the ad list from remote config: ads_num gives the count N, and for each index from 0
     * to N-1 a title, an enabled flag and a URL are stored under keys such as ads_title_0. Entries
     * are only added or overwritten, so keys from an earlier, larger count stay in the maps.
     */
    public void loadAdConfig() {
        storage.mAdsNum = (int) remoteConfig.getLong("ads_num");
        DebugLog.log("ads_num " + storage.mAdsNum);
        for (int i=0; i<storage.mAdsNum; ++i) {
            // Locale.US keeps the index in ASCII digits, so the key matches the remote config key
            // whatever the device locale.
            String key = String.format(Locale.US, "ads_title_%d", i);
            storage.mAdsTitle.put(key, remoteConfig.getString(key));
            key = String.format(Locale.US,"ads_enable_%d", i);
            storage.mAdsEnable.put(key, remoteConfig.getBoolean(key));
            key = String.format(Locale.US,"ads_url_%d", i);
            storage.mAdsUrl.put(key, remoteConfig.getString(key));
        }
        // Read last; requestConsent uses it, and it is only called after a successful fetch has
        // run this method.
        useCmp = remoteConfig.getBoolean("use_cmp");
        DebugLog.log("mUseCmp " + useCmp);
    }

    /**
     * Downloads the station orbit data. OkHttp runs the callbacks on a background thread, so
     * parseOrbitData is handed to the main thread, which draws and searches the lists it fills.
     */
    public void fetchOrbitData() {
        final String uri = orbitData2FromJNI();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(uri)
                .build();
        AppUtil.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A failed download uses the last successfully parsed data, or the data bundled as
                // a string resource when nothing has been cached yet.
                String jsonString = prefs.getString("orbitData", getString(R.string.orbit_data));
                runOnUiThread(() -> parseOrbitData(jsonString));
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // An error page falls back as a failed download does.
                if (!response.isSuccessful()) {
                    // The response is closed before falling back, since its body is not read.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // The body is read in full on the background thread; only the parsing and the sky
                // model changes are passed to the main thread.
                String jsonString = response.body().string();
                runOnUiThread(() -> parseOrbitData(jsonString));
            }
        });
    }

    /**
     * Downloads the extra comet list in the same way as fetchOrbitData; parseAddComets runs on the
     * main thread with either the download or the fallback text.
     */
    public void fetchAddOrbitData() {
        final String uri = addOrbitDataFromJNI();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(uri)
                .build();
        AppUtil.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Without a cached copy the fallback is an empty JSON array, which adds no comets.
                String jsonString = prefs.getString("addOrbitData", "[]");
                runOnUiThread(() -> parseAddComets(jsonString));
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // An error page falls back as a failed download does.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                String jsonString = response.body().string();
                runOnUiThread(() -> parseAddComets(jsonString));
            }
        });
    }

    /**
     * Chooses the ad network and starts it: AdMob when isAdAllowed passes; otherwise Unity Ads, or
     * no ads at all on API 23.
     */
    public void initAds() {
        if (isAdAllowed()) {
            storage.AdCompany = Storage.ADCOMPANY_ADMOB;
        } else {
            // API level 23 gets no ads when AdMob is not allowed, so Unity Ads is never started on
            // that level.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M) {
                storage.AdCompany = Storage.ADCOMPANY_NONE;
            } else {
                storage.AdCompany = Storage.ADCOMPANY_UNITYADS;
            }
        }
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // The banner size and unit id are worked out only after the Mobile Ads SDK
                    // reports that initialisation is complete.
                    com.google.android.gms.ads.AdSize adSize = AppUtil.getAdSize(MainActivity.this);
                    String admobId = AppUtil.getAdUnitId(MainActivity.this, storage.getAdUnitId());
                    addAdMobBanner(MainActivity.this, admobId, adSize);
                }
            });
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            UnityAds.initialize(getApplicationContext(), getString(R.string.unity_game_id), false,
                    new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // GDPR consent
                    MetaData metaData = new MetaData(MainActivity.this);
                    metaData.set("gdpr.consent", true);
                    metaData.commit();
                    addUnityBanner(getString(R.string.unity_banner_id));
                }

                // A failed Unity Ads initialisation adds no banner and leaves nothing to retry
                // here.
                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

                }
            });
        }
    }

    /**
     * Reads the value as a string and parses it, so a number stored as a JSON number or as a
     * quoted string both work. A missing key throws JSONException and non-numeric text throws
     * NumberFormatException, both caught by parseAddComets.
     */
    public Double parseJsonDouble(JSONObject object, String key) throws JSONException {
        return Double.parseDouble(object.getString(key));
    }

    /**
     * Builds the extra comets from JSON and appends them to sky.comets after the built-in comets.
     * Any JSON, date or number error stops the parse, and the raw text is then neither cached nor
     * applied; the cached copy is read instead.
     */
    public void parseAddComets(String jsonString) {
        try {
            // The list is replaced on each call, so a fallback parse after an error starts from
            // empty instead of keeping comets read before the error.
            storage.addComets = new ArrayList();
            JSONArray orbitDataArray = new JSONArray(jsonString);
            for (int i = 0; i < orbitDataArray.length(); ++i) {
                JSONObject object = orbitDataArray.getJSONObject(i);
                // The key is spelled "Verion" in the data this reads. Entries of any version other
                // than 1.0 or 1.1 are skipped.
                String version = object.getString("Verion");
                if (!"1.0".equals(version) && !"1.1".equals(version)) {
                    continue;
                }
                // Verion 1.0
                String name = object.getString("Id");
                String nameEn = object.getString("Name");
                String nameJa = nameEn;
                // Verion 1.1
                if ("1.1".equals(version)) {
                    nameJa = object.getString("NameJa");
                }
                String startDateString = object.getString("StartDate");
                String endDateString = object.getString("EndDate");

                // Dates are read as GMT in the form year-month-day, then T, then hours, minutes
                // and seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date startDate = sdf.parse(startDateString);
                Date endDate = sdf.parse(endDateString);
                Date targetDate = new Date();   // 今日のdate
                // Only entries whose date window includes the current moment are kept; others are
                // skipped before their orbit values are read.
                if (!AppUtil.isBetween(targetDate, startDate, endDate)) {
                    continue;
                }
                String category = object.getString("Category");
                if (!"Comet".equals(category)) {
                    continue;
                }
                Double e = parseJsonDouble(object, "OrbitalEccentricity");
                Double a;
                Double q;
                // An eccentricity below 1 uses the semimajor axis with q set to 0; 1 or more uses
                // the perihelion distance with a set to 0. For example, e 0.97 takes the first
                // branch and e 1.0 the second.
                if (e < 1.0) {
                    // ellipse
                    a = parseJsonDouble(object, "SemimajorAxis");
                    q = 0.0;
                } else {
                    // parabola
                    a = 0.0;
                    q = parseJsonDouble(object, "PerihelionDistance");
                }
                Double inclination = parseJsonDouble(object, "Inclination");
                Double w = parseJsonDouble(object, "LongitudeOfPerihelion");
                Double node = parseJsonDouble(object, "Node");
                Double m = parseJsonDouble(object, "MeanAnomaly");
                Double epoch = parseJsonDouble(object, "Epoch");
                // Under a Japanese locale the 1.1 Japanese name becomes the local name; for 1.0
                // entries nameJa already equals the English name.
                if ("ja".equals(AppUtil.getLocale(this).getLanguage())) {
                    // 日本語の場合はNameJaを名前に使う
                    storage.addComets.add(new Comet(
                            name, a, q, e, inclination, w, node, m, epoch, 1.0, 0.0, nameJa, nameEn));
                } else {
                    // 日本語以外の場合は英語名を使う
                    storage.addComets.add(new Comet(
                            name, a, q, e, inclination, w, node, m, epoch, 1.0, 0.0, nameEn, nameEn));
                }
            }
            // The text is cached only after every entry has parsed, so a cached copy is always one
            // that parsed without error.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("addOrbitData", jsonString);
            editor.apply();

            // Extra comets are appended after the built-in ones, so their category 10 indices
            // follow those of the built-in comets.
            for (Comet cometBody : storage.addComets) {
                storage.getSky().comets.add(cometBody);
            }
            int searchCategory = prefs.getInt("mSearchStarName.mCategory", -1);
            int searchIndex = prefs.getInt("mSearchStarName.mIndex", -1);
            String searchName = prefs.getString("mSearchStarName.mName", "");
            // A saved comet target pointing past the built-in comets can only be matched now. It
            // is kept only when the index is in range and the local name still matches.
            if (searchCategory == 10) {
                searchSelection = null;
                SkyModel sky = storage.getSky();
                if (searchIndex >= 0 && searchIndex < sky.comets.size()) {
                    if (searchName.equals(sky.comets.get(searchIndex).localName)) {
                        searchSelection = new SearchEntry(searchCategory, searchIndex, searchName);
                    }
                }
                storage.setSearchStarName(searchSelection);
            }
        } catch (JSONException | ParseException | NumberFormatException e) {
            DebugLog.log("check1", e.toString());
            // Malformed data falls back to the cached copy, as a failed download does.
            String cached = prefs.getString("addOrbitData", "[]");
            // The cached copy is parsed only when it differs from the failing text, which stops
            // the recursion; if the cache itself is the bad text, no extra comets are added.
            if (!cached.equals(jsonString)) {
                parseAddComets(cached);
            }
        }
    }

    /**
     * Builds pass predictors for NORAD 25544 and 48274 and adds them to sky.satellites. The finally
     * block always restores the station selection and computes the passes, even when parsing
     * fails, so the fallback paths still finish the setup.
     */
    public void parseOrbitData(String jsonString) {
        try {
            JSONArray orbitDataArray = new JSONArray(jsonString);
            for (int i = 0; i < orbitDataArray.length(); ++i) {
                JSONObject object = orbitDataArray.getJSONObject(i);

                String noradCatId = object.getString("NORAD_CAT_ID");
                // Only these two catalogue numbers become pass predictors; every other entry is
                // ignored.
                if ("25544".equals(noradCatId) || "48274".equals(noradCatId)) {
                    String epoch = object.getString("EPOCH");
                    // EPOCH is parsed as GMT. S counts milliseconds, so only the first three of
                    // the six fraction digits are read.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The epoch is cut to at most 23 characters before parsing, which keeps the
                    // date, the time and the first three fraction digits.
                    Date date = sdf.parse(epoch.substring(0, Math.min(epoch.length(), 23)));
                    Double mMeanMotionDot = Double.parseDouble(object.getString("MEAN_MOTION_DOT"));
                    Double mMeanMotionDDot = Double.parseDouble(object.getString("MEAN_MOTION_DDOT"));
                    Double mBSTAR = Double.parseDouble(object.getString("BSTAR"));
                    Double mInclination = Double.parseDouble(object.getString("INCLINATION"));
                    Double mRightAscension = Double.parseDouble(object.getString("RA_OF_ASC_NODE"));
                    Double mEccentricity = Double.parseDouble(object.getString("ECCENTRICITY"));
                    Double mArgumentOfPerigee = Double.parseDouble(object.getString("ARG_OF_PERICENTER"));
                    Double mMeanAnomaly = Double.parseDouble(object.getString("MEAN_ANOMALY"));
                    Double mMeanMotion = Double.parseDouble(object.getString("MEAN_MOTION"));
                    Context context;
                    // Names are looked up in a context carrying the chosen locale when the
                    // language override is on, as onCreate does for the sky model.
                    if (storage.getEnableLanguage()) {
                        Configuration config = new Configuration();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            config.setLocale(storage.getLocale());
                        } else {
                            config.locale = storage.getLocale();
                        }
                        context = createConfigurationContext(config);
                    } else {
                        context = this;
                    }
                    String name = "NORAD" + noradCatId;
                    PassPredictor body = new PassPredictor(name, date, mMeanMotionDot, mMeanMotionDDot, mBSTAR, mInclination, mRightAscension, mEccentricity, mArgumentOfPerigee, mMeanAnomaly, mMeanMotion);
                    // Resource names are built from the predictor name: NORAD25544 for the local
                    // name and IAU_NORAD25544 for the IAU name.
                    @SuppressLint("DiscouragedApi") int nameId = context.getResources().getIdentifier(name, "string", context.getPackageName());
                    name = "IAU_" + name;
                    @SuppressLint("DiscouragedApi") int iauNameId = context.getResources().getIdentifier(name, "string", context.getPackageName());
                    // 名前とIAU名をリソースから設定する
                    body.localName = context.getResources().getString(nameId);
                    body.iauName = context.getResources().getString(iauNameId);
                    storage.getSky().satellites.add(body);
                }
            }
            // The text is cached only when at least one station is in the list, so data without
            // either catalogue number does not replace a cached copy.
            if (storage.getSky().satellites.size() > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("orbitData", jsonString);
                editor.apply();
            }
        } catch (JSONException | ParseException | NumberFormatException e) {
            // Malformed data falls back, as a failed download does, to the cached copy or the
            // bundled one, without the stations read before the fault.
            String cached = prefs.getString("orbitData", getString(R.string.orbit_data));
            if (!cached.equals(jsonString)) {
                // Stations added before the error are removed before the cached copy is parsed, so
                // no station appears twice.
                storage.getSky().satellites.clear();
                parseOrbitData(cached);
            }
        } finally{
            int searchCategory = prefs.getInt("mSearchStarName.mCategory", -1);
            int searchIndex = prefs.getInt("mSearchStarName.mIndex", -1);
            String searchName = prefs.getString("mSearchStarName.mName", "");
            // A saved station target is kept only when its index is in range and the name still
            // matches, because sky.satellites can change between runs.
            if (searchCategory == 12) {
                searchSelection = null;
                SkyModel sky = storage.getSky();
                if (searchIndex >= 0 && searchIndex < sky.satellites.size()) {
                    if (searchName.equals(sky.satellites.get(searchIndex).localName)) {
                        searchSelection = new SearchEntry(searchCategory, searchIndex, searchName);
                    }
                }
                storage.setSearchStarName(searchSelection);
            }
            // Passes are computed from the stored location and its cached sine and cosine; each
            // station's result goes to its own field in storage.
            for (PassPredictor passPredictor : storage.getSky().satellites) {
                if ("NORAD25544".equals(passPredictor.name)) {
                    storage.predictISS = passPredictor.findPasses(storage.getLongitude(), storage.getLatitude(), storage.getSinLatitude(), storage.getCosLatitude());
                } else if ("NORAD48274".equals(passPredictor.name)) {
                    storage.predictCSS = passPredictor.findPasses(storage.getLongitude(), storage.getLatitude(), storage.getSinLatitude(), storage.getCosLatitude());
                }
            }
        }
    }

    /**
     * Decides whether AdMob may be used. The region code RU always gives false. On API 26 and
     * later, a stored TCF consent string must grant purposes 1, 2, 7, 9 and 10; an empty string,
     * or an API level below 26, gives true.
     */
    public boolean isAdAllowed() {
        //特定の国で広告表示を禁止
        String regionCode = AppUtil.getLocale(this).getCountry();
        Log.d("check1", regionCode);
        if ("RU".equals(regionCode)) {
            return false;
        }
        // APIレベル26以上の場合のみTCF文字列を確認する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TCF string
            String IABTCF_TCString_key = "IABTCF_TCString";
            // The TCF string is read from the app's default shared preferences file, named after
            // the package with _preferences appended.
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String tcf_str_value = sharedPreferences.getString(IABTCF_TCString_key, "");
            if ("".equals(tcf_str_value)) {
                return true;
            } else {
                Log.d("check1", tcf_str_value);
                com.iabtcf.decoder.TCString tcModel = com.iabtcf.decoder.TCString.decode(tcf_str_value);
                Log.d("check1", "getVersion:" + tcModel.getVersion());
                Log.d("check1", "isServiceSpecific:" + tcModel.isServiceSpecific());
                Log.d("check1", "getPurposesConsent:" + tcModel.getPurposesConsent());
                Log.d("check1", "contains 1,2,7,9,10:" + tcModel.getPurposesConsent().containsAll(1,2,7,9,10));

                // For example, consent to purposes 1, 2, 3, 7, 9 and 10 allows AdMob, while
                // consent to 1, 2, 7 and 9 only does not, and initAds then turns to Unity Ads.
                if (!tcModel.getPurposesConsent().containsAll(1,2,7,9,10)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Called on each back press. It returns false once the app is marked rated, and during the
     * first day counted from StartTime; otherwise it increments both press counters, decides, and
     * saves the counters.
     */
    public boolean shouldShowRateDialog() {
        boolean rated = prefs.getBoolean("ratedUs", false);  // アプリをRATEしたか
        if (rated) {
            return false;
        } else {
            // Without a StartTime the current time is used, which gives 0 days and no dialog.
            int days = AppUtil.daysBetween(prefs.getLong("StartTime", new Date().getTime()), new Date().getTime());
            // 初回起動日は表示させない
            if (days < 1) {
                return false;
            } else { // 2日目以降の場合
                int validExecuteTimes = prefs.getInt("validExecuteTimes", 0);
                int validExecuteTimesFromOpenDialog = prefs.getInt("validExecuteTimesFromOpenDialog", 0);

                // Counters only move from day one on, so presses on the first day are not counted.
                validExecuteTimes++;
                validExecuteTimesFromOpenDialog++;

                int openDialogsTimes = prefs.getInt("openDialogsTimes", 0);

                // For example, the second counted press shows the first dialog and resets the
                // counter since the last dialog to 0; after 5 more presses the second dialog
                // shows, and after 5 more the third. With openDialogsTimes at 3 no condition can
                // hold, so no further dialog appears.
                boolean shouldShowOrNot =
                        (openDialogsTimes == 0 && validExecuteTimes >= 2) ||
                         (openDialogsTimes == 1 && validExecuteTimesFromOpenDialog >= 5) ||
                                (openDialogsTimes == 2 && validExecuteTimesFromOpenDialog >= 5);
                // 表示したら回数をリセットし、openDialogsTimesを加算する
                if (shouldShowOrNot) {
                    openDialogsTimes++;
                    validExecuteTimesFromOpenDialog = 0;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("validExecuteTimes", validExecuteTimes);
                editor.putInt("validExecuteTimesFromOpenDialog", validExecuteTimesFromOpenDialog);
                editor.putInt("openDialogsTimes", openDialogsTimes);
                DebugLog.log("validExecuteTimes" + validExecuteTimes);
                DebugLog.log("validExecuteTimesFromOpenDialog" + validExecuteTimesFromOpenDialog);
                DebugLog.log("openDialogsTimes" + openDialogsTimes);


                editor.apply();
                return shouldShowOrNot;
            }
        }
    }

    /**
     * Gathers the consent status through the User Messaging Platform, not marking the user as
     * under the age of consent, and then lets handleConsentStatus start the ads.
     */
    public void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        ConsentInformation information = UserMessagingPlatform.getConsentInformation(this);
        consentInfo = information;
        // CMPを使わない場合はそのまま広告を初期化する
        if (!useCmp) {
            // Without the consent platform, stored consent information is cleared and ads start at
            // once.
            information.reset();
            initAds();
            return;
        }
        // A failed consent update is only logged, so initAds is not called on that path.
        information.requestConsentInfoUpdate(this, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d("check1", "consentStatus " + consentInfo.getConsentStatus());
                        handleConsentStatus();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.d("check1", "onConsentInfoUpdateFailure " + formError.getMessage());
                    }
                });
    }

    /**
     * Every status ends in initAds, except while a consent form is shown. REQUIRED loads and shows
     * the form when one is available and falls back to initAds when it cannot.
     */
    public void handleConsentStatus() {
        int consentStatus = consentInfo.getConsentStatus();
        Log.d("check1", "consentStatus " + consentStatus);
        switch (consentStatus) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                initAds();
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                if (consentInfo.isConsentFormAvailable()) {
                    UserMessagingPlatform.loadConsentForm(MainActivity.this,
                            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                @Override
                                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                    consentForm.show(
                                            MainActivity.this,
                                            new ConsentForm.OnConsentFormDismissedListener() {
                                                @Override
                                                public void onConsentFormDismissed(FormError formError) {
                                                    if (formError != null) {
                                                        // Consent form error.
                                                        Log.d("check1", "onConsentFormDismissed " + formError.getMessage());
                                                    }
                                                    // The status is checked again after the form closes;
                                                    // if consent is still required, the form is loaded
                                                    // and shown once more.
                                                    handleConsentStatus();
                                                }
                                            });
                                }
                            },
                            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                @Override
                                public void onConsentFormLoadFailure(FormError formError) {
                                    // Handle the error.
                                    Log.d("check1", "onConsentFormLoadFailure " + formError.getMessage());
                                    // A form that fails to load starts the ads anyway; isAdAllowed
                                    // then decides the network from any stored TCF string.
                                    initAds();
                                }
                            });
                } else {
                    Log.d("check1", "not isConsentFormAvailable");
                    initAds();
                }
                break;
            case ConsentInformation.ConsentStatus.UNKNOWN:
                initAds();
                break;
            case ConsentInformation.ConsentStatus.OBTAINED:
                initAds();
                break;
        }
    }

    /**
     * Runnable that sets the calibration text from storage.accuracy and reposts itself on handler
     * once a second while active. Setting it inactive stops the loop after at most one more run.
     */
    class CalibrationWarning implements Runnable {
        TextView label;
        boolean active;

        CalibrationWarning(TextView label) {
            this.label = label;
            this.active = true;
        }

        public void setActive(boolean flag) {
            active = flag;
        }

        @Override
        public void run() {
            // A null label stops the loop at once, without reposting.
            if (label != null) {
                String warningString;
                // The four accuracy levels each have their own message, and any other value, such
                // as SENSOR_STATUS_NO_CONTACT, shows the generic calibration text.
                switch (storage.accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        warningString = getResources().getString(R.string.calibration_high);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        warningString = getResources().getString(R.string.calibration_medium);
                         break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                        warningString = getResources().getString(R.string.calibration_low);
                        break;
                    case SensorManager.SENSOR_STATUS_UNRELIABLE:
                        warningString = getResources().getString(R.string.calibration_unreliable);
                        break;
                    default:
                        warningString = getResources().getString(R.string.calibration);
                }
                label.setText(warningString);

                // Reposting only while active lets onPause and the dialog handlers end the loop
                // without removing pending callbacks.
                if (active) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Orders search entries by comparing their toString() results with String.compareTo, which is
     * case-sensitive and goes by UTF-16 code unit value.
     */
    static class SearchItemComparator implements Comparator<SearchEntry> {
        public int compareItems(SearchEntry o1, SearchEntry o2) {
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public int compare(SearchEntry o1, SearchEntry o2) {
            return compareItems(o1, o2);
        }
    }
}
