/*
 * One eagerly made instance holds one lazily built tracker; init, initialize, getAnalytics and
 * getDefaultTracker all lead to that same object. The tracker keeps the id it was built with, so
 * init(String) has to run before the first tracker call.
 */
package app.dashboard.charts3;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import core.AppContextHolder;

/**
 * Holds the app's Google Analytics tracker. The Application gives the tracking id at start
 * (init(String)); the tracker is made on first use from the application context.
 */
public class AnalyticsProvider {

    private static final AnalyticsProvider instance = new AnalyticsProvider();
    /**
     * Static, so the Application can set it before anything else touches the instance.
     */
    private static String trackingId;

    private Tracker tracker;

    private AnalyticsProvider() {
    }

    public static AnalyticsProvider getInstance() {
        return instance;
    }

    public static AnalyticsProvider getAnalytics() {
        return instance;
    }

    public static void init(String id) {
        trackingId = id;
    }

    /** Makes the tracker now rather than on first use. */
    public void init() {
        getTracker();
    }

    public void initialize() {
        getTracker();
    }

    /**
     * synchronized so that threads racing on first use build one tracker, not two.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(AppContextHolder.getInstance().getContext()).newTracker(trackingId);
        }
        return tracker;
    }

    public Tracker getDefaultTracker() {
        return getTracker();
    }
}
