/*
 * Turns a raw y-axis value into a short label after dividing it by a scale factor that depends on
 * the axis maximum. Negative results are blank, and zero shows the optional zero label.
 */
package app.format;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.evnelio.common.utils.EnergyFormatter;

import java.text.NumberFormat;

import core.AppContextHolder;
import app.dashboard.charts3.LocaleProvider;

/**
 * Format axis labels in 0<x<10 with one decimal, and x>10 with no decimals.
 */
public class RoundedAxisLabelFormatter extends ValueFormatter {
    private NumberFormat numberFormat;
    private String zeroLabel;

    public void setZeroLabel(String zeroLabel) {
        this.zeroLabel = zeroLabel;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // The locale-aware format is built on the first call and then reused.
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
            numberFormat.setMaximumFractionDigits(1);
        }
        // All the thresholds below apply to this scaled value, not to the raw value.
        float yLabelRelative = value / EnergyFormatter.getScaleFactor(axis.getAxisMaximum(), false);

        if (yLabelRelative < 0) {
            return "";
        }
        if (yLabelRelative == 0) {
            return zeroLabel != null ? zeroLabel : "";
        }
        if (yLabelRelative < 10) {
            return numberFormat.format(yLabelRelative);
        }
        // Math.round is used here, so 12.6 becomes "13" and 12.4 becomes "12".
        return String.valueOf(Math.round(yLabelRelative));
    }
}
