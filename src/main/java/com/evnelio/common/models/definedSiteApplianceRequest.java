/*
 * Gson request body set once by the constructor, with a nested OverriddenDetailRequest that
 * carries an energyDistance override. Neither class has getters, so values leave only through
 * serialisation.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body for a user-defined appliance (a car that is not in the catalogue).
 */
public class definedSiteApplianceRequest {

    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;

    /**
     * Boxed Integer, so with Gson's defaults a null year is left out of the JSON rather than sent
     * as 0.
     */
    @Expose
    @SerializedName("manufacturerYear")
    private Integer manufacturerYear;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("licensePlate")
    private String licensePlate;

    /**
     * Null means no override; Gson then omits the overriddenDetails key by default.
     */
    @Expose
    @SerializedName("overriddenDetails")
    private OverriddenDetailRequest overriddenDetails;

    @Expose
    @SerializedName("type")
    private String type;

    public definedSiteApplianceRequest(String manufacturer, Integer manufacturerYear, String model, String alias, String licensePlate, OverriddenDetailRequest overriddenDetails, String type) {
        this.manufacturer = manufacturer;
        this.manufacturerYear = manufacturerYear;
        this.model = model;
        this.alias = alias;
        this.licensePlate = licensePlate;
        this.overriddenDetails = overriddenDetails;
        this.type = type;
    }

    public static class OverriddenDetailRequest {

        /**
         * Boxed Float, so it too can be left null and omitted.
         */
        @Expose
        @SerializedName("energyDistance")
        private Float energyDistance;

        public OverriddenDetailRequest(Float energyDistance) {
            this.energyDistance = energyDistance;
        }
    }
}
