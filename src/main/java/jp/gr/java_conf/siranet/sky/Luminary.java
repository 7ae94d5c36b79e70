package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import java.util.Date;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

/**
 * Holds the moon's position. As in SunPosition, eclipticLongitude and eclipticLatitude are its ecliptic
 * longitude and latitude in radians and distance is in AU; the inherited rightAscension and declination
 * receive its equatorial position. The same class serves the two helper points that
 * computeMoon and computeSatellite place beside the moon to show the direction of its bright limb.
 */
public class Luminary extends SunPosition {
    /**
     * Horizontal parallax (rad). Subtracting it from the altitude makes 0 mean rise or set.
     */
    double horizonOffset;
    /**
     * Heliocentric ecliptic x and y (AU): the earth plus the geocentric moon.
     */
    double posX;
    double posY;

    // 1 AU and the earth's equatorial radius (km)
    static final double AU_KM = 149597870.7;
    static final double EARTH_RADIUS_KM = 6378.14;
    // Angle between the moon and the helper points of computeMoon and computeSatellite (rad)
    static final double LIMB_STEP = toRadians(1.0);

    // 黄経と距離の周期項 {D, M, M', F, 黄経(1e-6 deg), 距離(1e-3 km)}
    static final double[][] LONGITUDE_DISTANCE_TERMS = {
            {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968}, {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733}, {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0}, {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824}, {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403}};
    // 黄緯の周期項 {D, M, M', F, 黄緯(1e-6 deg)}
    static final double[][] LATITUDE_TERMS = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237}, {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198}, {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463}};

    Luminary() {}

    Luminary(Context context) {
        localName = context.getResources().getString(R.string.sun);
        iauName = context.getResources().getString(R.string.e_sun);
        colorIndex = 0.92;
        magnitude = -12.7;
    }

    // 月の地心黄経・黄緯・距離と地平視差を求める。
    public void computePosition(Date date) {
        // ユリウス世紀 (J2000.0から)
        double t = (Astronomy.julianDay(date) - 2451545.0) / 36525.0;
        // 平均黄経、平均離角、太陽と月の平均近点角、昇交点からの平均距離 (deg)
        double meanLongitude = 218.3164477 + 481267.88123421 * t;
        double d = toRadians(297.8501921 + 445267.1114034 * t);
        double m = toRadians(357.5291092 + 35999.0502909 * t);
        double mMoon = toRadians(134.9633964 + 477198.8675055 * t);
        double f = toRadians(93.2720950 + 483202.0175233 * t);
        // Terms with the sun's mean anomaly shrink with the earth's orbital eccentricity.
        double e = 1.0 - 0.002516 * t;
        double a1 = toRadians(119.75 + 131.849 * t);
        double l = toRadians(meanLongitude);
        double sumLongitude = 3958 * sin(a1) + 1962 * sin(l - f) + 318 * sin(toRadians(53.09 + 479264.290 * t));
        double sumDistance = 0.0;
        for (double[] term : LONGITUDE_DISTANCE_TERMS) {
            double arg = term[0] * d + term[1] * m + term[2] * mMoon + term[3] * f;
            double factor = Math.pow(e, Math.abs(term[1]));
            sumLongitude += factor * term[4] * sin(arg);
            sumDistance += factor * term[5] * cos(arg);
        }
        double sumLatitude = -2235 * sin(l) + 382 * sin(toRadians(313.45 + 481266.484 * t))
                + 175 * sin(a1 - f) + 175 * sin(a1 + f) + 127 * sin(l - mMoon) - 115 * sin(l + mMoon);
        for (double[] term : LATITUDE_TERMS) {
            double arg = term[0] * d + term[1] * m + term[2] * mMoon + term[3] * f;
            sumLatitude += Math.pow(e, Math.abs(term[1])) * term[4] * sin(arg);
        }
        double lambda = (meanLongitude + sumLongitude / 1000000.0) % 360.0;
        if (lambda < 0.0) lambda += 360.0;
        eclipticLongitude = toRadians(lambda);
        eclipticLatitude = toRadians(sumLatitude / 1000000.0);
        double distanceKm = 385000.56 + sumDistance / 1000.0;
        distance = distanceKm / AU_KM;
        horizonOffset = asin(EARTH_RADIUS_KM / distanceKm);
    }

    // 月の黄道座標を求め、赤道座標を格納する。
    @Override
    public void toEquatorial(Date date) {
        computePosition(date);
        Astronomy.SkyPoint moonPoint = Astronomy.eclipticToEquatorial(cos(eclipticLatitude) * cos(eclipticLongitude), cos(eclipticLatitude) * sin(eclipticLongitude), sin(eclipticLatitude), date);
        rightAscension = moonPoint.rightAscension;
        declination = moonPoint.declination;
    }

    // 月の黄道座標と、地球の位置に月の地心位置を加えた日心座標を求める。
    public void computePosition(Date date, EarthOrbit earth) {
        computePosition(date);
        posX = earth.x + distance * cos(eclipticLatitude) * cos(eclipticLongitude);
        posY = earth.y + distance * cos(eclipticLatitude) * sin(eclipticLongitude);
    }

    // 月から太陽の方向へ少しずれた点 (明るい縁の方向)
    public void computeMoon(Date date, Luminary moon, SunPosition sun) {
        setLimbPoint(moon, sun, LIMB_STEP);
    }

    // 月から太陽と反対の方向へ少しずれた点
    public void computeSatellite(Date date, Luminary moon, SunPosition sun) {
        setLimbPoint(moon, sun, -LIMB_STEP);
    }

    /**
     * Puts into rightAscension/declination the point that lies the given angle from the moon's RA/Dec
     * along the great circle towards the sun's RA/Dec. Both must already be computed.
     */
    private void setLimbPoint(Luminary moon, SunPosition sun, double angle) {
        double mx = cos(moon.declination) * cos(moon.rightAscension);
        double my = cos(moon.declination) * sin(moon.rightAscension);
        double mz = sin(moon.declination);
        double sx = cos(sun.declination) * cos(sun.rightAscension);
        double sy = cos(sun.declination) * sin(sun.rightAscension);
        double sz = sin(sun.declination);
        // The sun's part perpendicular to the moon is the tangent direction towards the sun.
        double dot = mx * sx + my * sy + mz * sz;
        double tx = sx - dot * mx;
        double ty = sy - dot * my;
        double tz = sz - dot * mz;
        double norm = sqrt(tx * tx + ty * ty + tz * tz);
        double px = mx * cos(angle) + tx / norm * sin(angle);
        double py = my * cos(angle) + ty / norm * sin(angle);
        double pz = mz * cos(angle) + tz / norm * sin(angle);
        declination = atan2(pz, sqrt(px * px + py * py));
        rightAscension = atan2(py, px);
        if (rightAscension < 0.0) rightAscension += 2.0 * PI;
    }
}
