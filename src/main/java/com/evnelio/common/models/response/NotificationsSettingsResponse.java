/*
 * Gson model of a site's notification settings. It extends HAValidationResult, so it carries that
 * class's fields as well as the feature list.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.NotificationsSettingsFeature;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's notification settings of a site, one entry per feature.
 */
public class NotificationsSettingsResponse extends HAValidationResult {

    @Expose
    @SerializedName("features")
    private List<NotificationsSettingsFeature> features;

    public List<NotificationsSettingsFeature> getFeatures() {
        return features;
    }
}
