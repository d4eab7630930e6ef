package com.evnelio.homeautomation.models.response;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.List;

/**
 * Both message lists start as null rather than empty, and no setters exist, so every getter here
 * may return null.
 */
public class ExpenseReportResponse {
    @a
    @c_2(value = "errorMessages")
    private List<Object> errorMessages = null;

    @a
    @c_2(value = "fileName")
    private String fileName;

    @a
    @c_2(value = "status")
    private String status;

    @a
    @c_2(value = "warningMessages")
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
