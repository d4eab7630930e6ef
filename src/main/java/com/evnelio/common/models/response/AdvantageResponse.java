/*
 * Gson model holding the optimizer serial numbers as strings; the list is null when the key is
 * absent.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Serial numbers of the site's AdvantEdge optimizers.
 */
public class AdvantageResponse {

    @Expose
    @SerializedName("optimizers")
    private List<String> optimizers;

    public List<String> getOptimizers() {
        return optimizers;
    }
}
