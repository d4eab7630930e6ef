/*
 * Simple XML model of a solarSite element. strict = false ignores unknown children and every field
 * is optional, so missing elements leave the strings and location null and the peak power 0.
 */
package com.evnelio.common.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Site details from site/{siteId}/details (XML); peak power in kWp.
 */
@Root(name = "solarSite", strict = false)
public class SolarSite {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "peakPower", required = false)
    private float peakPower;

    @Element(name = "fieldImageUrl", required = false)
    private String fieldImageUrl;

    @Element(name = "location", required = false)
    private Location location;

    /**
     * Simple XML creates instances through this constructor.
     */
    public SolarSite() {
    }

    public String getName() {
        return name;
    }

    public float getPeakPower() {
        return peakPower;
    }

    public String getFieldImageUrl() {
        return fieldImageUrl;
    }

    public Location getLocation() {
        return location;
    }
}
