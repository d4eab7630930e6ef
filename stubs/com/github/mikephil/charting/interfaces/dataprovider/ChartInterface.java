// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.interfaces.dataprovider;

import android.graphics.RectF;

import com.github.mikephil.charting.data.ChartData;

/** What renderers and highlighters read from a chart. */
public interface ChartInterface {

    ChartData getData();

    RectF getContentRect();

    int getWidth();

    int getHeight();

    /** Largest distance (pixels) between a touch and a value for the value to be highlighted. */
    float getMaxHighlightDistance();
}
