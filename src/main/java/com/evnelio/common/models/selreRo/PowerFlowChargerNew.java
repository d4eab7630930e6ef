/*
 * Read-only Gson model; the only consumer shown is PowerFlowCharger's copying constructor. It uses
 * the same four JSON keys as that class.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The EV charger element of the services power flow: status ("CHARGING", "DISCONNECTED",
 * "UNKNOWN"...), label, fault label (empty when there is no fault) and current power.
 */
public class PowerFlowChargerNew {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("faultLabel")
    private String faultLabel;

    /**
     * Boxed, so an absent power value stays null rather than reading as 0.
     */
    @Expose
    @SerializedName("currentPower")
    private Float currentPower;

    public String getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public String getFaultLabel() {
        return faultLabel;
    }

    public Float getCurrentPower() {
        return currentPower;
    }
}
