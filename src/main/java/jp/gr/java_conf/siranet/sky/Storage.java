/*
 * Keeps the sky viewer's shared state in one mutable object: display toggles, observer position,
 * sensor readings, swipe angles, view origin and scale, ad settings, and two SkyModel instances
 * built on request. Most values are private fields with a setter and getter that store and return
 * the value as given. The Calendar and Locale values are cloned on the way in and on the way out.
 * Both SkyModel fields stay null until initSky or initSolarSystemSky runs with a Context, so those
 * calls must come before the matching getters are used. Comets, pass predictions and ad entries
 * are held in public collections with no accessors.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the app-wide view, location, time and ad settings. Only the application object creates one, and shared
 * state is reached through getInstance.
 */
public final class Storage {

    /**
     * These ad provider codes are compared against AdCompany. They are public and not final, so
     * any code can reassign them.
     */
    public static int ADCOMPANY_NONE = -1;
    public static int ADCOMPANY_ADMOB = 0;
    public static int ADCOMPANY_UNITYADS = 2;

    private boolean mCSS;
    private boolean mISS;
    /**
     * The two calendars are independent. Both start null and are only ever replaced by clones.
     */
    private Calendar mCalendar;
    private Calendar mSolarSystemCalendar;
    private boolean mDateTime;
    private boolean mDisableSleepMode;
    private double mLatitude, mLongitude;
    /**
     * These are stored rather than derived: setLatitude does not update them, so callers must set
     * all three together to keep them consistent.
     */
    private double mSinLatitude, mCosLatitude;
    private int mOffsetDays;
    private int mOffsetSeconds;
    private double mPitch, mRoll;
    private double mAzimuth;
    private double mCorrectDirection;
    private double mDeclination;
    private double mVM;
    private boolean mNightMode;
    private boolean mSensorAvailable;
    private boolean mMagneticSensorAccuracy;
    private boolean mStarName;
    private boolean mConstellationName;
    private boolean mIAUName;
    private boolean mEquator;
    private boolean mEcliptic;
    private boolean mGalacticEquator;
    private boolean mPole;
    private boolean mSwipeMove;
    private boolean mCrossHair;
    private boolean mBelowHorizon;
    private boolean mCardinalPoints;
    private boolean mConstellationLine;
    private boolean mBigFontSize;
    private boolean mNavigationalStars;
    private boolean mMessier;
    private double mSwipeAlpha, mSwipeGamma, mSwipeZeta;
    private double mSwipeDelta, mSwipeBeta, mSwipeEpsilon;
    private boolean mRaDec;
    private boolean mAltitudeAzimuth;
    private boolean mUseUTC;
    private TimeZone mTimeZone;
    private Locale mLocale;
    private boolean mEnableLanguage;
    private String mLanguageString;
    private float mOriginX, mOriginY;
    private float mScale;
    private float mSolarSystemViewScale;
    private int mVersionCode;
    private boolean mRTL;

    private SkyModel mSky;
    private SkyModel mSolarSystemSky;
    private SearchEntry mSearchStarName;

    /**
     * From here on the fields are public and have no accessors; WebViewActivity, for one, reads
     * AdCompany directly.
     */
    public int accuracy = -2;
    public boolean showComet = true;
    public boolean showMeteor = true;

    /**
     * Each collection is created once and exposed as the same object, so changes made by one
     * holder are seen by every other. Nothing in this class synchronises access to them.
     */
    public List<Comet> addComets = new ArrayList<Comet>();

    public List<PassPrediction> predictISS = new ArrayList<PassPrediction>();
    public List<PassPrediction> predictCSS = new ArrayList<PassPrediction>();

    /**
     * mAdsNum is kept separately from the three maps, and nothing here ties it to their sizes or
     * keeps their key sets in step.
     */
    public int mAdsNum = 0;
    public Map<String, String> mAdsTitle = new HashMap<String, String>();
    public Map<String, Boolean> mAdsEnable = new HashMap<String, Boolean>();
    public Map<String, String> mAdsUrl = new HashMap<String, String>();

    /**
     * With this default, WebViewActivity adds an AdMob banner unless the value is changed.
     */
    public int AdCompany = ADCOMPANY_ADMOB;

    /**
     * Stays null until setAdUnitId runs.
     */
    private String adUnitId;

    /**
     * The constructor is package-private and leaves every field at its Java default or
     * initializer.
     */
    Storage() {
    }

    /**
     * Delegates to the application object on each call instead of caching a reference; no Storage
     * is created here.
     */
    public static Storage getInstance() {
        return MyApplication.getInstance().getStorage();
    }

    public void setCSS(boolean value) {
        mCSS = value;
    }

    public boolean getCSS() {
        return mCSS;
    }

    public void setISS(boolean value) {
        mISS = value;
    }

    public boolean getISS() {
        return mISS;
    }

    public void setCalendar(Calendar value) {
        // Stores a clone, so later changes to the caller's Calendar do not move the stored time. A
        // null argument throws NullPointerException from clone.
        mCalendar = (Calendar) value.clone();
    }

    public Calendar getCalendar() {
        // Returns a clone, so changes to it take effect only when passed back through setCalendar.
        // Throws NullPointerException if no calendar has been set yet.
        return (Calendar) mCalendar.clone();
    }

    public void setSolarSystemCalendar(Calendar value) {
        // Follows the same copy-in, copy-out rule as the main calendar, on a separate field,
        // including the NullPointerException on null or when nothing has been set.
        mSolarSystemCalendar = (Calendar) value.clone();
    }

    public Calendar getSolarSystemCalendar() {
        return (Calendar) mSolarSystemCalendar.clone();
    }

    public void setDateTime(boolean value) {
        mDateTime = value;
    }

    public boolean getDateTime() {
        return mDateTime;
    }

    public void setDisableSleepMode(boolean value) {
        mDisableSleepMode = value;
    }

    public boolean getDisableSleepMode() {
        return mDisableSleepMode;
    }

    public void setLatitude(double value) {
        mLatitude = value;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLongitude(double value) {
        mLongitude = value;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setSinLatitude(double value) {
        mSinLatitude = value;
    }

    public double getSinLatitude() {
        return mSinLatitude;
    }

    public void setCosLatitude(double value) {
        mCosLatitude = value;
    }

    public double getCosLatitude() {
        return mCosLatitude;
    }

    public void setOffsetDays(int value) {
        mOffsetDays = value;
    }

    public int getOffsetDays() {
        return mOffsetDays;
    }

    public void setOffsetSeconds(int value) {
        mOffsetSeconds = value;
    }

    public int getOffsetSeconds() {
        return mOffsetSeconds;
    }

    public void setPitch(double value) {
        mPitch = value;
    }

    public double getPitch() {
        return mPitch;
    }

    public void setRoll(double value) {
        mRoll = value;
    }

    public double getRoll() {
        return mRoll;
    }

    public void setAzimuth(double value) {
        mAzimuth = value;
    }

    public double getAzimuth() {
        return mAzimuth;
    }

    public void setCorrectDirection(double value) {
        mCorrectDirection = value;
    }

    public double getCorrectDirection() {
        return mCorrectDirection;
    }

    public void setDeclination(double value) {
        mDeclination = value;
    }

    public double getDeclination() {
        return mDeclination;
    }

    public void setVM(double value) {
        mVM = value;
    }

    public double getVM() {
        return mVM;
    }

    public void setNightMode(boolean value) {
        mNightMode = value;
    }

    public boolean getNightMode() {
        return mNightMode;
    }

    public void setSensorAvailable(boolean value) {
        mSensorAvailable = value;
    }

    public boolean getSensorAvailable() {
        return mSensorAvailable;
    }

    public void setMagneticSensorAccuracy(boolean value) {
        mMagneticSensorAccuracy = value;
    }

    public boolean getMagneticSensorAccuracy() {
        return mMagneticSensorAccuracy;
    }

    public void setStarName(boolean value) {
        mStarName = value;
    }

    public boolean getStarName() {
        return mStarName;
    }

    public void setConstellationName(boolean value) {
        mConstellationName = value;
    }

    public boolean getConstellationName() {
        return mConstellationName;
    }

    public void setIAUName(boolean value) {
        mIAUName = value;
    }

    public boolean getIAUName() {
        return mIAUName;
    }

    public void setEquator(boolean value) {
        mEquator = value;
    }

    public boolean getEquator() {
        return mEquator;
    }

    public void setEcliptic(boolean value) {
        mEcliptic = value;
    }

    public boolean getEcliptic() {
        return mEcliptic;
    }

    public void setGalacticEquator(boolean value) {
        mGalacticEquator = value;
    }

    public boolean getGalacticEquator() {
        return mGalacticEquator;
    }

    public void setPole(boolean value) {
        mPole = value;
    }

    public boolean getPole() {
        return mPole;
    }

    public void setSwipeMove(boolean value) {
        mSwipeMove = value;
    }

    public boolean getSwipeMove() {
        return mSwipeMove;
    }

    public void setCrossHair(boolean value) {
        mCrossHair = value;
    }

    public boolean getCrossHair() {
        return mCrossHair;
    }

    public void setBelowHorizon(boolean value) {
        mBelowHorizon = value;
    }

    public boolean getBelowHorizon() {
        return mBelowHorizon;
    }

    public void setCardinalPoints(boolean value) {
        mCardinalPoints = value;
    }

    public boolean getCardinalPoints() {
        return mCardinalPoints;
    }

    public void setConstellationLine(boolean value) {
        mConstellationLine = value;
    }

    public boolean getConstellationLine() {
        return mConstellationLine;
    }

    public void setBigFontSize(boolean value) {
        mBigFontSize = value;
    }

    public boolean getBigFontSize() {
        return mBigFontSize;
    }

    public void setNavigationalStars(boolean value) {
        mNavigationalStars = value;
    }

    public boolean getNavigationalStars() {
        return mNavigationalStars;
    }

    public void setMessier(boolean value) {
        mMessier = value;
    }

    public boolean getMessier() {
        return mMessier;
    }

    public void setSwipeAlpha(double value) {
        mSwipeAlpha = value;
    }

    public double getSwipeAlpha() {
        return mSwipeAlpha;
    }

    public void setSwipeGamma(double value) {
        mSwipeGamma = value;
    }

    public double getSwipeGamma() {
        return mSwipeGamma;
    }

    public void setSwipeZeta(double value) {
        mSwipeZeta = value;
    }

    public double getSwipeZeta() {
        return mSwipeZeta;
    }

    public void setSwipeDelta(double value) {
        mSwipeDelta = value;
    }

    public double getSwipeDelta() {
        return mSwipeDelta;
    }

    public void setSwipeBeta(double value) {
        mSwipeBeta = value;
    }

    public double getSwipeBeta() {
        return mSwipeBeta;
    }

    public void setSwipeEpsilon(double value) {
        mSwipeEpsilon = value;
    }

    public double getSwipeEpsilon() {
        return mSwipeEpsilon;
    }

    public void setRaDec(boolean value) {
        mRaDec = value;
    }

    public boolean getRaDec() {
        return mRaDec;
    }

    public void setAltitudeAzimuth(boolean value) {
        mAltitudeAzimuth = value;
    }

    public boolean getAltitudeAzimuth() {
        return mAltitudeAzimuth;
    }

    public void setUseUTC(boolean value) {
        mUseUTC = value;
    }

    public boolean getUseUTC() {
        return mUseUTC;
    }

    /**
     * Keeps the caller's TimeZone object itself rather than a clone, unlike the Calendar and
     * Locale accessors, so getTimeZone returns that same object.
     */
    public void setTimeZone(TimeZone value) {
        mTimeZone = value;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public void setLocale(Locale value) {
        // Copied on the way in and on the way out. Null input, or reading before any set, throws
        // NullPointerException.
        mLocale = (Locale) value.clone();
    }

    public Locale getLocale() {
        return (Locale) mLocale.clone();
    }

    public void setEnableLanguage(boolean value) {
        mEnableLanguage = value;
    }

    public boolean getEnableLanguage() {
        return mEnableLanguage;
    }

    public void setLanguageString(String value) {
        mLanguageString = value;
    }

    public String getLanguageString() {
        return mLanguageString;
    }

    public void setOriginX(float value) {
        mOriginX = value;
    }

    public float getOriginX() {
        return mOriginX;
    }

    public void setOriginY(float value) {
        mOriginY = value;
    }

    public float getOriginY() {
        return mOriginY;
    }

    public void setScale(float value) {
        mScale = value;
    }

    public float getScale() {
        return mScale;
    }

    public void setSolarSystemViewScale(float value) {
        mSolarSystemViewScale = value;
    }

    public float getSolarSystemViewScale() {
        return mSolarSystemViewScale;
    }

    public void setVersionCode(int value) {
        mVersionCode = value;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setRTL(boolean value) {
        mRTL = value;
    }

    public boolean getRTL() {
        return mRTL;
    }

    /**
     * Stores the reference as given, so null clears it.
     */
    public void setSearchStarName(SearchEntry value) {
        mSearchStarName = value;
    }

    public SearchEntry getSearchStarName() {
        return mSearchStarName;
    }

    /**
     * Builds a new SkyModel on each call and replaces the previous one; getSky returns null until
     * this has run.
     */
    public void initSky(Context context) {
        mSky = new SkyModel(context);
    }

    public SkyModel getSky() {
        return mSky;
    }

    public void initSolarSystemSky(Context context) {
        // Builds the solar system model through the two-argument SkyModel constructor;
        // getSolarSystemSky returns null until this has run.
        mSolarSystemSky = new SkyModel(context, 1);
    }

    public SkyModel getSolarSystemSky() {
        return mSolarSystemSky;
    }

    public void setAdUnitId(String value) {
        adUnitId = value;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

}
