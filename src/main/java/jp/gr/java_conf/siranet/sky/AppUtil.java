package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * Static helpers shared by the screens.
 */
public class AppUtil {
    private static OkHttpClient httpClient;

    /**
     * Night vision: the colour's brightness, kept in red only, with its alpha.
     */
    public static int toNightColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.argb(Color.alpha(color), brightness, 0, 0);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * getDensity(context);
    }

    /** The locale the app's resources are shown in. */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** The device's own locale, whatever the app shows. */
    public static Locale getSystemLocale(Context context) {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Whether the network answers: the host of the system property sky.ping.host (this machine when unset) is
     * reached within three seconds. Blocks; call it off the main thread.
     */
    public static boolean ping() {
        try {
            return InetAddress.getByName(System.getProperty("sky.ping.host", "localhost")).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }

    /** An anchored adaptive banner as wide as the screen. */
    public static AdSize getAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, (int) (metrics.widthPixels / metrics.density));
    }

    public static String getAdUnitId(Context context, String adUnitId) {
        return adUnitId;
    }

    /** Whether date lies within start and end, both included. */
    public static boolean isBetween(Date date, Date start, Date end) {
        return !date.before(start) && !date.after(end);
    }

    /** Whole days from one time in milliseconds to another. */
    public static int daysBetween(long from, long to) {
        return (int) ((to - from) / (24L * 60 * 60 * 1000));
    }
}
