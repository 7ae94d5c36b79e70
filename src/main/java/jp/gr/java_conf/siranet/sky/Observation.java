package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * Mutable holder for latitude, longitude, time and day offset, with no behaviour.
 */
class Observation {
    int dayOffset;
    double latitude;
    double longitude;
    Date time;

    Observation() {
    }
}
