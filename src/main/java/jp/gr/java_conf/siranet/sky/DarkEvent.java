package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * A moment where darkness begins or ends. type: 1 sun below -18°, 2 sun above -18°, 3 moonset,
 * 4 moonrise.
 */
public class DarkEvent {
    Date time;
    int type;

    DarkEvent(Date time, int type) {
        this.time = time;
        this.type = type;
    }
}
