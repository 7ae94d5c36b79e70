package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import org.junit.Test;

public class CometTest {
    private final EarthOrbit earth = new EarthOrbit(1.0, 0.0167, 0.0030, 103.0120, 174.8170, 51.2720, 2460000.5, 0.0, 0.0, "Earth", "Earth");

    private static Date julianDate(double julianDay) {
        return new Date(Math.round((julianDay - 2440587.5) * 86400000.0));
    }

    @Test
    public void halleyAtPerihelionAndAtItsClosestApproach() {
        // 1P/Halley: q 0.5870992 AU, e 0.9672725, perihelion JD 2446470.95891 (1986 Feb 9.459),
        // passed as MainActivity does: a, q = 0 for an ellipse, ϖ = ω + Ω, M = 0 at perihelion.
        double q = 0.5870992;
        double e = 0.9672725;
        Comet halley = new Comet("1P", q / (1 - e), 0.0, e, 162.23932, 111.84644 + 58.14397, 58.14397, 0.0, 2446470.95891, 1.0, 0.0, "Halley", "Halley");
        halley.computePosition(julianDate(2446470.95891));
        assertEquals(q, Math.sqrt(halley.x * halley.x + halley.y * halley.y + halley.z * halley.z), 1e-6);
        // 1986 Apr 11 0h UT: a two-body solution of the same elements gives r 1.3320 AU, RA
        // 221.70°, Dec -46.98°, 0.411 AU from the earth.
        Date date = julianDate(2446531.5);
        earth.computePosition(date);
        halley.toEquatorial(date, earth);
        assertEquals(1.3320, Math.sqrt(halley.x * halley.x + halley.y * halley.y + halley.z * halley.z), 1e-3);
        assertEquals(221.70, Math.toDegrees(halley.rightAscension), 0.1);
        assertEquals(-46.98, Math.toDegrees(halley.declination), 0.1);
        assertEquals(0.411, halley.distanceFrom(earth), 0.002);
    }

    @Test
    public void openOrbitsMoveTheFieldsTheSolarSystemViewDraws() {
        // toEquatorial must reach Comet's own computePosition for e >= 1: at perihelion the
        // position read from x, y, z lies q from the sun.
        for (double e : new double[]{1.0, 1.2}) {
            Comet comet = new Comet("C", 0.0, 0.4, e, 130.0, 300.0, 60.0, 0.0, 2460000.5, 1.0, 0.0, "C", "C");
            Date date = julianDate(2460000.5);
            earth.computePosition(date);
            comet.toEquatorial(date, earth);
            assertEquals(0.4, Math.sqrt(comet.x * comet.x + comet.y * comet.y + comet.z * comet.z), 1e-6);
        }
    }
}
