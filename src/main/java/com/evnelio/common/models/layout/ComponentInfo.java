/*
 * Gson model of device details. The fields are public and have no accessors, so callers read and
 * write them directly.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Device details for the layout info panel; the maps hold already localized label -> value pairs,
 * the phase maps one per AC phase.
 */
public class ComponentInfo {

    @Expose
    @SerializedName("manufacturer")
    public String manufacturer;

    @Expose
    @SerializedName("model")
    public String model;

    /**
     * Keys are display labels rather than fixed ids, so they are shown as given. Any of the maps
     * is null when its key is absent.
     */
    @Expose
    @SerializedName("localizedMeasurements")
    public Map<String, String> localizedMeasurements;

    @Expose
    @SerializedName("localizedPhase1Measurements")
    public Map<String, String> localizedPhase1Measurements;

    @Expose
    @SerializedName("localizedPhase2Measurements")
    public Map<String, String> localizedPhase2Measurements;

    @Expose
    @SerializedName("localizedPhase3Measurements")
    public Map<String, String> localizedPhase3Measurements;
}
