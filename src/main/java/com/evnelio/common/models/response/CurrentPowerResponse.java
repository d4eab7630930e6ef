/*
 * Simple XML model that reads the currentPower element of a currentPower root; strict = false
 * ignores all other elements.
 */
package com.evnelio.common.models.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The site's current power in W.
 */
@Root(name = "currentPower", strict = false)
public class CurrentPowerResponse {

    /**
     * Not required, so a missing element leaves 0.
     */
    @Element(name = "currentPower", required = false)
    private float currentPower;

    public CurrentPowerResponse() {
    }

    public float getCurrentPower() {
        return currentPower;
    }
}
