/*
 * Holds one period's total and turns the period's start time into a short chart label chosen by a
 * time-period code.
 */
package com.evnelio.common.models.selreRo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The total of one period; temporalUnit is the period start in epoch milliseconds.
 */
public class AppliancePeriodicStatistics {

    @Expose
    @SerializedName("temporalUnit")
    private long temporalUnit;

    @Expose
    @SerializedName("totalValue")
    private float totalValue;

    public float getTotalValue() {
        return totalValue;
    }

    /**
     * The chart label of this period for the given EnergySpanInfo time period: the upper-cased
     * short weekday for a week (1), the day of month for a month (2), the month number 1-12 for a
     * year (3).
     */
    public String getTemporalUnitAsString(int timePeriod) {
        // Calendar.getInstance uses the device's default time zone, so the same timestamp can fall
        // on a different day or month on another device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(temporalUnit);
        switch (timePeriod) {
            case 1:
                // The weekday name follows the device's default locale; for example, in English
                // "Mon" becomes "MON".
                return new SimpleDateFormat("EEE").format(calendar.getTime()).toUpperCase();
            case 2:
                return Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
            case 3:
                // Calendar months count from 0, so January yields "1" and December "12".
                return Integer.toString(calendar.get(Calendar.MONTH) + 1);
            default:
                // Any other code falls back to the raw millisecond value as text.
                return Long.toString(temporalUnit);
        }
    }
}
