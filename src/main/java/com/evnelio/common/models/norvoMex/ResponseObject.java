/*
 * Plain holder of a canned HTTP response. Only the body can be set after creation; the other
 * fields have no setters.
 */
package com.evnelio.common.models.norvoMex;

/**
 * A canned HTTP response: status code, message, content type and body.
 */
public class ResponseObject {

    private int returnCode;

    private String message;

    private String type;

    private String responseBodyString;

    public int getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    /**
     * Declares Exception although it only returns the stored body, so callers must catch or
     * rethrow it. The body is null until setResponseBodyString is called.
     */
    public String getResponse() throws Exception {
        return responseBodyString;
    }

    public void setResponseBodyString(String responseBodyString) {
        this.responseBodyString = responseBodyString;
    }
}
