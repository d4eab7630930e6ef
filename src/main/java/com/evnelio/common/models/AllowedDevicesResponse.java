/*
 * The getter returns the array itself, so a caller's changes show here; it is null when the
 * response has no allowedDevices.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device type ids the site may show (e.g. 19 storage, 20/21 smart home).
 */
public class AllowedDevicesResponse {

    @Expose
    @SerializedName("allowedDevices")
    private int[] allowedDevices;

    public int[] getAllowedDevices() {
        return allowedDevices;
    }
}
