// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;

/**
 * Finds the value under a touch: the x value at the touch, then in every visible, highlightable
 * data set the entry closest to it; of those the one nearest to the touch (in pixels) wins, if it
 * is within the chart's maximum highlight distance.
 */
public class ChartHighlighter<T extends BarLineScatterCandleBubbleDataProvider> implements IHighlighter {

    protected T mChart;

    public ChartHighlighter(T chart) {
        this.mChart = chart;
    }

    @Override
    public Highlight getHighlight(float x, float y) {
        MPPointD pos = getValsForTouch(x, y);
        float xVal = (float) pos.x;
        MPPointD.recycleInstance(pos);
        return getHighlightForX(xVal, x, y);
    }

    /** The chart values (x, y on the left axis) at pixel (x, y). */
    protected MPPointD getValsForTouch(float x, float y) {
        return mChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(x, y);
    }

    protected Highlight getHighlightForX(float xVal, float x, float y) {
        ChartData<?> data = mChart.getData();
        if (data == null) {
            return null;
        }
        Highlight closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<?> set = data.getDataSetByIndex(i);
            if (set == null || !set.isVisible() || !set.isHighlightEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            Entry e = set.getEntryForXValue(xVal, Float.NaN);
            if (e == null) {
                continue;
            }
            MPPointD px = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY());
            Highlight h = new Highlight(e.getX(), e.getY(), (float) px.x, (float) px.y, i, set.getAxisDependency());
            float distance = (float) Math.hypot(x - px.x, y - px.y);
            // entries at the touched x win over entries elsewhere; then the nearest in pixels
            float xDistance = Math.abs(e.getX() - xVal);
            // MPAndroidChart ranks by pixel distance alone, after keeping only the values on the y
            // axis nearest the touch.
            if (closest == null || xDistance < Math.abs(closest.getX() - xVal) - 1e-4f
                    || (Math.abs(xDistance - Math.abs(closest.getX() - xVal)) <= 1e-4f && distance < closestDistance)) {
                closest = h;
                closestDistance = distance;
            }
        }
        // Only the horizontal pixel gap is checked here, while MPAndroidChart rejects a value
        // whose straight-line distance to the touch exceeds the maximum.
        if (closest != null && Math.abs(closest.getXPx() - x) > mChart.getMaxHighlightDistance()) {
            return null;
        }
        return closest;
    }
}
