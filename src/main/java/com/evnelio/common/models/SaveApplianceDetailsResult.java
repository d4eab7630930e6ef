/*
 * Gson response model that adds one exposed string, read from the JSON key "id", to what
 * HAValidationResult holds.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SaveApplianceDetailsResult extends HAValidationResult {

    @Expose
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
