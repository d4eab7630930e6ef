/*
 * Gson reads the "billingAccounts" array into this response, next to the validation result fields
 * inherited from HAValidationResult.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.HAValidationResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BillingAccountsResponse extends HAValidationResult {

    @Expose
    @SerializedName("billingAccounts")
    private ArrayList<BillingAccount> billingAccounts;

    public ArrayList<BillingAccount> getBillingAccounts() {
        return billingAccounts;
    }
}
