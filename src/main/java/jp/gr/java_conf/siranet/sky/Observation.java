package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * Mutable holder for altitude, azimuth, time and type, with no behaviour.
 */
class Observation {
    int type;
    double altitude;
    double azimuth;
    Date time;

    Observation() {
    }
}
