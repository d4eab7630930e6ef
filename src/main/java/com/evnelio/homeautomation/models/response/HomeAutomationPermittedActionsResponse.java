package com.evnelio.homeautomation.models.response;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission and message lists start as null rather than empty; check for null before
 * iterating or calling contains on permissions.
 */
public class HomeAutomationPermittedActionsResponse {

    @a
    @c_2(value = "errorMessages")
    private List<Object> errorMessages = null;

    @a
    @c_2(value = "permissions")
    private ArrayList<String> permissions = null;

    @a
    @c_2(value = "status")
    private String status;

    @a
    @c_2(value = "warningMessages")
    private List<Object> warningMessages = null;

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
