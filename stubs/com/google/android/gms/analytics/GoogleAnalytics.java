// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics, play-services-analytics-impl,
// not served). Only the way to obtain a Tracker: getInstance(Context).newTracker(String).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
