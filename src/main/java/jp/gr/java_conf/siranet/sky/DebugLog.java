package jp.gr.java_conf.siranet.sky;

import android.util.Log;

/**
 * Debug logging: writes to the Android log under the app's tag, or under the tag given.
 */
public class DebugLog {
    private static final String TAG = "Sky";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
