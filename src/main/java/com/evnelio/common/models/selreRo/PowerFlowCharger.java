/*
 * Charger model that Gson can read directly, or that can be built from a PowerFlowChargerNew by
 * copying the same four values. Both sources then reach the rest of the app as one type.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The EV charger element of a site power flow (main API "SELRERO"), or one converted from the
 * services power flow's charger.
 */
public class PowerFlowCharger {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("faultLabel")
    private String faultLabel;

    @Expose
    @SerializedName("currentPower")
    private Float currentPower;

    public PowerFlowCharger() {
    }

    /**
     * The given charger must not be null. Its values are copied as they are, including a null
     * current power.
     */
    public PowerFlowCharger(PowerFlowChargerNew charger) {
        this.status = charger.getStatus();
        this.label = charger.getLabel();
        this.faultLabel = charger.getFaultLabel();
        this.currentPower = charger.getCurrentPower();
    }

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
