/*
 * Only holds the enum of history ranges: week, month and year.
 */
package com.evnelio.common.models.selreRo;

/**
 * Charging-history constants; the time unit's name() is sent as the timeRange query value.
 */
public class ChargingHistory {

    public enum ChargingHistoryTimeUnit {
        WEEK, MONTH, YEAR
    }
}
