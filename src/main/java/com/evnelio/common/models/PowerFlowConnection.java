/*
 * Gson model of one directed edge of the power-flow graph; from and to hold element names as raw
 * strings and stay null when absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A power flow between two elements ("PV", "STORAGE", "LOAD", "GRID").
 */
public class PowerFlowConnection {

    @Expose
    @SerializedName("from")
    private String from;

    @Expose
    @SerializedName("to")
    private String to;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
