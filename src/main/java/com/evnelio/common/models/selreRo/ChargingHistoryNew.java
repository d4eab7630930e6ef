/*
 * Gson-filled container whose session list and appliance list are returned as stored. Either is
 * null when its key is missing from the JSON, so callers must check before looping.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Charging sessions of one charger in a time range, with per-appliance statistics.
 */
public class ChargingHistoryNew {

    @Expose
    @SerializedName("applianceSessions")
    private List<ApplianceSession> applianceSessions;

    @Expose
    @SerializedName("applianceDetails")
    private List<ApplianceDetail> applianceDetails;

    public List<ApplianceSession> getApplianceSessions() {
        return applianceSessions;
    }

    public List<ApplianceDetail> getApplianceDetails() {
        return applianceDetails;
    }
}
