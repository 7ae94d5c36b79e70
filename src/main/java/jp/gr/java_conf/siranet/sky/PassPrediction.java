package jp.gr.java_conf.siranet.sky;

/**
 * Three events of one pass or dark period. In each, azimuth and altitude are in radians; type
 * holds an event type where one is given.
 */
public class PassPrediction {
    Observation rise = new Observation();
    Observation peak = new Observation();
    Observation set = new Observation();
}
