// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {

    boolean isStacked();

    /** Values per stacked bar (1 when not stacked). */
    int getStackSize();

    int getBarShadowColor();

    int getBarBorderColor();

    float getBarBorderWidth();

    int getHighLightAlpha();
}
