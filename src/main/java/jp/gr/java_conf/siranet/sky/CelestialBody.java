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

    public void applyRefraction() {
        // Refraction is computed in degrees as 0.0167 / tan(h + 8.6/(h + 4.4)). At h = 0° this
        // adds about 0.49°. The term diverges near h = -4.4°.
        this.altitude += Math.toRadians(0.0167d / Math.tan(Math.toRadians(Math.toDegrees(this.altitude) + (8.6d / (Math.toDegrees(this.altitude) + 4.4d)))));
    }

    public void projectRotated(double outerZAngle, double yAngle, double innerZAngle, double xAngle) {
        this.visible = false;
        this.hasCoordinates = false;
        // -9999 marks "no position" until the projection below overwrites it. hasCoordinates is
        // reset here but never set.
        this.xPos = -9999.0d;
        this.yPos = -9999.0d;
        Astronomy.Vector3 vector3 = new Astronomy.Vector3(Math.cos(-this.azimuth) * Math.cos(this.altitude), Math.sin(-this.azimuth) * Math.cos(this.altitude), Math.sin(this.altitude));
        // The four rotations run in this fixed order; swapping any two changes the result.
        vector3.rotateZ(outerZAngle);
        vector3.rotateY(yAngle);
        vector3.rotateZ(innerZAngle);
        vector3.rotateX(xAngle);
        this.xPos = -vector3.y;
        this.yPos = vector3.z;
        // Only points with x ≥ 0 after the rotations are marked visible.
        if (vector3.x >= 0.0d) {
            this.visible = true;
        }
    }

    /**
     * Same reset and visibility rule as projectRotated, but the orientation comes from pitch, roll
     * and yaw, with azimuth and yaw offset by π.
     */
    public void projectToScreen(double pitch, double roll, double yaw) {
        this.visible = false;
        this.hasCoordinates = false;
        this.xPos = -9999.0d;
        this.yPos = -9999.0d;
        double negSinAzimuth = -Math.sin(this.azimuth - 3.141592653589793d);
        double cosAltitude = Math.cos(this.altitude);
        double east = negSinAzimuth * cosAltitude;
        double north = -Math.cos(this.azimuth - 3.141592653589793d) * Math.cos(this.altitude);
        double up = Math.sin(this.altitude);
        double heading = yaw + 3.141592653589793d;
        double sinPitch = Math.sin(pitch);
        double cosPitch = Math.cos(pitch);
        double sinRoll = Math.sin(roll);
        double cosRoll = Math.cos(roll);
        double sinHeading = Math.sin(heading);
        double cosHeading = Math.cos(heading);
        double eastCosPitch = east * cosPitch;
        double northSinPitch = north * sinPitch;
        double eastSinPitch = east * sinPitch;
        double eastSinPitchSinRoll = eastSinPitch * sinRoll;
        double northCosPitch = north * cosPitch;
        double northCosPitchSinRoll = northCosPitch * sinRoll;
        double upCosRoll = up * cosRoll;
        this.xPos = -((eastCosPitch * cosHeading) - (northSinPitch * cosHeading) - (eastSinPitchSinRoll * sinHeading) - (northCosPitchSinRoll * sinHeading) - (upCosRoll * sinHeading));
        this.yPos = (eastSinPitch * cosRoll) + (northCosPitch * cosRoll) - (up * sinRoll);
        if ((eastCosPitch * sinHeading) - (northSinPitch * sinHeading) + (eastSinPitchSinRoll * cosHeading) + (northCosPitchSinRoll * cosHeading) + (upCosRoll * cosHeading) >= 0.0d) {
            this.visible = true;
        }
    }

    public void updatePosition(double observerLongitude, double observerLatitude, Date date, double sinLatitude, double cosLatitude) {
        // Java % keeps the sign, so this hour angle may be negative. Only its sin and cos are
        // used, which is unaffected.
        double siderealTime = ((Astronomy.siderealTime(date) + observerLongitude) - this.rightAscension) % 6.283185307179586d;
        this.altitude = Math.asin((Math.sin(this.declination) * sinLatitude) + (Math.cos(this.declination) * cosLatitude * Math.cos(siderealTime)));
        // sinLatitude and cosLatitude must belong to observerLatitude. At latitude 0, sinLatitude
        // is 0, so a separate expression avoids dividing by it. Adding π moves atan2's range to
        // (0, 2π].
        this.azimuth = Math.atan2((Math.cos(this.declination) * Math.sin(siderealTime)) / Math.cos(this.altitude), observerLatitude != 0.0d ? ((Math.cos(this.declination) * Math.cos(siderealTime)) - (cosLatitude * Math.sin(this.altitude))) / (sinLatitude * Math.cos(this.altitude)) : -(Math.sin(this.declination) / Math.cos(this.altitude))) + Math.PI;
        // Refraction runs last, so the azimuth above uses the unrefracted altitude.
        applyRefraction();
    }

    CelestialBody(double rightAscension, double declination) {
        this.rightAscension = rightAscension;
        this.declination = declination;
    }

    CelestialBody() {
    }
}
