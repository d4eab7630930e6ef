/*
 * Draws a flow value label beside a bar: the number, its unit and an icon set into one spannable
 * text, laid out by a StaticLayout, plus leader lines joining the label to the bar. setValues must
 * run once the view has a laid-out ViewGroup parent, because it turns the bar's zero line into a
 * canvas y using the parent's height. onDraw puts a non-zero import value left of the bar and a
 * non-zero export value right of it, choosing icon, placement and line shape from flowType and the
 * flag fields. All spacing uses ConsumptionBarView's shared unit sizes.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import com.evnelio.common.utils.UiUtils;

import core.DimenRes;
import res.DrawableRes;
import core.FontRes;

import app.fonts.FontLoader;

public class FlowIconLabelView extends View {

    private final Paint linePaint;
    private final TextPaint textPaint;
    private final TextPaint unitPaint;
    private Context context;
    private float barX;
    private float baseY;
    private float importValue;
    private boolean hasBatteryFlow;
    private float exportValue;
    private String unitText;
    private boolean hasLeader;
    private boolean hasSolarFlow;

    private boolean compact;
    private String flowType;
    /**
     * Horizontal gap between the bar and the point where an import-style leader line turns or
     * ends.
     */
    private float iconOffset;
    /**
     * Right end of the leader line relative to barX; onDraw recomputes it before each use, so the
     * value given to setValues is replaced.
     */
    private float endX;

    /**
     * The paints are configured only when segmentSize is positive; otherwise they keep their
     * default settings. segmentSize itself is not stored.
     */
    public FlowIconLabelView(Context context, float segmentSize, float iconOffset) {
        super(context);
        this.iconOffset = iconOffset;
        this.context = context;

        linePaint = new Paint();
        textPaint = new TextPaint();
        unitPaint = new TextPaint();

        if (segmentSize > 0) {
            linePaint.setStyle(Paint.Style.FILL);
            PathEffect dashPath = new PathEffect();
            linePaint.setPathEffect(dashPath);
            linePaint.setColor(0xFF888888);
            linePaint.setStrokeWidth(UiUtils.dpToPx(1.5f, getContext()));

            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.parseColor("#000000"));
            textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.flowValueTextSize));
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(FontLoader.getFont(context, FontRes.regular));

            unitPaint.setAntiAlias(true);
            unitPaint.setColor(Color.parseColor("#000000"));
            unitPaint.setTextSize(getContext().getResources().getDimensionPixelSize(DimenRes.flowUnitTextSize));
            unitPaint.setTextAlign(Paint.Align.LEFT);
            unitPaint.setTypeface(FontLoader.getFont(context, FontRes.regular));
        }
    }

    /**
     * baseY is the parent's height minus barZeroY, e.g. 500 - 120 = 380 px from the top.
     */
    public void setValues(float barX, float barZeroY, float endX, float importValue, float exportValue, String unitText, String flowType, boolean hasLeader, boolean hasSolarFlow, boolean hasBatteryFlow, boolean compact) {
        this.barX = barX;
        this.baseY = ((ViewGroup) getParent()).getHeight() - barZeroY;
        this.endX = endX;
        this.importValue = importValue;
        this.exportValue = exportValue;
        this.flowType = flowType;
        this.unitText = unitText;
        this.hasLeader = hasLeader;
        this.hasSolarFlow = hasSolarFlow;
        this.hasBatteryFlow = hasBatteryFlow;
        this.compact = compact;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        String iFormatted = UiUtils.formatNumberLocalized(String.valueOf(importValue));
        String eFormatted = UiUtils.formatNumberLocalized(String.valueOf(exportValue));

        String unitFinal = unitText;
        Rect iBounds = new Rect();
        Rect eBounds = new Rect();
        Rect fBounds = new Rect();
        unitPaint.getTextBounds(unitFinal, 0, unitFinal.length(), fBounds);
        textPaint.getTextBounds(iFormatted, 0, iFormatted.length(), iBounds);
        textPaint.getTextBounds(eFormatted, 0, eFormatted.length(), eBounds);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled false decodes icons at their stored pixel size without density scaling, so
        // b.getWidth() matches the space reserved in the layout width.
        o.inScaled = false;

        // True when a solar or a battery flow is present; the later flags that also test both
        // together always equal this value.
        boolean isConsumptionDiagram = hasSolarFlow || hasBatteryFlow;
        String originalValue = "";

        Bitmap b = null;
        // A value counts as absent when its formatted text is exactly "0". When both values are
        // non-zero, the export branch runs second, so its icon is the one both labels use.
        if (!iFormatted.equals("0")) {
            originalValue = iFormatted + " " + unitFinal;
            if (flowType.equals("used")) {
                b = BitmapFactory.decodeResource(getResources(), DrawableRes.iconUsed, o);
            } else {
                b = BitmapFactory.decodeResource(getResources(), DrawableRes.iconImport, o);
            }
        }

        if (!eFormatted.equals("0")) {
            originalValue = eFormatted + " " + unitFinal;
            if (flowType.equals("battery")) {
                b = BitmapFactory.decodeResource(getResources(), DrawableRes.iconBattery, o);
            } else if (flowType.equals("import")) {
                b = BitmapFactory.decodeResource(getResources(), DrawableRes.iconImport, o);
            } else {
                b = BitmapFactory.decodeResource(getResources(), DrawableRes.iconExport, o);
            }
        }


        Rect boundsTxt = new Rect();

        if (!iFormatted.equals("0")) {
            // Two trailing spaces: the ImageSpan replaces the last one with the icon and the other
            // separates the icon from the unit.
            originalValue = iFormatted + " " + unitFinal + "  ";
            textPaint.getTextBounds(originalValue, 0, originalValue.length(), boundsTxt);
            ImageSpan iconSpan = new ImageSpan(getContext(), b, ImageSpan.ALIGN_BASELINE);
            SpannableString sb = new SpannableString(originalValue);
            int autobahnNumTextSize = context.getResources().getDimensionPixelSize(DimenRes.flowValueTextSize);
            int autobahnUnitTextSize = context.getResources().getDimensionPixelSize(DimenRes.flowUnitTextSize);

            // The number and the unit each get an absolute size; indexOf finds the first
            // occurrence of each text in the string.
            sb.setSpan(new AbsoluteSizeSpan(autobahnNumTextSize, false), originalValue.indexOf(iFormatted), originalValue.indexOf(iFormatted) + iFormatted.length(), 0);
            sb.setSpan(new AbsoluteSizeSpan(autobahnUnitTextSize, false), originalValue.indexOf(unitFinal), originalValue.indexOf(unitFinal) + unitFinal.length(), 0);
            sb.setSpan(iconSpan, originalValue.length() - 1, originalValue.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The layout is sized for the measured text, the icon and 4 spare units so it stays on
            // one line; e.g. 60 px text, a 24 px icon and unitWidth 2 give 92 px.
            int layoutWidth = (int) (boundsTxt.width() + (4 * ConsumptionBarView.unitWidth) + b.getWidth());
            StaticLayout sl = new StaticLayout(sb, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            // For the left-side label, a line starting at barX - layoutWidth with this length ends
            // at barX + iconOffset.
            endX = iconOffset + layoutWidth;

            // A used label sits left of the bar just above its zero line, with no leader line.
            if (flowType.equals("used")) {
                float y;
                y = baseY - ConsumptionBarView.unitHeight * 1.3f;
                canvas.translate(barX - iconOffset / 2 - layoutWidth + 2 * ConsumptionBarView.unitWidth, y - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                sl.draw(canvas);

            } else {
                // With a leader, one horizontal line runs at baseY from the label's left edge to
                // iconOffset past the bar, and the label sits just above it.
                if (hasLeader) {
                    float y;
                    y = baseY - ConsumptionBarView.unitHeight * 1.3f;
                    canvas.drawLine(barX - layoutWidth, baseY, endX + (barX - layoutWidth), baseY, linePaint);
                    canvas.translate(barX - layoutWidth + 2 * ConsumptionBarView.unitWidth, y - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                } else {
                    float localY1;
                    // Without a leader the line is an elbow: a flat run at a raised height, a
                    // diagonal down to the bar's zero point, then a flat run to iconOffset past
                    // the bar. The raise is 4 units for consumption diagrams, else 8, or 6 when
                    // compact, and the label baseline goes 1.3 units above it; with baseY 300 and
                    // unitHeight 2 in the non-compact case the run is at y 284 and localY1 is
                    // 281.4.
                    boolean mygems = isConsumptionDiagram || (hasSolarFlow && hasBatteryFlow);


                    if (mygems) {
                        localY1 = baseY - ConsumptionBarView.unitHeight * 5.3f;
                    } else {
                        if (!compact)
                            localY1 = baseY - ConsumptionBarView.unitHeight * 9.3f;
                        else
                            localY1 = baseY - ConsumptionBarView.unitHeight * 7.3f;
                    }
                    canvas.drawLine(barX - layoutWidth, baseY - ((mygems) ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), barX - ConsumptionBarView.unitWidth * 2, baseY - ((mygems) ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), linePaint);
                    canvas.drawLine(barX - ConsumptionBarView.unitWidth * 2, baseY - ((mygems) ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), barX, baseY, linePaint);
                    canvas.drawLine(barX, baseY, barX + iconOffset, baseY, linePaint);
                    // The label starts 2 units right of the line start and is lifted 3 units plus
                    // half its text height above localY1.
                    canvas.translate(barX - layoutWidth + 2 * ConsumptionBarView.unitWidth, localY1 - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                }
            }
        }
        if (!eFormatted.equals("0")) {
            // On the right side the icon leads: the first of two leading spaces becomes the icon
            // and the second separates it from the number.
            String tt = originalValue = "  " + eFormatted + " " + unitFinal;
            textPaint.getTextBounds(tt, 0, tt.length(), boundsTxt);
            ImageSpan iconSpan = new ImageSpan(getContext(), b, ImageSpan.ALIGN_BASELINE);
            SpannableString sb = new SpannableString(tt);
            int localE = context.getResources().getDimensionPixelSize(DimenRes.flowValueTextSize);
            int textSizeU = context.getResources().getDimensionPixelSize(DimenRes.flowUnitTextSize);
            sb.setSpan(new AbsoluteSizeSpan(localE, false), tt.indexOf(eFormatted), tt.indexOf(eFormatted) + eFormatted.length(), 0);
            sb.setSpan(new AbsoluteSizeSpan(textSizeU, false), tt.indexOf(unitFinal), tt.indexOf(unitFinal) + unitFinal.length(), 0);
            sb.setSpan(iconSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int layoutWidth = (int) (boundsTxt.width() + (4 * ConsumptionBarView.unitWidth) + b.getWidth());
            StaticLayout sl = new StaticLayout(sb, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // One extra unit lets the line reach past the right-side label.
            endX = iconOffset + layoutWidth + ConsumptionBarView.unitWidth * 1.0f;
            // A battery label sits right of the bar without a line, 2.5 units across and lifted
            // 4.5 units plus half the text height.
            if (flowType.equals("battery")) {
                float x = barX + 2.5f * ConsumptionBarView.unitWidth;
                float y = baseY;

                canvas.translate(x, y - 1.5f * ConsumptionBarView.unitWidth - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                sl.draw(canvas);
            } else if (flowType.equals("import")) {
                // With a leader, an import label gets a straight line at baseY from the bar to
                // barX + endX, and the label starts 2.5 units beyond iconOffset.
                if (hasLeader) {
                    float y;
                    y = baseY - ConsumptionBarView.unitHeight * 1.3f;
                    canvas.drawLine(barX, baseY, barX + endX, baseY, linePaint);
                    canvas.translate(barX + iconOffset + 2.5f * ConsumptionBarView.unitWidth, y - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                } else {
                    float localY1;
                    boolean localSum = isConsumptionDiagram || (hasSolarFlow && hasBatteryFlow);

                    if (localSum) {
                        localY1 = baseY - ConsumptionBarView.unitHeight * 5.3f;
                    } else {
                        if (!compact)
                            localY1 = baseY - ConsumptionBarView.unitHeight * 9.3f;
                        else
                            localY1 = baseY - ConsumptionBarView.unitHeight * 7.3f;
                    }
                    // Without a leader the elbow mirrors the left side: flat to iconOffset,
                    // diagonal up across 2 units to the raised height of 4, 8 or 6 units, then
                    // flat to barX + endX.
                    canvas.drawLine(barX, baseY, barX + iconOffset, baseY, linePaint);
                    canvas.drawLine(barX + iconOffset, baseY, barX + iconOffset + ConsumptionBarView.unitWidth * 2, baseY - ((localSum) ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), linePaint);
                    canvas.drawLine(barX + iconOffset + ConsumptionBarView.unitWidth * 2, baseY - (localSum ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), barX + endX, baseY - ((localSum) ? ConsumptionBarView.unitHeight * 4 : (!compact ? ConsumptionBarView.unitHeight * 8f : ConsumptionBarView.unitHeight * 6)), linePaint);
                    canvas.translate(barX + iconOffset + 2.5f * ConsumptionBarView.unitWidth, localY1 - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                }
            } else {
                float y;
                // Lines for other flows start at the bar itself, so the icon offset is left out
                endX = layoutWidth + 1.0f * ConsumptionBarView.unitWidth;
                // With a leader the line is straight at baseY from the bar to barX + endX.
                if (hasLeader) {
                    y = baseY - ConsumptionBarView.unitHeight * 1.3f;
                    canvas.drawLine(barX, baseY, barX + endX, baseY, linePaint);
                    canvas.translate(barX + 2.5f * ConsumptionBarView.unitWidth, y - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                } else {
                    // Without a leader a lower elbow starts at the bar itself: a diagonal up to 3
                    // units for consumption diagrams or 4 otherwise, then flat to barX + endX,
                    // with the label baseline 1.3 units above the flat run.
                    boolean mybeGems = isConsumptionDiagram || (hasSolarFlow && hasBatteryFlow);
                    float y1 = baseY - (mybeGems ? ConsumptionBarView.unitHeight * 4.3f : ConsumptionBarView.unitHeight * 5.3f);
                    canvas.drawLine(barX, baseY, barX + ConsumptionBarView.unitWidth * 2, baseY - (mybeGems ? ConsumptionBarView.unitHeight * 3 : ConsumptionBarView.unitHeight * 4), linePaint);
                    canvas.drawLine(barX + ConsumptionBarView.unitWidth * 2, baseY - (mybeGems ? ConsumptionBarView.unitHeight * 3 : ConsumptionBarView.unitHeight * 4), barX + endX, baseY - (mybeGems ? ConsumptionBarView.unitHeight * 3 : ConsumptionBarView.unitHeight * 4), linePaint);
                    canvas.translate(barX + 2.5f * ConsumptionBarView.unitWidth, y1 - ConsumptionBarView.unitWidth * 3 - (boundsTxt.height() / 2));
                    sl.draw(canvas);
                }
            }
        }
    }

}
