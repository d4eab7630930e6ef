/*
 * Request body that Gson turns into JSON carrying deviceId, name and siteId, all set once by the
 * constructor.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatteryNameRequest {
    @Expose
    @SerializedName("deviceId")
    long deviceId;

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("siteId")
    long siteId;

    public BatteryNameRequest(long deviceId, String name, long siteId) {
        this.deviceId = deviceId;
        this.name = name;
        this.siteId = siteId;
    }
}
