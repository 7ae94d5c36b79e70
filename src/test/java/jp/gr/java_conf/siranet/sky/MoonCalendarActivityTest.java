/*
 * Opens the moon calendar for a date saved in preferences the way the settings screen saves it,
 * then checks the month title and the phase angle held by each day's moon view against reference
 * elongations. phaseOf finds a day's cell and reads that view's private beta field by reflection,
 * and assertPhase compares it in degrees with wrap-around. The next button and a fling then move
 * one month each way.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoonCalendarActivityTest {
    /**
     * Saved before any test changes the JVM default zone, so restoreTimeZone can put it back.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultZone);
    }

    /** The phase angle given to the moon drawn under the day's number. */
    private static double phaseOf(MoonCalendarActivity activity, int day) throws Exception {
        ViewGroup rows = activity.findViewById(R.id.layout_calendar_date);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (!(rows.getChildAt(i) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View cell = row.getChildAt(j);
                // The match is on the whole text, so day 1 does not match 11; the cell's first
                // child must be the number's TextView and its second the moon view.
                if (cell instanceof ViewGroup && ((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString().equals("" + day)) {
                    Field beta = MoonPhaseView.class.getDeclaredField("beta");
                    beta.setAccessible(true);
                    return beta.getDouble(((ViewGroup) cell).getChildAt(1));
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    private static void assertPhase(double degrees, double beta) {
        // IEEEremainder folds the difference into -180..180: a beta of 359.9° against 0.02° gives
        // 359.88, folded to -0.12, inside the 0.5° tolerance.
        assertEquals(0, Math.IEEEremainder(Math.toDegrees(beta) - degrees, 360), 0.5);
    }

    @Test
    public void drawsEachDaysPhaseAndMovesBetweenMonths() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Storage.getInstance().setTimeZone(TimeZone.getDefault());
        // PlaceActivity's moon_calendar_button stores the chosen date, then starts the screen.
        Context context = RuntimeEnvironment.getApplication();
        Calendar chosen = Calendar.getInstance();
        // The default zone is now UTC, so this is 21:00 UTC on 20 January; seconds and
        // milliseconds keep their current values.
        chosen.set(2024, Calendar.JANUARY, 20, 21, 0);
        context.getSharedPreferences("DataSave", 0).edit()
                .putBoolean("dateTime", true).putLong("calendar", chosen.getTimeInMillis()).apply();
        MoonCalendarActivity activity = Robolectric.buildActivity(MoonCalendarActivity.class,
                new Intent(context, MoonCalendarActivity.class)).setup().get();

        assertEquals("January 2024", ((Button) activity.findViewById(R.id.buttonCurrent)).getText().toString());
        // Elongations at 12:00 UT from an independent ephemeris (PyEphem): new moon on 11 January
        // (11:57 UT), full moon on 25 January (17:54 UT).
        assertPhase(0.02, phaseOf(activity, 11));
        assertPhase(177.24, phaseOf(activity, 25));

        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("February 2024", ((Button) activity.findViewById(R.id.buttonCurrent)).getText().toString());
        // Near 360°, so this check leans on the wrap in assertPhase.
        assertPhase(353.53, phaseOf(activity, 9));
        assertPhase(179.77, phaseOf(activity, 24));

        // A rightward fling goes back a month.
        long now = SystemClock.uptimeMillis();
        // All three events share y 500 and run from x 100 to 500 in 40 ms, a quick rightward
        // stroke.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300, 500, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 500, 500, 0));
        assertEquals("January 2024", ((Button) activity.findViewById(R.id.buttonCurrent)).getText().toString());
    }
}
