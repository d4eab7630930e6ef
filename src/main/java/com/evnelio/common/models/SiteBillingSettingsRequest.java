/*
 * Gson request body carrying a billing account UUID, a session-billing flag and a billing type,
 * all set once in the constructor. With no setters, the package-private fields can change
 * afterwards only through code in the same package.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SiteBillingSettingsRequest {

    @Expose
    @SerializedName("siteBillingAccountUUID")
    String siteBillingAccountUUID;

    @Expose
    @SerializedName("enabledSessionBilling")
    boolean enabledSessionBilling;


    @Expose
    @SerializedName("sessionBillingType")
    String sessionBillingType;

    public SiteBillingSettingsRequest(String siteBillingAccountUUID, boolean enabledSessionBilling, String sessionBillingType) {
        this.siteBillingAccountUUID = siteBillingAccountUUID;
        this.enabledSessionBilling = enabledSessionBilling;
        this.sessionBillingType = sessionBillingType;
    }
}
