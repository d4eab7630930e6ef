/*
 * Read-only Gson model of a site's primary module.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The primary module of a site create/update: maker, model, maximum power (W) and temperature
 * coefficient.
 */
public class CreateUpdateSiteModule {

    @Expose
    @SerializedName("manufacturerName")
    private String manufacturerName;

    @Expose
    @SerializedName("modelName")
    private String modelName;

    /**
     * Primitive floats, so a missing power or coefficient reads as 0 and cannot be told from a
     * real 0. A float keeps only about seven significant digits.
     */
    @Expose
    @SerializedName("maximumPower")
    private float maximumPower;

    @Expose
    @SerializedName("temperatureCoef")
    private float temperatureCoef;

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getModelName() {
        return modelName;
    }

    public float getMaximumPower() {
        return maximumPower;
    }

    public float getTemperatureCoef() {
        return temperatureCoef;
    }
}
