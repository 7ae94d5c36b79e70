/*
 * Checks the moon model against reference values: the moon's elongation from the sun at a new and
 * a full moon, its apparent right ascension, declination and horizontal parallax at one instant,
 * and the two points that computeMoon and computeSatellite place on the line toward the sun.
 * Positions come from Luminary and SunPosition, and angles between bodies are measured from their
 * equatorial coordinates.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Date;
import org.junit.Test;

public class LuminaryTest {
    // Elongation of the moon from the sun (deg, -180..180), as the phase screens take it.
    private static double elongation(String instant) {
        Date date = Date.from(Instant.parse(instant));
        SunPosition sun = new SunPosition();
        sun.computeSunPosition(date);
        Luminary moon = new Luminary();
        moon.computePosition(date);
        // IEEEremainder by 2π folds the longitude difference into −π..π, so a full moon can come
        // out as +180 or −180 degrees.
        return Math.toDegrees(Math.IEEEremainder(moon.eclipticLongitude - sun.eclipticLongitude, 2 * Math.PI));
    }

    @Test
    public void phaseIsNewAndFullAtKnownLunations() {
        // New moon 2024-01-11 11:57 UT, full moon 2024-01-25 17:54 UT.
        assertEquals(0.0, elongation("2024-01-11T11:57:00Z"), 0.5);
        // The absolute value accepts either sign at full moon.
        assertEquals(180.0, Math.abs(elongation("2024-01-25T17:54:00Z")), 0.5);
    }

    @Test
    public void rightAscensionDeclinationAndParallaxOn1992April12() {
        // Almanac (Meeus, Astronomical Algorithms, example 47.a) for 1992-04-12 0h TD: apparent
        // RA 134.688470°, Dec 13.768368°, horizontal parallax 0.991990°.
        Luminary moon = new Luminary();
        // toEquatorial alone fills rightAscension, declination and horizonOffset; no
        // computePosition call comes before it.
        moon.toEquatorial(Date.from(Instant.parse("1992-04-12T00:00:00Z")));
        assertEquals(134.688, Math.toDegrees(moon.rightAscension), 0.1);
        assertEquals(13.768, Math.toDegrees(moon.declination), 0.1);
        // horizonOffset is compared with the horizontal parallax, to a tighter 0.01 degree.
        assertEquals(0.992, Math.toDegrees(moon.horizonOffset), 0.01);
    }

    @Test
    public void limbPointsLieTowardAndAwayFromTheSun() {
        // First quarter, 2024-01-18 03:53 UT: the sun stands 90° from the moon.
        Date date = Date.from(Instant.parse("2024-01-18T03:53:00Z"));
        Luminary moon = new Luminary();
        moon.toEquatorial(date);
        SunPosition sun = new SunPosition();
        sun.computeSunPosition(date);
        // separation reads the sun's right ascension and declination, so the sun is converted to
        // equatorial coordinates as well.
        sun.toEquatorial(date);
        Luminary toward = new Luminary();
        toward.computeMoon(date, moon, sun);
        Luminary away = new Luminary();
        away.computeSatellite(date, moon, sun);
        double moonToSun = separation(moon, sun);
        // The first point lies 1 degree nearer the sun than the moon's centre, the second 1 degree
        // farther.
        assertEquals(moonToSun - 1.0, separation(toward, sun), 0.01);
        assertEquals(moonToSun + 1.0, separation(away, sun), 0.01);
        // Being 1 degree nearer the sun, the first point is at least 1 degree from the moon's
        // centre; this upper bound pins it near 1 degree, on the moon–sun great circle.
        assertTrue(separation(toward, moon) < 1.01);
    }

    /**
     * Angular distance in degrees by the spherical law of cosines, from each body's right
     * ascension and declination.
     */
    private static double separation(CelestialBody a, CelestialBody b) {
        return Math.toDegrees(Math.acos(Math.sin(a.declination) * Math.sin(b.declination)
                + Math.cos(a.declination) * Math.cos(b.declination) * Math.cos(a.rightAscension - b.rightAscension)));
    }
}
