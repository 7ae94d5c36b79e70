/*
 * Feeds azimuths alternating across the ±π wrap; the filtered azimuth must stay near ±π and the
 * other two values must end at their inputs.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrientationFilterTest {
    @Test
    public void azimuthJitteringAcrossPiStaysNearSouth() {
        OrientationFilter filter = new OrientationFilter();
        float[] output = null;
        for (int i = 0; i < 20; i++) {
            // Across the wrap these are 0.083 rad apart, but their plain mean is 0.
            float azimuth = (i % 2 == 0) ? 3.1f : -3.1f;
            output = filter.filter(new float[]{azimuth, 0.2f, -0.2f});
            assertTrue(String.valueOf(output[0]), Math.abs(output[0]) > 3.0f);
        }
        assertTrue(Math.abs(output[1] - 0.2f) < 1e-5 && Math.abs(output[2] + 0.2f) < 1e-5);
    }
}
