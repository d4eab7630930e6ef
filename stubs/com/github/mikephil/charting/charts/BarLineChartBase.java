// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart with an x axis and a left and right y axis: computes the axis ranges and the content
 * area, draws grid, axes and labels around what the renderer draws, and can be zoomed and panned
 * horizontally.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T>
        implements BarLineScatterCandleBubbleDataProvider {

    // assigned in init(), which runs from the Chart constructor: no field initializers here
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDragEnabled;
    protected boolean mScaleXEnabled;
    protected boolean mScaleYEnabled;
    protected boolean mPinchZoomEnabled;
    protected boolean mDoubleTapToZoomEnabled;
    protected boolean mHighlightPerDragEnabled;
    protected Paint mGridBackgroundPaint;
    protected Paint mAxisLabelPaint;
    protected Paint mGridPaint;
    protected Paint mAxisLinePaint;
    protected float mMinOffset;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mDragEnabled = true;
        mScaleXEnabled = true;
        mScaleYEnabled = true;
        mPinchZoomEnabled = false;
        mDoubleTapToZoomEnabled = true;
        mHighlightPerDragEnabled = true;
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        // The minimum offset is 5 dp here; the library's default is 15 dp.
        mMinOffset = Utils.convertDpToPixel(5f);
        mChartTouchListener = new BarLineChartTouchListener(this);
    }

    // ---------------------------------------------------------------- ranges and offsets

    @Override
    protected void calcMinMax() {
        if (mData == null) {
            return;
        }
        if (mData.getEntryCount() == 0) {
            mXAxis.calculate(0f, 1f);
            mAxisLeft.calculate(0f, 1f);
            mAxisRight.calculate(0f, 1f);
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0f;
        }
        axis.computeAxisValues(axis.mAxisMinimum, axis.mAxisMaximum);
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setTextSize(axis.getTextSizePx());
        return Utils.calcTextWidth(mAxisLabelPaint, axis.getLongestLabel()) + Utils.convertDpToPixel(axis.getXOffset());
    }

    @Override
    protected void calculateOffsets() {
        float left = mExtraLeftOffset + mMinOffset + labelWidth(mAxisLeft);
        float right = mExtraRightOffset + mMinOffset + labelWidth(mAxisRight);
        float top = mExtraTopOffset + mMinOffset;
        float bottom = mExtraBottomOffset + mMinOffset + legendHeight();
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
            mAxisLabelPaint.setTextSize(mXAxis.getTextSizePx());
            float labelHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q") + Utils.convertDpToPixel(mXAxis.getYOffset());
            XAxis.XAxisPosition pos = mXAxis.getPosition();
            if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                bottom += labelHeight;
            }
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                top += labelHeight;
            }
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareValuePxMatrix();
    }

    protected void prepareValuePxMatrix() {
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mLeftAxisTransformer.setInverted(mAxisLeft.isInverted());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
        mRightAxisTransformer.setInverted(mAxisRight.isInverted());
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        // Ranges and offsets are recomputed on every draw here. The library does this when the
        // data changes, and on each frame only when auto-scaling of min and max is on.
        calcMinMax();
        calculateOffsets();

        drawGridLines(canvas);

        int clip = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (valuesToHighlight()) {
                mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
            }
            mRenderer.drawExtras(canvas);
        }
        canvas.restoreToCount(clip);

        drawAxisLines(canvas);
        drawXAxisLabels(canvas);
        drawYAxisLabels(canvas, mAxisLeft, mLeftAxisTransformer);
        drawYAxisLabels(canvas, mAxisRight, mRightAxisTransformer);
        if (mRenderer != null) {
            mRenderer.drawValues(canvas);
        }
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    private void computeXAxisValues() {
        mXAxis.computeAxisValues(getLowestVisibleX(), getHighestVisibleX());
    }

    private void drawGridLines(Canvas c) {
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            computeXAxisValues();
            mGridPaint.setColor(mXAxis.getGridColor());
            mGridPaint.setStrokeWidth(Utils.convertDpToPixel(mXAxis.getGridLineWidth()));
            for (float v : mXAxis.mEntries) {
                float x = mLeftAxisTransformer.valueToPixelX(v);
                if (mViewPortHandler.isInBoundsX(x)) {
                    c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
                }
            }
        }
        drawYGridLines(c, mAxisLeft, mLeftAxisTransformer);
        drawYGridLines(c, mAxisRight, mRightAxisTransformer);
    }

    private void drawYGridLines(Canvas c, YAxis axis, Transformer trans) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        axis.computeAxisValues(axis.mAxisMinimum, axis.mAxisMaximum);
        mGridPaint.setColor(axis.getGridColor());
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(axis.getGridLineWidth()));
        for (float v : axis.mEntries) {
            float y = trans.valueToPixelY(v);
            if (mViewPortHandler.isInBoundsY(y)) {
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
        }
    }

    private void drawAxisLines(Canvas c) {
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
            mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(mXAxis.getAxisLineWidth()));
            XAxis.XAxisPosition pos = mXAxis.getPosition();
            if (pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE) {
                c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
            }
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.TOP_INSIDE || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mAxisLinePaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mAxisLinePaint.setColor(mAxisLeft.getAxisLineColor());
            mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(mAxisLeft.getAxisLineWidth()));
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mAxisLinePaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mAxisLinePaint.setColor(mAxisRight.getAxisLineColor());
            mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(mAxisRight.getAxisLineWidth()));
            c.drawLine(mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
        }
    }

    private void drawXAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        computeXAxisValues();
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mXAxis.getTextSizePx());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q");
        float yOffset = Utils.convertDpToPixel(mXAxis.getYOffset());
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        float[] positions = mXAxis.isCenterAxisLabelsEnabled() ? mXAxis.mCenteredEntries : mXAxis.mEntries;
        for (int i = 0; i < positions.length; i++) {
            float x = mLeftAxisTransformer.valueToPixelX(positions[i]);
            if (x < mViewPortHandler.contentLeft() - 1f || x > mViewPortHandler.contentRight() + 1f) {
                continue;
            }
            String label = mXAxis.getFormattedLabel(i);
            if (label.isEmpty()) {
                continue;
            }
            // Every label is clamped so that it stays inside the view; for this setting the
            // library shifts only the first and last label.
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = Utils.calcTextWidth(mAxisLabelPaint, label) / 2f;
                x = Math.max(x, half);
                x = Math.min(x, getWidth() - half);
            }
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                c.drawText(label, x, mViewPortHandler.contentTop() - yOffset, mAxisLabelPaint);
            }
            if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                c.drawText(label, x, mViewPortHandler.contentBottom() + yOffset + textHeight, mAxisLabelPaint);
            }
            if (pos == XAxis.XAxisPosition.TOP_INSIDE) {
                c.drawText(label, x, mViewPortHandler.contentTop() + yOffset + textHeight, mAxisLabelPaint);
            }
            if (pos == XAxis.XAxisPosition.BOTTOM_INSIDE) {
                c.drawText(label, x, mViewPortHandler.contentBottom() - yOffset, mAxisLabelPaint);
            }
        }
    }

    private void drawYAxisLabels(Canvas c, YAxis axis, Transformer trans) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        axis.computeAxisValues(axis.mAxisMinimum, axis.mAxisMaximum);
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setTextSize(axis.getTextSizePx());
        mAxisLabelPaint.setColor(axis.getTextColor());
        float textHeight = Utils.calcTextHeight(mAxisLabelPaint, "8");
        float xOffset = Utils.convertDpToPixel(axis.getXOffset());
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float x;
        if (left) {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = outside ? mViewPortHandler.contentLeft() - xOffset : mViewPortHandler.contentLeft() + xOffset;
        } else {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = outside ? mViewPortHandler.contentRight() + xOffset : mViewPortHandler.contentRight() - xOffset;
        }
        int count = axis.mEntries.length;
        if (!axis.isDrawTopYLabelEntryEnabled()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            float y = trans.valueToPixelY(axis.mEntries[i]);
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) {
                continue;
            }
            String label = axis.getFormattedLabel(i);
            c.drawText(label, x, outside ? y + textHeight / 2f : y - Utils.convertDpToPixel(2f), mAxisLabelPaint);
        }
    }

    // ---------------------------------------------------------------- axes, transformers

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    /** The chart values at a touch point (x on the x axis, y on the given axis). */
    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        return getTransformer(axis).getValuesByTouchPoint(x, y);
    }

    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        return getTransformer(axis).getPixelForValues(x, y);
    }

    @Override
    public float getLowestVisibleX() {
        return Math.max(mXAxis.mAxisMinimum, mLeftAxisTransformer.pixelToValueX(mViewPortHandler.contentLeft()));
    }

    @Override
    public float getHighestVisibleX() {
        return Math.min(mXAxis.mAxisMaximum, mLeftAxisTransformer.pixelToValueX(mViewPortHandler.contentRight()));
    }

    // ---------------------------------------------------------------- zoom and options

    /** The horizontal zoom factor (1 = fully zoomed out). */
    @Override
    public float getScaleX() {
        return mViewPortHandler == null ? 1f : mViewPortHandler.getScaleX();
    }

    public boolean isFullyZoomedOut() {
        return mViewPortHandler.isFullyZoomedOut();
    }

    /** Resets zoom and pan. */
    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /**
     * Only the paint's color changes: onDraw here never fills the grid background, while the
     * library fills it when grid-background drawing is enabled.
     */
    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }
}
