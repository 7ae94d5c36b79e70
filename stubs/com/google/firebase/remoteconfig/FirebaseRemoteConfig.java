/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig, which can't be had here. No config server is
 * reachable, so it serves the defaults the app sets from its XML resource (res/xml/remote_config_defaults.xml:
 * <defaultsMap><entry><key>…</key><value>…</value></entry>…</defaultsMap>), and a fetch activates nothing new.
 *
 * getInstance() takes no Context, and the app initialises no Firebase, so the resource is read through the running
 * Application, reached with android.app.AppGlobals.getInitialApplication(). That class is not in the public SDK, so
 * it is called by reflection; it answers on a device and under Robolectric, which sets up the application the same
 * way.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the key/value entries of the app's XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = getApplication().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        read.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        defaults.clear();
        defaults.putAll(read);
        return Tasks.forResult(null);
    }

    /** Nothing can be fetched here: the active values stay the defaults, so none changed. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** The value, or "" when the key has none. */
    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** The value as a whole number, or 0 when the key has none. */
    public long getLong(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /** Whether the value is "true" (any case); false when the key has none. */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    private static Context getApplication() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
    }
}
