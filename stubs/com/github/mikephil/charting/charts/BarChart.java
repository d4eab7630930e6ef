// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.highlight.BarHighlighter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;

/** A bar chart: the x range covers the whole width of the first and last bar. */
public class BarChart extends BarLineChartBase<BarData> implements BarDataProvider {

    protected boolean mHighlightFullBarEnabled;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mHighlightFullBarEnabled = false;
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        setHighlighter(new BarHighlighter(this));
    }

    @Override
    protected void calcMinMax() {
        if (mData == null) {
            return;
        }
        if (mData.getEntryCount() == 0) {
            super.calcMinMax();
            return;
        }
        // The x range always widens by half a bar width on each side. In the library this happens
        // only after setFitBars(true); otherwise its range runs from the first bar's x to the last
        // bar's x.
        float half = mData.getBarWidth() / 2f;
        mXAxis.calculate(mData.getXMin() - half, mData.getXMax() + half);
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    /** Groups the bars of the data sets (see BarData.groupBars) and re-reads the data. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getBarData() == null) {
            throw new RuntimeException("You need to set data for the chart before grouping bars.");
        }
        getBarData().groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    public boolean isHighlightFullBarEnabled() {
        return mHighlightFullBarEnabled;
    }
}
