package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * A body on a Kepler orbit around the sun. Angles of the elements are in degrees, the semi-major
 * axis in AU and the epoch a Julian day. computePosition leaves the heliocentric ecliptic position
 * in x, y and z (AU); toEquatorial leaves the geocentric rightAscension and declination
 * (radians).
 */
public class Planet extends CelestialBody {
    double semiMajorAxis;
    double eccentricity;
    double eccentricitySquared;
    double inclination;
    double perihelionLongitude;
    double ascendingNode;
    double meanAnomalyAtEpoch;
    double epochDay;
    /**
     * Degrees per day.
     */
    double meanMotion;
    double x;
    double y;
    double z;

    Planet() {
    }

    Planet(double semiMajorAxis, double eccentricity, double inclination, double perihelionLongitude, double ascendingNode, double meanAnomalyAtEpoch, double epochDay, double magnitude, double colorIndex, String localName, String iauName) {
        super(iauName, 0.0, 0.0, magnitude, colorIndex, localName, iauName, 0);
        this.semiMajorAxis = semiMajorAxis;
        this.eccentricity = eccentricity;
        this.eccentricitySquared = eccentricity * eccentricity;
        this.inclination = inclination;
        this.perihelionLongitude = perihelionLongitude;
        this.ascendingNode = ascendingNode;
        this.meanAnomalyAtEpoch = meanAnomalyAtEpoch;
        this.epochDay = epochDay;
    }

    /**
     * Heliocentric ecliptic x, y and z at the date. Comet overrides this for open orbits.
     */
    public void computePosition(Date date) {
        computeElliptic(date);
    }

    public void computeElliptic(Date date) {
        // Gaussian constant in degrees per day, scaled by a to the power -1.5.
        meanMotion = 0.9856091 / Math.sqrt(Math.pow(semiMajorAxis, 3.0));
        double meanAnomaly = Math.toRadians((meanAnomalyAtEpoch + meanMotion * (Astronomy.julianDay(date) - epochDay)) % 360.0);
        if (meanAnomaly < 0.0) meanAnomaly += 2.0 * Math.PI;
        // Newton's method on E - e sin E = M. Starting from π it converges for every e below 1
        // and M in [0, 2π).
        double eccentricAnomaly = Math.PI;
        for (int i = 0; i < 50; i++) {
            double step = (eccentricAnomaly - eccentricity * Math.sin(eccentricAnomaly) - meanAnomaly) / (1.0 - eccentricity * Math.cos(eccentricAnomaly));
            eccentricAnomaly -= step;
            if (Math.abs(step) < 1e-12) break;
        }
        Astronomy.Vector3 v = new Astronomy.Vector3();
        computeEllipticAt(Math.toDegrees(eccentricAnomaly), v);
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * Places v on the orbit at the given eccentric anomaly in degrees; 0 to 360 traces the whole
     * ellipse. x, y and z are left untouched.
     */
    public void computeEllipticAt(double eccentricAnomaly, Astronomy.Vector3 v) {
        double e = Math.toRadians(eccentricAnomaly);
        v.setXyz(semiMajorAxis * (Math.cos(e) - eccentricity), semiMajorAxis * Math.sqrt(1.0 - eccentricitySquared) * Math.sin(e), 0.0);
        // Same order as Comet: argument of perihelion, inclination, then node.
        v.rotateZ(Math.toRadians(perihelionLongitude - ascendingNode));
        v.rotateX(Math.toRadians(inclination));
        v.rotateZ(Math.toRadians(ascendingNode));
    }

    /**
     * Computes the position at the date and converts the vector from the earth to right ascension
     * and declination. earth must already hold its position at the same date.
     */
    public void toEquatorial(Date date, EarthOrbit earth) {
        computePosition(date);
        Astronomy.SkyPoint point = Astronomy.eclipticToEquatorial(x - earth.x, y - earth.y, z - earth.z, date);
        rightAscension = point.rightAscension;
        declination = point.declination;
    }

    /**
     * Distance from the earth in AU, from the last computed positions.
     */
    public double distanceFrom(EarthOrbit earth) {
        double dx = x - earth.x;
        double dy = y - earth.y;
        double dz = z - earth.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
