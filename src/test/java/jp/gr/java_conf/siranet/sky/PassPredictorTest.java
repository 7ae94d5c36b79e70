package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;

public class PassPredictorTest {
    private static final double TOKYO_LATITUDE = Math.toRadians(35.6812);
    private static final double TOKYO_LONGITUDE = Math.toRadians(139.7671);

    @Test
    public void issAltitudeAndAzimuthMatchReferenceSgp4() {
        // ISS element set of 2008-09-20 12:25:40.104 UTC (TLE 08264.51782528). At 17:10:20.104
        // UTC it culminates over Tokyo: a reference SGP4 (WGS-72) with a WGS-84 observer gives
        // 45.527° high at azimuth -133.31°; refraction adds 0.016°.
        PassPredictor iss = new PassPredictor("NORAD25544", new Date(1221913540104L), -0.00002182, 0.0, -0.11606e-4,
                51.6416, 247.4627, 0.0006703, 130.5360, 325.0288, 15.72125391);
        iss.updateVisibility(TOKYO_LONGITUDE, TOKYO_LATITUDE, new Date(1221930620104L), Math.sin(TOKYO_LATITUDE), Math.cos(TOKYO_LATITUDE));
        assertFalse(iss.outOfRange);
        assertEquals(45.543, Math.toDegrees(iss.altitude), 0.1);
        assertEquals(-133.31, Math.toDegrees(iss.azimuth), 0.3);
    }

    @Test
    public void findPassesGivesIssPassesInTheDark() {
        // The same ISS orbit with today's epoch, so the ten days searched are in range. The node
        // is turned in quarters until a plane with dark-sky passes over Tokyo is found.
        List<PassPrediction> passes = passesForNodes(51.6416, 0.0006703, 15.72125391, TOKYO_LONGITUDE, TOKYO_LATITUDE, true);
        assertFalse(passes.isEmpty());
        for (PassPrediction pass : passes) {
            assertFalse(pass.peak.time.before(pass.rise.time));
            assertFalse(pass.set.time.before(pass.peak.time));
            assertTrue(pass.peak.altitude > Math.toRadians(10.0) && pass.peak.altitude <= Math.PI / 2);
            assertTrue(pass.peak.altitude >= pass.rise.altitude && pass.peak.altitude >= pass.set.altitude);
        }
    }

    @Test
    public void passesStartAndEndWithTheSunAtLeastSixDegreesDown() {
        // A high satellite over the equator is up at most twilights, so many passes begin or end
        // at the -6° line. The sun's altitude is refracted once, as updatePosition leaves it.
        List<PassPrediction> passes = passesForNodes(5.0, 0.001, 7.0, 0.0, 0.0, false);
        SunPosition sun = new SunPosition();
        for (PassPrediction pass : passes) {
            for (Date time : new Date[]{pass.rise.time, pass.set.time}) {
                sun.computeSunPosition(time);
                sun.toEquatorial(time);
                sun.updatePosition(0.0, 0.0, time, 0.0, 1.0);
                assertTrue(time.toString(), sun.altitude <= -0.104719755);
            }
        }
    }

    @Test
    public void findPassesIgnoresDatesOutOfRange() {
        // Epoch 30 days ago: every searched date is out of range. The predictor still holds a
        // sunlit, high position from an earlier call, which must not be taken as a pass.
        PassPredictor satellite = new PassPredictor("NORAD25544", new Date(System.currentTimeMillis() - 30 * 86400000L), 0.0, 0.0, 0.0,
                51.6416, 0.0, 0.0006703, 130.5360, 325.0288, 15.72125391);
        satellite.altitude = 1.0;
        satellite.inEclipse = false;
        assertTrue(satellite.findPasses(TOKYO_LONGITUDE, TOKYO_LATITUDE, Math.sin(TOKYO_LATITUDE), Math.cos(TOKYO_LATITUDE)).isEmpty());
    }

    private static List<PassPrediction> passesForNodes(double inclination, double eccentricity, double revolutionsPerDay,
            double longitude, double latitude, boolean stopAtFirst) {
        List<PassPrediction> passes = new ArrayList<>();
        for (double node = 0.0; node < 360.0 && !(stopAtFirst && !passes.isEmpty()); node += 90.0) {
            PassPredictor satellite = new PassPredictor("NORAD25544", new Date(), -0.00002182, 0.0, -0.11606e-4,
                    inclination, node, eccentricity, 130.5360, 325.0288, revolutionsPerDay);
            passes.addAll(satellite.findPasses(longitude, latitude, Math.sin(latitude), Math.cos(latitude)));
        }
        return passes;
    }
}
