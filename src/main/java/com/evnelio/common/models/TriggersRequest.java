/*
 * Wraps a list of load device triggers so Gson writes it as a JSON object with a single "triggers"
 * array.
 */
package com.evnelio.common.models;

import com.evnelio.common.models.LoadDeviceTrigger;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TriggersRequest {

    @Expose
    @SerializedName(value = "triggers")
    List<LoadDeviceTrigger> triggers;

    /**
     * The list reference is stored as given and is not copied, so later changes by the caller show
     * up in the request.
     */
    public TriggersRequest(List<LoadDeviceTrigger> triggers) {
        this.triggers = triggers;
    }

    public List<LoadDeviceTrigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<LoadDeviceTrigger> triggers) {
        this.triggers = triggers;
    }
}
