package jp.gr.java_conf.siranet.sky;

/**
 * Smooths the sensor's azimuth, pitch and roll (radians) with an exponential low-pass. Each step
 * follows the short way round, so a reading crossing ±π does not swing the output through 0.
 */
public class OrientationFilter {
    private static final float WEIGHT = 0.1f;
    private float[] state;

    OrientationFilter() {
    }

    public float[] filter(float[] orientation) {
        if (state == null) {
            state = orientation.clone();
            return state.clone();
        }
        for (int i = 0; i < state.length; i++) {
            double difference = orientation[i] - state[i];
            if (difference > Math.PI) difference -= 2.0 * Math.PI;
            if (difference < -Math.PI) difference += 2.0 * Math.PI;
            double value = state[i] + WEIGHT * difference;
            if (value > Math.PI) value -= 2.0 * Math.PI;
            if (value < -Math.PI) value += 2.0 * Math.PI;
            state[i] = (float) value;
        }
        return state.clone();
    }
}
