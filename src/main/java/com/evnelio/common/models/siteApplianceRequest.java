/*
 * Request body that is built once through its constructor and then serialised by Gson. It has no
 * getters or setters, so every value must be supplied at construction. The nested
 * overridden-details object carries the values that differ from the catalogue model.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body for connecting, adding, updating or deleting a site appliance. id is the catalogue model
 * id, siteApplianceUUID the site's own appliance (empty for a new one).
 */
public class siteApplianceRequest {

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * The constructor accepts null here, for a request with no overridden values.
     */
    @Expose
    @SerializedName("overriddenDetails")
    private OverriddenDetailRequest overriddenDetails;

    @Expose
    @SerializedName("siteApplianceUUID")
    private String siteApplianceUUID;

    @Expose
    @SerializedName("licensePlate")
    private String licensePlate;

    public siteApplianceRequest(String alias, String id, String type, OverriddenDetailRequest overriddenDetails, String siteApplianceUUID, String licensePlate) {
        this.alias = alias;
        this.id = id;
        this.type = type;
        this.overriddenDetails = overriddenDetails;
        this.siteApplianceUUID = siteApplianceUUID;
        this.licensePlate = licensePlate;
    }

    /**
     * Values the user changed from the catalogue model.
     */
    public static class OverriddenDetailRequest {

        /**
         * Boxed, so it can be left unset rather than sent as 0.
         */
        @Expose
        @SerializedName("energyDistance")
        private Float energyDistance;

        public OverriddenDetailRequest(Float energyDistance) {
            this.energyDistance = energyDistance;
        }
    }
}
