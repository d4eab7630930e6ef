/*
 * Gson model for the myEvneLio section, holding one in-app review switch that defaults to false
 * when the key is missing.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GlobalPropertiesMyEvneLio {

    @SerializedName("disableInAppReview")
    @Expose
    private boolean disableInAppReview = false;

    public boolean isDisableInAppReview() {
        return disableInAppReview;
    }
}
