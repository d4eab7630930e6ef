/*
 * Gson model of the terms-and-conditions answer; its fields have getters only, so their values
 * come from deserialisation.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The current terms-and-conditions version and its timestamp, as users/ackTnC takes them back.
 */
public class TermsAndConditionsResponse {

    @Expose
    @SerializedName("tcVersion")
    private String tcVersion;

    /**
     * Boxed Long, so a missing timestamp stays null; unboxing it without a check throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("tcVersionTS")
    private Long tcVersionTS;

    public String getTcVersion() {
        return tcVersion;
    }

    public Long getTcVersionTS() {
        return tcVersionTS;
    }
}
