/*
 * Gson-filled summary that ApplianceDetail stores per value type; its periodic list feeds
 * getValuesByType.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Summary of one value type over the requested range, plus one entry per period (day or month).
 */
public class ApplianceStatistics {

    /**
     * All four summaries are primitive floats, so a key absent from the JSON reads as 0.
     */
    @Expose
    @SerializedName("minimumValue")
    private float minimumValue;

    @Expose
    @SerializedName("maximumValue")
    private float maximumValue;

    @Expose
    @SerializedName("averageValue")
    private float averageValue;

    @Expose
    @SerializedName("totalValue")
    private float totalValue;

    @Expose
    @SerializedName("appliancePeriodicStatistics")
    private List<AppliancePeriodicStatistics> appliancePeriodicStatistics;

    public float getMinimumValue() {
        return minimumValue;
    }

    public float getMaximumValue() {
        return maximumValue;
    }

    public float getAverageValue() {
        return averageValue;
    }

    public float getTotalValue() {
        return totalValue;
    }

    /**
     * May be null when the JSON lacks the list. The same list object is returned, not a copy.
     */
    public List<AppliancePeriodicStatistics> getAppliancePeriodicStatistics() {
        return appliancePeriodicStatistics;
    }
}
