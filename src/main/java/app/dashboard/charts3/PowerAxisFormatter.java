/*
 * Formats Y axis labels to one decimal place in the translation locale, after dividing each value
 * by the scale factor EnergyFormatter picks for the axis maximum.
 */
package app.dashboard.charts3;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.evnelio.common.utils.EnergyFormatter;

public class PowerAxisFormatter extends ValueFormatter {

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        return String.format(TranslationManager.getInstance().getLocale(), "%.1f",
                value / EnergyFormatter.getScaleFactor(axis.getAxisMaximum(), false));
    }
}
