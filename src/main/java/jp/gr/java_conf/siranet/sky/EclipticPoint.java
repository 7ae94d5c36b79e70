package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * A point given as an ecliptic rectangular vector, such as a point of the ecliptic circle.
 */
public class EclipticPoint extends CelestialBody {
    double x;
    double y;
    double z;

    EclipticPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Leaves rightAscension and declination for the obliquity at the
     * date.
     */
    public void toEquatorial(Date date) {
        Astronomy.SkyPoint point = Astronomy.eclipticToEquatorial(x, y, z, date);
        rightAscension = point.rightAscension;
        declination = point.declination;
    }
}
