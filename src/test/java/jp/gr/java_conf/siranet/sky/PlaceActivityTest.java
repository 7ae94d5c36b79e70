/*
 * Drives PlaceActivity under Robolectric with the JVM zone set to Tokyo. It checks that the
 * screen's fields, switches, pickers and dialogs write through to the Storage singleton and the
 * DataSave preferences, that its sun, moon and pass panel matches reference values, and that its
 * buttons start the expected intents. Each test seeds preferences or Storage first and then calls
 * open(), which builds the sky, sets Storage's zone, adds an ISS predictor and brings the activity
 * up before draining the main looper. Helpers read and type into views, click and capture the next
 * started intent, and store angles as raw long bits.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings and place screen's jobs (P1-P8), driven through its views, dialogs and intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
    private static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    /**
     * Saved when the instance is built, before setUp switches the default, so tearDown can restore
     * it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private Storage storage;
    private ActivityController<PlaceActivity> controller;

    @Before
    public void setUp() {
        // Tokyo is set before any screen opens, so open() hands Tokyo to Storage and minutes()
        // parses labels in the same zone.
        TimeZone.setDefault(TOKYO);
        app = RuntimeEnvironment.getApplication();
        // The preferences file the activity writes to; tests seed it before open().
        prefs = app.getSharedPreferences("DataSave", 0);
        storage = Storage.getInstance();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** Opens the screen the way the sky screen leaves things: sky built, zone set, the ISS predictor known. */
    private PlaceActivity open() {
        // The sky is built first so the predictor below has a satellite list to join; that
        // predictor's epoch is the current time.
        storage.initSky(app);
        storage.setTimeZone(TimeZone.getDefault());
        storage.getSky().satellites.add(new PassPredictor("NORAD25544", new Date(), 0.0001, 0.0, 0.0003, 51.64, 143.2,
                0.0006, 72.4, 287.7, 15.5));
        // setup() runs create, start and resume and makes the view visible; idle(0) then runs what
        // those posted for now.
        controller = Robolectric.buildActivity(PlaceActivity.class, new Intent(app, PlaceActivity.class)).setup();
        idle(0);
        return controller.get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; 0 runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(PlaceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(PlaceActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the intent the click started and removes it from the shadow's queue, or null if the
     * click started none.
     */
    private static Intent next(PlaceActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void putRadians(String key, double degrees) {
        // Stored as the raw bits of the radian value, so 35.69° becomes the bits of about 0.6229;
        // reading it back needs Double.longBitsToDouble.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(Math.toRadians(degrees))).commit();
    }

    @Test
    public void p1SavingThePlaceStoresRadiansAndRecomputesPasses() {
        PlaceActivity activity = open();
        // Kept to show that saving replaces the pass list with a new one.
        List<PassPrediction> oldPasses = storage.predictISS;
        String oldSunrise = text(activity, R.id.sunrise_time);
        type(activity, R.id.longEdit, "139.69");
        type(activity, R.id.latiEdit, "35.69");
        // An empty correction field is saved as 0.
        type(activity, R.id.directionEdit, "");
        activity.findViewById(R.id.save_coordinates_button).performClick();

        assertEquals(Math.toRadians(139.69), storage.getLongitude(), 1e-12);
        assertEquals(Math.toRadians(35.69), storage.getLatitude(), 1e-12);
        assertEquals(Math.sin(Math.toRadians(35.69)), storage.getSinLatitude(), 1e-12);
        assertEquals(0.0, storage.getCorrectDirection(), 0.0);
        // Tokyo's magnetic declination is about 7.5 degrees west.
        assertEquals(-7.5, Math.toDegrees(storage.getDeclination()), 1.0);
        assertEquals(activity.getString(R.string.apply_coordinates_toast_label), ShadowToast.getTextOfLatestToast());
        assertNotSame(oldPasses, storage.predictISS);
        int rows = ((TableLayout) activity.findViewById(R.id.ISS_Table)).getChildCount();
        // Five table rows per pass, with one row when there are none: two passes give 10.
        assertEquals(Math.max(1, 5 * storage.predictISS.size()), rows);
        assertNotEquals(oldSunrise, text(activity, R.id.sunrise_time));
        // A lone sign counts as an empty field.
        type(activity, R.id.latiEdit, "-");
        activity.findViewById(R.id.save_coordinates_button).performClick();
        // Latitude drops from 35.69° to exactly 0.
        assertEquals(0.0, storage.getLatitude(), 0.0);
    }

    @Test
    public void p2DeviceLocationAsksForPermissionThenFillsTheFieldsFromAFix() {
        PlaceActivity activity = open();
        // With the permission denied, the click only requests it, under code 100, and leaves the
        // longitude field at its initial 0.0.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.get_coordinates_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertEquals("0.0", text(activity, R.id.longEdit));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle(800);
        // No fix is known yet, so the screen asks for updates and takes the first one.
        activity.findViewById(R.id.get_coordinates_button).performClick();
        idle(0);
        // The progress bar stays up while the screen waits for a fix.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_Bar).getVisibility());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(139.69);
        fix.setLatitude(35.69);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to registered listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
        // The fields show the fix's degrees as given, and the progress bar is hidden again.
        assertEquals("139.69", text(activity, R.id.longEdit));
        assertEquals("35.69", text(activity, R.id.latiEdit));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_Bar).getVisibility());
    }

    @Test
    public void p3TheMapCentresOnTheFieldsAndSelectCopiesItsTarget() {
        PlaceActivity activity = open();
        type(activity, R.id.longEdit, "139.69");
        type(activity, R.id.latiEdit, "35.69");
        activity.findViewById(R.id.googleMap_button).performClick();
        idle(0);
        // A one-slot array lets the lambda store the map, since a lambda can only capture
        // effectively final locals; the callback must have run by the next line, or map[0] would
        // be null there.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The camera opens exactly on the typed fields.
        assertEquals(35.69, map[0].getCameraPosition().target.latitude, 0.0);
        assertEquals(139.69, map[0].getCameraPosition().target.longitude, 0.0);

        // The target is shown and copied to six decimals: 43.0621234 becomes 43.062123 and
        // 141.3544321 becomes 141.354432.
        map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(43.0621234, 141.3544321)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("43.062123", ((TextView) dialog.findViewById(R.id.dialog_mapview_latitude)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("43.062123", text(activity, R.id.latiEdit));
        assertEquals("141.354432", text(activity, R.id.longEdit));
        // Select only fills the fields; Storage's latitude stays 0 until the place is saved.
        assertEquals(0.0, storage.getLatitude(), 0.0);
        // A lone decimal point counts as an empty field.
        type(activity, R.id.latiEdit, ".");
        activity.findViewById(R.id.googleMap_button).performClick();
        idle(0);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // With the field read as empty, the camera opens at latitude 0.
        assertEquals(0.0, map[0].getCameraPosition().target.latitude, 0.0);
    }

    @Test
    public void p4SwitchesReachStorageAndNightModeRestartsTheSky() {
        PlaceActivity activity = open();
        // Each row pairs a switch id with the Storage getter it should flip; each switch is
        // clicked once, in this order, so the checks after the loop see every switch toggled once.
        Object[][] toggles = {
                {R.id.bigfontsize_switch, (BooleanSupplier) storage::getBigFontSize},
                {R.id.crosshair_switch, (BooleanSupplier) storage::getCrossHair},
                {R.id.aa_switch, (BooleanSupplier) storage::getAltitudeAzimuth},
                {R.id.radec_switch, (BooleanSupplier) storage::getRaDec},
                {R.id.belowhorizon_switch, (BooleanSupplier) storage::getBelowHorizon},
                {R.id.constellation_line_switch, (BooleanSupplier) storage::getConstellationLine},
                {R.id.constellation_name_switch, (BooleanSupplier) storage::getConstellationName},
                {R.id.starname_switch, (BooleanSupplier) storage::getStarName},
                {R.id.IAUName_switch, (BooleanSupplier) storage::getIAUName},
                {R.id.ecliptic_switch, (BooleanSupplier) storage::getEcliptic},
                {R.id.equator_switch, (BooleanSupplier) storage::getEquator},
                {R.id.galacticEquator_switch, (BooleanSupplier) storage::getGalacticEquator},
                {R.id.cardinalPoints_switch, (BooleanSupplier) storage::getCardinalPoints},
                {R.id.messier_switch, (BooleanSupplier) storage::getMessier},
                {R.id.pole_switch, (BooleanSupplier) storage::getPole},
                {R.id.navi_star_switch, (BooleanSupplier) storage::getNavigationalStars},
                {R.id.sleepMode_switch, (BooleanSupplier) storage::getDisableSleepMode},
                {R.id.ISS_switch, (BooleanSupplier) storage::getISS},
                {R.id.CSS_switch, (BooleanSupplier) storage::getCSS},
                {R.id.utc_switch, (BooleanSupplier) storage::getUseUTC}};
        for (Object[] toggle : toggles) {
            BooleanSupplier value = (BooleanSupplier) toggle[1];
            boolean before = value.getAsBoolean();
            activity.findViewById((Integer) toggle[0]).performClick();
            // The resource entry name labels a failure with the switch that did not flip.
            assertEquals(activity.getResources().getResourceEntryName((Integer) toggle[0]), !before, value.getAsBoolean());
        }
        // After the sleep-mode switch flipped, the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With the ISS and CSS switches each flipped once, the ISS table is hidden and the CSS
        // table is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.ISS_Table).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CSS_Table).getVisibility());
        // The flipped UTC switch makes the zone label read GMT+00:00.
        assertEquals("TimeZone GMT+00:00", text(activity, R.id.timeZone));
        // The toggled values reach the preferences once the activity pauses; resuming brings it
        // back for the night-mode click.
        controller.pause();
        assertTrue(prefs.getBoolean("bigFontSize", false));
        controller.resume();

        // The night-mode switch stores the mode, starts MainActivity and finishes this screen.
        Intent restart = next(activity, R.id.nightmode_switch);
        assertTrue(storage.getNightMode());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void p5PickersAndSeekBarSetTheStoredTimeAndMagnitude() {
        PlaceActivity activity = open();
        // The date-time switch makes the stored calendar the time in use, and the UTC switch makes
        // labels and pickers use UTC.
        activity.findViewById(R.id.dateTimeSwitch).performClick();
        activity.findViewById(R.id.utc_switch).performClick();
        assertTrue(storage.getDateTime());
        activity.findViewById(R.id.dateLayout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date goes in through updateDate and takes effect on the positive button, as a user's
        // OK would.
        datePicker.updateDate(2024, Calendar.MARCH, 25);
        datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);

        activity.findViewById(R.id.timeLayout).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar utc = storage.getCalendar();
        // Read in GMT so its fields match what the UTC labels show.
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The picker opens at the stored hour as the labels show it, in storage's zone (UTC here).
        assertEquals(utc.get(Calendar.HOUR_OF_DAY), shadowOf(timePicker).getHourOfDay());
        // The moon view's phase before the time change, read from its private field.
        double phase = ReflectionHelpers.getField(activity.findViewById(R.id.moonView), "beta");
        // Twelve hours on always gives a different hour, e.g. 21 becomes 9, and moves the moon
        // about 6° in elongation, near 0.1 rad, far above the 1e-6 tolerance below.
        int hour = (utc.get(Calendar.HOUR_OF_DAY) + 12) % 24;
        timePicker.updateTime(hour, 0);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Storage's time is copied into the GMT calendar so its fields are read in UTC.
        utc.setTime(storage.getCalendar().getTime());
        assertEquals(2024, utc.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, utc.get(Calendar.MONTH));
        assertEquals(25, utc.get(Calendar.DAY_OF_MONTH));
        assertEquals(hour, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, utc.get(Calendar.MINUTE));
        // The time label uses the default locale's SHORT time format, in GMT.
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(timeFormat.format(utc.getTime()), text(activity, R.id.time));
        // The panel follows the picked time.
        assertNotEquals(phase, (double) ReflectionHelpers.getField(activity.findViewById(R.id.moonView), "beta"), 1e-6);

        ((SeekBar) activity.findViewById(R.id.vm_seekbar)).setProgress(55);
        // The seek bar's change reaches Storage at once, with no save step.
        assertEquals(6.5, storage.getVM(), 1e-9);
        assertEquals("6.5", text(activity, R.id.vm_text));
    }

    /** Minutes of the day of a shown time, in Tokyo. */
    private static int minutes(PlaceActivity activity, int id) throws Exception {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar calendar = Calendar.getInstance(TOKYO);
        // The parsed time lands on 1 January 1970 in the format's zone, Tokyo here, so a Tokyo
        // calendar gives back the clock time: 5:37 gives 5 × 60 + 37 = 337.
        calendar.setTime(format.parse(text(activity, id)));
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    @Test
    public void p6PanelShowsRiseSetAndPhaseAndMarksHighPasses() throws Exception {
        // Tokyo's place and a fixed time, 16:00 Tokyo on 25 March 2024, go into the preferences
        // before open(), so the screen starts from them.
        putRadians("longtitude", 139.69);
        putRadians("latitude", 35.69);
        Calendar fullMoon = Calendar.getInstance(TOKYO);
        fullMoon.set(2024, Calendar.MARCH, 25, 16, 0, 0);
        prefs.edit().putBoolean("dateTime", true).putLong("calendar", fullMoon.getTimeInMillis()).commit();
        // Two passes set by hand, at one instant and differing only in peak altitude, fill the ISS
        // list before open().
        PassPrediction high = new PassPrediction();
        PassPrediction low = new PassPrediction();
        for (PassPrediction pass : new PassPrediction[] {high, low}) {
            pass.rise.time = pass.peak.time = pass.set.time = fullMoon.getTime();
        }
        high.peak.altitude = Math.toRadians(45);
        low.peak.altitude = Math.toRadians(20);
        storage.predictISS = Arrays.asList(high, low);
        PlaceActivity activity = open();

        // Tokyo on 2024-03-25 (PyEphem): sunrise 05:37, sunset 17:57, moonrise 17:56, moonset 05:36.
        assertEquals(5 * 60 + 37, minutes(activity, R.id.sunrise_time), 3);
        assertEquals(17 * 60 + 57, minutes(activity, R.id.sunset_time), 3);
        assertEquals(17 * 60 + 56, minutes(activity, R.id.moonrise_time), 5);
        assertEquals(5 * 60 + 36, minutes(activity, R.id.moonset_time), 5);
        double phase = ReflectionHelpers.getField(activity.findViewById(R.id.moonView), "beta");
        // At full moon the phase angle is near π; 0.05 rad is about 2.9°.
        assertEquals(Math.PI, phase, 0.05);

        TableLayout table = (TableLayout) activity.findViewById(R.id.ISS_Table);
        // Five rows per pass, two passes.
        assertEquals(10, table.getChildCount());
        // Row 3 of each five-row block holds the peak altitude in whole degrees: row 3 for the
        // first pass, row 3 + 5 = 8 for the second.
        TextView highPeak = (TextView) table.getChildAt(3).findViewById(R.id.pass_altitude);
        assertEquals("45", highPeak.getText().toString());
        // The 45° pass is marked with color57, while the 20° pass has no background.
        assertEquals(activity.getColor(R.color.color57), ((ColorDrawable) highPeak.getBackground()).getColor());
        assertNull(table.getChildAt(8).findViewById(R.id.pass_altitude).getBackground());
    }

    private String constellationLabel(String name) {
        // Linear search by name; returns the shown name of the first match, or null if there is
        // none.
        for (AsteroidData label : storage.getSky().constellationNames) {
            if (label.name.equals(name))
                return label.localName;
        }
        return null;
    }

    @Test
    public void p7ChoosingALanguageRenamesTheBodies() {
        Calendar night = Calendar.getInstance(TOKYO);
        night.set(2024, Calendar.MARCH, 25, 22, 0, 0);
        // The language option and IAU names are on, and the time is 22:00 Tokyo on 25 March 2024.
        prefs.edit().putBoolean("mEnableLanguage", true).putBoolean("mIAU_name", true)
                .putBoolean("dateTime", true).putLong("calendar", night.getTimeInMillis()).commit();
        PlaceActivity activity = open();
        // Before a choice, index 3 of planets carries the English name.
        assertEquals("Jupiter", storage.getSky().planets[3].localName);
        activity.findViewById(R.id.language_chooser).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing Japanese renames the planets and the sun, sets the locale to JAPAN, shows the
        // language's own name, turns IAU names off and closes the dialog.
        dialog.findViewById(R.id.japanese).performClick();

        assertEquals("木星", storage.getSky().planets[3].localName);
        assertEquals("冥王星", storage.getSky().planets[7].localName);
        assertEquals("太陽", storage.getSky().sun.localName);
        assertEquals(Locale.JAPAN, storage.getLocale());
        assertEquals("日本語", text(activity, R.id.language));
        assertFalse(storage.getIAUName());
        assertFalse(dialog.isShowing());

        // Each row finds its own file: Mercury and Ursa Major in the model, Ursa Major in the drawn sky.
        SkyView sky = new SkyView(activity, null);
        // Measured and laid out at 480 × 800 so the view has a size to draw into when its texts
        // are collected.
        sky.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sky.layout(0, 0, 480, 800);
        // rows and names are parallel: each language row is paired with its names for Mercury
        // (planets[0]) and Ursa Major (UMa).
        int[] rows = {R.id.german, R.id.russian, R.id.arabic, R.id.taiwanese, R.id.english};
        String[][] names = {{"Merkur", "Großer Bär"}, {"Меркурий", "Большая Медведица"}, {"عطارد", "الدب الأكبر"},
                {"水星", "大熊座"}, {"Mercury", "Ursa Major"}};
        for (int i = 0; i < rows.length; i++) {
            // The chooser is opened again each round because a choice closes it.
            activity.findViewById(R.id.language_chooser).performClick();
            ShadowDialog.getLatestDialog().findViewById(rows[i]).performClick();
            assertEquals(names[i][0], storage.getSky().planets[0].localName);
            assertEquals(names[i][1], constellationLabel("UMa"));
            List<String> drawn = Views.drawnTexts(sky);
            assertTrue(drawn.toString(), drawn.contains(names[i][1]));
        }
    }

    @Test
    public void p8EachButtonSendsItsIntent() {
        // One ad, at index 0 of the ad maps, is seeded before open() so the ad list has a row to
        // click.
        storage.mAdsNum = 1;
        storage.mAdsEnable.put("ads_enable_0", true);
        storage.mAdsTitle.put("ads_title_0", "Night sky guide");
        storage.mAdsUrl.put("ads_url_0", "https://example.org/guide");
        PlaceActivity activity = open();
        assertEquals(SolarSystemActivity.class.getName(), next(activity, R.id.solar_system_params_button).getComponent().getClassName());
        // The solar-system button also saves Storage's calendar into the preferences.
        assertEquals(storage.getCalendar().getTimeInMillis(), prefs.getLong("calendar", 0));
        assertEquals(MoonCalendarActivity.class.getName(), next(activity, R.id.moon_calendar_button).getComponent().getClassName());
        assertEquals(DarkSkyActivity.class.getName(), next(activity, R.id.darksky_button).getComponent().getClassName());

        String companion = activity.getString(R.string.obj_mirror_package_name);
        // With the companion app not installed, the button opens its store page; once a launcher
        // activity is registered, the button starts that activity with the latitude as an extra.
        assertEquals("market://details?id=" + companion, next(activity, R.id.obj_mirror_button).getDataString());
        ComponentName launcher = new ComponentName(companion, activity.getString(R.string.obj_mirror_activity_name));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        Intent mirror = next(activity, R.id.obj_mirror_button);
        assertEquals(launcher, mirror.getComponent());
        assertEquals(storage.getLatitude(), mirror.getDoubleExtra("latitude", 1), 0.0);

        // Rating opens the app's own store page and records ratedUs.
        assertEquals("market://details?id=" + app.getPackageName(), next(activity, R.id.rateApp_button).getDataString());
        assertTrue(prefs.getBoolean("ratedUs", false));
        Intent mail = next(activity, R.id.review_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.appUrl2), next(activity, R.id.help_button).getDataString());

        ViewGroup ads = activity.findViewById(R.id.ads_layout);
        assertEquals("Night sky guide", ((TextView) ads.getChildAt(0).findViewById(R.id.ads_title)).getText().toString());
        ads.getChildAt(0).performClick();
        assertEquals("https://example.org/guide", shadowOf(activity).getNextStartedActivity().getDataString());
        // With no app to open the links, the taps neither crash nor lose the rating.
        prefs.edit().putBoolean("ratedUs", false).apply();
        // From here on, a start with no matching activity throws ActivityNotFoundException, so the
        // two taps below are expected to handle it.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rateApp_button).performClick();
        // The rating is recorded even though the store page could not open.
        assertTrue(prefs.getBoolean("ratedUs", false));
        ads.getChildAt(0).performClick();
    }
}
