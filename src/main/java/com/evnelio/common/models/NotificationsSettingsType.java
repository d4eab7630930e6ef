/*
 * Gson model of one element of a feature's types list. It is Serializable so that it travels with
 * its parent feature.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One notification type of a feature, with its translation key and on/off state.
 */
public class NotificationsSettingsType implements Serializable {

    @Expose
    @SerializedName("typeId")
    private String typeId;

    @Expose
    @SerializedName("titleKey")
    private String titleKey;

    /**
     * A missing JSON field leaves this flag false.
     */
    @Expose
    @SerializedName("allowNotifications")
    private boolean allowNotifications;

    public String getTypeId() {
        return typeId;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public boolean isAllowNotifications() {
        return allowNotifications;
    }

    /**
     * Changes only this type's flag; the parent feature's allowNotifications is a separate field
     * and is not updated here.
     */
    public void setAllowNotifications(boolean allowNotifications) {
        this.allowNotifications = allowNotifications;
    }
}
