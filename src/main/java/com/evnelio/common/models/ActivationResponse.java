/*
 * Gson sets status from the response; it stays null when the field is absent, and there is no
 * setter.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of a registration or activation call; status is e.g. "PASSED".
 */
public class ActivationResponse {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
