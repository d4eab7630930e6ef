/*
 * Gson fills id from the "id" key, next to the fields inherited from HAValidationResult; getId
 * returns null when the key is absent.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.HAValidationResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateScenarioResponse extends HAValidationResult {

    @SerializedName("id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
