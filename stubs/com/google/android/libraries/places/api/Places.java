// Stand-in for the Places SDK (com.google.android.libraries.places.api.Places; the versions with the
// Autocomplete widget are not served). Written from this project's calls: initialize(Context, String, Locale).
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {

    private static Locale locale;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        Places.locale = locale;
    }

    /** Locale given to initialize (used by the stand-in address search); the device locale before that. */
    public static synchronized Locale getLocale() {
        return locale != null ? locale : Locale.getDefault();
    }
}
