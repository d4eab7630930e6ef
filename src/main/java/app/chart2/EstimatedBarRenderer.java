/*
 * Bar chart renderer that draws every data set labelled estimatedLabel (ignoring case) as small
 * filled triangular markers instead of bars, and hands all other data sets to BarChartRenderer.
 * drawDataSet and drawHighlighted size each marker as the bar's pixel width capped at 40 and
 * anchor it at the bar's top-left corner, and both rely on drawMarker for the shape. Highlights of
 * other data sets are painted as the filled mBarRect.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class EstimatedBarRenderer extends BarChartRenderer {
    /**
     * Public and static, so changing it switches the marker label for every instance at once;
     * matching ignores case, so a set labelled Estimated also gets markers.
     */
    public static String estimatedLabel = "estimated";

    public EstimatedBarRenderer(BarDataProvider barDataProvider, ChartAnimator chartAnimator, ViewPortHandler viewPortHandler) {
        super(barDataProvider, chartAnimator, viewPortHandler);
    }

    /**
     * Fills a triangle with its tip at (x, y) and its vertical base at x + size, spanning 1.5 ×
     * size: for size 40 the base runs from y - 30 to y + 30 at x + 40. The given paint is switched
     * to FILL and stays that way after the call, so mHighlightPaint keeps the FILL style for later
     * draws.
     */
    public void drawMarker(Canvas canvas, float size, float x, float y, Paint paint) {
        float halfHeight = size * 0.75f;
        Utils.convertDpToPixel(5.0f);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.reset();
        // The first three points outline the triangle; FILL closes that outline when painting.
        path.moveTo(x, y);
        path.lineTo(x + size, y + halfHeight);
        path.lineTo(size + x, y - halfHeight);
        path.moveTo(x + size, y - halfHeight);
        path.lineTo(size + x, y + halfHeight);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    /**
     * For the estimated set, fills the same pixel buffer the base renderer uses and paints one
     * marker per bar in place of a rectangle.
     */
    @Override
    protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int i) {
        if (!dataSet.getLabel().equalsIgnoreCase(estimatedLabel)) {
            super.drawDataSet(canvas, dataSet, i);
            return;
        }
        Transformer transformer = this.mChart.getTransformer(dataSet.getAxisDependency());
        this.mShadowPaint.setColor(dataSet.getBarShadowColor());
        this.mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        this.mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        float phaseX = this.mAnimator.getPhaseX();
        float phaseY = this.mAnimator.getPhaseY();
        // Phases, data-set index, inversion and bar width are set before feed(), which writes four
        // values per bar (left, top, right, bottom) in chart units; pointValuesToPixel then
        // converts them to screen pixels in place.
        BarBuffer barBuffer = this.mBarBuffers[i];
        barBuffer.setPhases(phaseX, phaseY);
        barBuffer.setDataSet(i);
        barBuffer.setInverted(this.mChart.isInverted(dataSet.getAxisDependency()));
        barBuffer.setBarWidth(this.mChart.getBarData().getBarWidth());
        barBuffer.feed(dataSet);
        transformer.pointValuesToPixel(barBuffer.buffer);
        this.mRenderPaint.setColor(dataSet.getColor());
        // Steps one bar, four floats, at a time.
        for (int j = 0; j < barBuffer.size(); j += 4) {
            ViewPortHandler viewPortHandler = this.mViewPortHandler;
            float[] points = barBuffer.buffer;
            // Bars whose right edge (j + 2) lies left of the viewport are skipped without drawing.
            if (viewPortHandler.isInBoundsLeft(points[j + 2])) {
                // The first bar whose left edge lies beyond the viewport's right bound ends
                // drawing for the whole data set, not just that bar.
                if (!this.mViewPortHandler.isInBoundsRight(barBuffer.buffer[j])) {
                    return;
                }
                Paint paint = new Paint();
                paint.setColor(dataSet.getColor());
                float[] bars = barBuffer.buffer;
                int right = j + 2;
                // The marker is the bar's pixel width capped at 40: a 60-pixel bar gives 40, a
                // 25-pixel bar gives 25.
                float markerSize = Math.min(bars[right] - bars[j], 40.0f);
                float[] coords = barBuffer.buffer;
                // Anchored at the bar's left and top, so the tip touches the top-left corner and
                // the marker extends right by markerSize.
                drawMarker(canvas, markerSize, coords[j], coords[j + 1], paint);
            }
        }
    }

    /**
     * For each highlight, rebuilds mBarRect for the matching entry, then draws a marker for the
     * estimated set or fills the rectangle otherwise; highlights with no data set, disabled
     * highlighting, or an entry out of x bounds are skipped.
     */
    @Override
    public void drawHighlighted(Canvas canvas, Highlight[] highlightArr) {
        BarData barData = this.mChart.getBarData();
        for (Highlight highlight : highlightArr) {
            IBarDataSet dataSet = barData.getDataSetByIndex(highlight.getDataSetIndex());
            if (dataSet != null && dataSet.isHighlightEnabled()) {
                BarEntry entryForXValue = dataSet.getEntryForXValue(highlight.getX(), highlight.getY());
                if (isInBoundsX(entryForXValue, dataSet)) {
                    Transformer transformer = this.mChart.getTransformer(dataSet.getAxisDependency());
                    this.mHighlightPaint.setColor(dataSet.getHighLightColor());
                    this.mHighlightPaint.setAlpha(dataSet.getHighLightAlpha());
                    // A negative stack index or an unstacked entry makes the highlight run from
                    // the entry's y value down to zero.
                    boolean stacked = highlight.getStackIndex() >= 0 && entryForXValue.isStacked();
                    float y;
                    float to;
                    if (stacked) {
                        // Full-bar highlighting covers the whole stack from its positive sum to
                        // the negated negative sum; otherwise only the selected segment's range is
                        // used.
                        if (this.mChart.isHighlightFullBarEnabled()) {
                            y = entryForXValue.getPositiveSum();
                            to = -entryForXValue.getNegativeSum();
                        } else {
                            Range range = entryForXValue.getRanges()[highlight.getStackIndex()];
                            y = range.from;
                            to = range.to;
                        }
                    } else {
                        y = entryForXValue.getY();
                        to = 0.0f;
                    }
                    // Half the bar width is passed so the rectangle reaches that far on each side
                    // of the entry's x.
                    prepareBarHighlight(entryForXValue.getX(), y, to, barData.getBarWidth() / 2.0f, transformer);
                    // The rectangle's position is stored on the highlight before drawing,
                    // whichever shape follows.
                    setHighlightDrawPos(highlight, this.mBarRect);
                    if (dataSet.getLabel().equalsIgnoreCase(estimatedLabel)) {
                        // Same sizing as drawDataSet; drawMarker leaves mHighlightPaint in FILL
                        // style.
                        float markerSize = Math.min(this.mBarRect.width(), 40.0f);
                        RectF rectF = this.mBarRect;
                        drawMarker(canvas, markerSize, rectF.left, rectF.top, this.mHighlightPaint);
                    } else {
                        canvas.drawRect(this.mBarRect, this.mHighlightPaint);
                    }
                }
            }
        }
    }
}
