/*
 * Shows the tapped value and time of an energy chart entry in a floating marker. The constructor
 * looks up the child views once, decides daily mode from the span's time period and builds the
 * time label formatter. On each highlight, refreshContent fills the amount and time texts from the
 * entry and then lets the base class resize the view. draw then keeps the marker horizontally
 * inside the canvas.
 */
package app.chart4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import core.AppContextHolder;
import core.DimenRes;
import core.ViewIds;
import app.dashboard.charts3.LocaleProvider;
import app.format.TimeAxisFormatter;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.EnergyFormatter;

import java.text.NumberFormat;

/**
 * Amount text depends on the type string: battery values get a percent sign, consumption,
 * production and combined get a unit symbol, and any other type leaves the amount text unchanged.
 */
public class EnergyMarkerView extends MarkerView {
    private TextView amountView;
    private TextView timeView;
    private AppCompatImageView iconView;
    private String type;
    private boolean isDaily = false;
    private TimeAxisFormatter labelFormatter;
    protected ColorResolver colorResolver;

    public EnergyMarkerView(Context context, int layoutResource, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData, ColorResolver colorResolver, String type, boolean showType) {
        super(context, layoutResource);
        this.type = type;
        this.colorResolver = colorResolver;
        amountView = findViewById(ViewIds.amountText);
        timeView = findViewById(ViewIds.timeText);
        LinearLayout container = findViewById(ViewIds.markerContainer);
        iconView = findViewById(ViewIds.typeIcon);
        // Time period 0 counts as daily and picks the scale factor and unit used in
        // refreshContent.
        isDaily = energySpanInfo.getTimePeriod() == 0;
        labelFormatter = new TimeAxisFormatter(energySpanInfo.getTimePeriod(), energySpanInfo.getPeriodStartDate().getTimeInMillis(), billingCycleData, true);

        // The icon is hidden whenever showType is false, even when a type is given.
        iconView.setVisibility(showType ? View.VISIBLE : View.GONE);

        if (showType && type != null) {
            Drawable drawable = iconView.getDrawable();
            // The tint always uses the resolver's colour for index 0 and sub-index 0.
            DrawableCompat.setTint(drawable, this.colorResolver.getColor(0, 0));
        }
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        boolean isBiggerThanLeftBorder, isBiggerThanRightBorder;
        // Centres the marker on posX, where getWidth() / 2 is integer division: posX 100 with
        // width 80 gives 60.
        float newNegDx = posX - getWidth() / 2;
        isBiggerThanLeftBorder = 0 > newNegDx;
        isBiggerThanRightBorder = (canvas.getWidth() - getWidth() < newNegDx);

        // Clamps to the left edge: posX 20 with width 80 gives -20, so the marker starts at 0.
        if (isBiggerThanLeftBorder) {
            //Left border
            newNegDx = 0;
        }

        // Clamps to the right edge: on a 300-wide canvas with width 80, posX 290 gives 250, which
        // exceeds 220 and becomes 220.
        if (isBiggerThanRightBorder) {
            newNegDx = canvas.getWidth() - getWidth();
        }

        // Only a horizontal shift is applied, and the second translate undoes it so later chart
        // drawing is not offset.
        canvas.translate(newNegDx, -0);
        draw(canvas);
        canvas.translate(-newNegDx, -0);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        return super.onDragEvent(event);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        format.setMaximumFractionDigits(2);
        // A value of Integer.MIN_VALUE is shown as zero
        float total = entry.getY() == -2.1474836E9f ? 0f : entry.getY();

        // For a stacked bar with a highlighted segment, the segment's own value replaces the bar
        // total.
        if (entry instanceof BarEntry && highlight.getStackIndex() >= 0) {
            total = ((BarEntry) entry).getYVals()[highlight.getStackIndex()];
        }

        String numberValue = String.valueOf((total / EnergyFormatter.getScaleFactor(total, this.isDaily)));

        if ("battery".equals(type)) {
            // Battery values are rounded to a whole number before the percent sign is added.
            String value = String.format("%s", String.valueOf(Math.round((total / EnergyFormatter.getScaleFactor(total, this.isDaily)))));
            SpannableString stringSpan = new SpannableString(value);

            stringSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.valueTextSize), false), 0, stringSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString typeOriginal = new SpannableString("%");
            typeOriginal.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.unitTextSize), false), 0, typeOriginal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            amountView.setText(TextUtils.concat(stringSpan, typeOriginal));
        } else if ("consumption".equals(type) || "production".equals(type) || "combined".equals(type)) {
            String value = String.format("%s", numberValue);
            value = UiUtils.formatNumberLocalized(value);
            // This local type holds the unit symbol and shadows the field of the same name.
            String type = String.format("%s", EnergyFormatter.getUnitSymbol(total, this.isDaily));
            SpannableString stringSpan = new SpannableString(value);
            stringSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.valueTextSize), false), 0, stringSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            SpannableString typeOriginal = new SpannableString(type);
            typeOriginal.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.unitTextSize), false), 0, typeOriginal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            amountView.setText(TextUtils.concat(stringSpan + " ", typeOriginal));
        }

        if (labelFormatter != null) {
            String label = labelFormatter.formatLabel((int) entry.getX());

            // In 12-hour mode the AM/PM part of the label gets the smaller unit size. For label "3
            // PM" with amPm "PM", indexOf gives 2, so the span covers characters 2 to 4.
            if (!DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
                String amPm = labelFormatter.getAmPmLabel((int) entry.getX());
                SpannableString stringSpan = new SpannableString(label);
                stringSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.valueTextSize), false), 0, stringSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                stringSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.unitTextSize), false), label.indexOf(amPm), label.indexOf(amPm) + amPm.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                timeView.setText(stringSpan);
            } else {
                timeView.setText(label);
            }
        }

        // Called last so the base marker measures and lays itself out with the new texts before
        // drawing.
        super.refreshContent(entry, highlight);
    }

    public void setViewPortHandler(ViewPortHandler viewPortHandler) {
    }

    /**
     * Supplies colours by index and sub-index. Only index 0, sub-index 0 is requested here, for
     * the icon tint.
     */
    public interface ColorResolver {
        int getColor(int index, int subIndex);
    }
}
