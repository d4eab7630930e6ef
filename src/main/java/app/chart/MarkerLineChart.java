/*
 * Line chart that installs HighlightLineRenderer as its renderer. Before any markers are drawn, it
 * checks that every current highlight still points at a data set that exists, so a stale highlight
 * index never reaches the marker code.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;

import app.chart2.HighlightLineRenderer;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;

public class MarkerLineChart extends LineChart {

    public MarkerLineChart(Context context) {
        super(context);
    }

    // Skips drawing markers when any highlighted data set index no longer exists.
    @Override
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !isDrawMarkersEnabled() || !valuesToHighlight()) return;

        // Each highlight's data set index is resolved against the current LineData, and the loop
        // stops on the first one that cannot be found.
        for (int i = 0; i < mIndicesToHighlight.length; i++) {
            Highlight highlight = mIndicesToHighlight[i];
            ILineDataSet set = ((LineData) mData).getDataSetByIndex(highlight.getDataSetIndex());
            // A single missing set returns from the whole method, so the highlights that are still
            // valid get no markers in that frame either.
            if (set == null) return;
        }

        super.drawMarkers(canvas);
    }

    @Override
    public ChartTouchListener getOnTouchListener() {
        return super.getOnTouchListener();
    }

    @Override
    protected void init() {
        super.init();

        // Must run after super.init(), because LineChart.init() creates its default renderer
        // there. Assigning the renderer before that call would have it overwritten.
        mRenderer = new HighlightLineRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
