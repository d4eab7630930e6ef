/*
 * Gson model of a charging-history span that is also Serializable, so it can be put in a Bundle or
 * Intent extra. The bounds are boxed Longs, so a missing one stays null rather than becoming 0.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * First and last moment (epoch milliseconds) with charging history.
 */
public class ChargingHistoryTimeSpan implements Serializable {

    @Expose
    @SerializedName("startDate")
    private Long startDate;

    @Expose
    @SerializedName("endDate")
    private Long endDate;

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
}
