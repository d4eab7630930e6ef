// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws lines (straight, stepped or curved), their fill, circles, highlight lines and values. */
public class LineChartRenderer extends BarLineScatterCandleBubbleRenderer {

    protected LineDataProvider mChart;
    protected Paint mCirclePaintInner;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setColor(Color.WHITE);
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (ILineDataSet set : lineData.getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    /** Number of entries drawn under the current x animation phase. */
    private int visibleCount(ILineDataSet set) {
        // Counted from the first entry whatever the viewport; MPAndroidChart limits drawing to the
        // entries inside the visible x range.
        return (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        int count = visibleCount(dataSet);
        if (count < 1) {
            return;
        }
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        Path path = new Path();
        Entry first = dataSet.getEntryForIndex(0);
        float prevX = trans.valueToPixelX(first.getX());
        float prevY = trans.valueToPixelY(first.getY() * phaseY);
        path.moveTo(prevX, prevY);
        LineDataSet.Mode mode = dataSet.getMode();
        float intensity = dataSet.getCubicIntensity();
        for (int i = 1; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            float x = trans.valueToPixelX(e.getX());
            float y = trans.valueToPixelY(e.getY() * phaseY);
            if (mode == LineDataSet.Mode.STEPPED) {
                path.lineTo(x, prevY);
                path.lineTo(x, y);
            } else if (mode == LineDataSet.Mode.CUBIC_BEZIER) {
                // control points from the neighbours' slopes, scaled by the intensity
                Entry before = dataSet.getEntryForIndex(Math.max(i - 2, 0));
                Entry after = dataSet.getEntryForIndex(Math.min(i + 1, count - 1));
                float bx = trans.valueToPixelX(before.getX());
                float by = trans.valueToPixelY(before.getY() * phaseY);
                float ax = trans.valueToPixelX(after.getX());
                float ay = trans.valueToPixelY(after.getY() * phaseY);
                float c1x = prevX + (x - bx) * intensity;
                float c1y = prevY + (y - by) * intensity;
                float c2x = x - (ax - prevX) * intensity;
                float c2y = y - (ay - prevY) * intensity;
                path.cubicTo(c1x, c1y, c2x, c2y, x, y);
            } else if (mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = prevX + (x - prevX) / 2f;
                path.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }

        if (dataSet.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            float fillY = trans.valueToPixelY(fillLevel(dataSet));
            fill.lineTo(prevX, fillY);
            fill.lineTo(trans.valueToPixelX(first.getX()), fillY);
            fill.close();
            Drawable drawable = dataSet.getFillDrawable();
            if (drawable != null) {
                int save = c.save();
                c.clipPath(fill);
                drawable.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                        (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
                drawable.draw(c);
                c.restoreToCount(save);
            } else {
                Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(dataSet.getFillColor());
                fillPaint.setAlpha(dataSet.getFillAlpha());
                c.drawPath(fill, fillPaint);
            }
        }

        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getLineWidth()));
        // One colour for the whole line here; in linear mode MPAndroidChart colours each segment
        // by its index when the set has several colours.
        mRenderPaint.setColor(dataSet.getColor());
        c.drawPath(path, mRenderPaint);
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    /** The fill goes down to 0, kept inside the axis range. */
    private float fillLevel(ILineDataSet set) {
        // This stub ignores the data set's fill formatter, which MPAndroidChart asks for the fill
        // line's y; here 0 is clamped into the axis range, so an axis of 10 to 50 fills down to
        // 10, one of -20 to -5 fills up to -5, and one of -10 to 40 fills to 0.
        YAxis axis = mChart.getAxis(set.getAxisDependency());
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        return Math.max(min, Math.min(max, 0f));
    }

    protected void drawCircles(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        float phaseY = mAnimator.getPhaseY();
        for (ILineDataSet set : lineData.getDataSets()) {
            if (!set.isVisible() || !set.isDrawCirclesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            float radius = Utils.convertDpToPixel(set.getCircleRadius());
            float hole = Utils.convertDpToPixel(set.getCircleHoleRadius());
            mCirclePaintInner.setColor(set.getCircleHoleColor());
            Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.FILL);
            int count = visibleCount(set);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.valueToPixelX(e.getX());
                float y = trans.valueToPixelY(e.getY() * phaseY);
                if (!mViewPortHandler.isInBoundsX(x) || !mViewPortHandler.isInBoundsY(y)) {
                    continue;
                }
                circlePaint.setColor(set.getCircleColor(i));
                c.drawCircle(x, y, radius, circlePaint);
                if (set.isDrawCircleHoleEnabled() && hole < radius) {
                    c.drawCircle(x, y, hole, mCirclePaintInner);
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        // This stub draws values at any zoom; MPAndroidChart draws them only while the chart shows
        // fewer entries than its maximum visible value count.
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        float phaseY = mAnimator.getPhaseY();
        for (ILineDataSet set : lineData.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            applyValueTextStyle(set);
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            float lift = Utils.convertDpToPixel(set.isDrawCirclesEnabled() ? set.getCircleRadius() * 1.75f : 5f);
            int count = visibleCount(set);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.valueToPixelX(e.getX());
                float y = trans.valueToPixelY(e.getY() * phaseY);
                if (!mViewPortHandler.isInBounds(x, y)) {
                    continue;
                }
                c.drawText(formatValue(set, e), x, y - lift, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        drawCircles(c);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (Highlight high : indices) {
            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXValue(high.getX(), high.getY());
            if (!isInBoundsX(e, set)) {
                continue;
            }
            MPPointD pix = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());
            float x = (float) pix.x;
            float y = (float) pix.y;
            high.setDraw(x, y);
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(set.getHighlightLineWidth()));
            if (set.isVerticalHighlightIndicatorEnabled()) {
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mHighlightPaint);
            }
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mHighlightPaint);
            }
        }
    }
}
