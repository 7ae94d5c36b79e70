/*
 * Opens the solar-system screen for a date stored in the shared preferences and reads back where
 * each disc was drawn, comparing it with reference heliocentric positions. It then drives the
 * fast-forward, pause and reset buttons. drawnPosition turns a disc's screen centre into a
 * longitude and a distance in AU, and assertDrawnAt compares them within tolerances. shownTime
 * reads the clock from the Storage singleton, which the screen and the test share.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SolarSystemActivityTest {
    private SolarSystemActivity activity;

    /** Heliocentric ecliptic longitude (degrees) and distance (AU) of the index-th disc drawn. */
    private double[] drawnPosition(int index) {
        View view = activity.findViewById(R.id.view);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Canvas canvas = new Canvas(Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas.CirclePaintHistoryEvent disc = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnCircle(index);
        // The view's scale is 0.8: one AU spans 0.8 of half the screen width.
        double au = metrics.widthPixels / 2.0 * 0.8;
        // Screen y grows downward, so y is the centre minus the disc's y, which keeps angles
        // counterclockwise. On a 320-pixel-wide screen one AU is 128 px, so a disc 128 px right of
        // centre reads as longitude 0° at distance 1.
        double x = (disc.centerX - metrics.widthPixels / 2.0) / au;
        double y = (metrics.heightPixels / 2.0 - disc.centerY) / au;
        // atan2 returns −180..180; adding 360 before the modulo folds the angle into 0..360, so
        // −90 becomes 270.
        return new double[] {(Math.toDegrees(Math.atan2(y, x)) + 360) % 360, Math.hypot(x, y)};
    }

    private void assertDrawnAt(int index, double longitude, double distance) {
        double[] drawn = drawnPosition(index);
        // IEEEremainder folds the difference into −180..180, so a drawn 359.6° against an expected
        // 0.2° counts as only 0.6° off. The distance may be off by 2%, for example ±0.1 AU at
        // Jupiter's 5.0.
        assertEquals(0, Math.IEEEremainder(drawn[0] - longitude, 360), 1.0);
        assertEquals(distance, drawn[1], distance * 0.02);
    }

    private long shownTime() {
        return Storage.getInstance().getSolarSystemCalendar().getTimeInMillis();
    }

    @Test
    public void drawsThePlanetsForTheDateAndRunsPausesAndResetsTheClock() {
        // PlaceActivity's solar_system_params_button stores the chosen date, then starts the screen.
        Context context = RuntimeEnvironment.getApplication();
        Calendar chosen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        chosen.set(2024, Calendar.MARCH, 20, 3, 6, 0);
        Storage.getInstance().setTimeZone(TimeZone.getTimeZone("UTC"));
        context.getSharedPreferences("DataSave", 0).edit()
                .putBoolean("dateTime", true).putLong("calendar", chosen.getTimeInMillis()).apply();
        activity = Robolectric.buildActivity(SolarSystemActivity.class,
                new Intent(context, SolarSystemActivity.class)).setup().get();

        // Discs in drawing order: Sun, Earth, Mercury, Venus, Mars, Jupiter. Reference heliocentric
        // positions at the March equinox of 2024 from an independent ephemeris (PyEphem).
        assertEquals(0, drawnPosition(0)[1], 1e-6);
        // At the equinox the Sun is at 0° as seen from the earth, so the earth is at 180° from the
        // Sun; indices 2 and 3, Mercury and Venus, are not checked.
        assertDrawnAt(1, 180.0, 0.996);
        assertDrawnAt(4, 305.5, 1.398);
        assertDrawnAt(5, 53.0, 5.001);

        // Fast-forward: 15 hours of sky time per 100 ms tick.
        ImageView trans = activity.findViewById(R.id.buttonTrans);
        ImageView osd = activity.findViewById(R.id.buttonOsd);
        ImageView comp = activity.findViewById(R.id.buttonComp);
        trans.performClick();
        assertEquals(View.GONE, trans.getVisibility());
        assertEquals(View.VISIBLE, osd.getVisibility());
        // One second of 100 ms ticks gives about 10 steps, each moving the clock by exactly 15 h.
        // The offset must therefore be a whole multiple of 54,000,000 ms, and about 10 of them,
        // with 9 to 11 allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long forwarded = shownTime() - chosen.getTimeInMillis();
        assertEquals(0, forwarded % (15 * 3600000L));
        assertEquals(10, forwarded / (15 * 3600000L), 1);
        // Pause: the sky time stands still.
        osd.performClick();
        // The time read right after pausing is the reference: another second of looper time must
        // leave it unchanged, and the fast-forward button must be shown again.
        long paused = shownTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(paused, shownTime());
        assertEquals(View.VISIBLE, trans.getVisibility());
        // Reset: back to the stored date, the reset button dimmed.
        comp.performClick();
        // Reset restores the exact stored instant rather than the nearest tick, and the earth is
        // drawn at 180° again; an alpha of 128 is about half of the full 255.
        assertEquals(chosen.getTimeInMillis(), shownTime());
        assertEquals(128, comp.getImageAlpha());
        assertDrawnAt(1, 180.0, 0.996);
    }
}
