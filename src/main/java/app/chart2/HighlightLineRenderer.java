/*
 * Line chart renderer that, after the normal values, overlays one dashed horizontal reference line
 * at a caller-set y value, with a text label on a background box placed in a gap in the line.
 * setHighlight stores the value and label; drawValues draws the overlay only while the value is
 * above zero, using the axis transformer of the first visible, non-empty data set. Paints are
 * built once via initPaints, and dp sizes are converted to pixels with the context from
 * AppContextHolder.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evnelio.common.utils.UiUtils;

import androidx.core.content.res.ResourcesCompat;

import core.AppContextHolder;
import core.FontRes;

public class HighlightLineRenderer extends LineChartRenderer {
    private Paint backgroundPaint;
    private Paint fillPaint;
    private String highlightLabel;
    /**
     * -1 means no highlight; drawValues needs a value above zero, so 0 is never drawn either.
     */
    private float highlightValue;
    /**
     * Static, so it is computed once at class load and AppContextHolder must already hold a
     * context; used as the x pixel where the left dash segment ends and the label area begins.
     */
    private static final float labelSize = UiUtils.dpToPx(42.0f, AppContextHolder.getInstance().getContext());
    private Paint linePaint;
    private Paint textPaint;

    public HighlightLineRenderer(LineDataProvider lineDataProvider, ChartAnimator chartAnimator, ViewPortHandler viewPortHandler) {
        super(lineDataProvider, chartAnimator, viewPortHandler);
        // fillPaint is created here because initPaints only configures it, so it must exist before
        // that call.
        this.fillPaint = new Paint();
        this.highlightValue = -1.0f;
        this.highlightLabel = "";
        initPaints();
    }

    /**
     * Draws for the first data set that is visible and has entries, then returns, so each pass
     * draws at most one label.
     */
    private void drawHighlightLabel(Canvas canvas) {
        if (this.mChart.getLineData() == null) {
            return;
        }
        for (ILineDataSet dataSet : this.mChart.getLineData().getDataSets()) {
            if (dataSet.isVisible() && dataSet.getEntryCount() != 0 && !(this.highlightValue < 0.0f)) {
                Rect rect = new Rect();
                Paint paint = this.textPaint;
                String label = this.highlightLabel;
                paint.getTextBounds(label, 0, label.length(), rect);
                Transformer transformer = this.mChart.getTransformer(dataSet.getAxisDependency());
                // Only the y pixel of these points is used; x is fixed at value 0.
                MPPointD pixelForValues = transformer.getPixelForValues(0.0f, this.highlightValue);
                MPPointD zeroPixel = transformer.getPixelForValues(0.0f, 0.0f);
                float padding = UiUtils.dpToPx(5.0f, AppContextHolder.getInstance().getContext());
                float unit = UiUtils.dpToPx(1.0f, AppContextHolder.getInstance().getContext());
                // rect.height() / 2 is integer division, so an odd text height rounds down.
                double labelBottom = pixelForValues.y + (rect.height() / 2);
                float offset = unit * 4.0f;
                double zeroY = zeroPixel.y;
                // keep the label above the zero line
                float textY = (labelBottom + offset > zeroY ? (float) (zeroY - offset) : ((float) pixelForValues.y) + (rect.height() / 2)) + ((-unit) * 2.0f);
                // The line is split into two segments, content left to labelSize and labelSize + 2
                // × padding + text width to content right, leaving a gap for the text.
                canvas.drawLine(this.mViewPortHandler.contentLeft(), (float) pixelForValues.y, labelSize, (float) pixelForValues.y, this.linePaint);
                canvas.drawLine(labelSize + (2.0f * padding) + rect.width(), (float) pixelForValues.y, this.mViewPortHandler.contentRight(), (float) pixelForValues.y, this.linePaint);
                float textLeft = labelSize + padding;
                float margin = unit * 2.0f;
                // Painted before the text so the text sits on top; it reaches margin past the text
                // horizontally and spans from offset below the baseline to margin above the text's
                // top.
                canvas.drawRect(textLeft - margin, textY + offset, textLeft + margin + rect.width(), (textY - margin) - rect.height(), this.backgroundPaint);
                canvas.drawText(this.highlightLabel, labelSize + padding, textY, this.textPaint);
                return;
            }
        }
    }

    /**
     * linePaint dashes 20 pixels on and 4 off; textPaint draws left-aligned 10dp text in the label
     * font, anchored at its left edge.
     */
    private void initPaints() {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeWidth(UiUtils.dpToPx(1.0f, AppContextHolder.getInstance().getContext()));
        this.fillPaint.setColor(-15455128);
        this.fillPaint.setAntiAlias(true);
        this.linePaint = new Paint();
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(UiUtils.dpToPx(1.0f, AppContextHolder.getInstance().getContext()));
        this.linePaint.setColor(Color.parseColor("#667799"));
        this.linePaint.setAntiAlias(true);
        this.linePaint.setPathEffect(new DashPathEffect(new float[]{20.0f, 4.0f}, 0.0f));
        this.textPaint = new Paint();
        this.textPaint.setTextSize(UiUtils.dpToPx(10.0f, AppContextHolder.getInstance().getContext()));
        this.textPaint.setColor(Color.parseColor("#667799"));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setTypeface(ResourcesCompat.getFont(AppContextHolder.getInstance().getContext(), FontRes.labelFont));
        this.backgroundPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(Color.parseColor("#B3FFFFFF"));
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setTypeface(ResourcesCompat.getFont(AppContextHolder.getInstance().getContext(), FontRes.labelFont));
    }

    @Override
    protected void drawCircles(Canvas canvas) {
        super.drawCircles(canvas);
    }

    @Override
    public void drawData(Canvas canvas) {
        super.drawData(canvas);
    }

    @Override
    public void drawValues(Canvas canvas) {
        super.drawValues(canvas);
        if (this.highlightValue > 0.0f) {
            drawHighlightLabel(canvas);
        }
    }

    /**
     * Takes effect on the next drawValues pass; label must be non-null because its length is
     * measured when drawn.
     */
    public void setHighlight(float value, String label) {
        this.highlightValue = value;
        this.highlightLabel = label;
    }
}
