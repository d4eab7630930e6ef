/*
 * Gson reads the "scenarios" array into this response, next to the validation result fields
 * inherited from HAValidationResult.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.Scenario;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ScenariosResponse extends HAValidationResult {

    @Expose
    @SerializedName("scenarios")
    private ArrayList<Scenario> scenarios;

    public ArrayList<Scenario> getScenarios() {
        return scenarios;
    }
}
