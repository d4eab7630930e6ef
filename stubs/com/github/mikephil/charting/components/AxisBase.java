// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its range (mAxisMinimum..mAxisMaximum, from the data unless set), its label values
 * (mEntries, about labelCount of them on a step that is a multiple of the granularity) and how it
 * is drawn.
 */
public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter mAxisValueFormatter;
    private int gridColor = Color.GRAY;
    private float gridLineWidth = 1f;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected boolean mCenterAxisLabels = false;
    private int labelCount = 6;
    private boolean forceLabels = false;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mSpaceMin = 0f;
    protected float mSpaceMax = 0f;

    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    public float mAxisRange = 0f;

    /** Values at which labels (and grid lines) are drawn. */
    public float[] mEntries = new float[0];
    /** Label positions when labels are centred between the steps. */
    public float[] mCenteredEntries = new float[0];
    public int mEntryCount;
    public int mDecimals;

    public ValueFormatter getValueFormatter() {
        return mAxisValueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    /** The label text for entry index i (through the value formatter, or a plain number). */
    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) {
            return "";
        }
        // Centred labels take their text from the shifted value here; the library's renderer only
        // shifts the label position and formats the mEntries value.
        float value = mCenterAxisLabels && index < mCenteredEntries.length ? mCenteredEntries[index] : mEntries[index];
        if (mAxisValueFormatter != null) {
            String s = mAxisValueFormatter.getAxisLabel(value, this);
            return s == null ? "" : s;
        }
        return ValueFormatter.formatDecimal(value, mDecimals);
    }

    /** The longest label text (for measuring the space labels need). */
    public String getLongestLabel() {
        String longest = "";
        for (int i = 0; i < mEntries.length; i++) {
            String text = getFormattedLabel(i);
            if (text.length() > longest.length()) {
                longest = text;
            }
        }
        return longest;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(float widthDp) {
        // Stored as given in dp, unlike the library's axis, which converts the width to pixels
        // when it is set.
        gridLineWidth = widthDp;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisLineWidth(float widthDp) {
        // Kept in dp here as well; the library converts this width to pixels too.
        axisLineWidth = widthDp;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    /** Number of labels, clamped to [2, 25]. */
    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = false;
    }

    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        forceLabels = force;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void resetAxisMaximum() {
        mCustomAxisMax = false;
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public void setSpaceMin(float space) {
        mSpaceMin = space;
    }

    /** Sets the range from the data's minimum and maximum (custom limits win). */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : (dataMin - mSpaceMin);
        float max = mCustomAxisMax ? mAxisMaximum : (dataMax + mSpaceMax);
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
    }

    /**
     * Computes the label values between min and max: about labelCount steps, each a "round" number
     * (1, 2, 2.5, 5 times a power of ten), made a multiple of the granularity when that is on. With forced
     * labels, exactly labelCount evenly spaced values from min to max.
     */
    public void computeAxisValues(float min, float max) {
        int count = labelCount;
        double range = Math.abs(max - min);
        if (count <= 0 || range <= 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            mEntries = new float[0];
            mCenteredEntries = new float[0];
            mEntryCount = 0;
            return;
        }
        double interval;
        if (forceLabels) {
            interval = range / (count - 1);
            mEntries = new float[count];
            for (int i = 0; i < count; i++) {
                mEntries[i] = (float) (min + i * interval);
            }
        } else {
            double raw = range / count;
            // The library's axis renderer instead rounds the raw step to one significant digit,
            // turns a leading digit above 5 into the next power of ten, and raises the step to the
            // granularity only when it is smaller, so a raw step of 3.3 gives 3 there but 5 here.
            interval = roundInterval(raw);
            if (mGranularityEnabled && mGranularity > 0) {
                // a whole multiple of the granularity
                interval = Math.max(mGranularity, Math.ceil(interval / mGranularity - 1e-9) * mGranularity);
            }
            double first = interval == 0 ? 0 : Math.ceil(min / interval) * interval;
            if (mCenterAxisLabels) {
                first -= interval;
            }
            double last = interval == 0 ? 0 : Math.floor(max / interval) * interval;
            int n = 0;
            if (interval != 0) {
                for (double f = first; f <= last + interval * 1e-6; f += interval) {
                    n++;
                }
            }
            mEntries = new float[n];
            double f = first;
            for (int i = 0; i < n; i++, f += interval) {
                mEntries[i] = (float) (f == 0.0 ? 0.0 : f);
            }
        }
        mEntryCount = mEntries.length;
        mDecimals = 0;
        if (interval > 0 && interval < 1) {
            // The library counts decimals as ceil(-log10(interval)), so a 0.25 step gets 1 decimal
            // there but 2 here.
            mDecimals = Math.max(0, new java.math.BigDecimal(Double.toString(interval)).stripTrailingZeros().scale());
        }
        // centred labels sit half a step (half a granularity step when that is on) past their value
        double half = (mGranularityEnabled && mGranularity > 0 ? Math.min(interval, mGranularity) : interval) / 2.0;
        // The library shifts centred labels by half the step, with no granularity limit.
        mCenteredEntries = new float[mEntries.length];
        for (int i = 0; i < mEntries.length; i++) {
            mCenteredEntries[i] = mEntries[i] + (float) half;
        }
    }

    private static double roundInterval(double raw) {
        if (raw <= 0) {
            return 0;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        if (residual > 5) {
            return 10 * magnitude;
        } else if (residual > 2.5) {
            return 5 * magnitude;
        } else if (residual > 2) {
            return 2.5 * magnitude;
        } else if (residual > 1) {
            return 2 * magnitude;
        }
        return magnitude;
    }
}
