/*
 * Drives the main screen under Robolectric against a local MockWebServer to check two downloads
 * and the ad setup. Each download test points the station-orbit or extra-comet address at the
 * server through a system property, queues responses, starts the activity and polls the shared
 * Storage singleton until downloaded or cached data is in place. Success, refused connections,
 * HTTP error statuses and malformed bodies are checked both in Storage and in the "DataSave"
 * preferences, where raw bodies are cached. The ad tests store a consent string before start and
 * check which banner the container gets. A counter test checks when the container stops passing
 * touches on to the banner.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdView;
import com.iabtcf.encoder.TCStringEncoder;
import com.unity3d.services.banners.BannerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's downloads (M9 station orbits, M10 extra comets) and its ad choice and banner (M11). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsAndAdsTest {
    static {
        // Set in a static block so it is in place before Robolectric builds any activity of this
        // class; each activity then gets its own display-bound context.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Observer position in radians, the unit PassPredictor.findPasses takes; elementSet uses it to
     * pick an orbit that passes over this place.
     */
    private static final double TOKYO_LATITUDE = Math.toRadians(35.6895);
    private static final double TOKYO_LONGITUDE = Math.toRadians(139.6917);

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh server, which
     * tearDown shuts down.
     */
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port; serve reads the real address back
        // through server.url.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DataSave", 0);
        int version = AppUtil.getVersionCode(app);
        // Storing the running version as both the last and the first version keeps the app from
        // treating the start as a first install or an upgrade, so no notice dialog opens.
        prefs.edit().putInt("versionCode", version).putInt("FirstVersionCode", version).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing both properties means the next test starts with the addresses unset, the state
        // the refused-download test relies on.
        System.clearProperty("sky.orbitData2.url");
        System.clearProperty("sky.addOrbitData.url");
        server.shutdown();
    }

    private MainActivity start() {
        // setup runs create, start, resume and visible in order; the controller is kept so a test
        // can later pause, stop and destroy this instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the activity posted to the main thread during start-up.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Points the address at the local server, which answers with what is enqueued (a request waits for it). */
    private void serve(String property) {
        // Each property gets its own path, but the server hands out queued responses in queue
        // order, not by path.
        System.setProperty(property, server.url("/" + property).toString());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times 50 ms, about 15 seconds; idling the main looper on each turn
        // lets work posted to the main thread run, so results can land in Storage.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    private static Storage storage() {
        return Storage.getInstance();
    }

    private static String format(String pattern, long time) {
        // Locale.US and GMT make the text independent of the machine running the test.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** A CelesTrak-style record whose node gives passes seen from Tokyo in the ten days searched. */
    private static String elementSet(int id, long epoch, double inclination, double revolutionsPerDay) {
        // Tries the ascending node at 0, 45, 90 … 315 degrees and stops at the first that yields
        // at least one pass; if none does, the loop ends with node 360.
        double node = 0;
        // The predictor gets the same numbers the JSON below carries (0.0001, 0.0, 0.0002 for the
        // drag terms, eccentricity 0.0005, 80 and 280 degrees), so the record written matches the
        // orbit just tested.
        while (node < 360 && new PassPredictor("NORAD" + id, new Date(epoch), 0.0001, 0.0, 0.0002, inclination, node, 0.0005, 80.0, 280.0,
                revolutionsPerDay).findPasses(TOKYO_LONGITUDE, TOKYO_LATITUDE, Math.sin(TOKYO_LATITUDE), Math.cos(TOKYO_LATITUDE)).isEmpty()) {
            node += 45;
        }
        // Three digits follow the milliseconds in EPOCH; they are below one millisecond, so the
        // first test still expects the parsed epoch to equal epoch exactly.
        return String.format(Locale.US, "{\"NORAD_CAT_ID\":%d,\"EPOCH\":\"%s123\",\"MEAN_MOTION\":%s,\"ECCENTRICITY\":0.0005,"
                + "\"INCLINATION\":%s,\"RA_OF_ASC_NODE\":%s,\"ARG_OF_PERICENTER\":80.0,\"MEAN_ANOMALY\":280.0,\"BSTAR\":0.0002,"
                + "\"MEAN_MOTION_DOT\":0.0001,\"MEAN_MOTION_DDOT\":0}", id, format("yyyy-MM-dd'T'HH:mm:ss.SSS", epoch),
                revolutionsPerDay, inclination, node);
    }

    private static String stations(long epoch) {
        // The middle record has only an id, given as a string, and no elements; the tests expect
        // two stations, so it is left out of the result.
        return "[" + elementSet(25544, epoch, 51.64, 15.50) + ",{\"NORAD_CAT_ID\":\"20580\"}," + elementSet(48274, epoch, 41.47, 15.60) + "]";
    }

    private static String comet(String name, long start, long end, String category) {
        // StartDate and EndDate give the span in which the body counts as current; times are
        // written in GMT without milliseconds.
        return String.format(Locale.US, "{\"Verion\":\"1.1\",\"Id\":\"%s\",\"Name\":\"%s\",\"NameJa\":\"%s彗星\",\"StartDate\":\"%s\","
                + "\"EndDate\":\"%s\",\"Category\":\"%s\",\"OrbitalEccentricity\":\"0.6\",\"SemimajorAxis\":3.1,\"Inclination\":12.0,"
                + "\"LongitudeOfPerihelion\":150.0,\"Node\":80.0,\"MeanAnomaly\":5.0,\"Epoch\":2461000.5}", name, name, name,
                format("yyyy-MM-dd'T'HH:mm:ss", start), format("yyyy-MM-dd'T'HH:mm:ss", end), category);
    }

    @Test
    public void downloadedElementSetsBecomeTheStationsAndTheirPasses() throws Exception {
        long epoch = System.currentTimeMillis() - 3600000L;
        String data = stations(epoch);
        serve("sky.orbitData2.url");
        // Queued before start, so the download made during start-up is answered at once.
        server.enqueue(new MockResponse().setBody(data));
        // Selects category 12, index 1, so the test can check the selection survives the station
        // list being replaced.
        prefs.edit().putInt("mSearchStarName.mCategory", 12).putInt("mSearchStarName.mIndex", 1)
                .putString("mSearchStarName.mName", "Tiangong").apply();
        // Keeps the old list object: the wait ends only when predictCSS is replaced by a new list,
        // not when the old one changes.
        List<PassPrediction> before = storage().predictCSS;
        start();
        waitFor(() -> storage().predictCSS != before);
        List<PassPredictor> stations = storage().getSky().satellites;
        assertEquals(2, stations.size());
        assertEquals("ISS", stations.get(0).localName);
        assertEquals("Tiangong", stations.get(1).localName);
        assertEquals(epoch, stations.get(0).epochDate.getTime());
        assertFalse(storage().predictISS.isEmpty());
        assertFalse(storage().predictCSS.isEmpty());
        // The raw body is cached unchanged under "orbitData".
        assertEquals(data, prefs.getString("orbitData", null));
        assertEquals(12, storage().getSearchStarName().category);
        assertEquals(1, storage().getSearchStarName().index);
    }

    @Test
    public void currentCometsJoinTheSkyAndTheSearch() throws Exception {
        long now = System.currentTimeMillis();
        // Only the first record is expected to join: it runs a day either side of now, the second
        // ended 300 days ago, and the third is an asteroid.
        String list = "[" + comet("C/2026 A1", now - DAY, now + DAY, "Comet") + "," + comet("C/2020 F3", now - 400 * DAY, now - 300 * DAY, "Comet")
                + "," + comet("2026 XA", now - DAY, now + DAY, "Asteroid") + "]";
        serve("sky.addOrbitData.url");
        // The activity starts before any response is queued, so the comet request waits while the
        // search selection is written below.
        MainActivity activity = start();
        // The downloaded comet is expected to follow the built-in ones, so this count is its
        // index.
        int builtIn = storage().getSky().comets.size();
        prefs.edit().putInt("mSearchStarName.mCategory", 10).putInt("mSearchStarName.mIndex", builtIn)
                .putString("mSearchStarName.mName", "C/2026 A1").apply();
        server.enqueue(new MockResponse().setBody(list));
        // Waits until Storage holds a search selection; the asserts below expect it to be the
        // stored category 10 entry.
        waitFor(() -> storage().getSearchStarName() != null);
        assertEquals(builtIn + 1, storage().getSky().comets.size());
        assertEquals("C/2026 A1", storage().getSky().comets.get(builtIn).localName);
        assertEquals(list, prefs.getString("addOrbitData", null));
        assertEquals(10, storage().getSearchStarName().category);
        activity.findViewById(R.id.open_search).performClick();
        // The suggestion adapter of the search dialog's input field lists every searchable entry.
        ListAdapter adapter = ((android.widget.AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.search_input)).getAdapter();
        boolean listed = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchEntry entry = (SearchEntry) adapter.getItem(i);
            // An entry matches only when category, index and name all agree with the downloaded
            // comet.
            listed |= entry.category == 10 && entry.index == builtIn && "C/2026 A1".equals(entry.name);
        }
        assertTrue(listed);
    }

    @Test
    public void refusedDownloadsUseTheBundledStationsAndAddNoComets() throws Exception {
        // Both addresses unset: loopback, where nothing listens.
        List<PassPrediction> before = storage().predictCSS;
        start();
        // Counted before the wait, so the last assert shows the failed comet download added
        // nothing.
        int comets = storage().getSky().comets.size();
        // Both failed downloads still complete: the station predictions are rebuilt and the comet
        // key is written.
        waitFor(() -> storage().predictCSS != before && prefs.contains("addOrbitData"));
        assertEquals(2, storage().getSky().satellites.size());
        // The bundled ISS set of 2022-01-05 14:02:00.214944 UTC.
        assertEquals(1641391320214L, storage().getSky().satellites.get(0).epochDate.getTime());
        assertEquals("Tiangong", storage().getSky().satellites.get(1).localName);
        // The bundled orbit text from the resources is what gets cached when the station download
        // fails.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.orbit_data), prefs.getString("orbitData", null));
        assertEquals(comets, storage().getSky().comets.size());
    }

    @Test
    public void errorPagesLeaveTheCachedCopiesInUse() throws Exception {
        long epoch = System.currentTimeMillis() - DAY;
        long now = System.currentTimeMillis();
        // Caches a day-old station set and one current comet before start, for the failed
        // downloads to fall back on.
        prefs.edit().putString("orbitData", stations(epoch))
                .putString("addOrbitData", "[" + comet("C/2026 A1", now - DAY, now + DAY, "Comet") + "]").apply();
        serve("sky.orbitData2.url");
        serve("sky.addOrbitData.url");
        start();
        int builtIn = storage().getSky().comets.size();
        // One error response for each download; which request gets which does not matter, as both
        // fail.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>Server error</html>"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("<html>Busy</html>"));
        // The cached copies: two stations and one comet beyond the built-in ones.
        waitFor(() -> storage().getSky().satellites.size() == 2 && storage().getSky().comets.size() == builtIn + 1);
        // The day-old epoch shows the stations came from the cache, not the bundled set.
        assertEquals(epoch, storage().getSky().satellites.get(0).epochDate.getTime());
        assertEquals("C/2026 A1", storage().getSky().comets.get(builtIn).localName);
        // The error pages were closed: their connections are back in the pool, none left in use.
        okhttp3.ConnectionPool pool = AppUtil.getHttpClient().connectionPool();
        assertTrue(pool.connectionCount() > 0);
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
        // Malformed data is taken as a failed download too.
        controller.pause().stop().destroy();
        // Status 200 with an HTML body instead of JSON, one for each download of the restarted
        // activity.
        server.enqueue(new MockResponse().setBody("<html>Maintenance</html>"));
        server.enqueue(new MockResponse().setBody("<html>Maintenance</html>"));
        start();
        // Same outcome as with the error statuses.
        waitFor(() -> storage().getSky().satellites.size() == 2 && storage().getSky().comets.size() == builtIn + 1);
        assertEquals(epoch, storage().getSky().satellites.get(0).epochDate.getTime());
    }

    /**
     * Encodes a TCF version 2 consent string that grants only the given purpose numbers and stores
     * it under IABTCF_TCString in the app's default preferences file, the key and file that
     * standard uses.
     */
    private void storeTcString(int... purposes) throws Exception {
        TCStringEncoder.Builder tcString = TCStringEncoder.newBuilder().version(2).created(Instant.now()).lastUpdated(Instant.now())
                .cmpId(300).cmpVersion(1).consentLanguage("EN").vendorListVersion(150).tcfPolicyVersion(2).isServiceSpecific(true);
        for (int purpose : purposes) {
            tcString.addPurposesConsent(purpose);
        }
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("IABTCF_TCString", tcString.encode()).apply();
    }

    @Test
    public void consentToTheAdPurposesPlacesAnAdMobBanner() throws Exception {
        // Purposes 3, 4 and 10 are granted here but not in the Unity test below; that is the only
        // difference between the two setups.
        storeTcString(1, 2, 3, 4, 7, 9, 10);
        MainActivity activity = start();
        ViewGroup container = activity.findViewById(R.id.ad_view);
        // Exactly one banner view is placed in the container.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(Storage.ADCOMPANY_ADMOB, storage().AdCompany);
        // Remote config's defaults: one house-ad row.
        assertEquals(1, storage().mAdsNum);
        assertEquals("Rate this app", storage().mAdsTitle.get("ads_title_0"));
        assertTrue(storage().mAdsEnable.get("ads_enable_0"));
        assertEquals("market://details?id=jp.gr.java_conf.siranet.sky", storage().mAdsUrl.get("ads_url_0"));
    }

    @Test
    public void refusedAdPurposesPlaceAUnityBanner() throws Exception {
        // Without purposes 3, 4 and 10 the Unity banner is chosen instead of AdMob.
        storeTcString(1, 2, 7, 9);
        MainActivity activity = start();
        ViewGroup container = activity.findViewById(R.id.ad_view);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof BannerView);
        assertEquals(Storage.ADCOMPANY_UNITYADS, storage().AdCompany);
    }

    /**
     * Calls onInterceptTouchEvent directly with a fresh ACTION_DOWN at (10, 10); true means the
     * container keeps the touch from its children.
     */
    private static boolean touchDown(ViewGroup view) {
        long time = SystemClock.uptimeMillis();
        return view.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void adContainerStopsPassingTouchesAfterSixADay() {
        // Five touches already counted under today's date.
        prefs.edit().putString("adTouchLastDate", (String) DateFormat.format("yyyyMMdd", new Date())).putInt("adTouchNum", 5).apply();
        MainActivity activity = start();
        ViewGroup container = activity.findViewById(R.id.ad_view);
        // With five counted, the sixth touch still passes through and the seventh is taken by the
        // container.
        assertFalse(touchDown(container));
        assertTrue(touchDown(container));
        controller.pause();
        // Both touches were counted, the intercepted one too, and pause saved 5 + 2 = 7.
        assertEquals(7, prefs.getInt("adTouchNum", 0));
        // Another day starts a new count.
        prefs.edit().putString("adTouchLastDate", "20180101").putInt("adTouchNum", 6).apply();
        // The preferences were overwritten after pause saved and before stop and destroy; the new
        // start reads the old date and resets the count instead of adding to 6.
        controller.stop().destroy();
        assertFalse(touchDown(start().findViewById(R.id.ad_view)));
    }
}
