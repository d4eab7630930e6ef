/*
 * Holds a device's configurable name and icon, its rated power and its minimum and maximum
 * on-times. All are boxed, so a key missing from the JSON stays null. LoadControlElement creates
 * an empty instance in its constructor and copies the name and icon from here in
 * updateConfigToModel.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoadDeviceConfig implements Serializable {


    @SerializedName("deviceName")
    @Expose
    private String deviceName;

    @SerializedName("iconName")
    @Expose
    private String iconName;

    /**
     * Boxed Float, so callers must handle null when the JSON lacks ratedPower.
     */
    @SerializedName("ratedPower")
    @Expose
    private Float ratedPower;

    @SerializedName("minOnTime")
    @Expose
    private Integer minOnTime;

    @SerializedName("maxOnTime")
    @Expose
    private Integer maxOnTime;

    public LoadDeviceConfig() {
    }


    public String getDeviceName() {
        return deviceName;
    }

    public String getIconName() {
        return iconName;
    }

    public Float getRatedPower() {
        return ratedPower;
    }

    public Integer getMinOnTime() {
        return minOnTime;
    }

    public Integer getMaxOnTime() {
        return maxOnTime;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIconName(String iconNae) {
        this.iconName = iconNae;
    }

    public void setRatedPower(Float ratedPower) {
        this.ratedPower = ratedPower;
    }

    public void setMinOnTime(Integer minOnTime) {
        this.minOnTime = minOnTime;
    }

    public void setMaxOnTime(Integer maxOnTime) {
        this.maxOnTime = maxOnTime;
    }
}
