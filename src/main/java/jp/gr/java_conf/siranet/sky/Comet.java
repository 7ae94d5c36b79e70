/*
 * Computes a comet's position in rectangular coordinates from the orbit elements inherited from
 * Planet plus its own perihelion distance. computePosition chooses a solver by eccentricity:
 * computeElliptic below 1, a Newton solve of the hyperbolic Kepler equation above 1, and a
 * closed-form parabolic solution at exactly 1. Each solver places the point in the orbit plane
 * with perihelion on the +x axis, then applies the same three rotations. The date-based solvers
 * write the inherited x, y and z fields, while the *At variants fill a vector supplied by the
 * caller. Every solver also overwrites the inherited meanMotion.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public class Comet extends Planet {

    /**
     * The hyperbolic and parabolic solvers derive their size from this value, not from the
     * semi-major axis passed to Planet.
     */
    private double perihelionDistance;

    @Override
    public void computePosition(Date date) {
        // The comparison is exact, so only e equal to exactly 1.0 reaches the parabolic branch; e
        // = 0.9999999 goes to the elliptic one.
        if (eccentricity < 1) {
            computeElliptic(date); // Elliptical
        } else if (eccentricity > 1) {
            computeHyperbolic(date);
        } else {
            computeParabolic(date);
        }
    }

    public void computeHyperbolic(Date date) {
        double julianDay = Astronomy.julianDay(date);
        double q = perihelionDistance;
        double m0 = meanAnomalyAtEpoch;
        double e = eccentricity;
        // For a hyperbola a is kept positive as q/(e-1); for example q = 0.5 and e = 1.5 give a =
        // 1.
        double a = q / (e - 1.0);
        double i = inclination;
        double N = ascendingNode;
        double P = perihelionLongitude;

        double k = 0.9856091;

        // Mean motion in degrees per day is k / a^1.5, so a = 1 gives 0.9856091 degrees per day.
        meanMotion = k / Math.sqrt(Math.pow(a, 3.0));

        // Days since the epoch times the mean motion, plus m0, gives degrees, which are then
        // converted to radians.
        double l = Math.toRadians(meanMotion * (julianDay - epochDay) + m0);
        double x;
        double dx = 0.0;

        // bracket the anomaly between whole numbers before refining it
        if (l > 0.0) {
            x = 0.0;
            do {
                x += 1;
            } while (!(l < e * Math.sinh(x) - x));

            // With e = 1.5 and l = 1, x = 1 gives 0.763 and x = 2 gives 3.44 > 1, so the loop
            // stops at 2 and steps back to 1, the whole number just below the root.
            x -= 1;
        } else {
            // For l <= 0 the loop walks down until the function drops below l and keeps that x, so
            // the start sits below the root on both sides.
            x = 0.0;
            do {
                x -= 1;
            } while (!(e * Math.sinh(x) - x < l));
        }

        // Newton's method on l = e * sinh(x) - x
        int it = 0;

        // dx starts at 0, so the first pass only computes a step, and each later pass applies the
        // previous step before computing the next. The loop ends when the step is at most 1e-7 or
        // after 101 passes, and the last computed step is not added to x.
        do {
            it++;
            x += dx;
            // Newton step for f(x) = e sinh x - x - l with f'(x) = e cosh x - 1, which is positive
            // because e > 1.
            dx = (l - e * Math.sinh(x) + x) / (e * Math.cosh(x) - 1);
        } while (Math.abs(dx) > 0.0000001 && it <= 100);

        double E = x;
        // Orbit-plane position with perihelion on +x; E = 0 gives (a(e - 1), 0), which is (q, 0).
        // The y term uses the inherited eccentricitySquared.
        double cx = a * (e - Math.cosh(E));
        double cy = a * Math.sqrt(eccentricitySquared - 1.0) * Math.sinh(E);
        double cz = 0.0;

        Astronomy.Vector3 v = new Astronomy.Vector3(cx, cy, cz);

        // Turns by the perihelion longitude minus the node, tilts by the inclination, then turns
        // by the node, with all angles converted from degrees. The order matters because rotations
        // do not commute.
        v.rotateZ(Math.toRadians(P - N));
        v.rotateX(Math.toRadians(i));
        v.rotateZ(Math.toRadians(N));

        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public void computeParabolic(Date date) {
        double julianDay = Astronomy.julianDay(date);
        double q = perihelionDistance;
        double m0 = meanAnomalyAtEpoch;
        double i = inclination;
        double N = ascendingNode;
        double P = perihelionLongitude;

        double k = 0.9856091;

        // The parabolic mean motion uses sqrt(2 q^3) where the hyperbola uses a^1.5.
        meanMotion = k / Math.sqrt(Math.pow(q, 3.0) * 2.0);

        double l = Math.toRadians(meanMotion * (julianDay - epochDay) + m0);
        // These steps solve Barker's equation in closed form: tan(f/2) = (1 - c^2)/c, where c is
        // the cube root of tan(a/2). At l = 0, 2/0 is infinite, so a = pi/2, b = 1, c = 1 and f =
        // 0, placing the comet at perihelion. A negative l gives a negative c and a negative f.
        double a = Math.atan(2.0 / (l * 3.0));
        double b = Math.tan(a / 2.0);
        double c = Math.cbrt(b);
        double f = Math.atan((1.0 - c * c) / c) * 2;
        // r equals q at f = 0 and grows without bound as f approaches pi.
        double r = 2.0 * q / (1 + Math.cos(f));
        double cx = r * Math.cos(f);
        double cy = r * Math.sin(f);
        double cz = 0.0;

        Astronomy.Vector3 v = new Astronomy.Vector3(cx, cy, cz);

        v.rotateZ(Math.toRadians(P - N));
        v.rotateX(Math.toRadians(i));
        v.rotateZ(Math.toRadians(N));

        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    /**
     * Uses the same geometry as computeHyperbolic for a given hyperbolic anomaly but writes into
     * the caller's vector instead of the coordinate fields; meanMotion is still overwritten.
     */
    public void computeHyperbolicAt(double hyperbolicAnomaly, Astronomy.Vector3 v) {
        double q = perihelionDistance;
        double e = eccentricity;
        double a = q / (e - 1.0);
        double i = inclination;
        double N = ascendingNode;
        double P = perihelionLongitude;

        double k = 0.9856091;

        meanMotion = k / Math.sqrt(Math.pow(a, 3.0));

        double E = hyperbolicAnomaly;
        double cx = (e - Math.cosh(E)) * a;
        double cy = Math.sinh(E) * (a * Math.sqrt(eccentricitySquared - 1.0));
        double cz = 0.0;

        // setXyz replaces whatever v held before the rotations.
        v.setXyz(cx, cy, cz);

        v.rotateZ(Math.toRadians(P - N));
        v.rotateX(Math.toRadians(i));
        v.rotateZ(Math.toRadians(N));
    }

    /**
     * trueAnomaly is in radians. The helio coordinates are untouched, but meanMotion is
     * overwritten.
     */
    public void computeParabolicAt(double trueAnomaly, Astronomy.Vector3 v) {
        double q = perihelionDistance;
        double i = inclination;
        double N = ascendingNode;
        double P = perihelionLongitude;

        double k = 0.9856091;

        meanMotion = k / Math.sqrt(Math.pow(q, 3.0) * 2.0);

        double f = trueAnomaly;
        // f must lie strictly between -pi and pi, because at pi the denominator is zero.
        double r = 2.0 * q / (1 + Math.cos(f));
        double cx = r * Math.cos(f);
        double cy = r * Math.sin(f);
        double cz = 0.0;

        v.setXyz(cx, cy, cz);

        v.rotateZ(Math.toRadians(P - N));
        v.rotateX(Math.toRadians(i));
        v.rotateZ(Math.toRadians(N));
    }

    /**
     * perihelionDistance stays 0.0 here, since only the other constructor assigns it.
     */
    Comet() {
    }

    /**
     * Every element except the name and the perihelion distance goes to Planet; those two are then
     * stored here, and name is an inherited field.
     */
    Comet(String aName, double aSemiMajorAxis, double aPerihelionDistance, double aEccentricity, double aInclination, double aPerihelionLongitude, double aAscendingNode, double aMeanAnomalyAtEpoch, double aEpochDay, double aMagnitude, double aColorIndex, String aLocalName, String aIauName) {
        super(aSemiMajorAxis, aEccentricity, aInclination, aPerihelionLongitude, aAscendingNode, aMeanAnomalyAtEpoch, aEpochDay, aMagnitude, aColorIndex, aLocalName, aIauName);
        name = aName;
        perihelionDistance = aPerihelionDistance;
    }

}
