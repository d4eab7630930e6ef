// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws bars (stacked bars segment by segment), their highlight and their values. */
public class BarChartRenderer extends BarLineScatterCandleBubbleRenderer {

    protected BarDataProvider mChart;
    protected RectF mBarRect = new RectF();
    protected BarBuffer[] mBarBuffers;
    protected Paint mShadowPaint;
    protected Paint mBarBorderPaint;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setColor(Color.BLACK);
        mHighlightPaint.setAlpha(120);
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mBarBorderPaint = new Paint();
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void initBuffers() {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            mBarBuffers = new BarBuffer[0];
            return;
        }
        mBarBuffers = new BarBuffer[barData.getDataSetCount()];
        for (int i = 0; i < mBarBuffers.length; i++) {
            IBarDataSet set = barData.getDataSetByIndex(i);
            int perEntry = set.isStacked() ? set.getStackSize() : 1;
            mBarBuffers[i] = new BarBuffer(set.getEntryCount() * 4 * perEntry, barData.getDataSetCount(), set.isStacked());
        }
    }

    private boolean buffersMatch(BarData barData) {
        if (mBarBuffers == null || mBarBuffers.length != barData.getDataSetCount()) {
            return false;
        }
        for (int i = 0; i < mBarBuffers.length; i++) {
            IBarDataSet set = barData.getDataSetByIndex(i);
            int perEntry = set.isStacked() ? set.getStackSize() : 1;
            if (mBarBuffers[i] == null || mBarBuffers[i].buffer.length != set.getEntryCount() * 4 * perEntry) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void drawData(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        // This stub rebuilds the buffers itself when their count or sizes no longer fit the data;
        // MPAndroidChart's drawData does not check and relies on initBuffers being called after
        // the data changes.
        if (!buffersMatch(barData)) {
            initBuffers();
        }
        for (int i = 0; i < barData.getDataSetCount(); i++) {
            IBarDataSet set = barData.getDataSetByIndex(i);
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(c, set, i);
            }
        }
    }

    /**
     * This stub never draws bar shadows, and mShadowPaint stays unused even when the chart enables
     * them; MPAndroidChart draws each bar's shadow here in the data set's shadow colour before the
     * bar itself.
     */
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        boolean drawBorder = dataSet.getBarBorderWidth() > 0f;
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float barWidth = mChart.getBarData().getBarWidth();

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(barWidth);
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        // walk the entries alongside the buffer: a stacked bar takes one colour per segment,
        // a plain bar the colour of its index
        int j = 0;
        for (int i = 0; i < dataSet.getEntryCount() * phaseX && j < buffer.size(); i++) {
            BarEntry e = dataSet.getEntryForIndex(i);
            float[] vals = e.getYVals();
            int segments = (dataSet.isStacked() && vals != null) ? vals.length : 1;
            for (int s = 0; s < segments && j < buffer.size(); s++, j += 4) {
                float left = buffer.buffer[j];
                float top = buffer.buffer[j + 1];
                float right = buffer.buffer[j + 2];
                float bottom = buffer.buffer[j + 3];
                if (!mViewPortHandler.isInBoundsLeft(right)) {
                    continue;
                }
                if (!mViewPortHandler.isInBoundsRight(left)) {
                    return;
                }
                mRenderPaint.setColor(segments > 1 ? dataSet.getColor(s) : dataSet.getColor(i));
                c.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom), mRenderPaint);
                if (drawBorder) {
                    c.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom), mBarBorderPaint);
                }
            }
        }
    }

    /** Sets mBarRect to the pixel rectangle of a bar at x from y1 to y2 (values). */
    protected void prepareBarHighlight(float x, float y1, float y2, float barWidthHalf, Transformer trans) {
        float phaseY = mAnimator.getPhaseY();
        mBarRect.set(x - barWidthHalf, y1 * phaseY, x + barWidthHalf, y2 * phaseY);
        trans.rectValueToPixel(mBarRect);
    }

    /** The marker of a highlighted bar goes to the middle of its top edge. */
    protected void setHighlightDrawPos(Highlight high, RectF bar) {
        high.setDraw(bar.centerX(), bar.top);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());
            if (!isInBoundsX(e, set)) {
                continue;
            }
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            float y1;
            float y2;
            if (high.getStackIndex() >= 0 && e.isStacked()) {
                if (mChart.isHighlightFullBarEnabled()) {
                    y1 = e.getPositiveSum();
                    y2 = -e.getNegativeSum();
                } else {
                    Range range = e.getRanges()[high.getStackIndex()];
                    y1 = range.from;
                    y2 = range.to;
                }
            } else {
                y1 = e.getY();
                y2 = 0f;
            }
            prepareBarHighlight(e.getX(), y1, y2, barData.getBarWidth() / 2f, trans);
            setHighlightDrawPos(high, mBarRect);
            c.drawRect(mBarRect, mHighlightPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData barData = mChart.getBarData();
        if (barData == null) {
            return;
        }
        // This stub always draws one value per entry, outside its bar, at any zoom; MPAndroidChart
        // draws values only while fewer entries show than the chart's maximum visible count,
        // follows the chart's value-above-bar setting, and draws a stacked bar's values segment by
        // segment.
        float offset = Utils.convertDpToPixel(4.5f);
        for (int i = 0; i < barData.getDataSetCount(); i++) {
            IBarDataSet set = barData.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            applyValueTextStyle(set);
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            float textHeight = Utils.calcTextHeight(mValuePaint, "8");
            for (int k = 0; k < set.getEntryCount() * mAnimator.getPhaseX(); k++) {
                BarEntry e = set.getEntryForIndex(k);
                float x = trans.valueToPixelX(e.getX());
                if (!mViewPortHandler.isInBoundsX(x)) {
                    continue;
                }
                float yPx = trans.valueToPixelY(e.getY() * mAnimator.getPhaseY());
                boolean positive = e.getY() >= 0;
                float y = positive ? yPx - offset : yPx + offset + textHeight;
                c.drawText(formatValue(set, e), x, y, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
    }
}
