/*
 * Builds a Gson request body from SelreRo state. useExcessPV is true only when the excess PV value
 * equals -1. mode is "AUTO" when that holds or when the first device trigger's enable flag is
 * true, and "MANUAL" otherwise.
 */
package com.evnelio.common.models;

import com.evnelio.common.models.selreRo.SelreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EVExcessPVRequest {

    @Expose
    @SerializedName("useExcessPV")
    boolean useExcessPV;

    @Expose
    @SerializedName("mode")
    String mode;

    public EVExcessPVRequest(SelreRo selreRo) {
        this.useExcessPV = selreRo.getExcessPV()!=null && selreRo.getExcessPV().equals(-1);
        boolean autoChargeSwitchEnabled = false;
        // Only the first trigger is consulted; a missing trigger list or a null enable flag counts
        // as disabled.
        if (selreRo.getDeviceTriggers()!= null && !selreRo.getDeviceTriggers().isEmpty() && selreRo.getDeviceTriggers().get(0).getEnable() != null){
            autoChargeSwitchEnabled = selreRo.getDeviceTriggers().get(0).getEnable();
        }
        mode = (useExcessPV || autoChargeSwitchEnabled) ? "AUTO" : "MANUAL";
    }
}
