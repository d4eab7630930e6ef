/*
 * Chart marker that shows a highlighted value with its unit and a time label, inside a bordered
 * box whose stroke and value colors come from an optional ColorCallback. The chart calls
 * refreshContent to fill the texts and then draw to place the box. draw keeps the box inside the
 * content rectangle of the ViewPortHandler, so setViewPortHandler must be called before the first
 * draw. The first constructor builds a TimeAxisFormatter for the time text; the second fixes the
 * time text once and leaves the formatter null.
 */
package app.chart4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.ComparetiveChart.CompareEnergyElement;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.EnergyFormatter;

import java.text.NumberFormat;

import app.dashboard.charts3.LocaleProvider;
import app.format.TimeAxisFormatter;

import core.AppContextHolder;
import core.ViewIds;

public class CompareEnergyMarker extends MarkerView {

	private TextView valueText, timeText;
	private TimeAxisFormatter timeAxisFormatter;
	/**
	 * Optional. When it is null, the texts keep the color passed to the constructor and the border
	 * keeps its layout stroke.
	 */
	protected ColorCallback callback;
	private boolean isDailyPeriod = false;
	private ViewPortHandler viewPortHandler;
	private LinearLayout contentLayout;

	public CompareEnergyMarker(Context context, int layoutResource,
							   EnergySpanInfo spanInfo, int markerTextColor, BillingCycleData cycleData) {
		super(context, layoutResource);
		valueText = (TextView) findViewById(ViewIds.markerValue);
		timeText = (TextView) findViewById(ViewIds.markerTime);
		contentLayout = (LinearLayout) findViewById(ViewIds.markerContent);
		// Period code 0 selects the scaling and unit that EnergyFormatter uses for values in
		// refreshContent.
		isDailyPeriod = spanInfo.getTimePeriod() == 0;
		valueText.setTextColor(markerTextColor);
		timeText.setTextColor(markerTextColor);
		timeAxisFormatter = new TimeAxisFormatter(spanInfo.getTimePeriod(),
				spanInfo.getPeriodStartDate().getTimeInMillis(), cycleData, true);
	}

	@Override
	public void draw(Canvas canvas, float posX, float posY) {
		MPPointF offset = getOffset();

		// The box starts centered above the point (see getOffset) and is then shifted back into
		// the content rectangle. Example: width 200 and posX 950 give px 850; 850 + 200 = 1050
		// exceeds contentRight 1000, so px becomes 800.
		float px = posX + offset.getX();
		float py = posY + offset.getY();

		float width = getWidth();
		if (width + px > viewPortHandler.contentRight())
			px += viewPortHandler.contentRight() - (width + px);

		if (px < viewPortHandler.contentLeft())
			px += viewPortHandler.contentLeft() - px;

		// Only the top edge is clamped, so the box can still extend below the content area.
		if (py < viewPortHandler.contentTop())
			py += viewPortHandler.contentTop() - py;

		// translate to the correct position and draw
		canvas.translate(px, py);
		draw(canvas);
		canvas.translate(-px, -py);
	}

	@Override
	public MPPointF getOffset() {
		// Centers the box horizontally on the point and lifts it by its full height plus a 6 dp
		// gap.
		return new MPPointF(-(getWidth() / 2), -getHeight() - (int) Utils.convertDpToPixel(6f));
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		NumberFormat f = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
		f.setMaximumFractionDigits(2);
		// These colors apply to non-stacked highlights; stacked bar entries override them below
		// with a color from the other stack index.
		if (callback != null) {
			((GradientDrawable) contentLayout.getBackground()).setStroke((int) Utils.convertDpToPixel(1f),
					callback.getColor(highlight.getDataSetIndex(), highlight.getStackIndex()));
			valueText.setTextColor(callback
					.getColor(highlight.getDataSetIndex(), highlight.getStackIndex()));
		}
		// Candle entries show only the high value, without a unit, and leave the time text
		// unchanged.
		if (e instanceof CandleEntry) {

			CandleEntry ce = (CandleEntry) e;
			valueText.setText(f.format(ce.getHigh()));
		} else {
			float val = e.getY();
			if (e instanceof BarEntry && highlight.getStackIndex() >= 0) {
				// Stacked bars take their colors from the other stack: index 0 uses color 1 and
				// any other index uses color 0, so stack index 2 also uses color 0. The time text
				// is recolored as well.
				int colorIndex = highlight.getStackIndex() == 0 ? 1 : 0;
				val = ((BarEntry) e).getYVals()[highlight.getStackIndex()];
				if (callback != null) {
					timeText.setTextColor(callback.getColor(highlight.getDataSetIndex(), colorIndex));
					((GradientDrawable) contentLayout.getBackground()).setStroke((int) Utils.convertDpToPixel(1f),
							callback.getColor(highlight.getDataSetIndex(), colorIndex));
					valueText.setTextColor(callback
							.getColor(highlight.getDataSetIndex(), colorIndex));
				}
			}
			// The raw value is divided by the EnergyFormatter scale factor and printed with the
			// matching unit symbol, both chosen from the same raw value and period flag.
			float valueToPrint = val / EnergyFormatter.getScaleFactor(val, isDailyPeriod);
			valueText.setText(String.format("%s %s", f.format(valueToPrint), EnergyFormatter.getUnitSymbol(val, isDailyPeriod)));
			// The formatter is null when the marker is built with the second constructor, so the
			// fixed time text from that constructor stays.
			if (timeAxisFormatter != null) {
				timeText.setText(timeAxisFormatter.formatLabel((int) highlight.getX()));
			}
		}
		super.refreshContent(e, highlight);
	}

	public void setViewPortHandler(ViewPortHandler vph) {
		this.viewPortHandler = vph;
	}

	public interface ColorCallback {
		int getColor(int dataSetIndex, int stackIndex);
	}

	public void setCallback(ColorCallback callback) {
		this.callback = callback;
	}

	/**
	 * Builds a marker whose time text is fixed to displayedValue and uses the default scaling
	 * flag; no time formatter is created.
	 */
	public CompareEnergyMarker(Context context, int layoutResource,
							   CompareEnergyElement compUnit, int markerTextColor, String displayedValue) {
		super(context, layoutResource);
		valueText = findViewById(ViewIds.markerValue);
		timeText = findViewById(ViewIds.markerTime);
		contentLayout = (LinearLayout) findViewById(ViewIds.markerContent);
		isDailyPeriod = false;
		valueText.setTextColor(markerTextColor);
		timeText.setTextColor(markerTextColor);
		timeText.setText(displayedValue);
	}

}
