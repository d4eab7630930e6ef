// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    /** Bar width in x units. */
    private float barWidth = 0.85f;

    public BarData() {
        super();
    }

    public BarData(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Width of one group: every data set's bar plus its bar space, plus the group space. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Places the bars of equal entry index side by side: group i starts at fromX + i * group width,
     * and inside it data set k's bar is centred at groupSpace/2 + k * (barWidth + barSpace) +
     * (barWidth + barSpace)/2. Entry x values are changed.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // No check on the set count; MPAndroidChart's groupBars throws a RuntimeException when
        // fewer than two data sets are held.
        int maxEntryCount = 0;
        for (IBarDataSet set : mDataSets) {
            maxEntryCount = Math.max(maxEntryCount, set.getEntryCount());
        }
        float interval = getGroupWidth(groupSpace, barSpace);
        float slot = barWidth + barSpace;
        for (int i = 0; i < maxEntryCount; i++) {
            float start = fromX + i * interval;
            for (int k = 0; k < mDataSets.size(); k++) {
                IBarDataSet set = mDataSets.get(k);
                if (i < set.getEntryCount()) {
                    BarEntry entry = set.getEntryForIndex(i);
                    if (entry != null) {
                        entry.setX(start + groupSpace / 2f + k * slot + slot / 2f);
                    }
                }
            }
        }
        notifyDataChanged();
    }
}
