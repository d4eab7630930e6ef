/*
 * One debugger intercept rule: a key, an on switch and the canned responses for that key, all set
 * once by the constructor.
 */
package com.evnelio.common.models.norvoMex;

import java.util.ArrayList;

/**
 * The canned responses the API debugger serves for a request key, and whether that is on.
 */
public class InterceptAction {

    private String key;

    private boolean enabled;

    private ArrayList<ResponseObjectWrapper> responses;

    public InterceptAction(String key, boolean enabled, ArrayList<ResponseObjectWrapper> responses) {
        this.key = key;
        this.enabled = enabled;
        this.responses = responses;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns the same list the constructor got, so a caller that changes it changes this action.
     */
    public ArrayList<ResponseObjectWrapper> getResponses() {
        return responses;
    }
}
