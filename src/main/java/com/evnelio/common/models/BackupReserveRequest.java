/*
 * Both values are boxed, so either may be null; Gson leaves a null field out of the JSON unless
 * serializeNulls is enabled.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Battery backup reserve (%) and how many hours it is to be held.
 */
public class BackupReserveRequest {

    @Expose
    @SerializedName("reserve")
    private Float reserve;

    @Expose
    @SerializedName("durationHours")
    private Integer durationHours;

    public BackupReserveRequest(Float reserve, Integer durationHours) {
        this.reserve = reserve;
        this.durationHours = durationHours;
    }
}
