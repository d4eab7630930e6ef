/*
 * Gson request body that carries a client application name and a device token under the JSON keys
 * clientApplicationName and deviceToken, with plain getters and setters for each.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FCMDeleteTokenInfoRequest {

    @Expose
    @SerializedName("clientApplicationName")
    private String clientApplicationName;

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    /**
     * Leaves both fields null, and Gson drops null fields by default, so a body built this way and
     * never set serializes as an empty object.
     */
    public FCMDeleteTokenInfoRequest() {
    }

    public FCMDeleteTokenInfoRequest(String clientApplicationName, String deviceToken) {
        this.clientApplicationName = clientApplicationName;
        this.deviceToken = deviceToken;
    }

    public String getClientApplicationName() {
        return clientApplicationName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setClientApplicationName(String clientApplicationName) {
        this.clientApplicationName = clientApplicationName;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
