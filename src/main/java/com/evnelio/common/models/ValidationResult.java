package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

import java.util.List;

import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple XML skip elements this class does not declare instead of failing.
 */
@Root(strict = false)
public class ValidationResult {
    public static final String RESULT_FAILED = "Failed";
    public static final String RESULT_PASSED = "Passed";
    public static final String RESULT_WARNING = "Warning";
    @a_2
    @c_2("errorMessages")
    private List<ValidationResultEntry> errorMessages;
    @a_2
    @c_2("infoMessages")
    private List<String> infoMessages;
    @a_2
    @c_2("status")
    private String status;
    @a_2
    @c_2("warningMessages")
    private List<ValidationResultEntry> warningMessages;

    public List<ValidationResultEntry> getErrorMessages() {
        return this.errorMessages;
    }

    public List<String> getInfoMessages() {
        return this.infoMessages;
    }

    /**
     * Joins each error's localized message, each followed by a newline. For example, two entries
     * "A" and "B" give "A\nB\n", with a trailing newline. A null or empty list gives "".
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
