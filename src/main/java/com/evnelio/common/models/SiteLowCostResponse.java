/*
 * Gson response model pairing a layout and a power view read from the keys layout and powerView.
 * Each getter returns null when its key was absent from the JSON.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SiteLowCostResponse {
    @Expose
    @SerializedName("layout")
    private LowCostLayout layout;

    @Expose
    @SerializedName("powerView")
    private LowCostPowerView powerView;

    public LowCostLayout getLowCostLayout() {
        return layout;
    }

    public LowCostPowerView getLowCostPowerView() {
        return powerView;
    }
}
