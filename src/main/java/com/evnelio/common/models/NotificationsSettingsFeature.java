/*
 * Gson model of one notification feature. It is Serializable so that Java serialisation can carry
 * it together with its types list, whose NotificationsSettingsType elements are Serializable too.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A notification feature: translation keys of its title and description, its on/off state and
 * its notification types (a feature with types opens its own list).
 */
public class NotificationsSettingsFeature implements Serializable {

    @Expose
    @SerializedName("featureId")
    private String featureId;

    @Expose
    @SerializedName("titleKey")
    private String titleKey;

    @Expose
    @SerializedName("descriptionKey")
    private String descriptionKey;

    @Expose
    @SerializedName("allowNotifications")
    private boolean allowNotifications;

    @Expose
    @SerializedName("types")
    private List<NotificationsSettingsType> types;

    public String getFeatureId() {
        return featureId;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public boolean isAllowNotifications() {
        return allowNotifications;
    }

    /**
     * The only setter. It changes this object alone and does not touch the types list, so the
     * feature flag and its types' flags can differ.
     */
    public void setAllowNotifications(boolean allowNotifications) {
        this.allowNotifications = allowNotifications;
    }

    /**
     * Returns the deserialised list itself, or null when the JSON had no types field.
     */
    public List<NotificationsSettingsType> getTypes() {
        return types;
    }
}
