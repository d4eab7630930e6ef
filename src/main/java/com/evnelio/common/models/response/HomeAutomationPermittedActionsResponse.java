/*
 * Gson maps a reply with a status, a list of permission strings and lists of error and warning
 * messages into this read-only holder; only Gson sets the fields.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomeAutomationPermittedActionsResponse {

    @Expose
    @SerializedName(value = "errorMessages")
    private List<Object> errorMessages = null;

    /**
     * This stays null when the reply has no "permissions" key, so callers must check for null
     * before iterating.
     */
    @Expose
    @SerializedName(value = "permissions")
    private ArrayList<String> permissions = null;

    @Expose
    @SerializedName(value = "status")
    private String status;

    @Expose
    @SerializedName(value = "warningMessages")
    private List<Object> warningMessages = null;

    /**
     * Error and warning elements are untyped Objects, so each one is whatever raw value Gson built
     * from the JSON.
     */
    public List<Object> getErrorMessages() {
        return errorMessages;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public String getStatus() {
        return status;
    }

    public List<Object> getWarningMessages() {
        return warningMessages;
    }
}
