/*
 * Pairs a canned response with its name and group. There are no setters, so callers can only read
 * the three fields.
 */
package com.evnelio.common.models.norvoMex;

/**
 * A named canned response of a group (its body lives under NorvoMex/group/name/data).
 */
public class ResponseObjectWrapper {

    private String name;

    private String groupName;

    private ResponseObject responseObject;

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public ResponseObject getResponseObject() {
        return responseObject;
    }
}
