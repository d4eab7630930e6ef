/*
 * Draws one vertical bar of a chart, optionally with a percentage inside it and a title, total and
 * value block above it. setData turns positions measured from the parent's bottom edge into canvas
 * y values, so it must run after the view has a laid-out ViewGroup parent; setDrawText turns the
 * label block on. Every gap is a multiple of the static unitWidth and unitHeight, which
 * FlowIconLabelView also reads, so both views scale together. onDraw rebuilds the title layout on
 * every pass and picks text alignment and vertical spacing from the title text and the label
 * flags.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;
import core.ColorIds;
import core.DimenRes;
import core.FontRes;

import app.fonts.FontLoader;

public class ConsumptionBarView extends View {

    /**
     * Shared layout units for every bar and flow label; all spacing below multiplies them, so at
     * zero every unit-based gap collapses.
     */
    public static float unitWidth;
    public static float unitHeight;
    /**
     * Full bar width in pixels; the bar is centred on barX and spans barX - barWidth/2 to barX +
     * barWidth/2.
     */
    public float barWidth = 0;
    private float barX;
    private float barHeight;
    private float maxValue;
    private float value;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint percentPaint;
    private final Paint valuePaint;
    private final Paint valuePaintLight;
    private final Paint titlePaint;
    private final TextPaint layoutPaint;
    private float baseY;
    private String valueText;
    private String titleText;
    private int fillColor;
    private int strokeColor;
    private float totalValue;
    private boolean showPercent;
    private int percentValue;
    private boolean hasBottomLabel;
    private boolean drawText;

    /**
     * Title text size in pixels, also used as the vertical step from the title baseline down to
     * the value row.
     */
    private final int labelTextSize;
    private boolean hasTopLabel;

    private boolean wideSpacing;

    /**
     * Builds one paint per text role; the total, value and title paints take the alternate font
     * when isRtl is true, while the light percent paint always uses the regular font. Fill and
     * stroke colours set here are replaced in onDraw by the ones passed to setData.
     */
    public ConsumptionBarView(Context context, float barWidth) {
        super(context);
        this.barWidth = barWidth;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(UiUtils.dpToPx(1.0f, getContext()));
        fillPaint.setColor(context.getResources().getColor(ColorIds.barDefault));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(UiUtils.dpToPx(1.0f, getContext()));
        strokePaint.setColor(context.getResources().getColor(ColorIds.barDefault));

        percentPaint = new Paint();
        percentPaint.setAntiAlias(true);
        percentPaint.setColor(Color.parseColor("#333333"));
        percentPaint.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.barTotalTextSize));
        percentPaint.setTextAlign(Paint.Align.CENTER);
        percentPaint.setTypeface(FontLoader.getFont(context,
                isRtl() ? FontRes.alternate : FontRes.regular));

        valuePaintLight = new Paint();
        valuePaintLight.setAntiAlias(true);
        valuePaintLight.setColor(Color.parseColor("#ffffff"));
        valuePaintLight.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.barPercentTextSize));
        valuePaintLight.setTextAlign(Paint.Align.CENTER);
        valuePaintLight.setTypeface(FontLoader.getFont(context, FontRes.regular));

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.parseColor("#333333"));
        valuePaint.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.barValueTextSize));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(FontLoader.getFont(context,
                isRtl() ? FontRes.alternate : FontRes.regular));

        labelTextSize = getContext().getResources().getDimensionPixelSize(DimenRes.barTitleTextSize);
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(Color.parseColor("#333333"));
        titlePaint.setTextSize(labelTextSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(FontLoader.getFont(context,
                isRtl() ? FontRes.alternate : FontRes.regular));

        layoutPaint = new TextPaint();
        layoutPaint.setAntiAlias(true);
        layoutPaint.setColor(Color.parseColor("#333333"));
        layoutPaint.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.barTitleTextSize));
        layoutPaint.setTextAlign(Paint.Align.CENTER);
        layoutPaint.setTypeface(FontLoader.getFont(context,
                isRtl() ? FontRes.alternate : FontRes.regular));
    }

    /**
     * Decided by UiUtils.isLargeTablet on the application-wide context, not on layout direction.
     * Every paint that picks the alternate font follows this result.
     */
    public boolean isRtl() {
        Context ctx = AppContextHolder.getInstance().getContext();
        return UiUtils.isLargeTablet(ctx);
    }

    /**
     * For example, a 400 px parent and barBottom 40 give baseY 360. barHeight is stored negated so
     * that adding it to baseY moves upward. valueText gets a leading space that separates it from
     * the total in the value row.
     */
    public void setData(float barX, float barBottom, float barHeight, float value, String valueText, String titleText, float maxValue, int fillColor, int strokeColor, float totalValue, boolean showPercent, int percentValue, boolean hasBottomLabel, boolean hasTopLabel, boolean wideSpacing) {
        this.barX = barX;
        this.baseY = ((ViewGroup) getParent()).getHeight() - barBottom;
        this.barHeight = -barHeight;
        this.value = value;
        this.valueText = " " + valueText;
        this.titleText = titleText;
        this.maxValue = maxValue;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.totalValue = totalValue;
        this.showPercent = showPercent;
        this.percentValue = percentValue;
        this.hasBottomLabel = hasBottomLabel;
        this.hasTopLabel = hasTopLabel;
        this.wideSpacing = wideSpacing;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        float left = barX - barWidth / 2;
        // value/maxValue scales the negated height: with maxValue 100, value 25 and barHeight 200
        // the offset is -50, so the top edge sits 50 px above baseY. A maxValue of zero makes this
        // float division non-finite rather than throwing.
        float topOffset = (value / maxValue) * barHeight;
        float top = baseY + topOffset;
        fillPaint.setColor(fillColor);
        strokePaint.setColor(strokeColor);

        // The fill goes first and the outline over it, so the stroke colour stays visible on every
        // edge.
        canvas.drawRect(left, top, left + barWidth, baseY, fillPaint);
        canvas.drawRect(left, top, left + barWidth, baseY, strokePaint);
        if (showPercent) {
            String pText = percentValue + "%";
            Rect bounds = new Rect();
            valuePaintLight.getTextBounds(pText, 0, pText.length(), bounds);
            // The percentage sits 1.3 units above the base and 0.2 units right of centre, in the
            // white paint so it reads against the fill.
            canvas.drawText(pText, barX + .2f * unitWidth, baseY - (1.3f * unitHeight), valuePaintLight);
        }

        if (drawText) {
            Rect totalBounds = new Rect();
            Rect valueBounds = new Rect();
            Rect titleBounds = new Rect();
            // The total is measured in every case: its height sets the title spacing and its width
            // sets the gap in the left-aligned row.
            String ttt = UiUtils.formatNumberLocalized(String.valueOf(totalValue));
            percentPaint.getTextBounds(ttt, 0, ttt.length(), totalBounds);
            valuePaint.getTextBounds(valueText, 0, valueText.length(), valueBounds);
            titlePaint.getTextBounds(titleText, 0, titleText.length(), titleBounds);
            float xText = isRtl() ? barX + 14 * unitWidth : barX + 6 * unitWidth;
            float xValue;
            float xTotal;
            //for consumption-max
            String maxConsumptionTitle = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20");
            // For the max-consumption title all text is left-aligned from the bar's left edge: the
            // total starts there and the value follows after the total's width plus one unit.
            // Alignment lives on the shared paints, so both branches set it on every draw.
            if (titleText.equals(maxConsumptionTitle)) {
                percentPaint.setTextAlign(Paint.Align.LEFT);
                valuePaint.setTextAlign(Paint.Align.LEFT);
                layoutPaint.setTextAlign(Paint.Align.LEFT);
                titlePaint.setTextAlign(Paint.Align.LEFT);
                xText = barX - barWidth / 2;
                xValue = xText + totalBounds.width() + unitWidth;
                xTotal = xText;
            } else {
                // Otherwise the row is right-aligned: the value ends at the bar's right edge and
                // the total ends one unit plus the value's width to its left. With barX 100,
                // barWidth 40, unitWidth 2 and a 30 px value, xValue is 120 and xTotal 88.
                percentPaint.setTextAlign(Paint.Align.RIGHT);
                valuePaint.setTextAlign(Paint.Align.RIGHT);
                layoutPaint.setTextAlign(Paint.Align.RIGHT);
                titlePaint.setTextAlign(Paint.Align.RIGHT);

                xValue = barX + barWidth / 2;
                xTotal = xValue - valueBounds.width() - unitWidth;
            }
            // Wraps the title to the bar width plus 12 units; it is drawn only when the title is
            // too wide for one line.
            StaticLayout myStaticLayout = new StaticLayout(
                    titleText,
                    layoutPaint,
                    (int) (barWidth + (12 * unitWidth)),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false);

            float yTitle;
            // The title baseline is raised above the bar top by the title size, the total's height
            // and a gap of 8, 6 or 2.5 units, larger when a label below needs room. Clamping at 0
            // keeps it inside the view.
            if (hasBottomLabel) {
                if (wideSpacing) {
                    yTitle = top - labelTextSize - totalBounds.height() - (8 * unitHeight);
                } else {
                    yTitle = top - labelTextSize - totalBounds.height() - (6 * unitHeight);
                }
            } else {
                yTitle = top - labelTextSize - totalBounds.height() - (2.5f * unitHeight);
            }
            yTitle = Math.max(yTitle, 0);

            //for production
            if (titleText.equals(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Production_Title__MAX_20"))
                    || titleText.equals(TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_System_Production__MAX_25"))) {
                if (hasTopLabel) {
                    if (!wideSpacing)
                        yTitle = top - labelTextSize - totalBounds.height() - (6 * unitHeight);
                    else
                        yTitle = top - labelTextSize - totalBounds.height() - (8 * unitHeight);
                } else {
                    yTitle = top - labelTextSize - totalBounds.height() - (2.5f * unitHeight);
                }
                yTitle = Math.max(yTitle, 0);
                xText = barX + (barWidth / 2);
            }

            float yValue;
            // A title wider than the bar plus 13 units is drawn wrapped, with its top placed by
            // the same spacing pattern and clamped at 0; the value row then goes below the whole
            // layout. With barWidth 40 and unitWidth 2 the limit is 66 px and the layout wraps at
            // 64 px.
            if (titleBounds.width() > barWidth + 13 * unitWidth) {
                float t;
                if (hasTopLabel) {
                    if (!wideSpacing)
                        t = top - myStaticLayout.getHeight() - totalBounds.height() - 8 * unitHeight;
                    else
                        t = top - myStaticLayout.getHeight() - totalBounds.height() - 11 * unitHeight;
                } else {
                    t = top - myStaticLayout.getHeight() - totalBounds.height() - 5 * unitHeight;
                }
                float yTitle2 = Math.max(t, 0);
                yValue = yTitle2 + myStaticLayout.getHeight() + totalBounds.height() + unitHeight / 2;
                // StaticLayout draws at the canvas origin, so the canvas is moved to the title
                // position and restored before the value row is drawn.
                canvas.save();
                canvas.translate(xText, yTitle2);
                myStaticLayout.draw(canvas);
                canvas.restore();
            } else {
                // Single-line case: the value row's baseline sits one title size plus half a unit
                // below the title baseline.
                canvas.drawText(titleText, xText, yTitle, titlePaint);
                yValue = yTitle + labelTextSize + unitHeight / 2;
            }
            canvas.drawText(ttt, xTotal, yValue, percentPaint);
            canvas.drawText(valueText, xValue, yValue, valuePaint);

        }
    }

    /**
     * When false, only the bar and the optional percentage are drawn.
     */
    public void setDrawText(boolean b) {
        this.drawText = b;
    }

}
