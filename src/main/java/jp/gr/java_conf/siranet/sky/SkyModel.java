/*
 * Holds the objects the sky view draws and moves them through a two-stage position pipeline. The
 * main constructor reads stars, constellation lines, constellation names and Messier objects from
 * tab-separated assets. It also builds fixed orbits for earth and the planets, precomputes point
 * sets for the ecliptic, the celestial equator and the galactic band, picks the meteor showers
 * whose window contains today, and enqueues a background fetch suited to the SDK level.
 * computePositions places bodies for an observer and a time, and project (device orientation) or
 * projectRotated (swipe angles) then maps the positions it left into screen space. localize
 * reloads display names for a locale, and a reduced constructor builds only what update needs.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 天体モデルクラス
 */
public class SkyModel {

    /**
     * Asset names opened in the main constructor. Each file is read as UTF-8 text with one record
     * per line, and lineStarFile rows hold six tab-separated columns: a name that also serves as a
     * string-resource key, four decimal numbers and one integer.
     */
    private final String lineStarFile = "LineStar.txt";
    /**
     * Rows hold two integer columns, which are passed to ConstellationLine unchanged.
     */
    private final String constellationLineFile = "ConstellationLine.txt";
    /**
     * Opened instead of constellationLineFile when the locale's country code is exactly "JP"; the
     * row format is the same.
     */
    private final String constellationLineJpFile = "ConstellationLine_jp.txt";
    /**
     * Rows hold a resource key and two decimal numbers for AsteroidData.
     */
    private final String constellationNameFile = "ConstellationName.txt";
    /**
     * Rows hold a resource key and three decimal numbers. The third number has 999 subtracted
     * before it is stored.
     */
    private final String messierFile = "Messier.txt";
    /**
     * One name per line. Each whole line is kept as read, so matching against star names is exact
     * and case-sensitive.
     */
    private final String navigationalStarsFile = "NavigationalStars.txt";

    /**
     * ユーザ設定データ
     */
    protected Storage storage = Storage.getInstance();

    /**
     * 恒星リスト
     */
    List<CelestialBody> stars = new CopyOnWriteArrayList<>();

    /**
     * 星座線データリスト.
     */
    ArrayList<ConstellationLine> constellationLines = new ArrayList<>();

    /**
     * 星座名データ
     */
    ArrayList<AsteroidData> constellationNames = new ArrayList<>();

    /**
     * 彗星リスト
     */
    List<Comet> comets = new CopyOnWriteArrayList<>();
    /**
     * A plain ArrayList filled only in constructors. The copy-on-write lists for stars, comets and
     * satellites instead allow iteration while another thread adds items.
     */
    List<CelestialBody> meteors = new ArrayList<>();

    /**
     * 人工衛星リスト
     */
    List<PassPredictor> satellites = new CopyOnWriteArrayList<>();

    /**
     * Filled from navigationalStarsFile, one name per line, and used only to mark matching stars
     * navigational.
     */
    ArrayList<String> navigationalStarNames = new ArrayList<>();

    /**
     * 月
     */
    Luminary moon;

    /**
     * 月から太陽の方へ少しずれた点
     */
    Luminary brightLimbPoint;

    /**
     * Filled in computePositions by computeSatellite from moon and sun, after both have been
     * placed for the same date.
     */
    Luminary darkLimbPoint;


    /**
     * 地球.
     */
    EarthOrbit earth;

    /**
     * 惑星リスト
     */
    Planet[] planets;

    /**
     * Recomputed in each computePositions call from earth's state, so earth must be computed
     * first.
     */
    SunPosition sun;

    /**
     * Created at azimuth 0 and altitude 0 by Point(); Point's setters are the only code shown that
     * moves it.
     */
    Point horizonRight;

    Point horizonLeft;

    /**
     * 64 points built once. Their ecliptic vectors never change, but their equatorial coordinates
     * are recomputed for each date.
     */
    EclipticPoint[] eclipticCircle;

    /**
     * Fixed equatorial points with declination 0. Only their horizon-based positions change from
     * call to call.
     */
    CelestialBody[] equatorCircle;
    /**
     * galacticPlane holds 51 points on the galactic plane. galacticBulge holds 26 points just off
     * it, in mirrored pairs. Both are converted to right ascension and declination once, in the
     * constructor.
     */
    CelestialBody[] galacticPlane;
    CelestialBody[] galacticBulge;
    CelestialBody galacticCenter;

    /**
     * Four points built directly in horizontal coordinates at azimuths 0, 90, 180 and 270 degrees
     * on the horizon. localize relabels them by index, so the array order must stay as built.
     */
    Point[] cardinalPoints;
    /**
     * Fixed 206-slot array filled row by row from messierFile.
     */
    CelestialBody[] messierObjects;
    /**
     * Index 0 is the north pole (declination +π/2) and index 1 the south pole (−π/2). localize
     * depends on this order.
     */
    CelestialBody[] poles;

    /**
     * Optional extra body. When it is non-null, computePositions, project and projectRotated each
     * handle it after everything else; when it is null, they skip it.
     */
    CelestialBody highlighted;

    /**
     * Each asset block has its own try/catch. A missing file or a malformed row (too few columns,
     * or a non-numeric field) prints a stack trace and stops only that file at that row. Rows read
     * before the error stay in the list, and later blocks still run.
     */
    SkyModel(Context context) {

        // 恒星リストの読み込み
        try {
            InputStream is = context.getResources().getAssets().open(navigationalStarsFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                // readLine strips the line terminator, so each list entry is the bare name.
                while ((str = r.readLine()) != null) {
                    navigationalStarNames.add(str);
                }
            } finally {
                // Closing the BufferedReader closes the InputStreamReader and the asset stream
                // beneath it, whether the loop ended normally or threw.
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputStream is = context.getResources().getAssets().open(lineStarFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                while ((str = r.readLine()) != null) {
                    // The columns are positional. v[1] to v[4] go through Double.valueOf and v[5]
                    // through Integer.parseInt, so a missing column throws
                    // ArrayIndexOutOfBoundsException and ends this file's loading.
                    String[] v = str.split("\t");
                    // getIdentifier returns 0 when no string resource has that name, and the name
                    // is then stored as "". The second lookup adds the prefix "IAU_" to the same
                    // key, for the second name field.
                    int res = context.getResources().getIdentifier(v[0], "string", context.getPackageName());
                    int iauRes = context.getResources().getIdentifier("IAU_" + v[0], "string", context.getPackageName());
                    CelestialBody star = new CelestialBody(v[0], Double.valueOf(v[1]), Double.valueOf(v[2]),
                            Double.valueOf(v[3]), Double.valueOf(v[4]), (res == 0) ? "" : context.getResources().getString(res), (iauRes == 0) ? "" : context.getResources().getString(iauRes), Integer.parseInt(v[5]));
                    // Whether a star is navigational depends on its name appearing in
                    // navigationalStarNames. That list must be filled by the block above before
                    // this loop runs. A name missing from the list leaves the flag false.
                    star.navigational = navigationalStarNames.contains(star.name);
                    stars.add(star);
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 星座線データリストの読み込み
        try {
            InputStream is;
            // The asset is chosen once, at construction. localize does not reload constellation
            // lines for a new locale.
            String country = AppUtil.getLocale(context).getCountry();
            if ("JP".equals(country)) {
                is = context.getResources().getAssets().open(constellationLineJpFile);
            } else {
                is = context.getResources().getAssets().open(constellationLineFile);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                while ((str = r.readLine()) != null) {
                    String[] v = str.split("\t");
                    // Both columns must parse as integers, or the whole remaining file is skipped.
                    ConstellationLine constellationLine = new ConstellationLine(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                    constellationLines.add(constellationLine);
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 星座名データの読み込み
        try {
            InputStream is = context.getResources().getAssets().open(constellationNameFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                while ((str = r.readLine()) != null) {
                    String[] v = str.split("\t");
                    int res = context.getResources().getIdentifier(v[0], "string", context.getPackageName());
                    int iauRes = context.getResources().getIdentifier("IAU_" + v[0], "string", context.getPackageName());
                    // The same resource-lookup pattern as for stars, with "" when no resource
                    // exists. There is no integer column here.
                    AsteroidData constellationName = new AsteroidData(v[0], Double.valueOf(v[1]), Double.valueOf(v[2]),
                            (res == 0) ? "" : context.getResources().getString(res), (iauRes == 0) ? "" : context.getResources().getString(iauRes));
                    constellationNames.add(constellationName);
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // moon, brightLimbPoint and darkLimbPoint are separate Luminary instances. computePositions computes brightLimbPoint and
        // darkLimbPoint from moon, so they cannot share one object.
        moon = new Luminary(context);
        // Created here but computed only in computePositions, so it holds no sky position until
        // that method runs.
        brightLimbPoint = new Luminary(context);
        darkLimbPoint = new Luminary(context);

        // Orbital elements are constants here. The two trailing strings come from resources at
        // construction, and localize later replaces only localName.
        earth = new EarthOrbit(1.0, 0.0167, 0.0030, 103.0120, 174.8170, 51.2720, 2460000.5, 0.0, 0.0, context.getResources().getString(R.string.earth), context.getResources().getString(R.string.e_earth));

        // localize sets localName by index 0 to 7 in exactly this order (Mercury through Pluto),
        // so inserting or reordering an entry needs the same change there.
        planets = new Planet[]{
                new Planet(0.38710, 0.20560, 7.0040, 77.4930, 48.3020, 217.5290, 2460000.5, -2.4, 0.0, context.getResources().getString(R.string.mercury), context.getResources().getString(R.string.e_mercury)), // Mercury
                new Planet(0.72330, 0.00680, 3.3940, 131.5650, 76.6160, 277.2290, 2460000.5, -4.7, 0.3, context.getResources().getString(R.string.venus), context.getResources().getString(R.string.e_venus)), // Venus
                new Planet(1.52370, 0.09340, 1.8480, 336.1630, 49.4900, 130.2300, 2460000.5, -3.0, 1.5, context.getResources().getString(R.string.mars), context.getResources().getString(R.string.e_mars)), // Mars
                new Planet(5.20260, 0.04850, 1.3030, 14.3810, 100.5050, 2.5480, 2460000.5, -2.9, 1.0, context.getResources().getString(R.string.jupiter), context.getResources().getString(R.string.e_jupiter)), // Jupiter
                new Planet(9.55490, 0.05550, 2.4890, 93.1880, 113.6060, 239.8070, 2460000.5, -0.4, 1.0, context.getResources().getString(R.string.saturn), context.getResources().getString(R.string.e_saturn)), // Saturn
                new Planet(19.21840, 0.04640, 0.7730, 173.0260, 74.0230, 240.2190, 2460000.5, 6.0, -0.5, context.getResources().getString(R.string.uranus), context.getResources().getString(R.string.e_uranus)), // Uranus
                new Planet(30.11040, 0.00950, 1.7700, 48.1270, 131.7830, 306.8010, 2460000.5, 8.0, -0.2, context.getResources().getString(R.string.neptune), context.getResources().getString(R.string.e_neptune)), // Neptune
                new Planet(39.8614449, 0.2528315, 17.09673, 225.63697, 110.29661, 42.94982, 2459000.5, 15.1, 0.82, context.getResources().getString(R.string.pluto), context.getResources().getString(R.string.e_pluto))};

        // Constructed without position. computePositions sets it each call from earth.
        sun = new SunPosition(context);

        // Both horizon points start at azimuth and altitude 0, because the no-argument Point
        // constructor sets both to zero.
        horizonRight = new Point();
        horizonLeft = new Point();

        // Places 64 points on a unit circle in the z=0 plane, 2π/64 (5.625 degrees) apart. i=16
        // gives theta = π/2, the point (0, 1, 0). computePositions converts these to equatorial coordinates
        // for each date.
        eclipticCircle = new EclipticPoint[64];
        for (int i = 0; i < eclipticCircle.length; i++) {
            double theta = (2.0 * Math.PI / eclipticCircle.length) * i;
            eclipticCircle[i] = new EclipticPoint(Math.cos(theta), Math.sin(theta), 0.0);
        }

        // 天の赤道の64等点の定義
        equatorCircle = new CelestialBody[64];
        // theta is used directly as right ascension with declination 0, so point i lies at i ×
        // 5.625 degrees of right ascension on the celestial equator. For example, i=32 gives π,
        // that is 180 degrees.
        for (int i = 0; i < equatorCircle.length; i++) {
            double theta = (2.0 * Math.PI / equatorCircle.length) * i;
            equatorCircle[i] = new CelestialBody(theta, 0.0);
        }

        // 銀河の50等点の定義
        galacticPlane = new CelestialBody[51];
        // Produces 51 points with theta = 6i + 30 degrees. i=0 gives 30 and i=50 gives 330, so the
        // points span 300 degrees rather than a closed circle. The vector's first component is 0,
        // which keeps every point on the plane itself; galacticBulge set that component to move
        // points off it.
        for (int i = 0; i <= 50; i++) {
            // theta runs in degrees from 30 to 330 in steps of 6 and is converted to radians. A
            // fixed angular offset is then added before taking cosine and sine.
            double theta = (6.0 * (i) + 30) / 180.0 * Math.PI;
            double x0 = Math.cos(theta + (-0.5747698365));
            double y0 = Math.sin(theta + (-0.5747698365));
            // ガラクチック座標->赤道座標
            Astronomy.Vector3 vec = new Astronomy.Vector3(0.0, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            // atan2 with the planar length as its second argument gives declination in [−π/2,
            // π/2]. Right ascension is undefined at the pole, so it is forced to 0 there.
            double dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            double ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            // atan2 returns values in (−π, π], and one addition of 2π brings any negative result
            // into [0, 2π). For example, −π/2 becomes 3π/2.
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            CelestialBody star = new CelestialBody(ra, dec);
            galacticPlane[i] = star;
        }

        // 銀河面の両側の点の定義
        galacticBulge = new CelestialBody[26];
        // Rising edge of the band. For example, i=3 gives y = sin 3° ≈ 0.0523 and theta = −15°;
        // i=0 gives y = 0, so both points of that pair fall on the plane itself.
        for (int i = 0; i < 5; i++) {
            double y = Math.sin(Math.PI * i / 180.0);
            double theta = (5 * i - 30) * Math.PI / 180.0;
            double x0 = Math.cos(theta + (-0.5747698365));
            double y0 = Math.sin(theta + (-0.5747698365));
            // ガラクチック座標->赤道座標
            Astronomy.Vector3 vec = new Astronomy.Vector3(y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            double dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            double ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            CelestialBody star = new CelestialBody(ra, dec);
            // Even slots get the +y point and odd slots get the −y point. i*2 and i*2+1 over i = 0
            // to 12 fill indices 0 to 25 once each, leaving no null slot.
            galacticBulge[i * 2] = star;

            // 対称の点もつくる
            vec = new Astronomy.Vector3(-y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            star = new CelestialBody(ra, dec);
            galacticBulge[i * 2 + 1] = star;
        }
        // Flat top of the band: i = 5 and 6 both use sin 5°, for theta of −5 and 0 degrees.
        for (int i = 5; i < 7; i++) {
            double y = Math.sin(5.0 * Math.PI / 180.0);
            double theta = (5 * i - 30) * Math.PI / 180.0;
            double x0 = Math.cos(theta + (-0.5747698365));
            double y0 = Math.sin(theta + (-0.5747698365));
            // ガラクチック座標->赤道座標
            Astronomy.Vector3 vec = new Astronomy.Vector3(y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            double dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            double ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            CelestialBody star = new CelestialBody(ra, dec);
            galacticBulge[i * 2] = star;

            // 対称の点もつくる
            vec = new Astronomy.Vector3(-y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            star = new CelestialBody(ra, dec);
            galacticBulge[i * 2 + 1] = star;
        }
        // Falling edge. i=7 gives sin 5° at theta 5°, and i=12 gives sin 0° = 0 at theta 30°, so
        // the band closes onto the plane at both ends.
        for (int i = 7; i <= 12; i++) {
            double y = Math.sin((12 - i) * Math.PI / 180.0);
            double theta = (5 * i - 30) * Math.PI / 180.0;
            double x0 = Math.cos(theta + (-0.5747698365));
            double y0 = Math.sin(theta + (-0.5747698365));
            // ガラクチック座標->赤道座標
            Astronomy.Vector3 vec = new Astronomy.Vector3(y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            double dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            double ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            CelestialBody star = new CelestialBody(ra, dec);
            galacticBulge[i * 2] = star;

            // 対称の点もつくる
            vec = new Astronomy.Vector3(-y, x0, y0);
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            star = new CelestialBody(ra, dec);
            galacticBulge[i * 2 + 1] = star;
        }

        // Fixed coordinates in radians. The fourth argument is −999.0, the same value the poles
        // pass in that position.
        galacticCenter = new CelestialBody("GALACTIC_CENTER", 4.649646139, -0.5050315267, -999.0, 0.0, context.getResources().getString(R.string.galactic_center), "", 0);

        // Point's constructor stores azimuth and altitude directly, so these labels stay fixed
        // relative to the horizon, not to the stars. The third argument becomes localName.
        cardinalPoints = new Point[]{
                new Point(0.0, 0.0, context.getResources().getString(R.string.e_l)),
                new Point(Math.toRadians(90.0), 0.0, context.getResources().getString(R.string.e_d)),
                new Point(Math.toRadians(180.0), 0.0, context.getResources().getString(R.string.e_n)),
                new Point(Math.toRadians(270.0), 0.0, context.getResources().getString(R.string.e_q)),
        };

        poles = new CelestialBody[2];
        poles[0] = new CelestialBody("POLE_N", 0.0, Math.PI / 2.0, -999, 0.0, context.getResources().getString(R.string.north), "", 0); // 北極
        poles[1] = new CelestialBody("POLE_S", 0.0, -Math.PI / 2.0, -999, 0.0, context.getResources().getString(R.string.south), "", 0); // 南極

        // The array length is fixed and independent of the file, so its size and the asset's row
        // count must agree.
        messierObjects = new CelestialBody[206];
        try {
            InputStream is = context.getResources().getAssets().open(messierFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                // cnt is the next free slot. It advances only after a row parses and is stored, so
                // a bad row ends loading before cnt moves.
                int cnt = 0;
                while ((str = r.readLine()) != null) {
                    String[] v = str.split("\t");
                    int res = context.getResources().getIdentifier(v[0], "string", context.getPackageName());
                    int iauRes = context.getResources().getIdentifier("IAU_" + v[0], "string", context.getPackageName());
                    // The fourth column is shifted by −999. For example, a value of 8.0 is stored
                    // as −991.0.
                    CelestialBody star = new CelestialBody(v[0], Double.valueOf(v[1]), Double.valueOf(v[2]),
                            Double.valueOf(v[3]) - 999.0, 0.0, (res == 0) ? "" : context.getResources().getString(res), (iauRes == 0) ? "" : context.getResources().getString(iauRes), 0);
                    // Each row fills the next slot of the fixed 206-entry array. computePositions, project,
                    // projectRotated and localize dereference every slot, so the asset must supply at
                    // least 206 rows. A 207th row throws ArrayIndexOutOfBoundsException, which the
                    // catch below prints, keeping the first 206.
                    messierObjects[cnt] = star;
                    cnt++;
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Every window uses the current year and the device's default calendar and time zone. Each
        // window starts at 00:00:00 of its first day and ends at 23:59:59 of its last day. The
        // Quadrantids span the year change, so they are on outside 12 January to 28 December.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.set(year, Calendar.DECEMBER, 28, 0, 0, 0);
        Date s1 = c.getTime();
        c.set(year, Calendar.JANUARY, 12, 23, 59, 59);
        Date e1 = c.getTime();
        // e1 (12 January) comes before s1 (28 December) in the same year, so the arguments are
        // passed end first. The negated test adds the shower when now falls outside the span from
        // e1 to s1, for example on 5 January.
        if (!AppUtil.isBetween(new Date(), e1, s1)) {
            CelestialBody meteor = new CelestialBody("Quadrantids", 4.01425728, 0.855211333, 0.0, 0.0, context.getResources().getString(R.string.sm_QUADRANTIDS), context.getResources().getString(R.string.e_QUADRANTIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.APRIL, 14, 0, 0, 0);
        Date s2 = c.getTime();
        c.set(year, Calendar.APRIL, 30, 23, 59, 59);
        Date e2 = c.getTime();
        // This window and the ones after it pass start before end within one year. For example, on
        // 20 April the Lyrids are added, and so are the η-Aquariids, whose window opens on 19
        // April.
        if (AppUtil.isBetween(new Date(), s2, e2)) {
            CelestialBody meteor = new CelestialBody("Lyrids", 4.729842273, 0.593411946, 0.0, 0.0, context.getResources().getString(R.string.sm_LYRIDS), context.getResources().getString(R.string.e_LYRIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.APRIL, 19, 0, 0, 0);
        Date s3 = c.getTime();
        c.set(year, Calendar.MAY, 28, 23, 59, 59);
        Date e3 = c.getTime();
        if (AppUtil.isBetween(new Date(), s3, e3)) {
            CelestialBody meteor = new CelestialBody("ETA_Aquariids", 5.899212872, -0.017453293, 0.0, 0.0, context.getResources().getString(R.string.sm_ETA_AQUARIIDS), context.getResources().getString(R.string.e_ETA_AQUARIIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.JULY, 12, 0, 0, 0);
        Date s4 = c.getTime();
        c.set(year, Calendar.AUGUST, 23, 23, 59, 59);
        Date e4 = c.getTime();
        // Windows can overlap, so several showers can be added at once. On 1 August, for example,
        // the windows for δ-Aquariids (12 July to 23 August) and Perseids (17 July to 24 August)
        // both hold.
        if (AppUtil.isBetween(new Date(), s4, e4)) {
            CelestialBody meteor = new CelestialBody("DELTA_Aquariids", 5.934119457, -0.279252680, 0.0, 0.0, context.getResources().getString(R.string.sm_DELTA_AQUARIIDS), context.getResources().getString(R.string.e_DELTA_AQUARIIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.JULY, 17, 0, 0, 0);
        Date s5 = c.getTime();
        c.set(year, Calendar.AUGUST, 24, 23, 59, 59);
        Date e5 = c.getTime();
        if (AppUtil.isBetween(new Date(), s5, e5)) {
            CelestialBody meteor = new CelestialBody("Perseids", 0.837758041, 1.012290966, 0.0, 0.0, context.getResources().getString(R.string.sm_PERSEIDS), context.getResources().getString(R.string.e_PERSEIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.OCTOBER, 2, 0, 0, 0);
        Date s6 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 7, 23, 59, 59);
        Date e6 = c.getTime();
        if (AppUtil.isBetween(new Date(), s6, e6)) {
            CelestialBody meteor = new CelestialBody("Orionids", 1.658062789, 0.279252680, 0.0, 0.0, context.getResources().getString(R.string.sm_ORIONIDS), context.getResources().getString(R.string.e_ORIONIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.SEPTEMBER, 10, 0, 0, 0);
        Date s7 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 20, 23, 59, 59);
        Date e7 = c.getTime();
        // The two Taurid branches overlap from 20 October to 20 November, so both may appear
        // together.
        if (AppUtil.isBetween(new Date(), s7, e7)) {
            CelestialBody meteor = new CelestialBody("S_Taurids", 0.558505361, 0.157079633, 0.0, 0.0, context.getResources().getString(R.string.sm_S_TAURIDS), context.getResources().getString(R.string.e_S_TAURIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.OCTOBER, 20, 0, 0, 0);
        Date s8 = c.getTime();
        c.set(year, Calendar.DECEMBER, 10, 23, 59, 59);
        Date e8 = c.getTime();
        if (AppUtil.isBetween(new Date(), s8, e8)) {
            CelestialBody meteor = new CelestialBody("N_Taurids", 1.012290966, 0.383972435, 0.0, 0.0, context.getResources().getString(R.string.sm_N_TAURIDS), context.getResources().getString(R.string.e_N_TAURIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.NOVEMBER, 6, 0, 0, 0);
        Date s9 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 30, 23, 59, 59);
        Date e9 = c.getTime();
        if (AppUtil.isBetween(new Date(), s9, e9)) {
            CelestialBody meteor = new CelestialBody("Leonids", 2.652900463, 0.383972435, 0.0, 0.0, context.getResources().getString(R.string.sm_LEONIDS), context.getResources().getString(R.string.e_LEONIDS), 0);
            meteors.add(meteor);
        }
        c.set(year, Calendar.DECEMBER, 4, 0, 0, 0);
        Date sA = c.getTime();
        c.set(year, Calendar.DECEMBER, 20, 23, 59, 59);
        Date eA = c.getTime();
        // Showers are chosen once, at construction. A model built just before a window opens does
        // not gain that shower until a new model is created.
        if (AppUtil.isBetween(new Date(), sA, eA)) {
            CelestialBody meteor = new CelestialBody("Geminids", 1.954768762, 0.575958653, 0.0, 0.0, context.getResources().getString(R.string.sm_GEMINIDS), context.getResources().getString(R.string.e_GEMINIDS), 0);
            meteors.add(meteor);
        }

        // One fetch is enqueued per main construction. WorkManager is used from S_V2, the
        // JobIntentService from O up to that level, and the plain service below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            WorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
            WorkManager.getInstance(context).enqueue(workRequest);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent fetch = new Intent();
            MyJobIntentService.enqueue(context, fetch);
        } else {
            MyIntentService.start(context);
        }

    }

    /**
     * SkyModelの暦座標系オブジェクトを更新する
     *
     * @param date 日時
     */
    public void update(Date date) {
        // earth is computed first because moon.computePosition reads it. While showComet is off,
        // comets are skipped and keep their last computed state.
        earth.computePosition(date);
        // Planets compute only their orbital state here, with no equatorial conversion or
        // horizontal placement. Sun, stars and fixed points are untouched, so update alone does
        // not prepare the model for project.
        for (Planet planet : planets) planet.computePosition(date);
        if (storage.showComet) {
            for (Comet comet : comets) comet.computePosition(date);
        }
        moon.computePosition(date, earth);
    }

    /**
     * SkyModelの暦座標系オブジェクトを更新する
     *
     * @param longitude 経度
     * @param latitude  緯度
     * @param date      日時
     * @param sinLatitude 緯度の正弦
     */
    public void computePositions(double longitude, double latitude, Date date, double magnitudeLimit, double sinLatitude, double cosLatitude) {
        // earth must be current before planets and comets convert with it and before sun
        // reads it.
        earth.computePosition(date);
        // For each planet, toEquatorial runs before updatePosition, so the placement uses this
        // date's conversion against earth.
        for (Planet planet : planets) {
            planet.toEquatorial(date, earth);
            planet.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        if (storage.showComet) {
            for (Comet comet : comets) {
                comet.toEquatorial(date, earth);
                comet.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
            }
        }
        // Meteors keep the fixed coordinates they were given at construction, so they need no
        // conversion step, only placement.
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        // sun and moon must be updated before brightLimbPoint and darkLimbPoint, which are computed from both
        // in this same call.
        sun.setFromVector(date, earth);
        sun.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);

        // moon.toEquatorial receives only the date. It relies on the state moon.computePosition
        // left there, which update sets and computePositions does not refresh.
        moon.toEquatorial(date);
        moon.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);

        brightLimbPoint.computeMoon(date, moon, sun);
        brightLimbPoint.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);

        darkLimbPoint.computeSatellite(date, moon, sun);
        darkLimbPoint.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        // Only stars with alwaysUpdated set, or whose magnitude does not exceed the
        // magnitudeLimit argument, are updated. The rest keep their position from an earlier
        // call.
        for (CelestialBody star : stars) {
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= magnitudeLimit) {
                star.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
            }
        }
        // The loop handles each of the 206 slots with no null check, so any slot left empty by a
        // short asset file would throw here.
        for (CelestialBody messier : messierObjects)
            messier.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        // Satellites use updateVisibility rather than updatePosition. The outOfRange flag that
        // project and projectRotated read afterwards comes from satellite state, not from this
        // class.
        for (PassPredictor satellite : satellites)
            satellite.updateVisibility(longitude, latitude, date, sinLatitude, cosLatitude);
        for (AsteroidData constellationName : constellationNames)
            constellationName.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        // Ecliptic points need toEquatorial for each date before placement. The equator, poles and
        // galactic points below already hold fixed equatorial coordinates and are only placed.
        for (EclipticPoint point : eclipticCircle) {
            point.toEquatorial(date);
            point.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        for (CelestialBody point : equatorCircle) {
            point.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        for (CelestialBody pole : poles) {
            pole.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        for (CelestialBody celestialBody : galacticPlane) {
            celestialBody.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        for (CelestialBody bulgePoint : galacticBulge) {
            bulgePoint.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
        }
        galacticCenter.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);

        if (highlighted != null) highlighted.updatePosition(longitude, latitude, date, sinLatitude, cosLatitude);
    }

    /**
     * 赤道座標系から画面座標系へ変換する
     *
     * @param azimuth        方位角
     * @param pitch          ピッチ
     * @param roll           ロール
     * @param magnitudeLimit 限界等級
     */
    public void project(double azimuth, double pitch, double roll, double magnitudeLimit) {
        // Projects positions left by the last computePositions call. Comets and meteors are gated
        // by the same storage flags, so turning a flag on between the two calls projects bodies
        // whose placement was not refreshed.
        for (Planet planet : planets)
            planet.projectToScreen(azimuth, pitch, roll);
        if (storage.showComet) {
            for (Comet comet : comets) comet.projectToScreen(azimuth, pitch, roll);
        }
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.projectToScreen(azimuth, pitch, roll);
        }
        // Sun, moon and both limb points are projected every time, with no visibility gate.
        sun.projectToScreen(azimuth, pitch, roll);
        moon.projectToScreen(azimuth, pitch, roll);
        brightLimbPoint.projectToScreen(azimuth, pitch, roll);
        darkLimbPoint.projectToScreen(azimuth, pitch, roll);
        for (CelestialBody star : stars) {
            // Uses the same filter as computePositions, but the limit here is magnitudeLimit.
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= magnitudeLimit)
                star.projectToScreen(azimuth, pitch, roll);
        }
        // Messier objects are projected with no magnitude filter, unlike stars.
        for (CelestialBody messier : messierObjects)
            messier.projectToScreen(azimuth, pitch, roll);
        for (PassPredictor satellite : satellites) {
            // An out-of-range satellite is marked invisible instead of projected, so its screen
            // position stays as it was.
            if (satellite.outOfRange)
                satellite.visible = false;
            else
                satellite.projectToScreen(azimuth, pitch, roll);
        }
        for (AsteroidData constellationName : constellationNames)
            constellationName.projectToScreen(azimuth, pitch, roll);
        // horizonRight and horizonLeft are projected here and in projectRotated, but computePositions does not update them.
        horizonRight.projectToScreen(azimuth, pitch, roll);
        horizonLeft.projectToScreen(azimuth, pitch, roll);

        // cardinalPoints are not projected in this method.
        for (EclipticPoint point : eclipticCircle)
            point.projectToScreen(azimuth, pitch, roll);
        for (CelestialBody point : equatorCircle)
            point.projectToScreen(azimuth, pitch, roll);
        for (CelestialBody pole : poles)
            pole.projectToScreen(azimuth, pitch, roll);
        for (CelestialBody celestialBody : galacticPlane)
            celestialBody.projectToScreen(azimuth, pitch, roll);
        for (CelestialBody bulgePoint : galacticBulge)
            bulgePoint.projectToScreen(azimuth, pitch, roll);
        galacticCenter.projectToScreen(azimuth, pitch, roll);

        if (highlighted != null)
            highlighted.projectToScreen(azimuth, pitch, roll);
    }

    /**
     * スワイプの回転角から画面座標系へ変換する
     *
     * @param alpha スワイプ回転角α
     * @param beta  スワイプ回転角β
     */
    public void projectRotated(double alpha, double beta, double gamma, double delta, double magnitudeLimit) {
        // Mirrors project but passes the four swipe angles unchanged to each body's
        // projectRotated. Body selection, flags and satellite handling are the same as in project.
        for (Planet planet : planets)
            planet.projectRotated(alpha, beta, gamma, delta);
        if (storage.showComet) {
            for (Comet comet : comets) comet.projectRotated(alpha, beta, gamma, delta);
        }
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.projectRotated(alpha, beta, gamma, delta);
        }
        sun.projectRotated(alpha, beta, gamma, delta);
        moon.projectRotated(alpha, beta, gamma, delta);
        brightLimbPoint.projectRotated(alpha, beta, gamma, delta);
        darkLimbPoint.projectRotated(alpha, beta, gamma, delta);
        for (CelestialBody star : stars) {
            // Uses the same filter again, with magnitudeLimit as the limit.
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= magnitudeLimit)
                star.projectRotated(alpha, beta, gamma, delta);
        }
        // Each Messier slot is dereferenced here too, so the array must be fully filled.
        for (CelestialBody messier : messierObjects)
            messier.projectRotated(alpha, beta, gamma, delta);
        for (PassPredictor satellite : satellites) {
            // As in project, a satellite flagged out of range is hidden instead of projected.
            if (satellite.outOfRange)
                satellite.visible = false;
            else
                satellite.projectRotated(alpha, beta, gamma, delta);
        }
        for (AsteroidData constellationName : constellationNames)
            constellationName.projectRotated(alpha, beta, gamma, delta);

        // The horizon points keep the azimuth and altitude set through Point's setters or at
        // construction, and are rotated like any other body.
        horizonRight.projectRotated(alpha, beta, gamma, delta);
        horizonLeft.projectRotated(alpha, beta, gamma, delta);

        for (EclipticPoint point : eclipticCircle)
            point.projectRotated(alpha, beta, gamma, delta);
        for (CelestialBody point : equatorCircle)
            point.projectRotated(alpha, beta, gamma, delta);
        for (CelestialBody pole : poles)
            pole.projectRotated(alpha, beta, gamma, delta);
        for (CelestialBody celestialBody : galacticPlane)
            celestialBody.projectRotated(alpha, beta, gamma, delta);
        for (CelestialBody bulgePoint : galacticBulge)
            bulgePoint.projectRotated(alpha, beta, gamma, delta);

        // The galactic center is rotated separately from the plane and bulge arrays because it is
        // a single body.
        galacticCenter.projectRotated(alpha, beta, gamma, delta);

        if (highlighted != null)
            highlighted.projectRotated(alpha, beta, gamma, delta);
    }

    /**
     * Builds a Configuration carrying only the requested locale and reads strings from a context
     * created with it. The app's own configuration is left unchanged. Resource keys are each
     * object's name field, so objects whose names have no string resource get "", or for comets
     * keep their previous local name.
     */
    public void localize(Context context, Locale locale) {

        Configuration conf = new Configuration();
        // setLocale exists from API N. Older versions assign the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        Context appContext = context.createConfigurationContext(conf);

        // Each star is looked up again, so a star with no resource for its name ends with an empty
        // local name, not the old one.
        for (CelestialBody star : stars) {
            int res = appContext.getResources().getIdentifier(star.name, "string", appContext.getPackageName());
            star.localName = (res != 0) ? appContext.getResources().getString(res) : "";
        }
        for (AsteroidData name : constellationNames) {
            int res = appContext.getResources().getIdentifier(name.name, "string", appContext.getPackageName());
            name.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        moon.localName = appContext.getResources().getString(R.string.sun);
        earth.localName = appContext.getResources().getString(R.string.earth);
        // The indices match the order of the planets array built in either constructor.
        planets[0].localName = appContext.getResources().getString(R.string.mercury);
        planets[1].localName = appContext.getResources().getString(R.string.venus);
        planets[2].localName = appContext.getResources().getString(R.string.mars);
        planets[3].localName = appContext.getResources().getString(R.string.jupiter);
        planets[4].localName = appContext.getResources().getString(R.string.saturn);
        planets[5].localName = appContext.getResources().getString(R.string.uranus);
        planets[6].localName = appContext.getResources().getString(R.string.neptune);
        planets[7].localName = appContext.getResources().getString(R.string.pluto);
        sun.localName = appContext.getResources().getString(R.string.country);

        // Comets and meteors are relabeled only while their display flag is on. Items skipped here
        // keep the names they had before.
        if (storage.showComet) {
            for (int i = 0; i < comets.size(); i++) {
                int res = appContext.getResources().getIdentifier(comets.get(i).name, "string", context.getPackageName());
                // A comet with no matching resource keeps its existing localName instead of being
                // blanked.
                if (res != 0)
                    comets.get(i).localName = appContext.getResources().getString(res);
            }
        }
        if (storage.showMeteor) {
            for (int i = 0; i < meteors.size(); i++) {
                int res = appContext.getResources().getIdentifier(meteors.get(i).name, "string", context.getPackageName());
                meteors.get(i).localName = appContext.getResources().getString(res);
            }
        }

        // The indices follow the construction order of cardinalPoints: azimuth 0, 90, 180, then
        // 270 degrees.
        cardinalPoints[0].localName = appContext.getResources().getString(R.string.e_l);
        cardinalPoints[1].localName = appContext.getResources().getString(R.string.e_d);
        cardinalPoints[2].localName = appContext.getResources().getString(R.string.e_n);
        cardinalPoints[3].localName = appContext.getResources().getString(R.string.e_q);
        poles[0].localName = appContext.getResources().getString(R.string.north);
        poles[1].localName = appContext.getResources().getString(R.string.south);
        // As for stars, a missing resource leaves "".
        for (CelestialBody messier : messierObjects) {
            int res = appContext.getResources().getIdentifier(messier.name, "string", appContext.getPackageName());
            messier.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        // Satellites follow the same rule: no resource for the name means an empty local name.
        for (PassPredictor satellite : satellites) {
            int res = appContext.getResources().getIdentifier(satellite.name, "string", appContext.getPackageName());
            satellite.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        // Unlike the lists above, this uses a fixed resource ID, so the galactic center always
        // gets a label.
        galacticCenter.localName = appContext.getResources().getString(R.string.galactic_center);
    }


    /**
     * Places a body directly in horizontal coordinates: the azimuth and altitude arguments are
     * stored as given. No right ascension or declination is set.
     */
    public static class Point extends CelestialBody {


        /**
         * The third argument becomes localName directly, with no resource lookup, and right
         * ascension and declination are left as super() set them.
         */
        Point(double azimuth, double altitude, String country) {
            super();
            this.azimuth = azimuth;
            this.altitude = altitude;
            this.localName = country;
        }

        /**
         * These setters let callers move a point such as a horizon marker, which projection then
         * uses as the point's fixed horizontal position.
         */
        public void setAzimuth(double azimuth) {
            this.azimuth = azimuth;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        /**
         * Used for the horizon markers, which start at azimuth 0 and altitude 0 until the setters
         * move them.
         */
        Point() {
            super();
            this.azimuth = 0.0;
            this.altitude = 0.0;
        }
    }


    /**
     * Builds a reduced model: no asset file is read and no background fetch is enqueued. Only moon,
     * earth, planets, comets and sun are set, which is what update needs. brightLimbPoint, darkLimbPoint,
     * horizonRight, horizonLeft and the point arrays stay null, and computePositions, project and projectRotated dereference
     * them.
     */
    SkyModel(Context context, int reduced) {

        // Fresh empty collections, so update and localize find lists rather than null for the
        // bodies this constructor never loads.
        stars = new CopyOnWriteArrayList<>();
        constellationLines = new ArrayList<>();
        constellationNames = new ArrayList<>();
        comets = new CopyOnWriteArrayList<>();
        meteors = new ArrayList<>();
        satellites = new CopyOnWriteArrayList<>();
        navigationalStarNames = new ArrayList<>();

        moon = new Luminary(context);
        // Uses its own element values, which differ from the main constructor's for earth and the
        // first seven planets. The two constructors can therefore give different positions for the
        // same date.
        earth = new EarthOrbit(1.0, 0.0167, 0.0020, 102.9990, 174.8280, 274.3110, 2458400.5, 0.0, 0.0, context.getResources().getString(R.string.earth), context.getResources().getString(R.string.e_earth));
        planets = new Planet[]{
                new Planet(0.38710, 0.20560, 7.0040, 77.4840, 48.3070, 149.7940, 2458400.5, -2.4, 0.0, context.getResources().getString(R.string.mercury), context.getResources().getString(R.string.e_mercury)), // Mercury
                new Planet(0.72330, 0.00680, 3.3950, 131.5650, 76.6280, 233.8200, 2458400.5, -4.7, 0.3, context.getResources().getString(R.string.venus), context.getResources().getString(R.string.e_venus)), // Venus
                new Planet(1.52370, 0.09340, 1.8480, 336.1430, 49.5030, 11.7970, 2458400.5, -3.0, 1.5, context.getResources().getString(R.string.mars), context.getResources().getString(R.string.e_mars)), // Mars
                new Planet(5.20260, 0.04850, 1.3030, 14.3720, 100.4990, 229.6110, 2458400.5, -2.9, 1.0, context.getResources().getString(R.string.jupiter), context.getResources().getString(R.string.e_jupiter)), // Jupiter
                new Planet(9.55490, 0.05540, 2.4890, 93.1630, 113.6170, 186.2970, 2458400.5, -0.4, 1.0, context.getResources().getString(R.string.saturn), context.getResources().getString(R.string.e_saturn)), // Saturn
                new Planet(19.21840, 0.04630, 0.7730, 173.0220, 74.0210, 221.4540, 2458400.5, 6.0, -0.5, context.getResources().getString(R.string.uranus), context.getResources().getString(R.string.e_uranus)), // Uranus
                new Planet(30.11040, 0.00900, 1.7700, 48.1260, 131.7810, 297.2300, 2458400.5, 8.0, -0.2, context.getResources().getString(R.string.neptune), context.getResources().getString(R.string.e_neptune)), // Neptune
                new Planet(39.8614449, 0.2528315, 17.09673, 225.63697, 110.29661, 42.94982, 2459000.5, 15.1, 0.82, context.getResources().getString(R.string.pluto), context.getResources().getString(R.string.e_pluto))
        };
        // Comets are copied from storage.addComets at construction. Comets added to storage later
        // do not appear in this model's list.
        for (Comet comet : storage.addComets) comets.add(comet);
        // sun is built here so the object exists, but update never computes it. Its position stays
        // unset in a reduced model.
        sun = new SunPosition(context);
    }

}
