/*
 * Simple XML counterpart of the JSON overview model of the same name in the fieldOverview package;
 * strict = false skips elements it does not map.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.SolarField;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The site overview from field/{siteId}/fieldOverview (XML): the site with its current power (W)
 * and today's energy (Wh).
 */
@Root(name = "fieldOverview", strict = false)
public class FieldOverviewResponse {

    @Element(name = "solarField", required = false)
    private SolarField solarField;

    /**
     * Primitive floats, so a missing power or energy reads as 0 rather than null.
     */
    @Element(name = "currentPower", required = false)
    private float currentPower;

    @Element(name = "lastDayEnergy", required = false)
    private float lastDayEnergy;

    public FieldOverviewResponse() {
    }

    public SolarField getSolarField() {
        return solarField;
    }

    public float getCurrentPower() {
        return currentPower;
    }

    public float getLastDayEnergy() {
        return lastDayEnergy;
    }
}
