// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/** A line chart. */
public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    /**
     * Only two constructors here; the library's LineChart also has one that takes a defStyle int.
     */
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
        setHighlighter(new ChartHighlighter<LineDataProvider>(this));
    }

    @Override
    public LineData getLineData() {
        return mData;
    }
}
