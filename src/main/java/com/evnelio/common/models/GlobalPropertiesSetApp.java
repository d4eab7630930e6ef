/*
 * Gson model for the Setapp section: a minimum app version, a tester list, three grace values and
 * a Wi-Fi size threshold.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlobalPropertiesSetApp {

    @SerializedName("minAppVersion")
    @Expose
    private String minAppVersion;

    @SerializedName("setAppTesters")
    @Expose
    private List<String> setAppTesters;

    /**
     * The numeric fields are boxed types, so a missing key leaves null rather than zero, and
     * callers must check for null before unboxing.
     */
    @SerializedName("appGrace")
    @Expose
    private Integer appGrace;

    @SerializedName("grace")
    @Expose
    private Integer grace;

    @SerializedName("shortGrace")
    @Expose
    private Integer shortGrace;

    @SerializedName("wifiSizeThreshold")
    @Expose
    private Long wifiSizeThreshold;

    public Integer getAppGrace() {
        return appGrace;
    }

    /**
     * Exposes the JSON key grace under a different getter name; getShortGracePeriod likewise
     * returns shortGrace.
     */
    public Integer getGracePeriod() {
        return grace;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public List<String> getSetAppTesters() {
        return setAppTesters;
    }

    public Integer getShortGracePeriod() {
        return shortGrace;
    }

    public Long getWifiSizeThreshold() {
        return wifiSizeThreshold;
    }
}
