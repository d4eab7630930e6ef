/*
 * Request body that Gson turns into JSON with an EV serial number and a Portia serial number, both
 * set once in the constructor.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectEVSAToHAServerRequest {
    @Expose
    @SerializedName("evSerialNumber")
    String evSerialNumber;

    @Expose
    @SerializedName("portiaSerialNumber")
    String portiaSerialNumber;

    public ConnectEVSAToHAServerRequest(String evSerialNumber, String portiaSerialNumber) {
        this.evSerialNumber = evSerialNumber;
        this.portiaSerialNumber = portiaSerialNumber;
    }
}
