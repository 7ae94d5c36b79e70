package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DarkSkyActivityTest {
    // Tokyo; reference times from an independent ephemeris (PyEphem), in JST.
    private static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    private DarkSkyActivity activity;

    /** The sky model the main screen builds at start. */
    private static SkyModel sky() {
        if (Storage.getInstance().getSky() == null)
            Storage.getInstance().initSky(RuntimeEnvironment.getApplication());
        return Storage.getInstance().getSky();
    }

    /** Sets the place as the settings screen stores it, then starts the screen in a month of 2024. */
    private void start(double latitudeDegrees, double longitudeDegrees, TimeZone timeZone, int month) {
        Storage storage = Storage.getInstance();
        double latitude = Math.toRadians(latitudeDegrees);
        storage.setLatitude(latitude);
        storage.setSinLatitude(Math.sin(latitude));
        storage.setCosLatitude(Math.cos(latitude));
        storage.setLongitude(Math.toRadians(longitudeDegrees));
        storage.setTimeZone(timeZone);
        storage.setLocale(java.util.Locale.US);
        sky();
        // PlaceActivity's darksky_button starts the screen with a plain intent.
        activity = Robolectric.buildActivity(DarkSkyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DarkSkyActivity.class)).setup().get();
        pickMonth(month);
    }

    /** Picks a month of 2024 in the month button's date picker. */
    private void pickMonth(int month) {
        activity.findViewById(R.id.rangeButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, month, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of each table row. */
    private List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.table1);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++)
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(texts);
        }
        return rows;
    }

    /** Types into the search field and taps the suggestion in the shown drop-down. */
    private void select(String typed, String name) throws Exception {
        AutoCompleteTextView search = activity.findViewById(R.id.search_text);
        Views.shownSuggestion(search, typed, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) activity.findViewById(R.id.search_star_name_text)).getText().toString());
    }

    private static void assertTime(int hour, int minute, String text) throws Exception {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(TOKYO);
        Calendar time = Calendar.getInstance(TOKYO);
        time.setTime(format.parse(text));
        int shown = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        assertEquals(text, hour * 60 + minute, shown, 2);
    }

    private static void assertDirection(String name, int azimuth, String text) {
        assertTrue(text, text.startsWith(name + "("));
        assertEquals(text, azimuth, Integer.parseInt(text.substring(name.length() + 1, text.length() - 1)), 1);
    }

    @Test
    public void listsTheMonthsDarkPeriodsAndMovesBetweenMonths() throws Exception {
        start(35.6895, 139.6917, TOKYO, Calendar.JANUARY);
        assertEquals("January 2024", ((Button) activity.findViewById(R.id.rangeButton)).getText().toString());
        List<List<String>> rows = rows();
        // 1 January: dark from astronomical dusk (18:09) until moonrise (21:30, centre, refracted).
        assertEquals("Monday, January 1, 2024", rows.get(0).get(0));
        assertEquals("Astronomical dusk", rows.get(2).get(2));
        assertTime(18, 9, rows.get(2).get(1));
        assertEquals("Moonrise", rows.get(3).get(2));
        assertTime(21, 30, rows.get(3).get(1));

        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("February 2024", ((Button) activity.findViewById(R.id.rangeButton)).getText().toString());
        assertEquals("< Jan", ((Button) activity.findViewById(R.id.prevButton)).getText().toString());
        rows = rows();
        // 1 February: dark from 18:35 until moonrise at 23:08.
        assertEquals("Thursday, February 1, 2024", rows.get(0).get(0));
        assertTime(18, 35, rows.get(2).get(1));
        assertTime(23, 8, rows.get(3).get(1));
    }

    @Test
    public void searchedStarGetsItsRisePeakAndSetInTheDarkPeriods() throws Exception {
        start(35.6895, 139.6917, TOKYO, Calendar.JANUARY);
        select("Siri", "Sirius");
        List<List<String>> rows = rows();
        // 1 January, 18:09-21:30: Sirius climbs past 10 degrees at 19:29 in the southeast (azimuth 119)
        // and is still climbing, 28 degrees high at azimuth 143, when the Moon rises.
        assertEquals("Monday, January 1, 2024", rows.get(0).get(0));
        assertEquals("Start", rows.get(2).get(0));
        assertTime(19, 29, rows.get(2).get(1));
        assertDirection("Southeast", 119, rows.get(2).get(2));
        assertEquals("Peak", rows.get(3).get(0));
        assertEquals("End", rows.get(4).get(0));
        assertTime(21, 30, rows.get(4).get(1));
        assertDirection("Southeast", 143, rows.get(4).get(2));
        assertEquals("28", rows.get(4).get(3));
        // Where a dark period spans its transit, the peak is due south at 90 - 35.69 - 16.72 = 37.6 degrees.
        boolean transit = false;
        for (List<String> row : rows)
            transit |= row.get(0).equals("Peak") && row.get(2).matches("South\\(1[78]\\d\\)") && row.get(3).equals("37");
        assertTrue(transit);
    }

    @Test
    public void monthStartingInTwilightIsNotDark() {
        // Helsinki in June: the Sun never gets below -18 degrees, though at 00:00 on the 1st it is
        // below the horizon (about -7 degrees) and the Moon sets and rises.
        start(60.17, 24.94, TimeZone.getTimeZone("Europe/Helsinki"), Calendar.JUNE);
        List<List<String>> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("No data", rows.get(0).get(0));
    }

    @Test
    public void linkedPointGetsItsPasses() throws Exception {
        // A deep link marks a point as MainActivity.setArgumentStar does; here Sirius' place.
        sky().highlighted = new CelestialBody("", Math.toRadians(101.2875), Math.toRadians(-16.7161),
                -999.0, 0.0, "Linked point", "", 0);
        start(35.6895, 139.6917, TOKYO, Calendar.JANUARY);
        select("Linked", "Linked point");
        List<List<String>> rows = rows();
        assertEquals("Start", rows.get(2).get(0));
        assertTime(19, 29, rows.get(2).get(1));
        assertDirection("Southeast", 119, rows.get(2).get(2));
    }
}
