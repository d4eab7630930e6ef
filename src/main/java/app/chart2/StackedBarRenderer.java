/*
 * Overrides two steps of MPAndroidChart's BarChartRenderer: drawing a data set and drawing
 * highlights. Both ask the shared StackedBarHighlighter for each stacked entry's value ranges, so
 * a highlight box always covers the same range as the bar drawn for that segment. Plain data sets
 * go to the library code untouched.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.chart.StackedBarHighlighter;

/**
 * Draws the values of a stacked entry as overlapping bars that all start at the axis, the ranges
 * StackedBarHighlighter gives them (for the dashboard's [selfConsumption, consumption] bar the
 * self-consumed part is drawn over the consumption it belongs to). The last value is drawn first,
 * so the first one lies on top. Bars of plain entries are drawn as usual.
 */
public class StackedBarRenderer extends BarChartRenderer {

    /**
     * The same highlighter the chart uses for touches, so hit-testing and drawing work from one
     * set of ranges.
     */
    private final StackedBarHighlighter highlighter;
    /**
     * One rectangle reused for every segment, so no objects are allocated while drawing.
     */
    private final RectF segmentRect = new RectF();

    public StackedBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler,
                              StackedBarHighlighter highlighter) {
        super(chart, animator, viewPortHandler);
        this.highlighter = highlighter;
    }

    @Override
    protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index) {
        if (!dataSet.isStacked()) {
            super.drawDataSet(canvas, dataSet, index);
            return;
        }
        Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        // Half width in value units: a bar width of 0.8 at x = 3 spans 2.6 to 3.4.
        float barWidthHalf = mChart.getBarData().getBarWidth() / 2f;

        // Comparing with count times phaseX draws a growing share of entries during the x
        // animation; for example, 10 entries at phase 0.5 draws indices 0 to 4.
        for (int i = 0; i < dataSet.getEntryCount() * mAnimator.getPhaseX(); i++) {
            BarEntry entry = dataSet.getEntryForIndex(i);
            Range[] ranges = highlighter.getStackedRanges(entry);
            // An entry for which the highlighter gives no ranges is not drawn.
            if (ranges == null) {
                continue;
            }
            // Drawn back to front: with ranges 0..2 and 0..5, the 0..5 bar is painted first and
            // the 0..2 bar over it, so the first value stays visible.
            for (int s = ranges.length - 1; s >= 0; s--) {
                // Scaling by phaseY makes the bars grow from the axis during the y animation; top
                // takes the range's "to" and bottom its "from".
                segmentRect.set(entry.getX() - barWidthHalf, ranges[s].to * phaseY,
                        entry.getX() + barWidthHalf, ranges[s].from * phaseY);
                transformer.rectValueToPixel(segmentRect);
                // A segment off the left edge is skipped, and drawing goes on with the next one.
                if (!mViewPortHandler.isInBoundsLeft(segmentRect.right)) {
                    continue;
                }
                // The first segment past the right edge ends the whole data set, which relies on
                // entries coming in increasing x, as the library keeps them.
                if (!mViewPortHandler.isInBoundsRight(segmentRect.left)) {
                    return;
                }
                mRenderPaint.setColor(dataSet.getColor(s));
                // Pixel y grows downward, so after the transform top and bottom may be swapped;
                // min and max give a well-formed rect either way.
                canvas.drawRect(Math.min(segmentRect.left, segmentRect.right), Math.min(segmentRect.top, segmentRect.bottom),
                        Math.max(segmentRect.left, segmentRect.right), Math.max(segmentRect.top, segmentRect.bottom), mRenderPaint);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas canvas, Highlight[] highlights) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        // For each highlight, the box covers the touched segment's range when a segment was hit,
        // and otherwise the whole bar from zero.
        for (Highlight highlight : highlights) {
            IBarDataSet dataSet = barData.getDataSetByIndex(highlight.getDataSetIndex());
            if (dataSet == null || !dataSet.isHighlightEnabled()) {
                continue;
            }
            BarEntry entry = dataSet.getEntryForXValue(highlight.getX(), highlight.getY());
            // Library check that the entry lies within the part of the x range the animation has
            // revealed.
            if (!isInBoundsX(entry, dataSet)) {
                continue;
            }
            Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
            mHighlightPaint.setColor(dataSet.getHighLightColor());
            mHighlightPaint.setAlpha(dataSet.getHighLightAlpha());
            float from;
            float to;
            // A stack index of -1, or a plain entry, highlights the whole bar.
            if (highlight.getStackIndex() >= 0 && entry.isStacked()) {
                Range range = highlighter.getStackedRanges(entry)[highlight.getStackIndex()];
                from = range.from;
                to = range.to;
            } else {
                from = 0f;
                to = entry.getY();
            }
            // The library's prepareBarHighlight fills mBarRect and converts it to pixels with the
            // y phase, so the box follows the animated bar.
            prepareBarHighlight(entry.getX(), to, from, barData.getBarWidth() / 2f, transformer);
            // Stores the rect's draw position on the highlight, where a marker view reads it.
            setHighlightDrawPos(highlight, mBarRect);
            canvas.drawRect(mBarRect, mHighlightPaint);
        }
    }
}
