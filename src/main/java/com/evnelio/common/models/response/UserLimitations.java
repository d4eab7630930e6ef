/*
 * Gson model with two public flags and no accessors. A missing key reads as false, so by default
 * no message is due.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Registration state of the user's account: whether the limited-account or pending-approval
 * message is due.
 */
public class UserLimitations {

    @Expose
    @SerializedName("shouldDisplayLimitedAccountMessage")
    public boolean shouldDisplayLimitedAccountMessage;

    @Expose
    @SerializedName("shouldDisplayPendingApprovalAccountMessage")
    public boolean shouldDisplayPendingApprovalAccountMessage;
}
