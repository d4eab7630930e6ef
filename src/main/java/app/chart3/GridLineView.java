package app.chart3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.evnelio.common.utils.UiUtils;

import java.text.NumberFormat;

import app.dashboard.charts3.LocaleProvider;

import core.AppContextHolder;
import core.ColorIds;
import core.FontRes;

import androidx.core.content.res.ResourcesCompat;

/**
 * A view that draws a value label at its level on the y axis,
 * optionally next to a short tick line.
 */
public class GridLineView extends View {
    /**
     * the cornerstone values that help render the label at the correct position
     */
    private float originX, originY, yLength, value, range;
    private String emptyLabel;

    /**
     * width of the tick line and the horizontal gap between the tick and its label
     */
    private final float tickWidth = UiUtils.dpToPx(4, AppContextHolder.getInstance().getContext());
    private final float labelOffset = UiUtils.dpToPx(20, AppContextHolder.getInstance().getContext());
    private NumberFormat valueFormat;

    private boolean drawWithLine = true;

    /**
     * the paint for drawing the tick line
     */
    private final Paint linePaint = new Paint();

    /**
     * the paint for drawing text
     */
    private final Paint textPaint;


    public GridLineView(Context context) {
        super(context);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(UiUtils.dpToPx(2, getContext()));
        linePaint.setColor(context.getResources().getColor(ColorIds.gridLine));


        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(ColorIds.gridLabel));
        textPaint.setTextSize(UiUtils.dpToPx(12, getContext()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(ResourcesCompat.getFont(context, FontRes.labelFont));
    }

    /**
     * render configuration for the GridLineView
     *
     * @param yLength    length of the y axis
     * @param value      value to show, placed at value / range of the axis length
     * @param emptyLabel text shown when the value is zero
     */
    public void update(float xEnd, float translateY, float yLength, float value, float range, String emptyLabel) {
        originX = xEnd;
        // Must be called only after the view is attached to a ViewGroup parent. originY is
        // measured up from the parent's bottom edge, e.g. parent height 500 and translateY 50 give
        // originY 450.
        originY = ((ViewGroup) getParent()).getHeight() - translateY;

        // translate and reverse the y-axis
        this.yLength = -yLength;
        // update values to display
        this.value = value;
        this.range = range;
        this.emptyLabel = emptyLabel;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Created on the first draw, so the locale is read when drawing rather than at
        // construction. It is limited to at most one fraction digit.
        if (valueFormat == null) {
            valueFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
            valueFormat.setMaximumFractionDigits(1);
        }

        canvas.drawColor(Color.TRANSPARENT);

        // The value sits at value / range of the axis length, so range is expected to be non-zero.
        // Because yLength is stored negated, larger values move up. Example: originY 450, yLength
        // 300, value 2 and range 4 give percent 0.5 and level 300.
        float percent = value / range;
        float level = originY + (yLength * percent);


        if (drawWithLine) {
            // The tick is centered on originX and spans tickWidth.
            float xStart = originX - tickWidth / 2;
            canvas.drawLine(xStart, level, xStart + tickWidth, level, linePaint);

            String sValue = String.valueOf((int) value);

            // On small ranges fractions matter, so the raw float is shown (2.5 gives "2.5", 1
            // gives "1.0"). Above range 4 the label is the value truncated to an int.
            if (range <= 4.0) {
                sValue = String.valueOf(value);
            }

            // Checked last, so a zero value always shows emptyLabel, whatever the range.
            // emptyLabel must then be non-null, since its length is measured next.
            if (value == 0.0f) {
                sValue = this.emptyLabel;
            }

            Rect textRect = new Rect();
            textPaint.getTextBounds(sValue, 0, sValue.length(), textRect);
            // drawText places the text baseline at y, so adding half the text height roughly
            // centers the label on the tick. The label starts labelOffset to the left of the
            // tick's left end.
            canvas.drawText(sValue, xStart - labelOffset, level + textRect.height() / 2, textPaint);
        } else {
            String sValue = String.valueOf((int) value);

            // Unlike the tick variant, this uses the locale-aware format, e.g. 2.5 may show as
            // "2,5".
            if (range <= 4.0) {
                sValue = valueFormat.format(value);
            }

            if (value == 0.0f) {
                sValue = this.emptyLabel;
            }

            Rect textRect = new Rect();
            textPaint.getTextBounds(sValue, 0, sValue.length(), textRect);
            // Without a tick, the label starts at originX itself.
            canvas.drawText(sValue, originX, level + textRect.height() / 2, textPaint);
        }
    }

    public void setWithLine(boolean withLine) {
        drawWithLine = withLine;
    }
}
