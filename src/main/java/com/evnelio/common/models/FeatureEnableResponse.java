/*
 * Gson response holding one boolean read from the JSON key featureEnable, which stays false when
 * the key is absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureEnableResponse {

    @Expose
    @SerializedName("featureEnable")
    private boolean featureEnable;

    public boolean getFeatureEnable() {
        return featureEnable;
    }

    public void setFeatureEnable(boolean featureEnable) {
        this.featureEnable = featureEnable;
    }
}
