// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.internal.ConfigFetchHandler, firebase-config,
// not served). Only the default minimum fetch interval, which the project's remoteconfig.FetchSettings reads.
package com.google.firebase.remoteconfig.internal;

public class ConfigFetchHandler {

    /** 12 hours. */
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12L * 60L * 60L;

    private ConfigFetchHandler() {
    }
}
