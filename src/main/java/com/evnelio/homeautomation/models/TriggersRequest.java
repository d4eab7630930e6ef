package com.evnelio.homeautomation.models;

import com.evnelio.common.models.LoadDeviceTrigger;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.List;

public class TriggersRequest {

    @a
    @c_2(value = "triggers")
    List<LoadDeviceTrigger> triggers;

    /**
     * Keeps the given list reference without copying; later changes to that list show up in this
     * request.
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
