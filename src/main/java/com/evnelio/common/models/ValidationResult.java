/*
 * Carries the outcome of a server-side validation: a status string plus lists of error, warning
 * and info messages, filled in by Gson through the serialized names. The three RESULT_ constants
 * hold the status words "Failed", "Passed" and "Warning". Nothing here compares them with status.
 * getLocalizedErrorDescription turns the error entries into one displayable text by asking each
 * ValidationResultEntry for its translated message.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class ValidationResult {
    public static final String RESULT_FAILED = "Failed";
    public static final String RESULT_PASSED = "Passed";
    public static final String RESULT_WARNING = "Warning";
    @Expose
    @SerializedName("errorMessages")
    private List<ValidationResultEntry> errorMessages;
    @Expose
    @SerializedName("infoMessages")
    private List<String> infoMessages;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("warningMessages")
    private List<ValidationResultEntry> warningMessages;

    public List<ValidationResultEntry> getErrorMessages() {
        return this.errorMessages;
    }

    public List<String> getInfoMessages() {
        return this.infoMessages;
    }

    /**
     * Appends each error's localized message followed by a newline. For example, entries that
     * translate to "A" and "B" give "A\nB\n". A null or empty error list gives the empty string,
     * and the warning and info lists are ignored.
     */
    public String getLocalizedErrorDescription() {
        String errorDescription = "";
        if (getErrorMessages() != null) {
            for (ValidationResultEntry validationResultEntry : getErrorMessages()) {
                errorDescription = errorDescription + validationResultEntry.getLocalizedMessage() + "\n";
            }
        }
        return errorDescription;
    }

    public String getStatus() {
        return this.status;
    }

    public List<ValidationResultEntry> getWarningMessages() {
        return this.warningMessages;
    }

    public void setErrorMessages(List<ValidationResultEntry> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public void setInfoMessages(List<String> infoMessages) {
        this.infoMessages = infoMessages;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWarningMessages(List<ValidationResultEntry> warningMessages) {
        this.warningMessages = warningMessages;
    }
}
