/*
 * Checks the sky that Storage builds from the app's assets: star, line and name counts, Sirius's
 * local name, and Sirius's computed place at a latitude of 51.48°. It then checks that a faint
 * star flagged with hasCoordinates is still placed and projected. The same SkyModel instance later
 * gains Star.txt's stars from work run off the main looper, so its list grows only after the
 * looper has been run.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyModelTest {
    private static final double GREENWICH = Math.toRadians(51.4769);
    private static final Date NEW_YEAR_2018 = new Date(1514764800000L);

    @Test
    public void skyIsBuiltFromTheAssetsWithTheFaintStarsAppendedOnce() throws Exception {
        Storage storage = Storage.getInstance();
        storage.initSky(RuntimeEnvironment.getApplication());
        SkyModel sky = storage.getSky();
        assertEquals(325, sky.stars.size());
        assertEquals(308, sky.constellationLines.size());
        assertEquals(32, sky.constellationNames.size());
        CelestialBody sirius = null;
        for (CelestialBody star : sky.stars) {
            if (star.name.equals("alp_CMa")) {
                sirius = star;
            }
        }
        assertEquals("Sirius", sirius.localName);
        // With a latitude of 51.48° and Sirius's declination of about −16.7°, a star on the
        // meridian stands at 90 − 51.48 − 16.7 ≈ 21.8°, which the altitude check and the due-south
        // azimuth of 180 ± 2 confirm.
        sky.computePositions(0.0, GREENWICH, NEW_YEAR_2018, 6.0, Math.sin(GREENWICH), Math.cos(GREENWICH));
        assertEquals(21.85, Math.toDegrees(sirius.altitude), 0.1);
        assertEquals(180.0, Math.toDegrees(sirius.azimuth), 2.0);

        // A 12th-magnitude star marked as the search target (hasCoordinates, as SkyView sets it)
        // is still placed and projected though it is fainter than the limit of 6.
        CelestialBody faint = new CelestialBody("faint", sirius.rightAscension, sirius.declination, 12.0, 0.0, "", "", 0);
        faint.hasCoordinates = true;
        sky.stars.add(faint);
        sky.computePositions(0.0, GREENWICH, NEW_YEAR_2018, 6.0, Math.sin(GREENWICH), Math.cos(GREENWICH));
        assertEquals(sirius.altitude, faint.altitude, 1e-9);
        // The flag is set again right before project, so the projection sees it set; an xPos of
        // −9999 marks a body the projection did not place.
        faint.hasCoordinates = true;
        sky.project(0.0, 0.0, 0.0, 6.0);
        assertTrue(faint.xPos != -9999.0);

        // On SDK 35 WorkManager runs MyWorker, which appends Star.txt's 40 stars once.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The 325 asset stars plus the faint one added above make 326, and the 40 appended stars
        // bring the total to 366; a second append would break this count.
        assertEquals(326 + 40, sky.stars.size());
    }
}
