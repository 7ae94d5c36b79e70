/*
 * Holds one sky object's catalogue position and the state derived from it for display.
 * updatePosition turns right ascension and declination into refracted altitude and azimuth for an
 * observer and a time. projectRotated or projectToScreen then maps those onto xPos and yPos and
 * sets visible, so an update must come before a projection if the projection is to use the current
 * time.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public class CelestialBody {
    double altitude;
    double magnitude;
    double azimuth;
    String localName;
    boolean alwaysUpdated;
    boolean hasCoordinates;
    boolean navigational;
    double declination;
    double rightAscension;
    String name;
    String iauName;
    double colorIndex;
    boolean visible;
    double xPos;
    double yPos;

    CelestialBody(String name, double rightAscension, double declination, double magnitude, double colorIndex, String localName, String iauName, int alwaysUpdated) {
        this.visible = false;
        this.hasCoordinates = false;
        this.name = name;
        this.rightAscension = rightAscension;
        this.declination = declination;
        this.magnitude = magnitude;
        this.colorIndex = colorIndex;
        this.localName = localName;
        this.iauName = iauName;
        // Only the value 1 means always updated; any other int gives false.
        this.alwaysUpdated = alwaysUpdated == 1;
        this.navigational = false;
    }

    /**
     * Takes altitude in degrees, computes a correction in degrees and adds it back in radians; at
     * altitude 0 it adds about 0.49°. Each call adds the correction again, and updatePosition
     * recomputes altitude before calling it.
     */
    public void applyRefraction() {
        this.altitude += Math.toRadians(0.0167d / Math.tan(Math.toRadians(Math.toDegrees(this.altitude) + (8.6d / (Math.toDegrees(this.altitude) + 4.4d)))));
    }

    /**
     * The horizon direction becomes a unit vector whose Y term uses the negated azimuth. It is
     * turned in the order Z, Y, Z, X, and the screen keeps -y as xPos and z as yPos, with x ≥ 0
     * marking the front half. Azimuth 0, altitude 0 and all angles 0 give (1, 0, 0): the point
     * sits at the centre and is visible.
     */
    public void projectRotated(double outerZAngle, double yAngle, double innerZAngle, double xAngle) {
        this.visible = false;
        this.hasCoordinates = false;
        this.xPos = -9999.0d;
        this.yPos = -9999.0d;
        Astronomy.Vector3 vector3 = new Astronomy.Vector3(Math.cos(-this.azimuth) * Math.cos(this.altitude), Math.sin(-this.azimuth) * Math.cos(this.altitude), Math.sin(this.altitude));
        vector3.rotateZ(outerZAngle);
        vector3.rotateY(yAngle);
        vector3.rotateZ(innerZAngle);
        vector3.rotateX(xAngle);
        this.xPos = -vector3.y;
        this.yPos = vector3.z;
        if (vector3.x >= 0.0d) {
            this.visible = true;
        }
    }

    /**
     * Same reset and visibility rule as projectRotated, but the orientation comes from the device's
     * azimuth, pitch and roll, with this body's azimuth and the roll offset by π.
     */
    public void projectToScreen(double azimuth, double pitch, double roll) {
        this.visible = false;
        this.hasCoordinates = false;
        this.xPos = -9999.0d;
        this.yPos = -9999.0d;
        // -sin(a - π) equals sin(a) and -cos(a - π) equals cos(a), so east and north are the sine
        // and cosine of azimuth times cos(altitude).
        double negSinAzimuth = -Math.sin(this.azimuth - Math.PI);
        double cosAltitude = Math.cos(this.altitude);
        double east = negSinAzimuth * cosAltitude;
        double north = -Math.cos(this.azimuth - Math.PI) * Math.cos(this.altitude);
        double up = Math.sin(this.altitude);
        double shiftedRoll = roll + Math.PI;
        double sinAzimuth = Math.sin(azimuth);
        double cosAzimuth = Math.cos(azimuth);
        double sinPitch = Math.sin(pitch);
        double cosPitch = Math.cos(pitch);
        double sinRoll = Math.sin(shiftedRoll);
        double cosRoll = Math.cos(shiftedRoll);
        double eastCosAzimuth = east * cosAzimuth;
        double northSinAzimuth = north * sinAzimuth;
        double eastSinAzimuth = east * sinAzimuth;
        double eastSinAzimuthSinPitch = eastSinAzimuth * sinPitch;
        double northCosAzimuth = north * cosAzimuth;
        double northCosAzimuthSinPitch = northCosAzimuth * sinPitch;
        double upCosPitch = up * cosPitch;
        this.xPos = -((eastCosAzimuth * cosRoll) - (northSinAzimuth * cosRoll) - (eastSinAzimuthSinPitch * sinRoll) - (northCosAzimuthSinPitch * sinRoll) - (upCosPitch * sinRoll));
        this.yPos = (eastSinAzimuth * cosPitch) + (northCosAzimuth * cosPitch) - (up * sinPitch);
        // The depth term decides visibility. With all device angles zero the shifted roll makes
        // cosRoll -1, so the zenith (up 1) scores -1 and stays hidden. Azimuth 0 at altitude 0
        // scores about 0, so it is visible and lands at yPos 1.
        if ((eastCosAzimuth * sinRoll) - (northSinAzimuth * sinRoll) + (eastSinAzimuthSinPitch * cosRoll) + (northCosAzimuthSinPitch * cosRoll) + (upCosPitch * cosRoll) >= 0.0d) {
            this.visible = true;
        }
    }

    /**
     * Hour angle is local sidereal time minus right ascension, and altitude follows from the
     * spherical law of cosines. The azimuth's cosine term divides by sinLatitude, so at latitude
     * exactly 0 an expression without it is used. Adding π puts the atan2 result in [0, 2π].
     * Refraction comes last, after azimuth has used the unrefracted altitude.
     */
    public void updatePosition(double observerLongitude, double observerLatitude, Date date, double sinLatitude, double cosLatitude) {
        double hourAngle = ((Astronomy.siderealTime(date) + observerLongitude) - this.rightAscension) % 6.283185307179586d;
        this.altitude = Math.asin((Math.sin(this.declination) * sinLatitude) + (Math.cos(this.declination) * cosLatitude * Math.cos(hourAngle)));
        this.azimuth = Math.atan2((Math.cos(this.declination) * Math.sin(hourAngle)) / Math.cos(this.altitude), observerLatitude != 0.0d ? ((Math.cos(this.declination) * Math.cos(hourAngle)) - (cosLatitude * Math.sin(this.altitude))) / (sinLatitude * Math.cos(this.altitude)) : -(Math.sin(this.declination) / Math.cos(this.altitude))) + Math.PI;
        applyRefraction();
    }

    CelestialBody(double rightAscension, double declination) {
        this.rightAscension = rightAscension;
        this.declination = declination;
    }

    CelestialBody() {
    }
}
