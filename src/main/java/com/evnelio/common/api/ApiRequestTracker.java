/*
 * A lazily created singleton whose clear and isIdle both tolerate a pending-request list that has
 * never been created.
 */
package com.evnelio.common.api;

import java.util.ArrayList;

import app.dashboard.charts3.AnalyticsProvider;

import retrofit2.Response;

public class ApiRequestTracker {

    public interface ApiCallback {
        void onStart();

        void onSuccess(Response response);

        void onFailure(Throwable t);
    }

    private ArrayList<String> pendingRequests;

    private static ApiRequestTracker instance;

    private ApiRequestTracker() {
        AnalyticsProvider.getInstance().getTracker();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static ApiRequestTracker getInstance() {
        if (instance == null) {
            instance = new ApiRequestTracker();
        }
        return instance;
    }

    public void clear() {
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
    }

    /**
     * A null list counts as idle, the same as an empty one.
     */
    public boolean isIdle() {
        return pendingRequests == null || pendingRequests.isEmpty();
    }
}
