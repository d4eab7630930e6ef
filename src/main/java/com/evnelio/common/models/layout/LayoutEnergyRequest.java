/*
 * Gson request body that carries component ids under the "reporters" key.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Ids of the components whose energy is asked for.
 */
public class LayoutEnergyRequest {

    @Expose
    @SerializedName("reporters")
    private List<Long> reporters;

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show in the body.
     */
    public LayoutEnergyRequest(List<Long> reporters) {
        this.reporters = reporters;
    }
}
