// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Turns values into label texts. Axis labels go through getAxisLabel, drawn values through
 * getFormattedValue; both end in getFormattedValue, which by default prints the value with one
 * decimal.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        // Rounds to one decimal, so 2.25 prints "2.3", while MPAndroidChart's default prints
        // String.valueOf(value).
        return formatDecimal(value, 1);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    /** value rounded half-up to the given number of decimals, without grouping. */
    public static String formatDecimal(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        BigDecimal bd = new BigDecimal(Float.toString(value)).setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
        return bd.toPlainString();
    }
}
