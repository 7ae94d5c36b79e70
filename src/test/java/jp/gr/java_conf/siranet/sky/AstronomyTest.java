package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import org.junit.Test;

public class AstronomyTest {
    @Test
    public void rightAscensionReadoutStaysPositiveWestOfGreenwich() {
        // A point at RA 350°, Dec +10° seen from 75° W: turning its altitude and azimuth back
        // must give 350°, not -10°.
        double longitude = Math.toRadians(-75.0);
        double latitude = Math.toRadians(40.0);
        Date date = new Date(1735689600000L);
        CelestialBody body = new CelestialBody(Math.toRadians(350.0), Math.toRadians(10.0));
        body.updatePosition(longitude, latitude, date, Math.sin(latitude), Math.cos(latitude));
        Astronomy.SpherePoint direction = new Astronomy.SpherePoint();
        direction.longitude = body.azimuth;
        direction.latitude = body.altitude;
        Astronomy.SkyPoint point = Astronomy.horizontalToEquatorial(longitude, latitude, date, Math.sin(latitude), Math.cos(latitude), direction);
        assertEquals(350.0, Math.toDegrees(point.rightAscension), 0.5);
    }

    @Test
    public void swipeAzimuthReadoutStaysPositive() {
        // A swipe view turned to azimuth 270°: the readout must say 270°, not -90°.
        Astronomy.SpherePoint direction = new Astronomy.SpherePoint();
        Astronomy.rotateToHorizon(direction, Math.toRadians(270.0), 0.0, 0.0, 0.0);
        assertEquals(270.0, Math.toDegrees(direction.longitude), 1e-6);
    }
}
