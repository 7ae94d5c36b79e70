/*
 * Converts sky directions between horizon, equatorial and ecliptic frames and turns device
 * rotation angles into horizon directions, with every angle taken and returned in radians. Vector3
 * carries a direction through in-place axis rotations built on rotate2d, and the converters read
 * its x, y and z back as angles with asin and atan2. siderealTime and julianDay supply the time
 * terms from a Date. SkyPoint and SpherePoint are plain result holders.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public abstract class Astronomy {

    public static class SkyPoint {
        double declination;
        double rightAscension;
    }

    public static class SpherePoint {
        double latitude;
        double longitude;
    }

    public static class Vector3 {
        /**
         * Each rotation writes its two new components here and copies them back, so no array is
         * allocated per call; concurrent rotations of one instance would share this array.
         */
        double[] scratch = new double[2];
        double x;
        double y;
        double z;

        Vector3() {
        }

        Vector3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void copyFrom(Vector3 vector3) {
            this.x = vector3.x;
            this.y = vector3.y;
            this.z = vector3.z;
        }

        public void rotateX(double angle) {
            Astronomy.rotate2d(this.scratch, this.y, this.z, angle);
            double[] result = this.scratch;
            this.y = result[0];
            this.z = result[1];
        }

        public void rotateY(double angle) {
            Astronomy.rotate2d(this.scratch, this.x, this.z, angle);
            double[] result = this.scratch;
            this.x = result[0];
            this.z = result[1];
        }

        public void rotateZ(double angle) {
            Astronomy.rotate2d(this.scratch, this.x, this.y, angle);
            double[] result = this.scratch;
            this.x = result[0];
            this.y = result[1];
        }

        public void setXyz(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * spherePoint holds altitude as latitude and azimuth as longitude, and sinLatitude and
     * cosLatitude must belong to the observer's latitude. Declination comes from the spherical law
     * of cosines, east and north are the hour angle's components scaled by cos(declination), and
     * right ascension is local sidereal time minus that hour angle.
     */
    public static SkyPoint horizontalToEquatorial(double longitude, double latitude, Date date, double sinLatitude, double cosLatitude, SpherePoint spherePoint) {
        SkyPoint skyPoint = new SkyPoint();
        double pointLongitude = spherePoint.longitude;
        double pointLatitude = spherePoint.latitude;
        skyPoint.declination = Math.asin((Math.sin(pointLatitude) * sinLatitude) + (Math.cos(pointLatitude) * cosLatitude * Math.cos(pointLongitude)));
        double east = -(Math.cos(pointLatitude) * Math.sin(pointLongitude));
        double north = (Math.sin(pointLatitude) * cosLatitude) - ((Math.cos(pointLatitude) * sinLatitude) * Math.cos(pointLongitude));
        double cosDeclination = Math.cos(skyPoint.declination);
        if (cosDeclination != 0.0d) {
            // cos of an asin result is never negative, so dividing both atan2 arguments by it
            // leaves the angle unchanged. The branch only avoids 0/0 at declination ±π/2. Java %
            // keeps the dividend's sign, so a negative result is lifted into [0, 2π).
            skyPoint.rightAscension = ((siderealTime(date) + longitude) - Math.atan2(east / cosDeclination, north / cosDeclination)) % 6.283185307179586d;
            if (skyPoint.rightAscension < 0.0d) skyPoint.rightAscension += 6.283185307179586d;
        } else {
            skyPoint.rightAscension = 0.0d;
        }
        return skyPoint;
    }

    public static double julianDay(Date date) {
        // getTime() of 0 gives 2440587.5, and each further 86400000 ms adds 1.
        return (date.getTime() / 86400000.0d) + 2440587.5d;
    }

    /**
     * Rotates (x, y) counter-clockwise by angle into result[0] and result[1]; (1, 0) at π/2 gives
     * about (0, 1).
     */
    public static void rotate2d(double[] result, double x, double y, double angle) {
        result[0] = (Math.cos(angle) * x) - (Math.sin(angle) * y);
        result[1] = (x * Math.sin(angle)) + (y * Math.cos(angle));
    }

    /**
     * The rotations use negated angles in the order Y, X, Z and do not commute, so reordering them
     * changes the result. With all angles zero the Y rotation by -π turns (0, 0, 1) into about (0,
     * 0, -1), giving latitude -π/2. Adding π to atan2 keeps the longitude in [0, 2π].
     */
    public static void rotateSensorToHorizon(SpherePoint spherePoint, double zAngle, double xAngle, double yAngle) {
        Vector3 vector3 = new Vector3(0.0d, 0.0d, 1.0d);
        vector3.rotateY(-(yAngle + Math.PI));
        vector3.rotateX(-xAngle);
        vector3.rotateZ(-zAngle);
        double latitude = Math.asin(vector3.z);
        double longitude = Math.atan2(-vector3.x, -vector3.y) + Math.PI;
        spherePoint.longitude = longitude;
        if (longitude > 6.283185307179586d) {
            spherePoint.longitude = longitude - 6.283185307179586d;
        }
        spherePoint.latitude = latitude;
    }

    /**
     * Undoes CelestialBody.projectRotated by applying the same four angles, negated and in reverse
     * order, to the screen's forward axis (1, 0, 0). atan2(-y, x) matches the negated azimuth sine
     * used there, and a negative result is lifted into [0, 2π).
     */
    public static void rotateToHorizon(SpherePoint spherePoint, double outerZAngle, double yAngle, double innerZAngle, double xAngle) {
        Vector3 vector3 = new Vector3(1.0d, 0.0d, 0.0d);
        vector3.rotateX(-xAngle);
        vector3.rotateZ(-innerZAngle);
        vector3.rotateY(-yAngle);
        vector3.rotateZ(-outerZAngle);
        double latitude = Math.asin(vector3.z);
        double longitude = Math.atan2(-vector3.y, vector3.x);
        spherePoint.longitude = longitude;
        if (longitude < 0.0d) {
            spherePoint.longitude = longitude + 6.283185307179586d;
        }
        spherePoint.latitude = latitude;
    }

    /**
     * The result is linear in milliseconds since a fixed reference instant, converted from degrees
     * and offset by a constant. Java % keeps the sign, so the result is in [0, 2π) only while the
     * sum is not negative. Adding the observer's longitude gives local sidereal time.
     */
    public static double siderealTime(Date date) {
        return (Math.toRadians((date.getTime() - 1514764800285.0d) * 4.178074625E-6d) + 1.7557363710712912d) % 6.283185307179586d;
    }

    /**
     * The obliquity starts at 23.439291° at Julian day 2451545.0 and falls by 0.000130042° per
     * 365.25-day year; julianDay 2451910.25 gives years = 1. Declination uses atan2 against the XY
     * length, so the input need not be unit length. atan2 never returns below -π, so the loop adds
     * 2π at most once.
     */
    public static SkyPoint eclipticToEquatorial(double x, double y, double z, Date date) {
        double years = (julianDay(date) - 2451545.0d) / 365.25d;
        Vector3 vector3 = new Vector3(x, y, z);
        vector3.rotateX(Math.toRadians(23.439291d - (years * 0.000130042d)));
        double declination = Math.atan2(vector3.z, Math.sqrt(Math.pow(vector3.x, 2.0d) + Math.pow(vector3.y, 2.0d)));
        double rightAscension = declination == 1.5707963267948966d ? 0.0d : Math.atan2(vector3.y, vector3.x);
        while (rightAscension < 0.0d) {
            rightAscension += 6.283185307179586d;
        }
        SkyPoint skyPoint = new SkyPoint();
        skyPoint.rightAscension = rightAscension;
        skyPoint.declination = declination;
        return skyPoint;
    }
}
