/*
 * Computes and holds the sun's position for a date, either from a time series counted from a fixed
 * Julian day or from the earth's heliocentric vector. computeSunPosition fills ecliptic longitude,
 * latitude and distance, and toEquatorial then converts them to right ascension and declination.
 * setFromVector instead derives both ecliptic and equatorial values directly from an EarthOrbit
 * and leaves distance unchanged.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import java.util.Date;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

/**
 * Holds the sun's position. eclipticLongitude and eclipticLatitude are its ecliptic longitude and latitude in
 * radians, and distance is set by computeSunPosition. The inherited rightAscension and declination
 * receive its equatorial position.
 */
public class SunPosition extends CelestialBody {
    double distance;
    double eclipticLongitude;
    double eclipticLatitude;

    /**
     * Leaves names, color index and magnitude at their field defaults.
     */
    SunPosition() {};

    SunPosition(Context context) {
        localName = context.getResources().getString(R.string.country);
        iauName = context.getResources().getString(R.string.timezone);
        colorIndex = 0.5;
        // -26.74 is the sun's apparent visual magnitude.
        magnitude = -26.74;
    }

    // 黄経と距離から太陽の赤道座標を求める。
    public void toEquatorial(Date date) {
        // 黄道面上の直交座標から赤道座標を求める。
        Astronomy.SkyPoint sunPoint = Astronomy.eclipticToEquatorial(distance * cos(eclipticLongitude), distance * sin(eclipticLongitude), 0.0, date);
        rightAscension = sunPoint.rightAscension;
        declination = sunPoint.declination;
    }

    // 地球の位置から太陽の黄道座標と赤道座標を計算する。
    public void setFromVector(Date date, EarthOrbit earth) {
        // 太陽の場合は地球の黄道座標の符号を反転すれば良い。
        double x = -earth.x;
        double y = -earth.y;
        double z = -earth.z;
        // atan2 of z over the length in the x-y plane gives a latitude between -PI/2 and PI/2.
        eclipticLatitude = Math.atan2(z, Math.sqrt(pow(x, 2.0) + pow(y, 2.0)));
        if (eclipticLatitude == PI / 2.0) {
            eclipticLongitude = 0.0;
        } else {
            eclipticLongitude = Math.atan2(y, x);
        }

        while (eclipticLongitude < 0) eclipticLongitude += PI * 2;
        // 赤道座標
        Astronomy.SkyPoint sunPoint = Astronomy.eclipticToEquatorial(x, y, z, date);
        // 赤道座標を直接格納する
        rightAscension = sunPoint.rightAscension;
        declination = sunPoint.declination;
    }

    // 地球の直交座標から距離を計算する
    public double distanceFrom(EarthOrbit earth) {
        // 太陽の場合は符号を反転すれば良い。
        double x = -earth.x;
        double y = -earth.y;
        double z = -earth.z;
        return sqrt(x * x + y * y + z * z);
    }

    // 別のインスタンスから値を複製する
    public void copyFrom(SunPosition other) {
        // Only visibility, screen position, azimuth and altitude are copied.
        visible = other.visible;
        xPos = other.xPos;
        yPos = other.yPos;
        azimuth = other.azimuth;
        altitude = other.altitude;
    }

    public void computeSunPosition(Date date) {
        // 基準日(ユリウス日 2442412.5)からの経過年数
        double jd = Astronomy.julianDay(date);
        // t is measured in Julian years of 365.25 days.
        double t = (jd - 2442412.5) / 365.25;
        // 太陽の黄経(deg)
        double a = 279.0358 + 360.00769 * t;
        double b = 1.9159 - 0.00005 * t;
        double c = 356.531 + 359.991 * t;
        // The base longitude is a, plus a sine term of amplitude b at angle c, all in degrees.
        double l0 = a + b * sin(toRadians(c));
        // 補正項 {係数, 位相(deg), 年変化(deg)}
        double[][] coeffs = {{0.02, 353.06, 719.981}, {-0.0048, 248.64, -19.341}, {0.002, 285.0, 329.64},
                {0.0018, 334.2, -4452.67}, {0.0018, 293.7, -0.2}, {0.0015, 242.4, 450.37},
                {0.0013, 211.1, 225.18}, {0.0008, 208.0, 659.29}, {0.0007, 53.5, 90.38},
                {0.0007, 12.1, -30.35}, {0.0006, 239.1, 337.18}, {0.0005, 10.1, -1.5},
                {0.0005, 99.1, -22.81}, {0.0004, 264.8, 315.56}, {0.0004, 233.8, 299.3},
                {-0.0004, 198.1, 720.02}, {0.0003, 349.6, 1079.97}, {0.0003, 241.2, -44.43}};
        // Each row adds coefficient times sin(phase + rate * t); at t = 0 the first row adds 0.02
        // * sin(353.06 degrees).
        for (int i = 0; i < coeffs.length; ++i) {
            double[] cf = coeffs[i];
            double x = cf[0];
            double d0 = cf[1];
            double d1 = cf[2];
            double g = d0 + d1 * t;
            l0 += x * sin(toRadians(g));
        }
        // Java's % keeps the sign of the dividend, so -10 stays -10 and the loop lifts it to 350.
        l0 %= 360.0;
        // 0-360度
        while (l0 < 0.0)
            l0 += 360.0;
        eclipticLongitude = toRadians(l0);
        // 太陽の黄緯は0
        eclipticLatitude = 0.0;

        // 太陽の距離の常用対数
        double logR = (-0.007261 + 0.0000002 * t) * cos(toRadians(356.53 + 359.991 * t)) + 0.00003
                - 0.000091 * cos(toRadians(353.1 + 719.98 * t))
                + 0.000013 * cos(toRadians(205.8 + 4452.67 * t))
                + 0.000007 * cos(toRadians(62.0 + 450.4 * t))
                + 0.000007 * cos(toRadians(105.0 + 329.6 * t));
        // logR is close to 0, so distance stays near 1; for example, logR = -0.007 gives about
        // 0.984.
        distance = pow(10.0, logR);
    }
}
