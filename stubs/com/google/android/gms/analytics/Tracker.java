// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker, play-services-analytics-impl,
// not served). Written from this project's calls: send(Map), setScreenName, set. A hit is kept and logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GATracker";
    private static final int MAX_KEPT_HITS = 200;

    private final String trackingId;
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets a value sent with every later hit ("&cd" is the screen name). */
    public void set(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Merges the tracker's values with the hit's values, keeps the result and logs it. */
    public void send(Map<String, String> hit) {
        // Nothing leaves the device: the hit is kept among the last 200 and logged, where Google
        // Analytics would dispatch it.
        Map<String, String> all = new HashMap<>(params);
        if (hit != null) {
            all.putAll(hit);
        }
        all.put("&tid", trackingId);
        synchronized (hits) {
            if (hits.size() >= MAX_KEPT_HITS) {
                hits.remove(0);
            }
            hits.add(all);
        }
        Log.d(TAG, "hit " + all);
    }
}
