package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import org.junit.Test;

public class CelestialBodyTest {
    @Test
    public void siriusCulminatesSouthOfGreenwichAtNewYear2018() {
        // Sirius (RA 101.2875°, Dec -16.7161°) seen from Greenwich at 2018-01-01 00:00 UT, when the
        // sidereal time is 6h40.5m: it stands near the meridian, 21.8° high plus refraction.
        CelestialBody sirius = new CelestialBody(Math.toRadians(101.2875), Math.toRadians(-16.7161));
        double latitude = Math.toRadians(51.4769);
        sirius.updatePosition(0.0, latitude, new Date(1514764800000L), Math.sin(latitude), Math.cos(latitude));
        assertEquals(21.85, Math.toDegrees(sirius.altitude), 0.1);
        assertEquals(180.0, Math.toDegrees(sirius.azimuth), 2.0);
    }
}
