/*
 * Adds the appliance list to the fields of HAValidationResult; appliances is null when the
 * response omits it.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppliancesResponse extends HAValidationResult {

    @Expose
    @SerializedName("appliances")
    private List<Appliance> appliances;

    public List<Appliance> getAppliances() {
        return appliances;
    }
}
