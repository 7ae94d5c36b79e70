/*
 * Predicts visible passes of an Earth satellite over an observer from mean orbital elements. The
 * element constructor turns the elements into SGP4 constants held in fields. propagate turns
 * minutes since epoch into position and velocity. updateVisibility turns that into refracted
 * altitude and azimuth plus a shadow flag for one instant, and findPasses samples it every 30
 * seconds over ten days to build PassPrediction entries. All results are passed through instance
 * fields, so each call overwrites the previous one's output.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PassPredictor extends CelestialBody {
    /**
     * Satellite position in km in the inertial frame, written by propagate; updateVisibility reads
     * it for both the Earth-fixed rotation and the shadow test.
     */
    double posX;
    double posY;
    double posZ;
    /**
     * Satellite velocity in km/s, written by propagate at the same instant as posX..posZ.
     */
    double velX;
    double velY;
    double velZ;
    /**
     * The fields from here to quarticTerm are per-call intermediates of propagate, overwritten on
     * every call.
     */
    double perturbSum;
    double meanAnomalyDrift;
    double argPerigeeDrift;
    double nodeDrift;
    double currentArgPerigee;
    double currentMeanAnomaly;
    double tSquared;
    double currentNode;
    double scaleFactor;
    double eccTerm;
    double longitudeDragTerm;
    double linearTerm;
    double meanAnomalyDragTerm;
    /**
     * Set by updateVisibility when the requested instant is more than 10 days from epoch;
     * altitude, azimuth and inEclipse then keep their previous values.
     */
    boolean outOfRange;
    double cubicTerm;
    /**
     * True when the satellite lies inside the cylindrical Earth shadow computed in
     * updateVisibility.
     */
    boolean inEclipse;
    double quarticTerm;
    /**
     * Constants from here to defaultS4 are assigned only in the element constructor.
     */
    double degToRad;
    double tolerance;
    double pi;
    double halfPi;
    double twoThirds;
    double twoPi;
    double threeHalfPi;
    double j3Harmonic;
    /**
     * Gravitational constant in Earth radii and minutes, so keConst / a^1.5 gives mean motion in
     * rad/min for a semi-major axis a in Earth radii.
     */
    double keConst;
    double earthRadiusKm;
    double minutesPerDay;
    /**
     * Distance unit in Earth radii; it is 1.0, so every multiplication or division by it leaves
     * values unchanged.
     */
    double radiusScale;
    double j2Term;
    double j4Term;
    double defaultQoms4;
    double defaultS4;
    Date epochDate;
    double ndot;
    double nddot;
    double bStar;
    double inclination;
    double raan;
    double eccentricity;
    double argOfPerigee;
    double meanAnomaly;
    double meanMotion;
    double initialSemiMajorAxis;
    double delta1;
    double semiMajorAxis0;
    double delta0;
    double originalMeanMotion;
    double cosInclination;
    double cosSquared;
    double threeCos2Minus1;
    double eccSquared;
    double oneMinusEcc2;
    double sqrtOneMinusEcc2;
    double originalSemiMajorAxis;
    /**
     * Flag stored as a double: 1.0 selects the simplified drag model, which skips the cubic and
     * quartic drag terms in propagate.
     */
    double isLowOrbit;
    double s4;
    double qoms24;
    double perigeeAltitude;
    double invSemiLatusSq;
    double tsi;
    double eta;
    double etaSquared;
    double eccEta;
    double psiSquared;
    double coef;
    double coef1;
    double dragC2;
    double dragC1;
    double sinInclination;
    double a3OverK2;
    double dragC3;
    double oneMinusCos2;
    double dragC4;
    double dragC5;
    double cos4;
    /**
     * Scratch values shared by the constructor and propagate; propagate assigns each one before
     * reading it, so values left from earlier calls carry no meaning.
     */
    double temp1;
    double temp2;
    double temp3;
    double meanAnomalyRate;
    double oneMinus5Cos2;
    double argPerigeeRate;
    double nodeRateTerm;
    double nodeRate;
    double argPerigeeCoef;
    double meanAnomalyCoef;
    double nodeDragCoef;
    double t2cof;
    double longitudeCoef;
    double ayCoef;
    double cubePow;
    double sinMeanAnomaly;
    double sevenCos2Minus1;
    double dragC1Squared;
    double dragD2;
    double dragD3;
    double dragD4;
    double t3cof;
    double t4cof;
    double t5cof;

    /**
     * Leaves every numeric field at zero; only the element constructor prepares the constants
     * propagate needs.
     */
    PassPredictor() {
        super();
    }

    @Override
    public void applyRefraction() {
        // Altitude is converted to degrees, corrected in degrees and converted back. Example: at
        // 10°, 10 + 8.6 / 14.4 = 10.597°, tan = 0.1871, and 0.0167 / 0.1871 gives about 0.089°
        // added.
        double correction = 0.0167 / Math.tan(Math.toRadians(Math.toDegrees(altitude) + 8.6 / (Math.toDegrees(altitude) + 4.4)));
        altitude += Math.toRadians(correction);
    }

    public double quadrantAngle(double y, double x) {
        // Returns radians in the range -π..π, so the argument of latitude keeps its quadrant.
        return Math.atan2(y, x);
    }

    public double wrapTwoPi(double angle) {
        // Java's % keeps the sign of the dividend, so 7.0 becomes about 0.717 while -1.0 stays
        // -1.0; Kepler's equation below accepts either.
        return angle % 6.283185307179586;
    }

    // SGP4 propagation to the given minutes since epoch
    public void propagate(double minutes) {
        // Secular drift of mean anomaly, argument of perigee and node, linear in time; at minutes
        // = 0 the elements equal their epoch values.
        double meanAnomalyNow = this.meanAnomaly + this.meanAnomalyRate * minutes;
        this.meanAnomalyDrift = meanAnomalyNow;
        double argPerigeeNow = this.argPerigeeDrift = this.argOfPerigee + this.argPerigeeRate * minutes;
        double nodeNow = this.nodeDrift = this.raan + this.nodeRate * minutes;
        this.currentArgPerigee = argPerigeeNow;
        this.currentMeanAnomaly = meanAnomalyNow;
        double minutesSquared = minutes * minutes;
        this.tSquared = minutesSquared;
        // Node regression gains a drag term quadratic in time; scaleFactor, eccTerm and
        // longitudeDragTerm start with their linear or quadratic drag parts.
        this.currentNode = nodeNow + this.nodeDragCoef * minutesSquared;
        this.scaleFactor = 1.0 - this.dragC1 * minutes;
        this.eccTerm = this.bStar * this.dragC4 * minutes;
        this.longitudeDragTerm = this.t2cof * minutesSquared;
        this.linearTerm = 0.0;
        this.meanAnomalyDragTerm = 0.0;
        this.cubicTerm = 0.0;
        this.quarticTerm = 0.0;
        // Only the full model adds the cubic and quartic drag terms; the constructor also zeroes
        // their coefficients for low orbits.
        if (this.isLowOrbit != 1.0) {
            this.linearTerm = this.argPerigeeCoef * minutes;
            // cubePow is the same expression taken at epoch, so this difference, and the sine
            // difference below, are zero at minutes = 0.
            double meanAnomalyDelta = this.meanAnomalyDragTerm = this.meanAnomalyCoef * (Math.pow(this.eta * Math.cos(meanAnomalyNow) + 1.0, 3.0) - this.cubePow);
            double perturbation = this.linearTerm + meanAnomalyDelta;
            this.perturbSum = perturbation;
            double perturbedMeanAnomaly = this.currentMeanAnomaly = this.meanAnomalyDrift + perturbation;
            this.currentArgPerigee = this.argPerigeeDrift - perturbation;
            double squared = this.tSquared;
            double cubed = squared * minutes;
            this.cubicTerm = cubed;
            double fourth = this.quarticTerm = minutes * cubed;
            // The semi-major axis decays as the square of this factor; at minutes = 0 it is 1.0,
            // so semiMajor equals originalSemiMajorAxis.
            this.scaleFactor = this.scaleFactor - this.dragD2 * squared - this.dragD3 * cubed - this.dragD4 * fourth;
            this.eccTerm += this.bStar * this.dragC5 * (Math.sin(perturbedMeanAnomaly) - this.sinMeanAnomaly);
            this.longitudeDragTerm = this.longitudeDragTerm + this.t3cof * this.cubicTerm + this.quarticTerm * (this.t4cof + this.t5cof * minutes);
        }
        double semiMajor = this.originalSemiMajorAxis * Math.pow(this.scaleFactor, 2.0);
        double ecc = this.eccentricity - this.eccTerm;
        // Mean longitude sums anomaly, perigee and node, plus the drag polynomial scaled by the
        // recovered mean motion.
        double meanLongitude = this.currentMeanAnomaly + this.currentArgPerigee + this.currentNode + this.originalMeanMotion * this.longitudeDragTerm;
        double beta = Math.sqrt(1.0 - ecc * ecc);
        double meanMotionNow = this.keConst / Math.pow(semiMajor, 1.5);
        // axn and ayn are eccentricity-vector components; ayn and the longitude correction add the
        // long-period J3 terms through longitudeCoef and ayCoef.
        double axn = Math.cos(this.currentArgPerigee) * ecc;
        double betaFactor = 1.0 / (semiMajor * beta * beta);
        double longitudeTerm = this.longitudeCoef * betaFactor * axn;
        double aynTerm = betaFactor * this.ayCoef;
        double ayn = ecc * Math.sin(this.currentArgPerigee) + aynTerm;
        double capU = wrapTwoPi(meanLongitude + longitudeTerm - this.currentNode);
        this.temp2 = capU;
        double sinEpw = 0.0;
        double cosEpw = 0.0;
        double axnCos = 0.0;
        double aynCos = 0.0;
        double aynSin = 0.0;
        // solve Kepler's equation iteratively
        for (int iteration = 1; iteration <= 10; iteration++) {
            sinEpw = Math.sin(this.temp2);
            cosEpw = Math.cos(this.temp2);
            double axnSin = this.temp3 = axn * sinEpw;
            aynCos = ayn * cosEpw;
            axnCos = axn * cosEpw;
            aynSin = ayn * sinEpw;
            double epw = this.temp2;
            // Newton step for E in capU = E - axn·sinE + ayn·cosE, capped at 10 iterations. On
            // convergence the loop exits before storing nextEpw, so temp2, sinEpw and cosEpw all
            // still refer to the same estimate.
            double nextEpw = (capU - aynCos + axnSin - epw) / (1.0 - axnCos - aynSin) + epw;
            if (Math.abs(nextEpw - epw) <= this.tolerance) {
                break;
            }
            this.temp2 = nextEpw;
        }
        // From the solved anomaly: e·cosE and e·sinE, the semi-latus rectum, the radius, and the
        // radial and transverse rates in Earth radii per minute.
        double eCosE = axnCos + aynSin;
        double eSinE = this.temp3 - aynCos;
        double elSquared = 1.0 - (axn * axn + ayn * ayn);
        double semiLatus = semiMajor * elSquared;
        double radius = (1.0 - eCosE) * semiMajor;
        this.temp1 = 1.0 / radius;
        double radialRate = this.keConst * Math.sqrt(semiMajor) * eSinE * this.temp1;
        double angularMomentum = this.keConst * Math.sqrt(semiLatus);
        double invRadius = this.temp1;
        this.temp2 = invRadius * semiMajor;
        double betaL = Math.sqrt(elSquared);
        double transverseRate = angularMomentum * invRadius;
        double betaTerm = 1.0 / (betaL + 1.0);
        this.temp3 = betaTerm;
        double axisOverRadius = this.temp2;
        // Sine and cosine of the argument of latitude are built from the solved anomaly, and
        // quadrantAngle recovers the angle with its quadrant.
        double cosU = (cosEpw - axn + ayn * eSinE * betaTerm) * axisOverRadius;
        double sinU = axisOverRadius * (sinEpw - ayn - axn * eSinE * betaTerm);
        double argLatitude = quadrantAngle(sinU, cosU);
        double sin2U = sinU * 2.0 * cosU;
        double cos2U = cosU * 2.0 * cosU - 1.0;
        double invSemiLatus = 1.0 / semiLatus;
        // Short-period J2 corrections to radius, argument of latitude, node, inclination and both
        // rates use j2Term/p and j2Term/p².
        double j2OverP = this.j2Term * invSemiLatus;
        this.temp1 = j2OverP;
        double j2OverPSquared = invSemiLatus * j2OverP;
        this.temp2 = j2OverPSquared;
        double x3thm1 = this.threeCos2Minus1;
        double x1mth2 = this.oneMinusCos2;
        double correctedRadius = radius * (1.0 - j2OverPSquared * 1.5 * betaL * x3thm1) + 0.5 * j2OverP * x1mth2 * cos2U;
        double correctedArgLatitude = argLatitude - 0.25 * j2OverPSquared * this.sevenCos2Minus1 * sin2U;
        double cosIncl = this.cosInclination;
        double correctedNode = this.currentNode + j2OverPSquared * 1.5 * cosIncl * sin2U;
        double correctedInclination = this.inclination + j2OverPSquared * 1.5 * cosIncl * this.sinInclination * cos2U;
        double correctedRadialRate = radialRate - meanMotionNow * j2OverP * x1mth2 * sin2U;
        double sinUk = Math.sin(correctedArgLatitude);
        double cosUk = Math.cos(correctedArgLatitude);
        double sinIk = Math.sin(correctedInclination);
        double cosIk = Math.cos(correctedInclination);
        double sinNodeK = Math.sin(correctedNode);
        double cosNodeK = Math.cos(correctedNode);
        // mx, my and ux, uy, uz are the orientation vectors of the orbit plane. Position is the
        // unit vector times the corrected radius; velocity combines the radial rate along that
        // unit vector and the transverse rate along the in-plane perpendicular.
        double mx = -sinNodeK * cosIk;
        double my = cosIk * cosNodeK;
        double ux = mx * sinUk + cosNodeK * cosUk;
        double uy = my * sinUk + sinNodeK * cosUk;
        double uz = sinIk * sinUk;
        double correctedTransverseRate = transverseRate + j2OverP * meanMotionNow * (x1mth2 * cos2U + 1.5 * x3thm1);
        double radiusKm = this.earthRadiusKm;
        double scale = this.radiusScale;
        // Earth radii are converted to km through earthRadiusKm.
        this.posX = correctedRadius * ux * radiusKm / scale;
        this.posY = correctedRadius * uy * radiusKm / scale;
        this.posZ = correctedRadius * uz * radiusKm / scale;
        double minutesDay = this.minutesPerDay;
        // Earth radii per minute become km/s because minutesDay / 86400 is 1/60. Example: 0.0715
        // er/min × 6378.135 / 60 is about 7.6 km/s.
        this.velX = (ux * correctedRadialRate + (mx * cosUk - cosNodeK * sinUk) * correctedTransverseRate) * radiusKm / scale * minutesDay / 86400.0;
        this.velY = (uy * correctedRadialRate + correctedTransverseRate * (my * cosUk - sinNodeK * sinUk)) * radiusKm / scale * minutesDay / 86400.0;
        this.velZ = (correctedRadialRate * uz + correctedTransverseRate * (sinIk * cosUk)) * radiusKm / scale * minutesDay / 86400.0;
    }

    public void updateVisibility(double longitude, double latitude, Date date, double sinLatitude, double cosLatitude) {
        // Milliseconds from epoch are converted to fractional minutes. Example: one day after
        // epoch is 86,400,000 ms, which gives 1440.0 minutes.
        double minutes = ((date.getTime() - this.epochDate.getTime()) / 1000.0) / 60.0;
        // 14400 minutes is 10 days on either side of epoch; the early return skips propagation and
        // leaves all pointing fields unchanged.
        if (minutes > 14400.0 || minutes < -14400.0) {
            this.outOfRange = true;
            return;
        }
        this.outOfRange = false;
        propagate(minutes);
        // Rotating the inertial position by the negative sidereal angle about z gives Earth-fixed
        // coordinates that can be compared with the observer's position.
        double siderealAngle = Astronomy.siderealTime(date);
        double earthX = this.posX * Math.cos(siderealAngle) + this.posY * Math.sin(siderealAngle);
        double earthY = (-this.posX * Math.sin(siderealAngle)) + this.posY * Math.cos(siderealAngle);
        double earthZ = this.posZ;
        // observer position on the ellipsoid, with a fixed datum offset
        double primeVertical = 6377.397155 / Math.sqrt(1.0 - Math.pow(sinLatitude, 2.0) * 0.006674372);
        double horizontal = (primeVertical + 0.0) * cosLatitude;
        double observerX = Math.cos(longitude) * horizontal;
        double observerY = horizontal * Math.sin(longitude);
        Astronomy.Vector3 topocentric = new Astronomy.Vector3(earthX - (observerX - 0.136), earthY - (observerY + 0.521),
                earthZ - ((primeVertical * 0.993325627769386 + 0.0) * sinLatitude + 0.681));
        // These two rotations carry the observer-to-satellite vector into the local frame, where z
        // is the local vertical.
        topocentric.rotateZ(-longitude);
        topocentric.rotateY(1.5707963267948966 - latitude);
        // The angle is measured from the negated x axis toward y, in radians in -π..π.
        this.azimuth = Math.atan2(topocentric.y, -topocentric.x);
        double x = topocentric.x;
        double y = topocentric.y;
        double z = topocentric.z;
        double distance = Math.sqrt(x * x + y * y + z * z);
        // Elevation is the angle between the vector and the local horizontal plane, taken before
        // the refraction correction.
        this.altitude = Math.asin(topocentric.z / distance);
        applyRefraction();
        // The sun's ecliptic position, with zero latitude, is converted to equatorial coordinates
        // at the same instant.
        SunPosition sun = new SunPosition();
        sun.computeSunPosition(date);
        Astronomy.SkyPoint sunEquatorial = Astronomy.eclipticToEquatorial(sun.distance * Math.cos(sun.eclipticLongitude), sun.distance * Math.sin(sun.eclipticLongitude), 0.0, date);
        // sun.rightAscension and sun.declination now hold its equatorial position, which is how
        // the shadow test below reads them.
        sun.rightAscension = sunEquatorial.rightAscension;
        sun.declination = sunEquatorial.declination;
        // satellite position in a frame whose x axis points to the sun
        Astronomy.Vector3 sunFrame = new Astronomy.Vector3(this.posX, this.posY, this.posZ);
        sunFrame.rotateZ(-sun.rightAscension);
        sunFrame.rotateY(-sun.declination);
        double sunFrameY = sunFrame.y;
        double sunFrameZ = sunFrame.z;
        // The shadow is a cylinder of Earth's radius pointing away from the sun, with no penumbra.
        // Example: x = -7000, y = 3000, z = 4000 gives 5000 km < 6378.135, so the satellite is
        // eclipsed; with x = +7000 it is lit.
        double shadowDistance = Math.sqrt(sunFrameY * sunFrameY + sunFrameZ * sunFrameZ);
        this.inEclipse = false;
        if (sunFrame.x < 0.0 && shadowDistance < this.earthRadiusKm) {
            this.inEclipse = true;
        }
    }

    /**
     * Returns a raw List of PassPrediction, in time order. Longitude and latitude are radians, and
     * the sine and cosine must match latitude.
     */
    public List findPasses(double longitude, double latitude, double sinLatitude, double cosLatitude) {
        List list = new ArrayList<>();
        // clear() followed by set() drops the time of day, so the scan starts at 00:00:00.000 in
        // the default time zone.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.clear();
        calendar.set(year, month, day);
        long time = calendar.getTime().getTime();
        // Calendar.add moves by calendar days, so the window runs to local midnight ten days later
        // even across a daylight-saving change.
        calendar.add(Calendar.DAY_OF_MONTH, 10);
        long endTime = calendar.getTime().getTime();
        SunPosition sun = new SunPosition();
        boolean inPass = false;
        // Steps of 30 seconds give 28,800 samples in a 10-day window of 24-hour days; rise and set
        // are therefore only accurate to one step.
        for (; time < endTime; time += 30000L) {
            Date date = new Date();
            date.setTime(time);
            sun.computeSunPosition(date);
            sun.toEquatorial(date);
            // The sun's altitude is computed first, so updateVisibility, and with it propagation,
            // runs only for samples taken in darkness.
            sun.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
            // passes are only tracked while the sun is more than 6 degrees below the horizon
            if (sun.altitude > -0.104719755) {
                if (!inPass) {
                    continue;
                }
            } else {
                // When the sample is outside the 10-day range of the elements, outOfRange
                // short-circuits the test below, so stale altitude values are never read.
                this.updateVisibility(longitude, latitude, date, sinLatitude, cosLatitude);
                if (!this.outOfRange && !this.inEclipse) {
                    double currentAltitude = this.altitude;
                    // sunlit satellite higher than 10 degrees
                    if (!(currentAltitude <= 0.174532925)) {
                        // Opens a pass on the first qualifying sample.
                        if (!inPass) {
                            // A new pass starts with rise, peak and set all set to this first
                            // sample.
                            list.add(new PassPrediction());
                            ((PassPrediction) list.get(list.size() - 1)).rise.time = date;
                            ((PassPrediction) list.get(list.size() - 1)).rise.azimuth = this.azimuth;
                            ((PassPrediction) list.get(list.size() - 1)).rise.altitude = this.altitude;
                            ((PassPrediction) list.get(list.size() - 1)).peak.time = date;
                            ((PassPrediction) list.get(list.size() - 1)).peak.azimuth = this.azimuth;
                            ((PassPrediction) list.get(list.size() - 1)).peak.altitude = this.altitude;
                            ((PassPrediction) list.get(list.size() - 1)).set.time = date;
                            ((PassPrediction) list.get(list.size() - 1)).set.azimuth = this.azimuth;
                            ((PassPrediction) list.get(list.size() - 1)).set.altitude = this.altitude;
                            inPass = true;
                            continue;
                        }
                        // The strict comparison keeps the earliest of equal-altitude samples as
                        // the peak; set always moves to the latest qualifying sample.
                        if (currentAltitude > ((PassPrediction) list.get(list.size() - 1)).peak.altitude) {
                            ((PassPrediction) list.get(list.size() - 1)).peak.time = date;
                            ((PassPrediction) list.get(list.size() - 1)).peak.azimuth = this.azimuth;
                            ((PassPrediction) list.get(list.size() - 1)).peak.altitude = this.altitude;
                        }
                        ((PassPrediction) list.get(list.size() - 1)).set.time = date;
                        ((PassPrediction) list.get(list.size() - 1)).set.azimuth = this.azimuth;
                        ((PassPrediction) list.get(list.size() - 1)).set.altitude = this.altitude;
                        continue;
                    }
                }
                if (!inPass) {
                    continue;
                }
            }
            // Reached on the first sample that fails any test (sun too high, satellite out of range,
            // eclipsed or not above 10°) while a pass is open, so the next qualifying sample starts a
            // new entry. A pass still open when the window ends keeps its last sample as set.
            inPass = false;
        }
        // An empty list means no sample in the window passed all three tests.
        return list;
    }

    /**
     * Angles are in degrees and mean motion in revolutions per day; the Double arguments are
     * unboxed, so a null one throws NullPointerException.
     */
    PassPredictor(String name, Date epoch, Double firstDerivative, Double secondDerivative, Double dragTerm, Double inclinationDeg,
            Double raanDeg, Double ecc, Double argPerigeeDeg, Double meanAnomalyDeg, Double revsPerDay) {
        this.name = name;
        this.degToRad = 0.0174532925;
        this.tolerance = 1e-06;
        this.pi = 3.14159265;
        this.halfPi = 1.57079633;
        this.twoThirds = 0.66666667;
        this.twoPi = 6.2831853;
        this.threeHalfPi = 4.71238898;
        this.j3Harmonic = -2.53881e-06;
        this.keConst = 0.0743669161;
        this.earthRadiusKm = 6378.135;
        this.minutesPerDay = 1440.0;
        this.radiusScale = 1.0;
        // j2Term and j4Term are the zonal constants of the propagator; radiusScale is 1, so the
        // powers do not change them.
        this.j2Term = 0.000541308 * Math.pow(1.0, 2.0);
        this.j4Term = 6.209887499999999e-07 * Math.pow(this.radiusScale, 4.0);
        // Default drag-atmosphere parameters: qoms4 = ((42 × scale) / R)^4 and s4 = scale × (1 +
        // 78 / R), with R = earthRadiusKm.
        this.defaultQoms4 = Math.pow(42.0 * this.radiusScale / this.earthRadiusKm, 4.0);
        this.defaultS4 = this.radiusScale * (78.0 / this.earthRadiusKm + 1.0);
        this.epochDate = epoch;
        this.ndot = firstDerivative;
        this.nddot = secondDerivative;
        this.bStar = dragTerm;
        this.inclination = inclinationDeg;
        this.raan = raanDeg;
        this.eccentricity = ecc;
        this.argOfPerigee = argPerigeeDeg;
        this.meanAnomaly = meanAnomalyDeg;
        double revolutions = revsPerDay;
        double radiansPerDegree = this.degToRad;
        // Angles are converted to radians in place; only the stored fields change.
        this.raan *= radiansPerDegree;
        this.argOfPerigee *= radiansPerDegree;
        this.meanAnomaly *= radiansPerDegree;
        this.inclination *= radiansPerDegree;
        double fullCircle = this.twoPi;
        double minutesDay = this.minutesPerDay;
        // One day of revolutions becomes rad/min. Example: 15.5 rev/day × 6.2831853 / 1440 ≈
        // 0.067633 rad/min.
        double radiansPerMinuteSquared = fullCircle / minutesDay / minutesDay;
        double motion = this.meanMotion = revolutions * radiansPerMinuteSquared * minutesDay;
        this.ndot *= radiansPerMinuteSquared;
        this.nddot = this.nddot * radiansPerMinuteSquared / minutesDay;
        // Semi-major axis in Earth radii from (ke/n)^(2/3). Example: 0.0743669161 / 0.067633 ≈
        // 1.0996, raised to 2/3 ≈ 1.0653 Earth radii.
        this.initialSemiMajorAxis = Math.pow(this.keConst / motion, this.twoThirds);
        // Recovers the original mean motion and semi-major axis from the element's mean motion by
        // removing the J2 term: delta1, then semiMajorAxis0 = a1·(1 - delta1·(...)), then delta0
        // and n0 = n / (1 + delta0).
        double firstDelta = this.j2Term * 1.5 * (Math.pow(Math.cos(this.inclination), 2.0) * 3.0 - 1.0);
        double eccValue = this.eccentricity;
        double delta = firstDelta / Math.pow(1.0 - eccValue * eccValue, 1.5);
        double axis = this.initialSemiMajorAxis;
        double firstDelta1 = delta / (axis * axis);
        this.delta1 = firstDelta1;
        double thirds = this.twoThirds;
        double firstAxis0 = axis * (1.0 - firstDelta1 * (thirds * 0.5 + (firstDelta1 * 1.654320987654321 + 1.0) * firstDelta1));
        this.semiMajorAxis0 = firstAxis0;
        double firstDelta0 = this.delta0 = delta / (firstAxis0 * firstAxis0);
        double motionValue = this.meanMotion;
        this.originalMeanMotion = motionValue / (firstDelta0 + 1.0);
        this.bStar /= this.radiusScale;
        this.initialSemiMajorAxis = Math.pow(this.keConst / motionValue, thirds);
        // Recomputed with cached cos(i) and sqrt(1 - e²) terms that the rest of the setup reuses;
        // the final semi-major axis is semiMajorAxis0 / (1 - delta0).
        double cosIncl = Math.cos(this.inclination);
        this.cosInclination = cosIncl;
        this.threeCos2Minus1 = (this.cosSquared = cosIncl * cosIncl) * 3.0 - 1.0;
        double eccCurrent = this.eccentricity;
        double betaO = Math.sqrt(this.oneMinusEcc2 = 1.0 - (this.eccSquared = eccCurrent * eccCurrent));
        this.sqrtOneMinusEcc2 = betaO;
        double k2 = this.j2Term;
        double x3thm1 = this.threeCos2Minus1;
        double initialAxis = this.initialSemiMajorAxis;
        double betaOSquared = this.oneMinusEcc2;
        double secondDelta1 = k2 * 1.5 * x3thm1 / (initialAxis * initialAxis * betaO * betaOSquared);
        this.delta1 = secondDelta1;
        double secondAxis0 = initialAxis * (1.0 - secondDelta1 * (this.twoThirds * 0.5 + (1.654320987654321 * secondDelta1 + 1.0) * secondDelta1));
        this.semiMajorAxis0 = secondAxis0;
        double secondDelta0 = k2 * 1.5 * x3thm1 / (secondAxis0 * secondAxis0 * betaO * betaOSquared);
        this.delta0 = secondDelta0;
        this.originalMeanMotion = this.meanMotion / (secondDelta0 + 1.0);
        double semiMajor = secondAxis0 / (1.0 - secondDelta0);
        this.originalSemiMajorAxis = semiMajor;
        this.isLowOrbit = 0.0;
        double eccPerigee = this.eccentricity;
        double scale = this.radiusScale;
        double radiusKm = this.earthRadiusKm;
        // perigee below 220 km uses the simplified model
        if ((1.0 - eccPerigee) * semiMajor / scale < 220.0 / radiusKm + scale) {
            this.isLowOrbit = 1.0;
        }
        this.s4 = this.defaultS4;
        this.qoms24 = this.defaultQoms4;
        // Perigee height in km. Example: a = 1.06 and e = 0.001 give (1.05894 - 1) × 6378.135 ≈
        // 376 km, so the full model and default s4 apply.
        double perigee = (semiMajor * (1.0 - eccPerigee) - scale) * radiusKm;
        this.perigeeAltitude = perigee;
        // Below 156 km, s4 moves down with perigee (floored at 20 km for perigees up to 98 km).
        // Example: 130 km gives s4 = 52 km, qoms24 = (68 / R)^4 and s4 = 1 + 52 / R.
        if (perigee < 156.0) {
            this.s4 = perigee - 78.0;
            if (perigee <= 98.0) {
                this.s4 = 20.0;
            }
            this.qoms24 = Math.pow((120.0 - this.s4) * scale / radiusKm, 4.0);
            this.s4 = this.s4 / this.earthRadiusKm + this.radiusScale;
        }
        double axisValue = this.originalSemiMajorAxis;
        double betaOSq = this.oneMinusEcc2;
        // 1 / p² for the semi-latus rectum p = a(1 - e²), used by the secular rate terms.
        this.invSemiLatusSq = 1.0 / (axisValue * axisValue * betaOSq * betaOSq);
        double tsiValue = this.tsi = 1.0 / (axisValue - this.s4);
        double eccEtaBase = this.eccentricity;
        double etaValue = axisValue * eccEtaBase * tsiValue;
        this.eta = etaValue;
        double etaSq = this.etaSquared = etaValue * etaValue;
        this.eccEta = eccEtaBase * etaValue;
        this.psiSquared = Math.abs(1.0 - etaSq);
        // coef = qoms24·tsi^4 and coef1 = coef / psi^3.5 scale every drag coefficient C1..C5.
        double coefMotion = (this.coef1 = (this.coef = this.qoms24 * Math.pow(this.tsi, 4.0)) / Math.pow(this.psiSquared, 3.5)) * this.originalMeanMotion;
        double axisForC2 = this.originalSemiMajorAxis;
        double etaSqForC2 = this.etaSquared;
        double c2 = this.dragC2 = coefMotion * (axisForC2 * (etaSqForC2 * 1.5 + 1.0 + this.eccEta * (etaSqForC2 + 4.0))
                + this.j2Term * 0.75 * this.tsi / this.psiSquared * this.threeCos2Minus1 * (etaSqForC2 * 3.0 * (etaSqForC2 + 8.0) + 8.0));
        // C1 is the linear drag rate that propagate uses in scaleFactor, nodeDragCoef and t2cof.
        this.dragC1 = this.bStar * c2;
        this.sinInclination = Math.sin(this.inclination);
        // a3OverK2 is the J3-over-J2 ratio that C3 and the long-period coefficients use.
        double a3ovk2 = this.a3OverK2 = -this.j3Harmonic / this.j2Term * Math.pow(this.radiusScale, 3.0);
        double coefValue = this.coef;
        double tsiForC3 = this.tsi;
        double motionForC3 = this.originalMeanMotion;
        double c3Numerator = coefValue * tsiForC3 * a3ovk2 * motionForC3 * this.radiusScale * this.sinInclination;
        double eccForC3 = this.eccentricity;
        this.dragC3 = c3Numerator / eccForC3;
        double x1mth2 = this.oneMinusCos2 = 1.0 - this.cosSquared;
        double c4Base = motionForC3 * 2.0 * this.coef1;
        double axisForC4 = this.originalSemiMajorAxis;
        double c4Scale = c4Base * axisForC4 * this.oneMinusEcc2;
        double etaForC4 = this.eta;
        double etaSqForC4 = this.etaSquared;
        double c4Drag = this.j2Term * 2.0 * tsiForC3 / (axisForC4 * this.psiSquared);
        double x3thm1Term = this.threeCos2Minus1 * -3.0;
        double eccEtaForC4 = this.eccEta;
        // C4 sets the linear eccentricity decay in propagate; C5 sets the periodic part used only
        // in the full model.
        this.dragC4 = c4Scale * (etaForC4 * (etaSqForC4 * 0.5 + 2.0) + eccForC3 * (etaSqForC4 * 2.0 + 0.5) - c4Drag * (x3thm1Term
                * (1.0 - eccEtaForC4 * 2.0 + (1.5 - eccEtaForC4 * 0.5) * etaSqForC4)
                + x1mth2 * 0.75 * (etaSqForC4 * 2.0 - eccEtaForC4 * (etaSqForC4 + 1.0)) * Math.cos(this.argOfPerigee * 2.0)));
        double c5Scale = this.coef1 * 2.0 * this.originalSemiMajorAxis * this.oneMinusEcc2;
        double etaSqForC5 = this.etaSquared;
        double eccEtaForC5 = this.eccEta;
        this.dragC5 = c5Scale * ((etaSqForC5 + eccEtaForC5) * 2.75 + 1.0 + eccEtaForC5 * etaSqForC5);
        double theta2 = this.cosSquared;
        double theta4 = this.cos4 = theta2 * theta2;
        double k2Value = this.j2Term;
        double pinvsq = this.invSemiLatusSq;
        double motionForRates = this.originalMeanMotion;
        // j2Factor, j2SquaredFactor and j4Factor are shared by the three secular rates.
        double j2Factor = k2Value * 3.0 * pinvsq * motionForRates;
        this.temp1 = j2Factor;
        double j2SquaredFactor = k2Value * j2Factor * pinvsq;
        this.temp2 = j2SquaredFactor;
        double j4Factor = this.temp3 = this.j4Term * 1.25 * pinvsq * pinvsq * motionForRates;
        double betaOValue = this.sqrtOneMinusEcc2;
        // Secular rates of mean anomaly, argument of perigee and node in rad/min, from the J2
        // terms (j2Factor, j2SquaredFactor) and the J4 term (j4Factor).
        this.meanAnomalyRate = motionForRates + j2Factor * 0.5 * betaOValue * this.threeCos2Minus1
                + j2SquaredFactor * 0.0625 * betaOValue * (13.0 - 78.0 * theta2 + 137.0 * theta4);
        // The argument-of-perigee rate uses 1 - 5cos²i, so it changes sign near the inclination
        // where that factor is zero.
        this.argPerigeeRate = -0.5 * j2Factor * (this.oneMinus5Cos2 = 1.0 - theta2 * 5.0) + 0.0625 * j2SquaredFactor * (7.0 - 114.0 * theta2 + 395.0 * theta4)
                + (3.0 - 36.0 * theta2 + 49.0 * theta4) * j4Factor;
        double cosio = this.cosInclination;
        // nodeRateTerm keeps only the first-order J2 part, which nodeDragCoef reuses.
        this.nodeRate = (this.nodeRateTerm = -j2Factor * cosio) + (j2SquaredFactor * 0.5 * (4.0 - 19.0 * theta2) + j4Factor * 2.0 * (3.0 - theta2 * 7.0)) * cosio;
        // Drag perturbation coefficients of argument of perigee and mean anomaly, applied in
        // propagate only for the full model.
        this.argPerigeeCoef = this.bStar * this.dragC3 * Math.cos(this.argOfPerigee);
        this.meanAnomalyCoef = -this.twoThirds * this.coef * this.bStar * this.radiusScale / this.eccEta;
        double nodeDragBase = this.oneMinusEcc2 * 3.5 * this.nodeRateTerm;
        double c1Value = this.dragC1;
        // Quadratic node drag: 3.5 × (1 - e²) × first-order node rate × C1.
        this.nodeDragCoef = nodeDragBase * c1Value;
        this.t2cof = c1Value * 1.5;
        double a3ovk2Value = this.a3OverK2;
        double sinio = this.sinInclination;
        double cosioValue = this.cosInclination;
        // Long-period J3 coefficients that propagate scales by 1 / (a·β²) at each call.
        this.longitudeCoef = 0.125 * a3ovk2Value * sinio * (5.0 * cosioValue + 3.0) / (cosioValue + 1.0);
        this.ayCoef = a3ovk2Value * 0.25 * sinio;
        // Epoch baselines for the drag terms, so the mean anomaly and eccentricity corrections in
        // propagate start from zero at minutes = 0.
        this.cubePow = Math.pow(this.eta * Math.cos(this.meanAnomaly) + 1.0, 3.0);
        this.sinMeanAnomaly = Math.sin(this.meanAnomaly);
        this.sevenCos2Minus1 = this.cosSquared * 7.0 - 1.0;
        // Zero defaults leave the higher-order drag terms in propagate at zero for the simplified
        // model.
        this.dragC1Squared = 0.0;
        this.dragD2 = 0.0;
        this.dragD3 = 0.0;
        this.dragD4 = 0.0;
        this.t3cof = 0.0;
        this.t4cof = 0.0;
        this.t5cof = 0.0;
        // D2..D4 build the cubic and quartic terms of scaleFactor, and t3cof..t5cof the matching
        // terms of the mean longitude polynomial.
        if (this.isLowOrbit != 1.0) {
            double c1 = this.dragC1;
            double c1Squared = c1 * c1;
            this.dragC1Squared = c1Squared;
            double axisForD = this.originalSemiMajorAxis;
            double tsiForD = this.tsi;
            double d2 = 4.0 * axisForD * tsiForD * c1Squared;
            this.dragD2 = d2;
            double d3Base = d2 * tsiForD * c1 / 3.0;
            double s4Value = this.s4;
            double d3 = (17.0 * axisForD + s4Value) * d3Base;
            this.dragD3 = d3;
            double d4 = this.dragD4 = d3Base * 0.5 * axisForD * tsiForD * (axisForD * 221.0 + s4Value * 31.0) * c1;
            this.t3cof = c1Squared * 2.0 + d2;
            this.t4cof = (d3 * 3.0 + (d2 * 12.0 + 10.0 * c1Squared) * c1) * 0.25;
            this.t5cof = (d4 * 3.0 + c1 * 12.0 * d3 + d2 * 6.0 * d2 + 15.0 * c1Squared * (d2 * 2.0 + c1Squared)) * 0.2;
        }
    }
}
