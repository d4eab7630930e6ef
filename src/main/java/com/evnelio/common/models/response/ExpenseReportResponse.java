/*
 * Gson maps a reply with a status, a file name and lists of error and warning messages into this
 * read-only holder; with no setters, only Gson sets the fields.
 */
package com.evnelio.common.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExpenseReportResponse {
    /**
     * Both message lists start null and stay null when their key is absent. Their elements are
     * untyped, so Gson yields raw JSON values such as strings, numbers or maps.
     */
    @Expose
    @SerializedName(value = "errorMessages")
    private List<Object> errorMessages = null;

    @Expose
    @SerializedName(value = "fileName")
    private String fileName;

    @Expose
    @SerializedName(value = "status")
    private String status;

    @Expose
    @SerializedName(value = "warningMessages")
    private List<Object> warningMessages = null;

    public List<Object> getErrorMessages() {
        return errorMessages;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public List<Object> getWarningMessages() {
        return warningMessages;
    }
}
