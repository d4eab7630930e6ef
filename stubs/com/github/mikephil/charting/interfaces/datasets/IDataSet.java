// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/** A labelled list of entries sorted by x, with its colours and drawing options. */
public interface IDataSet<T extends Entry> {

    String getLabel();

    void setLabel(String label);

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The entry whose x is closest to xValue; among entries with that x, the one closest to closestToY. */
    T getEntryForXValue(float xValue, float closestToY);

    int getEntryIndex(T e);

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    void calcMinMax();

    YAxis.AxisDependency getAxisDependency();

    void setAxisDependency(YAxis.AxisDependency dependency);

    int getColor();

    /** The colour for the given index, repeating the colour list. */
    int getColor(int index);

    List<Integer> getColors();

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isHighlightEnabled();

    void setHighlightEnabled(boolean enabled);

    int getHighLightColor();

    boolean isDrawValuesEnabled();

    void setDrawValues(boolean enabled);

    ValueFormatter getValueFormatter();

    void setValueFormatter(ValueFormatter formatter);

    int getValueTextColor();

    void setValueTextColor(int color);

    float getValueTextSize();

    void setValueTextSize(float sizeDp);

    Typeface getValueTypeface();

    void setValueTypeface(Typeface typeface);
}
