/*
 * Pairs an icon name with its URL, read from the iconName and iconURL JSON keys; it offers only
 * getters.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadDeviceIcon {

    @SerializedName("iconName")
    @Expose
    private String name;

    @SerializedName("iconURL")
    @Expose
    private String Url;


    public LoadDeviceIcon() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return Url;
    }

}
