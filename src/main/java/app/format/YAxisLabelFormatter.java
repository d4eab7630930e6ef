/*
 * Turns a y-axis value into a short label after dividing it by a scale factor derived from the
 * axis maximum. A zero result shows the optional zero label, results below 10 keep at most one
 * decimal, and larger results show as whole numbers.
 */
package app.format;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.evnelio.common.utils.EnergyFormatter;

import java.text.NumberFormat;

import core.AppContextHolder;
import app.dashboard.charts3.LocaleProvider;

public class YAxisLabelFormatter extends ValueFormatter {
    private NumberFormat numberFormat;
    private String zeroLabel;

    public void setZeroLabel(String zeroLabel) {
        this.zeroLabel = zeroLabel;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
            numberFormat.setMaximumFractionDigits(1);
        }
        float yLabelRelative = value / EnergyFormatter.getScaleFactor(axis.getAxisMaximum(), false);
        // Scaled values above 100 are also blank, so for example 150 produces no label.
        if (yLabelRelative < 0 || yLabelRelative > 100) {
            return "";
        }
        if (yLabelRelative == 0) {
            return zeroLabel != null ? zeroLabel : "";
        }
        if (yLabelRelative < 10) {
            return numberFormat.format((double) yLabelRelative);
        }
        // The int cast truncates rather than rounds, so 12.6 becomes "12".
        return String.valueOf((int) yLabelRelative);
    }
}
