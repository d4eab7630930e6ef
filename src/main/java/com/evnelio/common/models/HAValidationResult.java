/*
 * Result of a validation, holding a status string and three lists of message entries that can be
 * read from JSON. getLocalizedErrorDescription turns the error list into one translated text, with
 * each message ended by a newline.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.simpleframework.xml.Root;

/**
 * The Simple XML framework reads this type without failing on elements that have no matching
 * field.
 */
@Root(strict = false)
public class HAValidationResult {

    /**
     * The status values this class names; getStatus returns whatever text the JSON held, and
     * nothing here checks it against these three.
     */
    public static final String RESULT_PASSED = "Passed";
    public static final String RESULT_WARNING = "Warning";
    public static final String RESULT_FAILED = "Failed";

    @Expose
    @SerializedName("errorMessages")
    private List<HAValidationResultEntry> errorMessages;

    @Expose
    @SerializedName("infoMessages")
    private List<HAValidationResultEntry> infoMessages;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("warningMessages")
    private List<HAValidationResultEntry> warningMessages;

    public List<HAValidationResultEntry> getErrorMessages() {
        return errorMessages;
    }

    public List<HAValidationResultEntry> getInfoMessages() {
        return infoMessages;
    }

    /**
     * Appends each error's translated text followed by a newline. Two errors that translate to "A"
     * and "B" give "A\nB\n". A null or empty list gives an empty string, and the info and warning
     * lists are ignored.
     */
    public String getLocalizedErrorDescription() {
        String errorDescription = "";
        if(getErrorMessages() != null){
            for(HAValidationResultEntry entry : getErrorMessages()){
                errorDescription += entry.getLocalizedMessage() + "\n";
            }
        }

        return errorDescription;
    }

    public String getStatus() {
        return status;
    }

    public List<HAValidationResultEntry> getWarningMessages() {
        return warningMessages;
    }

    public void setErrorMessages(List<HAValidationResultEntry> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public void setInfoMessages(List<HAValidationResultEntry> infoMessages) {
        this.infoMessages = infoMessages;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWarningMessages(List<HAValidationResultEntry> warningMessages) {
        this.warningMessages = warningMessages;
    }
}
