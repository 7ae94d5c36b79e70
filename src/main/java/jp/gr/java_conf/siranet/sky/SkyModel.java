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

    private final String lineStarFile = "LineStar.txt";
    private final String constellationLineFile = "ConstellationLine.txt";
    /**
     * Chosen over constellationLineFile only when the locale country is JP.
     */
    private final String constellationLineJpFile = "ConstellationLine_jp.txt";
    private final String constellationNameFile = "ConstellationName.txt";
    private final String messierFile = "Messier.txt";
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
     * asteroids instead allow iteration while another thread adds items.
     */
    List<CelestialBody> meteors = new ArrayList<>();

    /**
     * 小惑星リスト
     */
    List<PassPredictor> asteroids = new CopyOnWriteArrayList<>();

    /**
     * Filled from navigationalStarsFile, one name per line, and used only to mark matching stars
     * navigational.
     */
    ArrayList<String> navigationalStarNames = new ArrayList<>();

    /**
     * 太陽
     */
    Luminary sun;

    /**
     * 月
     */
    Luminary moon;

    Luminary satellite;


    /**
     * 地球.
     */
    EarthOrbit earth;

    /**
     * 惑星リスト
     */
    Planet[] planets;

    SunPosition milkyWay;

    Point zenith;

    Point nadir;

    EclipticPoint[] eclipticCircle;

    CelestialBody[] equatorCircle;
    CelestialBody[] galacticPlane;
    CelestialBody[] zodiacPoints;
    CelestialBody galacticCenter;

    Point[] cardinalPoints;
    CelestialBody[] messierObjects;
    CelestialBody[] poles;

    /**
     * Optional; while it is null, nothing extra is updated or projected.
     */
    CelestialBody highlighted;

    SkyModel(Context context) {

        // 恒星リストの読み込み
        try {
            // Any exception in a block (missing asset, short row, unparsable number) is printed
            // and ends only that file's read. Rows already added stay, and the constructor goes on
            // to the next file.
            InputStream is = context.getResources().getAssets().open(navigationalStarsFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                while ((str = r.readLine()) != null) {
                    navigationalStarNames.add(str);
                }
            } finally {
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
                    // Rows are tab-separated. Column 0 is the name and also the string-resource
                    // key, columns 1 to 4 parse as doubles, and column 5 parses as an int. A row
                    // with fewer than six columns ends the read through the catch.
                    String[] v = str.split("\t");
                    // getIdentifier returns 0 when no string resource has that name. Such entries
                    // get an empty display name, and the same applies to the "IAU_"-prefixed key.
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
            String country = AppUtil.getLocale(context).getCountry();
            // Only the country code "JP" selects the Japanese line file. Every other country gets
            // the default file, whatever the language.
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
                    // Each row yields two integers from the first two tab columns; any further
                    // columns are ignored.
                    ConstellationLine cData = new ConstellationLine(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                    constellationLines.add(cData);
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
                    AsteroidData cData = new AsteroidData(v[0], Double.valueOf(v[1]), Double.valueOf(v[2]),
                            (res == 0) ? "" : context.getResources().getString(res), (iauRes == 0) ? "" : context.getResources().getString(iauRes));
                    constellationNames.add(cData);
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // sun, moon and satellite are separate Luminary instances. draw computes moon and
        // satellite from sun, so they cannot share one object.
        sun = new Luminary(context);
        moon = new Luminary(context);
        satellite = new Luminary(context);

        earth = new EarthOrbit(1.0, 0.0167, 0.0030, 103.0120, 174.8170, 51.2720, 2460000.5, 0.0, 0.0, context.getResources().getString(R.string.earth), context.getResources().getString(R.string.e_earth));

        // localize renames planets by index 0 to 6 in this order. Inserting or reordering entries
        // changes which name each planet receives.
        planets = new Planet[]{
                new Planet(0.38710, 0.20560, 7.0040, 77.4930, 48.3020, 217.5290, 2460000.5, -2.4, 0.0, context.getResources().getString(R.string.mercury), context.getResources().getString(R.string.e_mercury)), // Mercury
                new Planet(0.72330, 0.00680, 3.3940, 131.5650, 76.6160, 277.2290, 2460000.5, -4.7, 0.3, context.getResources().getString(R.string.venus), context.getResources().getString(R.string.e_venus)), // Venus
                new Planet(1.52370, 0.09340, 1.8480, 336.1630, 49.4900, 130.2300, 2460000.5, -3.0, 1.5, context.getResources().getString(R.string.mars), context.getResources().getString(R.string.e_mars)), // Mars
                new Planet(5.20260, 0.04850, 1.3030, 14.3810, 100.5050, 2.5480, 2460000.5, -2.9, 1.0, context.getResources().getString(R.string.jupiter), context.getResources().getString(R.string.e_jupiter)), // Jupiter
                new Planet(9.55490, 0.05550, 2.4890, 93.1880, 113.6060, 239.8070, 2460000.5, -0.4, 1.0, context.getResources().getString(R.string.saturn), context.getResources().getString(R.string.e_saturn)), // Saturn
                new Planet(19.21840, 0.04640, 0.7730, 173.0260, 74.0230, 240.2190, 2460000.5, 6.0, -0.5, context.getResources().getString(R.string.uranus), context.getResources().getString(R.string.e_uranus)), // Uranus
                new Planet(30.11040, 0.00950, 1.7700, 48.1270, 131.7830, 306.8010, 2460000.5, 8.0, -0.2, context.getResources().getString(R.string.neptune), context.getResources().getString(R.string.e_neptune)), // Neptune
                new Planet(39.8614449, 0.2528315, 17.09673, 225.63697, 110.29661, 42.94982, 2459000.5, 15.1, 0.82, context.getResources().getString(R.string.pluto), context.getResources().getString(R.string.e_pluto))};

        milkyWay = new SunPosition(context);

        zenith = new Point();
        nadir = new Point();

        // Places 64 points on a unit circle in the z=0 plane, 2π/64 (5.625 degrees) apart. i=16
        // gives theta = π/2, the point (0, 1, 0). draw converts these to equatorial coordinates
        // for each date.
        eclipticCircle = new EclipticPoint[64];
        for (int i = 0; i < eclipticCircle.length; i++) {
            double theta = (2.0 * Math.PI / (double) eclipticCircle.length) * i;
            eclipticCircle[i] = new EclipticPoint(Math.cos(theta), Math.sin(theta), 0.0);
        }

        // 天の赤道の64等点の定義
        equatorCircle = new CelestialBody[64];
        // Uses the same 5.625 degree spacing directly as right ascension, with declination 0.
        // These points need no per-date conversion.
        for (int i = 0; i < equatorCircle.length; i++) {
            double theta = (2.0 * Math.PI / (double) equatorCircle.length) * i;
            equatorCircle[i] = new CelestialBody(theta, 0.0);
        }

        // 銀河の50等点の定義
        galacticPlane = new CelestialBody[51];
        // Produces 51 points with theta = 6i + 30 degrees. i=0 gives 30 and i=50 gives 330, so the
        // points span 300 degrees rather than a closed circle. The vector's first component is 0,
        // which keeps every point on the plane itself; zodiacPoints set that component to move
        // points off it.
        for (int i = 0; i <= 50; i++) {
            double theta = (6.0 * (i) + 30) / 180.0 * Math.PI;
            double x0 = Math.cos(theta + (-0.5747698365));
            double y0 = Math.sin(theta + (-0.5747698365));
            // ガラクチック座標->赤道座標
            Astronomy.Vector3 vec = new Astronomy.Vector3(0.0, x0, y0);
            // The Y rotation must precede the Z rotation; swapping them gives different
            // coordinates because rotations do not commute.
            vec.rotateY(Math.toRadians(27.12833611));
            vec.rotateZ(Math.toRadians(192.8595083));
            double dec = Math.atan2(vec.z, Math.sqrt(Math.pow(vec.x, 2.0) + Math.pow(vec.y, 2.0)));
            // At exactly dec = π/2 the x and y components vanish and atan2 gives no meaningful
            // angle, so right ascension is fixed to 0 there.
            double ra = (dec == Math.PI / 2.0) ? 0.0 : Math.atan2(vec.y, vec.x);
            // atan2 returns values from -π to π, so one addition of 2π is enough to bring ra into
            // 0 to 2π. For example, -π/2 becomes 3π/2.
            while (ra < 0.0) {
                // 赤経を0〜360度内に変換する
                ra += Math.PI * 2.0;
            }
            CelestialBody star = new CelestialBody(ra, dec);
            galacticPlane[i] = star;
        }

        // 銀河面の両側の点の定義
        zodiacPoints = new CelestialBody[26];
        // The 26 points form 13 mirrored pairs along the galactic band. Index i gives theta = (5i
        // - 30) degrees, so i=0 is -30 and i=12 is +30, in 5 degree steps. The out-of-plane
        // component y rises and falls across the three loops: sin of 0, 1, 2, 3 and 4 degrees
        // here, sin 5 degrees for i=5 and 6, then sin of 5 down to 0 degrees for i=7 to 12.
        for (int i = 0; i < 5; i++) {
            double y = Math.sin(Math.PI * (double) i / 180.0);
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
            // Even slots hold the +y side and odd slots the mirrored -y side, so pair i sits at
            // indices 2i and 2i+1. Together the three loops fill 0 through 25 with no gaps.
            zodiacPoints[i * 2] = star;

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
            zodiacPoints[i * 2 + 1] = star;
        }
        // Holds the offset flat at sin 5 degrees for the two middle pairs.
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
            zodiacPoints[i * 2] = star;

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
            zodiacPoints[i * 2 + 1] = star;
        }
        // Tapers back to the plane: i=7 uses sin 5 degrees and i=12 uses sin 0, so both ends of
        // the band have zero offset.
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
            zodiacPoints[i * 2] = star;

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
            zodiacPoints[i * 2 + 1] = star;
        }

        galacticCenter = new CelestialBody("GALACTIC_CENTER", 4.649646139, -0.5050315267, -999.0, 0.0, context.getResources().getString(R.string.galactic_center), "", 0);

        // Four labelled points on the horizon (altitude 0) at azimuth 0, 90, 180 and 270 degrees.
        // localize renames them by these indices.
        cardinalPoints = new Point[]{
                new Point(0.0, 0.0, context.getResources().getString(R.string.e_l)),
                new Point(Math.toRadians(90.0), 0.0, context.getResources().getString(R.string.e_d)),
                new Point(Math.toRadians(180.0), 0.0, context.getResources().getString(R.string.e_n)),
                new Point(Math.toRadians(270.0), 0.0, context.getResources().getString(R.string.e_q)),
        };

        // Index 0 is north (+π/2) and index 1 is south; localize relies on this order.
        poles = new CelestialBody[2];
        poles[0] = new CelestialBody("POLE_N", 0.0, Math.PI / 2.0, -999, 0.0, context.getResources().getString(R.string.north), "", 0); // 北極
        poles[1] = new CelestialBody("POLE_S", 0.0, -Math.PI / 2.0, -999, 0.0, context.getResources().getString(R.string.south), "", 0); // 南極

        messierObjects = new CelestialBody[206];
        try {
            InputStream is = context.getResources().getAssets().open(messierFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String str;
                int cnt = 0;
                while ((str = r.readLine()) != null) {
                    String[] v = str.split("\t");
                    int res = context.getResources().getIdentifier(v[0], "string", context.getPackageName());
                    int iauRes = context.getResources().getIdentifier("IAU_" + v[0], "string", context.getPackageName());
                    // The fourth column is shifted down by 999 before it is stored, so a row with
                    // 5.0 there stores -994.0. The poles and the galactic centre pass -999 in the
                    // same argument position.
                    CelestialBody star = new CelestialBody(v[0], Double.valueOf(v[1]), Double.valueOf(v[2]),
                            Double.valueOf(v[3]) - 999.0, 0.0, (res == 0) ? "" : context.getResources().getString(res), (iauRes == 0) ? "" : context.getResources().getString(iauRes), 0);
                    // Each row fills the next slot of the fixed 206-entry array. draw, project,
                    // drawLabels and localize dereference every slot, so the asset must supply at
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
        // Windows overlap, for example Lyrids from 14 April and Eta Aquariids from 19 April, so
        // several showers can be added together. The list reflects only the date at construction;
        // nothing in this class adds or removes showers afterwards.
        if (!AppUtil.isBetween(new Date(), e1, s1)) {
            CelestialBody q = new CelestialBody("Quadrantids", 4.01425728, 0.855211333, 0.0, 0.0, context.getResources().getString(R.string.sm_QUADRANTIDS), context.getResources().getString(R.string.e_QUADRANTIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.APRIL, 14, 0, 0, 0);
        Date s2 = c.getTime();
        c.set(year, Calendar.APRIL, 30, 23, 59, 59);
        Date e2 = c.getTime();
        if (AppUtil.isBetween(new Date(), s2, e2)) {
            CelestialBody q = new CelestialBody("Lyrids", 4.729842273, 0.593411946, 0.0, 0.0, context.getResources().getString(R.string.sm_LYRIDS), context.getResources().getString(R.string.e_LYRIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.APRIL, 19, 0, 0, 0);
        Date s3 = c.getTime();
        c.set(year, Calendar.MAY, 28, 23, 59, 59);
        Date e3 = c.getTime();
        if (AppUtil.isBetween(new Date(), s3, e3)) {
            CelestialBody q = new CelestialBody("ETA_Aquariids", 5.899212872, -0.017453293, 0.0, 0.0, context.getResources().getString(R.string.sm_ETA_AQUARIIDS), context.getResources().getString(R.string.e_ETA_AQUARIIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.JULY, 12, 0, 0, 0);
        Date s4 = c.getTime();
        c.set(year, Calendar.AUGUST, 23, 23, 59, 59);
        Date e4 = c.getTime();
        if (AppUtil.isBetween(new Date(), s4, e4)) {
            CelestialBody q = new CelestialBody("DELTA_Aquariids", 5.934119457, -0.279252680, 0.0, 0.0, context.getResources().getString(R.string.sm_DELTA_AQUARIIDS), context.getResources().getString(R.string.e_DELTA_AQUARIIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.JULY, 17, 0, 0, 0);
        Date s5 = c.getTime();
        c.set(year, Calendar.AUGUST, 24, 23, 59, 59);
        Date e5 = c.getTime();
        if (AppUtil.isBetween(new Date(), s5, e5)) {
            CelestialBody q = new CelestialBody("Perseids", 0.837758041, 1.012290966, 0.0, 0.0, context.getResources().getString(R.string.sm_PERSEIDS), context.getResources().getString(R.string.e_PERSEIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.OCTOBER, 2, 0, 0, 0);
        Date s6 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 7, 23, 59, 59);
        Date e6 = c.getTime();
        if (AppUtil.isBetween(new Date(), s6, e6)) {
            CelestialBody q = new CelestialBody("Orionids", 1.658062789, 0.279252680, 0.0, 0.0, context.getResources().getString(R.string.sm_ORIONIDS), context.getResources().getString(R.string.e_ORIONIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.SEPTEMBER, 10, 0, 0, 0);
        Date s7 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 20, 23, 59, 59);
        Date e7 = c.getTime();
        if (AppUtil.isBetween(new Date(), s7, e7)) {
            CelestialBody q = new CelestialBody("S_Taurids", 0.558505361, 0.157079633, 0.0, 0.0, context.getResources().getString(R.string.sm_S_TAURIDS), context.getResources().getString(R.string.e_S_TAURIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.OCTOBER, 20, 0, 0, 0);
        Date s8 = c.getTime();
        c.set(year, Calendar.DECEMBER, 10, 23, 59, 59);
        Date e8 = c.getTime();
        if (AppUtil.isBetween(new Date(), s8, e8)) {
            CelestialBody q = new CelestialBody("N_Taurids", 1.012290966, 0.383972435, 0.0, 0.0, context.getResources().getString(R.string.sm_N_TAURIDS), context.getResources().getString(R.string.e_N_TAURIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.NOVEMBER, 6, 0, 0, 0);
        Date s9 = c.getTime();
        c.set(year, Calendar.NOVEMBER, 30, 23, 59, 59);
        Date e9 = c.getTime();
        if (AppUtil.isBetween(new Date(), s9, e9)) {
            CelestialBody q = new CelestialBody("Leonids", 2.652900463, 0.383972435, 0.0, 0.0, context.getResources().getString(R.string.sm_LEONIDS), context.getResources().getString(R.string.e_LEONIDS), 0);
            meteors.add(q);
        }
        c.set(year, Calendar.DECEMBER, 4, 0, 0, 0);
        Date sA = c.getTime();
        c.set(year, Calendar.DECEMBER, 20, 23, 59, 59);
        Date eA = c.getTime();
        if (AppUtil.isBetween(new Date(), sA, eA)) {
            CelestialBody q = new CelestialBody("Geminids", 1.954768762, 0.575958653, 0.0, 0.0, context.getResources().getString(R.string.sm_GEMINIDS), context.getResources().getString(R.string.e_GEMINIDS), 0);
            meteors.add(q);
        }

        // S_V2 is API 32 and O is API 26. API 32 and up uses WorkManager, 26 to 31 uses the
        // JobIntentService, and older devices use the plain IntentService. The fetch is enqueued
        // on every construction through this constructor and never by the two-argument one.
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
        // earth is computed first because sun.computePosition reads it. While showComet is off,
        // comets are skipped and keep their last computed state.
        earth.computePosition(date);
        for (Planet planet : planets) planet.computePosition(date);
        if (storage.showComet) {
            for (Comet comet : comets) comet.computePosition(date);
        }
        sun.computePosition(date, earth);
    }

    /**
     * SkyModelの暦座標系オブジェクトを更新する
     *
     * @param longitude 経度
     * @param latitude  緯度
     * @param date      日時
     * @param timeZone  タイムゾーン
     */
    public void draw(double longitude, double latitude, Date date, double daylightSavings, double timeZone, double sunlightHeight) {
        // earth must be current before planets and comets convert with it and before milkyWay
        // reads it.
        earth.computePosition(date);
        for (Planet planet : planets) {
            planet.toEquatorial(date, earth);
            planet.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        if (storage.showComet) {
            for (Comet comet : comets) {
                comet.toEquatorial(date, earth);
                comet.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
            }
        }
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        // milkyWay and sun must be updated before moon and satellite, which are computed from both
        // in this same call.
        milkyWay.setFromVector(date, earth);
        milkyWay.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);

        sun.toEquatorial(date);
        sun.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);

        moon.computeMoon(date, sun, milkyWay);
        moon.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);

        satellite.computeSatellite(date, sun, milkyWay);
        satellite.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        // Only stars with alwaysUpdated set, or whose magnitude does not exceed the
        // daylightSavings argument, are updated. The rest keep their position from an earlier
        // call.
        for (CelestialBody star : stars) {
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= daylightSavings) {
                star.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
            }
        }
        for (CelestialBody messier : messierObjects)
            messier.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        for (PassPredictor asteroid : asteroids)
            asteroid.updateVisibility(longitude, latitude, date, timeZone, sunlightHeight);
        for (AsteroidData constellationName : constellationNames)
            constellationName.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        for (EclipticPoint point : eclipticCircle) {
            point.toEquatorial(date);
            point.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        for (CelestialBody point : equatorCircle) {
            point.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        for (CelestialBody pole : poles) {
            pole.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        for (CelestialBody celestialBody : galacticPlane) {
            celestialBody.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        for (CelestialBody zodiacPoint : zodiacPoints) {
            zodiacPoint.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
        }
        galacticCenter.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);

        // highlighted may be null. When set, it is updated after everything else, even if it is
        // also one of the bodies above.
        if (highlighted != null) highlighted.updatePosition(longitude, latitude, date, timeZone, sunlightHeight);
    }

    /**
     * 赤道座標系から画面座標系へ変換する
     *
     * @param viewWidth    ビュー幅
     * @param viewHeight   ビュー高さ
     * @param northRotate  北回転角
     * @param MaxMagnitude 最大、微視等級
     */
    public void project(double viewWidth, double viewHeight, double northRotate, double MaxMagnitude) {
        for (Planet planet : planets)
            planet.projectToScreen(viewWidth, viewHeight, northRotate);
        if (storage.showComet) {
            for (Comet comet : comets) comet.projectToScreen(viewWidth, viewHeight, northRotate);
        }
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.projectToScreen(viewWidth, viewHeight, northRotate);
        }
        milkyWay.projectToScreen(viewWidth, viewHeight, northRotate);
        sun.projectToScreen(viewWidth, viewHeight, northRotate);
        moon.projectToScreen(viewWidth, viewHeight, northRotate);
        satellite.projectToScreen(viewWidth, viewHeight, northRotate);
        for (CelestialBody star : stars) {
            // Uses the same filter as draw, but the limit here is MaxMagnitude.
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= MaxMagnitude)
                star.projectToScreen(viewWidth, viewHeight, northRotate);
        }
        for (CelestialBody messier : messierObjects)
            messier.projectToScreen(viewWidth, viewHeight, northRotate);
        for (PassPredictor asteroid : asteroids) {
            // An out-of-range asteroid is marked invisible instead of projected, so its screen
            // position stays as it was.
            if (asteroid.outOfRange)
                asteroid.visible = false;
            else
                asteroid.projectToScreen(viewWidth, viewHeight, northRotate);
        }
        for (AsteroidData constellationName : constellationNames)
            constellationName.projectToScreen(viewWidth, viewHeight, northRotate);
        // zenith and nadir are projected here and in drawLabels, but draw does not update them.
        zenith.projectToScreen(viewWidth, viewHeight, northRotate);
        nadir.projectToScreen(viewWidth, viewHeight, northRotate);

        for (EclipticPoint point : eclipticCircle)
            point.projectToScreen(viewWidth, viewHeight, northRotate);
        for (CelestialBody point : equatorCircle)
            point.projectToScreen(viewWidth, viewHeight, northRotate);
        for (CelestialBody pole : poles)
            pole.projectToScreen(viewWidth, viewHeight, northRotate);
        for (CelestialBody celestialBody : galacticPlane)
            celestialBody.projectToScreen(viewWidth, viewHeight, northRotate);
        for (CelestialBody zodiacPoint : zodiacPoints)
            zodiacPoint.projectToScreen(viewWidth, viewHeight, northRotate);
        galacticCenter.projectToScreen(viewWidth, viewHeight, northRotate);

        if (highlighted != null)
            highlighted.projectToScreen(viewWidth, viewHeight, northRotate);
    }

    /**
     * 天体の表示ラベルを設定する
     *
     * @param longitude 経度
     * @param latitude  緯度
     */
    public void drawLabels(double longitude, double latitude, double daylightSavings, double timeZone, double sunlightHeight) {
        for (Planet planet : planets)
            planet.projectRotated(longitude, latitude, daylightSavings, timeZone);
        if (storage.showComet) {
            for (Comet comet : comets) comet.projectRotated(longitude, latitude, daylightSavings, timeZone);
        }
        if (storage.showMeteor) {
            for (CelestialBody meteor : meteors) meteor.projectRotated(longitude, latitude, daylightSavings, timeZone);
        }
        milkyWay.projectRotated(longitude, latitude, daylightSavings, timeZone);
        sun.projectRotated(longitude, latitude, daylightSavings, timeZone);
        moon.projectRotated(longitude, latitude, daylightSavings, timeZone);
        satellite.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (CelestialBody star : stars) {
            // Uses the same filter again, with sunlightHeight as the limit.
            if (star.alwaysUpdated || star.hasCoordinates || star.magnitude <= sunlightHeight)
                star.projectRotated(longitude, latitude, daylightSavings, timeZone);
        }
        for (CelestialBody messier : messierObjects)
            messier.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (PassPredictor asteroid : asteroids) {
            if (asteroid.outOfRange)
                asteroid.visible = false;
            else
                asteroid.projectRotated(longitude, latitude, daylightSavings, timeZone);
        }
        for (AsteroidData constellationName : constellationNames)
            constellationName.projectRotated(longitude, latitude, daylightSavings, timeZone);

        zenith.projectRotated(longitude, latitude, daylightSavings, timeZone);
        nadir.projectRotated(longitude, latitude, daylightSavings, timeZone);

        for (EclipticPoint point : eclipticCircle)
            point.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (CelestialBody point : equatorCircle)
            point.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (CelestialBody pole : poles)
            pole.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (CelestialBody celestialBody : galacticPlane)
            celestialBody.projectRotated(longitude, latitude, daylightSavings, timeZone);
        for (CelestialBody zodiacPoint : zodiacPoints)
            zodiacPoint.projectRotated(longitude, latitude, daylightSavings, timeZone);

        galacticCenter.projectRotated(longitude, latitude, daylightSavings, timeZone);

        if (highlighted != null)
            highlighted.projectRotated(longitude, latitude, daylightSavings, timeZone);
    }

    public void localize(Context context, Locale locale) {

        // The new Configuration carries only the locale. createConfigurationContext returns a
        // context whose resources resolve strings in that locale, leaving the passed context
        // unchanged. API 24 and up uses setLocale; older releases assign the field directly.
        Configuration conf = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        Context appContext = context.createConfigurationContext(conf);

        for (CelestialBody star : stars) {
            int res = appContext.getResources().getIdentifier(star.name, "string", appContext.getPackageName());
            // As at load time, a star without a matching string resource gets an empty name.
            star.localName = (res != 0) ? appContext.getResources().getString(res) : "";
        }
        for (AsteroidData name : constellationNames) {
            int res = appContext.getResources().getIdentifier(name.name, "string", appContext.getPackageName());
            name.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        sun.localName = appContext.getResources().getString(R.string.sun);
        earth.localName = appContext.getResources().getString(R.string.earth);
        planets[0].localName = appContext.getResources().getString(R.string.mercury);
        planets[1].localName = appContext.getResources().getString(R.string.venus);
        planets[2].localName = appContext.getResources().getString(R.string.mars);
        planets[3].localName = appContext.getResources().getString(R.string.jupiter);
        planets[4].localName = appContext.getResources().getString(R.string.saturn);
        planets[5].localName = appContext.getResources().getString(R.string.uranus);
        planets[6].localName = appContext.getResources().getString(R.string.neptune);
        planets[7].localName = appContext.getResources().getString(R.string.pluto);
        milkyWay.localName = appContext.getResources().getString(R.string.country);

        // Comets and meteors are renamed only while their display toggle is on. A comet without a
        // matching resource keeps its previous name.
        if (storage.showComet) {
            for (int i = 0; i < comets.size(); i++) {
                int res = appContext.getResources().getIdentifier(comets.get(i).name, "string", context.getPackageName());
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

        cardinalPoints[0].localName = appContext.getResources().getString(R.string.e_l);
        cardinalPoints[1].localName = appContext.getResources().getString(R.string.e_d);
        cardinalPoints[2].localName = appContext.getResources().getString(R.string.e_n);
        cardinalPoints[3].localName = appContext.getResources().getString(R.string.e_q);
        poles[0].localName = appContext.getResources().getString(R.string.north);
        poles[1].localName = appContext.getResources().getString(R.string.south);
        for (CelestialBody messier : messierObjects) {
            int res = appContext.getResources().getIdentifier(messier.name, "string", appContext.getPackageName());
            messier.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        for (PassPredictor asteroid : asteroids) {
            int res = appContext.getResources().getIdentifier(asteroid.name, "string", appContext.getPackageName());
            asteroid.localName = (res == 0) ? "" : appContext.getResources().getString(res);
        }
        galacticCenter.localName = appContext.getResources().getString(R.string.galactic_center);
    }


    /**
     * Places a body directly in horizontal coordinates: the longitude argument becomes azimuth and
     * latitude becomes altitude. No right ascension or declination is set.
     */
    public static class Point extends CelestialBody {


        Point(double longitude, double latitude, String country) {
            super();
            this.azimuth = longitude;
            this.altitude = latitude;
            this.localName = country;
        }

        public void setLongitude(double longitude) {
            this.azimuth = longitude;
        }

        public void setLatitude(double latitude) {
            this.altitude = latitude;
        }

        /**
         * Defaults to azimuth 0 and altitude 0.
         */
        Point() {
            super();
            this.azimuth = 0.0;
            this.altitude = 0.0;
        }
    }


    /**
     * Builds a reduced model: no asset file is read and no background fetch is enqueued. Only sun,
     * earth, planets, comets and milkyWay are set, which is what update needs. moon, satellite,
     * zenith, nadir and the point arrays stay null, and draw, project and drawLabels dereference
     * them.
     */
    SkyModel(Context context, int moon) {

        stars = new CopyOnWriteArrayList<>();
        constellationLines = new ArrayList<>();
        constellationNames = new ArrayList<>();
        comets = new CopyOnWriteArrayList<>();
        meteors = new ArrayList<>();
        asteroids = new CopyOnWriteArrayList<>();
        navigationalStarNames = new ArrayList<>();

        sun = new Luminary(context);
        // Elements here use epoch 2458400.5, while the first constructor uses 2460000.5. The last
        // planet keeps 2459000.5 in both.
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
        // Comets are copied from storage.addComets once, at construction; this list does not see
        // later additions there.
        for (Comet fm : storage.addComets) comets.add(fm);
        milkyWay = new SunPosition(context);
    }

}
