package com.evnelio.homeautomation.models.response;

import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.HAValidationResult;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.ArrayList;

public class BillingAccountsResponse extends HAValidationResult {

    @a
    @c_2("billingAccounts")
    private ArrayList<BillingAccount> billingAccounts;

    /**
     * Returns the stored list itself and may return null; no setter is declared in this class.
     */
    public ArrayList<BillingAccount> getBillingAccounts() {
        return billingAccounts;
    }
}
