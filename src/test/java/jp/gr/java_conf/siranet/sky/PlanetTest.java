package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import org.junit.Test;

public class PlanetTest {
    @Test
    public void marsRightAscensionAndDeclinationAtNewYear2025() {
        // SkyModel's elements of the earth and Mars. At 2025-01-01 00:00 UT, a VSOP87 ephemeris
        // puts Mars (0.657 AU away) at RA 124.749°, Dec +23.624° (astrometric, J2000).
        EarthOrbit earth = new EarthOrbit(1.0, 0.0167, 0.0030, 103.0120, 174.8170, 51.2720, 2460000.5, 0.0, 0.0, "Earth", "Earth");
        Planet mars = new Planet(1.52370, 0.09340, 1.8480, 336.1630, 49.4900, 130.2300, 2460000.5, -3.0, 1.5, "Mars", "Mars");
        Date date = new Date(1735689600000L);
        earth.computePosition(date);
        mars.toEquatorial(date, earth);
        assertEquals(124.749, Math.toDegrees(mars.rightAscension), 0.1);
        assertEquals(23.624, Math.toDegrees(mars.declination), 0.1);
        assertEquals(0.657, mars.distanceFrom(earth), 0.002);
    }
}
