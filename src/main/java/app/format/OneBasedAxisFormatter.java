/*
 * Looks up axis labels from a string list shifted by one position, so x=0 shows the entry at index
 * 1, and shows any label reading exactly "0" as blank.
 */
package app.format;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.Collection;

/**
 * Adds +1 index for axis labels.
 */
public class OneBasedAxisFormatter extends IndexAxisValueFormatter {

    public OneBasedAxisFormatter(Collection<String> xAxisValues) {
        // A null collection leaves the label list unset.
        if (xAxisValues != null) {
            setValues(xAxisValues.toArray(new String[xAxisValues.size()]));
        }
    }

    @Override
    public String getFormattedValue(float xLabel) {
        String label = super.getFormattedValue(((int) xLabel) + 1);
        if (label.equals("0")) {
            label = "";
        }
        return label;
    }
}
