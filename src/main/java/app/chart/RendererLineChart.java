/*
 * Line chart whose only change is to draw with CustomLineRenderer. The renderer is set after
 * super.init() so it replaces the one LineChart creates there.
 */
package app.chart;

import android.content.Context;

import app.chart2.CustomLineRenderer;

import com.github.mikephil.charting.charts.LineChart;

public class RendererLineChart extends LineChart {
    public RendererLineChart(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        mRenderer = new CustomLineRenderer(this, mAnimator, mViewPortHandler);
    }
}
