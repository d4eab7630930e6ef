/*
 * Gson model for the Monitoring section of the global properties, holding an optional list of
 * countries and an in-app review switch.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GlobalPropertiesMonitoring {

    @SerializedName("myEvneLioCountries")
    @Expose
    private Country[] myEvneLioCountries;

    /**
     * The initializer keeps the value false when the JSON leaves the key out.
     */
    @SerializedName("disableInAppReview")
    @Expose
    private boolean disableInAppReview = false;

    /**
     * The null check returns the same value as the final line, so this returns the array as
     * parsed, or null when the key is absent.
     */
    public Country[] getMyEvneLioCountries() {
        if (myEvneLioCountries == null) {
            return null;
        }

        return myEvneLioCountries;
    }

    public boolean isDisableInAppReview() {
        return disableInAppReview;
    }
}
