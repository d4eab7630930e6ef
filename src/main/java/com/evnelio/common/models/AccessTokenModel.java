/*
 * Gson fills both tokens. timeInMillis has only a setter, so the receiving code stamps it, and as
 * an @Expose field it is written out again whenever the model is serialized.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Token pair from the SSO token endpoint; timeInMillis is the local time it was received.
 */
public class AccessTokenModel {

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    @Expose
    @SerializedName("timeInMillis")
    private long timeInMillis;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }
}
