/*
 * Stand-in for com.unity3d.ads.metadata.MetaData of the Unity Ads SDK, which can't be had here: the settings
 * (such as "gdpr.consent") that MainActivity hands to Unity. There is no Unity service to hand them to, so commit
 * only writes them to the Android log.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        Log.d("UnityAds", "metadata " + values);
    }
}
