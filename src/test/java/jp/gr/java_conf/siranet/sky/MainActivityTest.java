/*
 * Runs the main sky screen under Robolectric and checks its behaviour through fake sensor events,
 * touches, clicks, key presses, intents and the "DataSave" preferences, reading results back from
 * the Storage singleton, views and dialogs. Each test that uses sensors registers them with the
 * shadow SensorManager before it starts the activity. The controller kept by start is what later
 * pauses, stops and destroys that instance. Several tests restart the activity to check that
 * settings saved on pause, or a saved instance state, are read back by the next instance.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The main sky screen's jobs (M2-M8, M13-M16), driven through its views, sensors, intents and keys. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        // Activities get their own display-bound contexts, as on a device (for Activity.getDisplay()).
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private SharedPreferences prefs;
    /**
     * The application's SensorManager; its shadow holds the fake sensors and hands events to the
     * activity's listeners.
     */
    private SensorManager sensors;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DataSave", 0);
        // Not a first start: no launch notice, and a user who may still be asked to rate.
        int version = AppUtil.getVersionCode(app);
        prefs.edit().putInt("versionCode", version).putInt("FirstVersionCode", version).apply();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addSensor(int type) {
        // Registered on the shadow manager, so a lookup of this type finds it.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, int accuracy, float... values) {
        // Delivers the event at once to the listeners registered for the sensor, stamped with the
        // current elapsed time.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // idle(0) runs only main-thread tasks due now, without moving the clock.
        idle(0);
        return controller.get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Storage storage() {
        return Storage.getInstance();
    }

    @Test
    public void compassReadingsTurnTheViewAndLowViewsShowTheAdBar() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(null);
        View adBar = activity.findViewById(R.id.sky_view_adlayout);
        // Held up 80 degrees, top to the north (field 22 uT north, 42 uT down).
        for (int i = 0; i < 60; i++) {
            // (0, 9.661, 1.703) is gravity of 9.81 m/s² with 9.661 / 1.703 ≈ tan 80°, and the
            // field has length √(22² + 42²) ≈ 47.4 uT; each pair is sent 60 times.
            send(accelerometer, 3, 0f, 9.661f, 1.703f);
            send(magnetometer, 3, 0f, -37.54f, -28.96f);
        }
        double declination = storage().getDeclination();
        // The azimuth is the magnetic heading plus Storage's declination, so a view toward
        // magnetic north reads as the declination itself.
        assertEquals(declination, storage().getAzimuth(), 0.02);
        assertEquals(Math.toRadians(-80), storage().getPitch(), 0.02);
        // With the view held high the ad bar is hidden; pointing low, below, shows it again.
        assertEquals(View.INVISIBLE, adBar.getVisibility());
        // Flat, screen up, top to the east: the view points at the ground.
        for (int i = 0; i < 60; i++) {
            send(accelerometer, 3, 0f, 0f, 9.81f);
            send(magnetometer, 3, -22f, 0f, -42f);
        }
        // Top toward magnetic east gives a heading of π/2, shifted again by the declination.
        assertEquals(Math.PI / 2 + declination, storage().getAzimuth(), 0.02);
        assertEquals(0.0, storage().getPitch(), 0.02);
        assertEquals(View.VISIBLE, adBar.getVisibility());
    }

    @Test
    public void swipeButtonsSwitchModeAndADragTurnsTheView() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(null);
        View swipeOn = activity.findViewById(R.id.swipeOn);
        View swipeOff = activity.findViewById(R.id.swipeOff);
        // Swipe mode starts off; each button turns it on or off and shows the other button.
        assertFalse(storage().getSwipeMove());
        swipeOn.performClick();
        assertTrue(storage().getSwipeMove());
        assertEquals(View.VISIBLE, swipeOff.getVisibility());
        // Angles before the drag, to see that the drag moved them.
        double alpha = storage().getSwipeAlpha();
        double beta = storage().getSwipeBeta();
        View sky = activity.findViewById(R.id.sky_view);
        Views.drawnTexts(sky);
        long down = SystemClock.uptimeMillis();
        // A drag from (100, 300) to (250, 200) in five moves of (+30, −20) px, then a release.
        sky.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 5; i++) {
            sky.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 100 + 30 * i, 300 - 20 * i, 0));
        }
        sky.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 250, 200, 0));
        // Either angle may change, depending on how the drag maps onto the view.
        assertTrue(alpha != storage().getSwipeAlpha() || beta != storage().getSwipeBeta());
        // A two-finger twist rolls the view about the line of sight.
        double zeta = storage().getSwipeZeta();
        // The first twist only gives the two-finger baseline at angle 0; the second turns the
        // finger pair by 0.3 rad, which the roll angle follows.
        twist(sky, down + 300, 0.0);
        twist(sky, down + 320, 0.3);
        assertEquals(zeta + 0.3, storage().getSwipeZeta(), 0.01);
        swipeOff.performClick();
        assertFalse(storage().getSwipeMove());
        assertEquals(View.VISIBLE, swipeOn.getVisibility());
    }

    private static void twist(View view, long time, double angle) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            // Two pointers 200 px apart on a line through (200, 300) at the given angle: at 0 they
            // sit at (100, 300) and (300, 300).
            coords[i].x = (float) (200 + (2 * i - 1) * 100 * Math.cos(angle));
            coords[i].y = (float) (300 + (2 * i - 1) * 100 * Math.sin(angle));
        }
        // Both pointers are sent as a move with no preceding down event, unit x and y precision,
        // and every other field zero.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void searchPickSelectsTheBody() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(null);
        // Swipe mode is switched on so the layout check below covers that mode.
        activity.findViewById(R.id.swipeOn).performClick();
        activity.findViewById(R.id.open_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Planet index 4, which the selection below expects as category 3, index 4.
        String saturn = storage().getSky().planets[4].localName;
        AutoCompleteTextView input = dialog.findViewById(R.id.search_input);
        idle(100);
        // The suggestion for the name is reached by typing its first three letters, then clicked.
        Views.shownSuggestion(input, saturn.substring(0, 3), saturn).performClick();
        idle(20);
        assertEquals(3, storage().getSearchStarName().category);
        assertEquals(4, storage().getSearchStarName().index);
        // Picking a body closes the dialog.
        assertFalse(dialog.isShowing());
        // In swipe mode the edge arrow for a target below the view sits clear of the button row.
        View south = activity.findViewById(R.id.south_indicator);
        View buttons = activity.findViewById(R.id.main_buttons);
        // Holds when the arrow ends above the button row or wholly to its left.
        assertTrue(south.getBottom() <= buttons.getTop() || south.getRight() <= buttons.getLeft());
    }

    @Test
    public void daySliderShiftsTheDrawnTime() {
        // 2025-01-01 00:00 UTC, shown in UTC.
        prefs.edit().putBoolean("dateTime", true).putLong("calendar", 1735689600000L).putBoolean("mUseUTC", true).apply();
        MainActivity activity = start(null);
        View sky = activity.findViewById(R.id.sky_view);
        SeekBar days = activity.findViewById(R.id.dayseekbar);
        assertEquals(View.VISIBLE, days.getVisibility());
        // Before any slider moves, the stored date is drawn.
        assertTrue(Views.drawnTexts(sky).toString().contains("January 1, 2025"));
        // Progress 55 moves the drawn date ten days on, as the assert below shows.
        days.setProgress(55);
        ((SeekBar) activity.findViewById(R.id.secseekbar)).setProgress(9000 + 3 * 3600 / 2);
        // The seconds slider was set to 9000 + 3 × 3600 / 2 = 9000 + 5400; 5400 s is an hour and a
        // half and 1:30 is drawn, so 9000 stands for no shift; the drawn texts serve as the
        // failure message.
        assertTrue(Views.drawnTexts(sky).toString(), Views.drawnTexts(sky).toString().contains("January 11, 2025"));
        assertTrue(Views.drawnTexts(sky).toString().contains("1:30"));
    }

    @Test
    public void unreliableCompassOpensTheCalibrationDialogAtMostOnceAMinute() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(null);
        // One unreliable magnetometer reading opens the warning dialog.
        send(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 22f, -42f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle(0);
        assertEquals(activity.getString(R.string.calibration_unreliable),
                ((TextView) dialog.findViewById(R.id.warning)).getText().toString());
        // The help page is bundled with the app.
        String help = shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
        try (InputStream page = activity.getAssets().open(help.replace("file:///android_asset/", ""))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("figure eight"));
        }
        dialog.findViewById(R.id.returnButton).performClick();
        assertFalse(dialog.isShowing());
        send(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 22f, -42f);
        // Within the minute a further unreliable reading opens no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // A minute later.
        prefs.edit().putLong("Last calibration warning time", System.currentTimeMillis() - 61000).apply();
        // The stored warning time now lies 61 000 ms back, past the 60 000 ms limit, so the same
        // reading opens a new dialog.
        send(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 22f, -42f);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyOffersRatingAndReturnFinishes() {
        // Installed two days ago, one counted back press so far.
        prefs.edit().putLong("StartTime", System.currentTimeMillis() - 2 * 86400000L).putInt("validExecuteTimes", 1).apply();
        MainActivity activity = start(null);
        // A single key-down opens the rating prompt.
        pressBack(activity);
        // The key's release does not go on to close the screen under the prompt.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rate).performClick();
        // Rate opens this package's store page, marks the user as rated and leaves the screen
        // open.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(prefs.getBoolean("ratedUs", false));
        assertFalse(activity.isFinishing());
        // Not yet rated after all: the next prompt comes five back presses later.
        prefs.edit().putBoolean("ratedUs", false).apply();
        for (int i = 0; i < 4; i++) {
            pressBack(activity);
        }
        // Four presses after the prompt bring no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The fifth press opens a new prompt.
        pressBack(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.returnButton).performClick();
        // Return in the prompt finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkSelectsItsPointAlsoWhileRunning() {
        // The link's q parameter carries right ascension and declination in degrees, then a name;
        // the highlighted body holds them in radians.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sky.example/?q=83.8,-5.4,Mark")));
        CelestialBody point = storage().getSky().highlighted;
        assertEquals(Math.toRadians(83.8), point.rightAscension, 1e-9);
        assertEquals(Math.toRadians(-5.4), point.declination, 1e-9);
        // Category 9 marks the link point in the search selection.
        assertEquals(9, storage().getSearchStarName().category);
        assertEquals("Mark", storage().getSearchStarName().name);
        // newIntent hands a second link to the running instance, which replaces the highlighted
        // point.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sky.example/?q=10,20,Home")));
        idle(0);
        assertEquals("Home", storage().getSky().highlighted.localName);
        assertEquals(Math.toRadians(10), storage().getSky().highlighted.rightAscension, 1e-9);
    }

    @Test
    public void darknessInNightModeHidesTheAdBar() {
        prefs.edit().putBoolean("nightMode", true).apply();
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        MainActivity activity = start(null);
        View adBar = activity.findViewById(R.id.sky_view_adlayout);
        send(light, 3, 5f);
        // At 5 the bar hides and at 200 it shows again, so the switch lies between those levels in
        // night mode.
        assertEquals(View.INVISIBLE, adBar.getVisibility());
        send(light, 3, 200f);
        assertEquals(View.VISIBLE, adBar.getVisibility());
    }

    private static String latestMessage() {
        // Text of the standard message view in the most recently created dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstInstallWelcomesAndUpgradesShowTheirNotices() {
        // Cleared preferences make this a first start.
        prefs.edit().clear().apply();
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(null);
        // The welcome names Tokyo, the place used when none is stored.
        assertEquals(String.format(activity.getString(R.string.welcome_msg), "Tokyo"), latestMessage());
        controller.pause().stop().destroy();
        // An older stored versionCode makes the next start an upgrade that shows the version
        // notice.
        prefs.edit().putInt("versionCode", 50).apply();
        start(null);
        assertEquals(activity.getString(R.string.versionCode_59_msg), latestMessage());
        // Three dialogs were shown in all across the two starts.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pauseSavesSettingsAndInstanceStateKeepsTheLinkPoint() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sky.example/?q=83.8,-5.4,Mark")));
        activity.findViewById(R.id.swipeOn).performClick();
        Bundle state = new Bundle();
        // Pause writes the settings to the preferences and the bundle receives the instance state,
        // before stop and destroy.
        controller.pause().saveInstanceState(state).stop().destroy();
        assertTrue(prefs.getBoolean("swipeMove", false));
        // Clearing the flag in Storage shows that the next start reads it back from the
        // preferences.
        storage().setSwipeMove(false);
        start(null);
        assertTrue(storage().getSwipeMove());
        controller.pause().stop().destroy();
        // A new instance set up from the saved bundle, with no link intent, still gets the link
        // point back.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        CelestialBody point = storage().getSky().highlighted;
        assertEquals(Math.toRadians(83.8), point.rightAscension, 1e-9);
        assertEquals(Math.toRadians(-5.4), point.declination, 1e-9);
    }

    @Test
    public void lightAndPlaceButtonsOpenTheirScreensAndTheSkyTakesNewSettings() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.open_light).performClick();
        // The light screen is started plainly, the place screen for a result.
        assertEquals(LightActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.open_place).performClick();
        Intent place = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.dayseekbar).getVisibility());
        prefs.edit().putBoolean("dateTime", true).apply();
        // Delivering RESULT_OK makes the screen reread its settings, so the dateTime flag written
        // just before takes effect and the day slider appears.
        shadowOf(activity).receiveResult(place, Activity.RESULT_OK, null);
        assertTrue(storage().getDateTime());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dayseekbar).getVisibility());
    }
}
