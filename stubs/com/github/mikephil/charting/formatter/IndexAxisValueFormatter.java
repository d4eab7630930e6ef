// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.formatter;

import java.util.Collection;

/** Label = the string at index floor(value) of the given list (so a centred label x.5 names slot x); "" outside it. */
public class IndexAxisValueFormatter extends ValueFormatter {

    private String[] mValues = new String[0];
    private int mValueCount = 0;

    public IndexAxisValueFormatter() {
    }

    public IndexAxisValueFormatter(String[] values) {
        if (values != null) {
            setValues(values);
        }
    }

    public IndexAxisValueFormatter(Collection<String> values) {
        if (values != null) {
            setValues(values.toArray(new String[0]));
        }
    }

    @Override
    public String getFormattedValue(float value) {
        // Floors after adding 0.001, so 2.9995 names slot 3 and 2.5 names slot 2, while
        // MPAndroidChart gives "" for any value that is not whole.
        int index = (int) Math.floor(value + 0.001f);
        if (index < 0 || index >= mValueCount) {
            return "";
        }
        return mValues[index];
    }

    public String[] getValues() {
        return mValues;
    }

    public void setValues(String[] values) {
        if (values == null) {
            values = new String[0];
        }
        this.mValues = values;
        this.mValueCount = values.length;
    }
}
