package com.evnelio.homeautomation.models.response;

import com.evnelio.common.models.HAValidationResult;

import d.e.e.x.a;
import d.e.e.x.c_2;

public class CreateScenarioResponse extends HAValidationResult {

    @c_2("id")
    @a
    private String id;

    /**
     * Returns null when no id is held; no setter is declared.
     */
    public String getId() {
        return id;
    }
}
