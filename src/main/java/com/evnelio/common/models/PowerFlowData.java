/*
 * Serves only as a namespace for two enums; the class has no fields or methods.
 */
package com.evnelio.common.models;

/**
 * Power-flow constants: the site's load type (its toString() is what the load-type call returns)
 * and the time of day that picks the weather/power-flow artwork.
 */
public class PowerFlowData {

    public enum LoadType {
        Residential, Commercial
    }

    /**
     * valueOf needs this exact mixed-case spelling.
     */
    public enum TimeMode {
        Morning, Noon, Afternoon, Night
    }
}
