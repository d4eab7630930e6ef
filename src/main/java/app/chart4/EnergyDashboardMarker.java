/*
 * Dashboard chart marker that lists one row per energy series for the highlighted x index: a label
 * column, a value column and an optional breakdown column. The breakdown column holds a percentage
 * or an empty placeholder that keeps the rows aligned. refreshContent clears the columns,
 * dispatches on dataType to one of four refresh methods, then sets the date text from the
 * TimeAxisFormatter. It does nothing until setCallback has stored a non-null callback. Values are
 * read by x index from the power/energy interval series in DashboardCharts; getSeriesValue and
 * hasSeries guard the lookups before the add methods read the series directly. draw places the box
 * beside the point, near the top of the canvas.
 */
package app.chart4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.common.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.dashboard.charts.EnergyLegend;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.format.TimeAxisFormatter;

import core.AppContextHolder;
import core.DimenRes;
import core.FontRes;
import core.ViewIds;

import app.fonts.FontLoader;

public class EnergyDashboardMarker extends MarkerView {
	/**
	 * Horizontal gap between the point and the box, converted from 10 dp once when the class
	 * loads.
	 */
	private static final int markerOffsetPx = (int) UiUtils.dpToPx(10.0F, AppContextHolder.getInstance().getContext());

	@SuppressWarnings("FieldCanBeLocal")
	private TextView dateText;
	private SimpleDateFormat dateFormat;
	private LinearLayout primaryLayout;
	private LinearLayout secondaryLayout;
	private LinearLayout breakdownLayout;
	/**
	 * Expected to be combined, production, consumption or battery. Any other value leaves the
	 * marker empty apart from the date.
	 */
	private String dataType;
	private final DashboardCharts dashboardCharts;
	private boolean isDailyPeriod = false;
	private TimeAxisFormatter periodValueFormatter;
	/**
	 * Both flags are true only for period code 0. useKiloUnits feeds EnergyFormatter, and
	 * isDailyPeriod decides which series and percentage rows appear.
	 */
	private boolean useKiloUnits = false;
	/**
	 * The entry shown last; refreshContent skips rebuilding when the next entry equals it.
	 */
	private Entry lastEntry;

	/**
	 * Within this class it only gates refreshContent: while it is null, no content is built.
	 */
	protected MarkerCallback callback;

	/**
	 * Has no methods; setting any implementation serves only to enable refreshContent.
	 */
	public interface MarkerCallback {
	}

	public EnergyDashboardMarker(Context context, int layoutResource, EnergySpanInfo spanInfo,
		BillingCycleData billingCycleData, String dataType, DashboardCharts dashboardCharts) {
		super(context, layoutResource);
		this.dataType = dataType;
		this.dashboardCharts = dashboardCharts;

		bindViews();

		// create dateFormat
		Locale locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
		boolean is24hour = DateFormat.is24HourFormat(getContext());
		// Period codes 1, 2 and 4 share a day-and-weekday pattern and code 3 shows month and year.
		// Code 0 adds the time, in 24-hour or 12-hour form following the device setting.
		if (spanInfo.getTimePeriod() == 0) {
			dateFormat = new SimpleDateFormat("MMM dd, yyyy, " + (is24hour ? "H:mm" : "h:mm a"), locale);
		} else if (spanInfo.getTimePeriod() == 1) {
			dateFormat = new SimpleDateFormat("MMM dd, yyyy, EEE", locale);
		} else if (spanInfo.getTimePeriod() == 2) {
			dateFormat = new SimpleDateFormat("MMM dd, yyyy, EEE", locale);
		} else if (spanInfo.getTimePeriod() == 3) {
			dateFormat = new SimpleDateFormat("MMM, yyyy", locale);
		} else if (spanInfo.getTimePeriod() == 4) {
			dateFormat = new SimpleDateFormat("MMM dd, yyyy, EEE", locale);
		}
		// Dates are formatted with GMT fields, so the label does not move with the device time
		// zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		useKiloUnits = spanInfo.getTimePeriod() == 0;
		isDailyPeriod = spanInfo.getTimePeriod() == 0;

		periodValueFormatter = new TimeAxisFormatter(spanInfo.getTimePeriod(),
			spanInfo.getPeriodStartDate().getTimeInMillis(), billingCycleData, true);
	}

	/**
	 * Adds an empty value cell in the legend color. The breakdown column gets one for each row
	 * that has no percentage, so its rows line up with the labels.
	 */
	private void addProductionPlaceholder(LinearLayout layout) {
		layout.addView(createValueView("",
			EnergyLegend.getLegendColor("systemProduction")));
	}

	/**
	 * Shows -- when a series exists but has no usable value at this index.
	 */
	private void addDashedValue(LinearLayout layout, String seriesName) {
		layout.addView(createValueView("--",
			EnergyLegend.getLegendColor(seriesName)));
	}

	private void addLegendLabel(String seriesName) {
		String legendLabel = EnergyLegend.getLegendLabel(seriesName);

		primaryLayout.addView(createLabelView(legendLabel));
	}


	/**
	 * Show the percentage of autoconsumption
	 */
	private void addPercentageView(Entry e, Highlight highlight, String multiplierVal, String divisorVal) {
		// Both series are read directly at e.getX(), so callers first confirm that the divisor
		// value exists and is non-zero.
		if (dashboardCharts == null) return;
		float multiplier = ((DateSeries)dashboardCharts.getPowerEnergyIntervals().get(multiplierVal).getDateSeries().get((int)e.getX())).getValue();
		float divisor = ((DateSeries)dashboardCharts.getPowerEnergyIntervals().get(divisorVal).getDateSeries().get((int)e.getX())).getValue();
		//special case for storage on discharge
		if(multiplierVal.equals("storagePower")) {
			if(dataType.equals("production")) {
				if(multiplier >= 0) {
					multiplier = Math.abs(multiplier);
				} else {
					multiplier = 0;
				}
			} else if(dataType.equals("consumption")) {
				if(multiplier <= 0) {
					multiplier = Math.abs(multiplier);
				} else {
					multiplier = 0;
				}
			}
		}
		// Example: multiplier 30 and divisor 120 give 25, shown as "25 %", with the number at the
		// marker text size and the sign at the unit text size.
		float valueToPrint = (multiplier / divisor) * 100;
		String percentageVal = String.valueOf(Math.round(valueToPrint));
		String valWithPrefix = percentageVal + " %";

        SpannableString spanString = new SpannableString(valWithPrefix);
        spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerTextSize),
            false), valWithPrefix.indexOf(percentageVal), valWithPrefix.indexOf(percentageVal)
            + percentageVal.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerUnitTextSize),
            false), valWithPrefix.indexOf(" %"), valWithPrefix.indexOf(" %") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		TextView percentageTvView = createValueView(spanString, EnergyLegend.getLegendColor(multiplierVal));
		breakdownLayout.addView(percentageTvView);
	}

	/**
	 * Shows the battery charge or discharge value; a discharge value is capped at the self-consumption value.
	 */
	private void addBatteryFlowView(Entry e, Highlight highlight) {
		if (dashboardCharts == null) {
			return;
		}
		int currentX = (int) e.getX();
		float storagePower = dashboardCharts.getPowerEnergyIntervals().get("storagePower").getDateSeries().get(currentX)
				.getValue();
		float selfConsumption = 0;
		// A discharge (negative storagePower) shows its magnitude capped at self-consumption,
		// which counts as 0 when missing; a charge shows storagePower as it is. Example: -5 with
		// self-consumption 3 shows 3, and 4 shows 4.
		if (storagePower < 0) {
			Float selfConsumptionValue = getSeriesValue("selfConsumption", currentX);
			if (selfConsumptionValue != null) {
				selfConsumption = selfConsumptionValue;
			}
			storagePower = Math.abs(storagePower);
			selfConsumption = selfConsumption < storagePower ? selfConsumption : storagePower;
		} else {
			selfConsumption = Math.abs(storagePower);
		}

		// Scale and unit are chosen from the displayed value, not from the raw storagePower.
		float valueToPrint = selfConsumption / EnergyFormatter.getScaleFactor(selfConsumption, useKiloUnits);
		String valueAsString = UiUtils.formatNumberLocalized(String.format("%s", String.valueOf(valueToPrint)));
		String unit = " " + String.format("%s", EnergyFormatter.getUnitSymbol(selfConsumption, useKiloUnits));
		String valWithUnit = valueAsString + unit;

		SpannableString spanString = new SpannableString(valWithUnit);
		spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerTextSize),
				false), valWithUnit.indexOf(valueAsString), valWithUnit.indexOf(valueAsString)
				+ valueAsString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerUnitTextSize),
				false), valWithUnit.indexOf(unit), valWithUnit.indexOf(unit) + unit.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		TextView pvView = createValueView(spanString, EnergyLegend.getLegendColor("storagePower"));
		secondaryLayout.addView(pvView);
	}

	private void addValueView(Entry e, Highlight highlight, String legendLooKupLabel) {
		if (dashboardCharts == null) {
			return;
		}
		int currentX = (int) e.getX();
		float value = dashboardCharts.getPowerEnergyIntervals().get(legendLooKupLabel).getDateSeries().get(currentX)
				.getValue();

		//special case for storage on discharge
		if (legendLooKupLabel.equals("storagePower")) {
			if (dataType.equals("production")) {
				if (value >= 0) {
					value = Math.abs(value);
				} else {
					value = 0;
				}
			} else if (dataType.equals("consumption")) {
				if (value <= 0) {
					value = Math.abs(value);
				} else {
					value = 0;
				}

				float selfConsumption = 0;
				Float selfConsumptionValue = getSeriesValue("selfConsumption", currentX);
				if (selfConsumptionValue != null) {
					selfConsumption = selfConsumptionValue;
				}
				if (value > selfConsumption) {
					value = selfConsumption;
				}
			}
		}

		float valueToPrint = value / EnergyFormatter.getScaleFactor(value, useKiloUnits);
		String valueString = String.valueOf(valueToPrint);
		// Battery level is shown as a rounded percent. For the battery data type, other labels
		// match neither branch and add no view.
		if ("battery".equals(dataType) && legendLooKupLabel.equals("storageEnergyLevel")) {

			String valueAsString = String.format("%s", String.valueOf(Math.round(valueToPrint)));
			String valWithPercent = valueAsString + "%";
			SpannableString spanString = new SpannableString(valWithPercent);
			spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerTextSize),
					false), valWithPercent.indexOf(valueAsString), valWithPercent.indexOf(valueAsString)
					+ valueAsString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerUnitTextSize),
					false), valWithPercent.indexOf("%"), valWithPercent.indexOf("%") + 1,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			TextView valueView = createValueView(spanString, EnergyLegend.getLegendColor(legendLooKupLabel));
			secondaryLayout.addView(valueView);
		} else if ("consumption".equals(dataType) || "production".equals(dataType) || "combined".equals(dataType)) {
			String valueAsString = UiUtils.formatNumberLocalized(String.format("%s", valueString));
			String unit = " " + String.format("%s", EnergyFormatter.getUnitSymbol(value, useKiloUnits));
			String valWithUnit = valueAsString + unit;

			SpannableString spanString = new SpannableString(valWithUnit);
			spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerTextSize),
					false), valWithUnit.indexOf(valueAsString), valWithUnit.indexOf(valueAsString)
					+ valueAsString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.markerUnitTextSize),
					false), valWithUnit.indexOf(unit), valWithUnit.indexOf(unit) + unit.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			TextView pvView = createValueView(spanString, EnergyLegend.getLegendColor(legendLooKupLabel));
			secondaryLayout.addView(pvView);
		}
	}

	private TextView createLabelView(String label) {
		TextView textView = new TextView(getContext());
		textView.setTypeface(FontLoader.getFont(AppContextHolder.getInstance().getContext(), FontRes.markerFont));
		// Each row has the fixed markerRowHeight, so the label, value and breakdown columns keep
		// the same row spacing.
		int height = getResources().getDimensionPixelSize(DimenRes.markerRowHeight);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
		textView.setGravity(Gravity.BOTTOM);
		textView.setText(label);
		// Labels use a fixed color, while values use the series legend color.
		textView.setTextColor(Color.parseColor("#A7B2CF"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.markerTextSize));
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setSingleLine();
		return textView;
	}

	private TextView createValueView(CharSequence value, int color) {
		TextView textView = new TextView(getContext());
		int height = getResources().getDimensionPixelSize(DimenRes.markerRowHeight);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
		textView.setGravity(Gravity.BOTTOM);
		textView.setText(value);
		textView.setTextColor(color);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.markerTextSize));
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setSingleLine();
		textView.setTypeface(FontLoader.getFont(AppContextHolder.getInstance().getContext(), FontRes.markerFont), Typeface.BOLD);
		return textView;
	}

	@Override
	public void draw(Canvas canvas, float posX, float posY) {
		int chartWidth = canvas.getWidth();
		// maxX is the largest left edge that still leaves the gap before the canvas right edge.
		// Example: canvas 1000, box 200 and gap 30 give maxX 770. posX 500 puts the box at 530,
		// right of the point, while posX 900 puts it at 670, left of the point.
		float maxX = chartWidth - getWidth() - markerOffsetPx;
		// place the marker left of the point when it would run past the right edge
		float markerX = posX - (maxX < posX ? getWidth() + markerOffsetPx : -markerOffsetPx);
		// The position is clamped between 0 and maxX plus the gap, so the box never starts past
		// the left edge.
		markerX = Math.max(Math.min(markerX, maxX + markerOffsetPx), 0.0f);

		// The vertical position is fixed at 10% of the canvas height, independent of posY.
		float markerY = canvas.getHeight() * 0.1f;

		canvas.translate(markerX, markerY);
		draw(canvas);
		canvas.translate(-markerX, -markerY);
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		return super.onDragEvent(event);
	}


	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		if (callback == null) {
			return;
		}

		// Skips the rebuild when the same point is highlighted again, keeping the existing rows.
		if (e.equalTo(lastEntry)) {
			return;
		}

		// Forget old views
		primaryLayout.removeAllViews();
		secondaryLayout.removeAllViews();
		breakdownLayout.removeAllViews();
		// Hidden by default. The combined, production and consumption layouts turn it back on,
		// while battery leaves it hidden.
		breakdownLayout.setVisibility(View.GONE);
		lastEntry = e;

		if (dataType.equals("combined")) {
			refreshCombinedContent(e, highlight);
		} else if (dataType.equals("production")) {
			refreshProductionContent(e, highlight);
		} else if (dataType.equals("consumption")) {
			refreshConsumptionContent(e, highlight);
		} else if (dataType.equals("battery")) {
			refreshBatteryContent(e, highlight);
		}

		// Now set the date text, if a format exists
		if (dateFormat != null) {
			// The date comes from the highlight's x, through the formatter built for the period
			// start, not from the entry.
			Date date = periodValueFormatter.getDate((int) highlight.getX());
			String dateStr = dateFormat.format(date);
			dateText.setText(dateStr);
		}

		super.refreshContent(e, highlight);
	}

	private void refreshBatteryContent(Entry e, Highlight highlight) {
		Float storageEnergyLevel = getSeriesValue("storageEnergyLevel", (int) e.getX());
		addLegendLabel("storageEnergyLevel");
		// The label row is added even without data, with -- shown for a missing or negative level.
		if (storageEnergyLevel != null && !(storageEnergyLevel < 0)) {
			addValueView(e, highlight, "storageEnergyLevel");
		} else {
			addDashedValue(secondaryLayout, "storageEnergyLevel");
		}

		Float storagePower = getSeriesValue("storagePower", (int) e.getX());

		// A zero or missing power adds no flow row. The sign picks the charge or discharge label
		// before addBatteryFlowView adds the value.
		if (storagePower != null && storagePower != 0) {
			if (storagePower > 0) {
				TextView chargeLabel = createLabelView(TranslationManager.getInstance()
						.translate("API_MyEvneLio_Dashboard_Graph_Tooltip_Battery_Charge__MAX_20"));
				primaryLayout.addView(chargeLabel);
			} else if (storagePower < 0) {
				TextView dischargeLabel = createLabelView(TranslationManager.getInstance()
						.translate("API_MyEvneLio_Dashboard_Graph_Tooltip_Battery_Discharge__MAX_20"));
				primaryLayout.addView(dischargeLabel);
			}
			addBatteryFlowView(e, highlight);
		}
	}

	private void refreshCombinedContent(Entry e, Highlight highlight) {
		breakdownLayout.setVisibility(View.VISIBLE);
		int currentX = (int) e.getX();

		// Tests for a value at this index, not just for the series key.
		boolean hasSolarProduction = getSeriesValue("solarProduction", currentX) != null;

		// Period code 0 reads solarProduction when it has a value here, otherwise
		// systemProduction. The same choice decides which series addValueView shows.
		Float production = getSeriesValue(
			isDailyPeriod && hasSolarProduction ? "solarProduction" : "systemProduction",
				(int) e.getX());
		Float consumption = getSeriesValue("consumption", (int) e.getX());
		Float selfConsumption = getSeriesValue("selfConsumption", (int) e.getX());

		if (hasSeries("solarProduction") || hasSeries("systemProduction")) {
			// The row is always labelled with the solarProduction legend label, whichever series
			// supplies the value.
			addLegendLabel("solarProduction");
			if (production != null && !(production < 0)) {
				addValueView(e, highlight, !isDailyPeriod || !hasSolarProduction ? "systemProduction" : "solarProduction");
				addProductionPlaceholder(breakdownLayout);
			} else {
				addDashedValue(secondaryLayout, "systemProduction");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		if (hasSeries("consumption")) {
			addLegendLabel("consumption");
			if (consumption != null && !(consumption < 0)) {
				addValueView(e, highlight, "consumption");
				addProductionPlaceholder(breakdownLayout);
			} else {
				addDashedValue(secondaryLayout, "consumption");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		if (hasSeries("selfConsumption")) {
			addLegendLabel("selfConsumption");
			if (selfConsumption != null && !(selfConsumption < 0)) {
				addValueView(e, highlight, "selfConsumption");
				// The self-consumption share of consumption appears only outside period code 0 and
				// only when consumption is non-zero, which also keeps the division defined.
				if (!isDailyPeriod && consumption != null && consumption != 0) {
					addPercentageView(e, highlight, "selfConsumption", "consumption");
				} else {
					addProductionPlaceholder(breakdownLayout);
				}
			} else {
				addDashedValue(secondaryLayout, "selfConsumption");
				addProductionPlaceholder(breakdownLayout);
			}
		}
	}

	private void refreshConsumptionContent(Entry e, Highlight highlight) {
		breakdownLayout.setVisibility(View.VISIBLE);

		Float consumption = getSeriesValue("consumption", (int) e.getX());
		Float import_ = getSeriesValue("import", (int) e.getX());
		Float selfConsumption = getSeriesValue("selfConsumption", (int) e.getX());

		if (hasSeries("consumption")) {
			addLegendLabel("consumption");
			if (consumption != null && !(consumption < 0)) {
				addValueView(e, highlight, "consumption");
				addProductionPlaceholder(breakdownLayout);
			} else {
				addDashedValue(secondaryLayout, "consumption");
				addProductionPlaceholder(breakdownLayout);
			}
		}
		if (hasSeries("import")) {
			addLegendLabel("import");
			if (import_ != null && !(import_ < 0)) {
				addValueView(e, highlight, "import");
				// getMSCMode is a Boolean: null counts as off, and the import share needs it on.
				if (dashboardCharts.getMSCMode() != null && dashboardCharts.getMSCMode()
						&& !isDailyPeriod && consumption != null && consumption != 0) {
					addPercentageView(e, highlight, "import", "consumption");
				} else {
					addProductionPlaceholder(breakdownLayout);
				}
			} else {
				addDashedValue(secondaryLayout, "import");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		if (hasSeries("selfConsumption")) {
			addLegendLabel("selfConsumption");
			if (selfConsumption != null && !(selfConsumption < 0)) {
				addValueView(e, highlight, "selfConsumption");
				if (!isDailyPeriod && consumption != null && consumption != 0) {
					addPercentageView(e, highlight, "selfConsumption", "consumption");
				} else {
					addProductionPlaceholder(breakdownLayout);
				}
			} else {
				addDashedValue(secondaryLayout, "selfConsumption");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		// Period code 0 adds a from-battery row only in MSC mode and only while storagePower is
		// negative. Other periods add a battery self-consumption row when that series is positive.
		if (isDailyPeriod) {
			Float storagePower = getSeriesValue("storagePower", (int) e.getX());
			if (dashboardCharts.getMSCMode() != null && dashboardCharts.getMSCMode()) {
				if (storagePower != null && storagePower < 0) {
					primaryLayout.addView(
						createLabelView(TranslationManager.getInstance().translate(
							"API_MyEvneLio_Dashboard_Legend_Label_From_Battery__MAX_12")));
					addValueView(e, highlight, "storagePower");
					addProductionPlaceholder(breakdownLayout);
				}
			}
		} else {
			Float batterySelfConsumption = getSeriesValue("batterySelfConsumption", (int) e.getX());
			if (batterySelfConsumption != null && batterySelfConsumption > 0) {
				addLegendLabel("batterySelfConsumption");
				addValueView(e, highlight, "batterySelfConsumption");
				if (consumption != null && consumption != 0) {
					addPercentageView(e, highlight, "batterySelfConsumption", "consumption");
				} else {
					addProductionPlaceholder(breakdownLayout);
				}
			}
		}

	}

	private void refreshProductionContent(Entry e, Highlight highlight) {
		breakdownLayout.setVisibility(View.VISIBLE);
		int currentX = (int) e.getX();

		boolean hasSolarProduction = getSeriesValue("solarProduction", currentX) != null;

		Float production = getSeriesValue(
			isDailyPeriod && hasSolarProduction ? "solarProduction" : "systemProduction",
			(int) e.getX());
		Float export = getSeriesValue("export", (int) e.getX());

		if (hasSeries("solarProduction") || hasSeries("systemProduction")) {
			addLegendLabel("solarProduction");
			//if no production field we add placeholder
			if (production != null && !(production < 0)) {
				addValueView(e, highlight, !isDailyPeriod || !hasSolarProduction ? "systemProduction" : "solarProduction");
				addProductionPlaceholder(breakdownLayout);
			} else {
				addDashedValue(secondaryLayout, "systemProduction");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		if (hasSeries("export")) {
			addLegendLabel("export");
			//if no export data we add the dashes
			if (export != null && !(export < 0)) {
				addValueView(e, highlight, "export");
				// The percentage divides by systemProduction. It runs only outside period code 0,
				// where production was read from systemProduction, so the non-zero check applies
				// to the actual divisor.
				if (!isDailyPeriod && dashboardCharts.getMSCMode() != null && dashboardCharts.getMSCMode()
						&& production != null && production != 0) {
					addPercentageView(e, highlight, "export", "systemProduction");
				} else {
					addProductionPlaceholder(breakdownLayout);
				}
			} else {
				addDashedValue(secondaryLayout, "export");
				addProductionPlaceholder(breakdownLayout);
			}
		}

		if (isDailyPeriod) {
			Float storagePower = getSeriesValue("storagePower", (int) e.getX());
			if (dashboardCharts.getMSCMode() != null && dashboardCharts.getMSCMode()) {
				// Period code 0 in MSC mode adds a charge row while storagePower is positive.
				if (storagePower != null && storagePower > 0) {
					primaryLayout.addView(
							createLabelView(TranslationManager.getInstance().translate(
									"API_MyEvneLio_Dashboard_Graph_Tooltip_Battery_Charge__MAX_20")));
					addValueView(e, highlight, "storagePower");
					addProductionPlaceholder(breakdownLayout);
				}
			}
		}
	}

	/**
	 * Returns null when the charts, key, series, index, element or value is missing. An index at
	 * or past the series size counts as missing.
	 */
	private Float getSeriesValue(String key, int x) {
		if (dashboardCharts != null && dashboardCharts.getPowerEnergyIntervals().containsKey(key)) {
			if (dashboardCharts.getPowerEnergyIntervals().get(key).getDateSeries() != null &&
				dashboardCharts.getPowerEnergyIntervals().get(key).getDateSeries().size() > x &&
				dashboardCharts.getPowerEnergyIntervals().get(key).getDateSeries().get(x) != null &&
				dashboardCharts.getPowerEnergyIntervals().get(key).getDateSeries().get(x).getValue() != null) {

				return dashboardCharts.getPowerEnergyIntervals().get(key).getDateSeries().get(x).getValue();
			}
		}
		return null;
	}

	/**
	 * True whenever the key exists, even without a value at the index, so such a series shows a
	 * dashed row.
	 */
	private boolean hasSeries(String key) {
		return dashboardCharts != null
			&& dashboardCharts.getPowerEnergyIntervals() != null
			&& dashboardCharts.getPowerEnergyIntervals().containsKey(key);
	}

	private void bindViews() {
		LinearLayout contentLayout = (LinearLayout) findViewById(ViewIds.markerContent);
		dateText = (TextView)findViewById(ViewIds.markerDate);
		// primaryLayout holds labels, secondaryLayout holds values, and breakdownLayout holds
		// percentages or placeholders. The add methods fill them row by row in the same order.
		primaryLayout = findViewById(ViewIds.markerLabels);
		secondaryLayout = findViewById(ViewIds.markerValues);
		breakdownLayout = findViewById(ViewIds.markerBreakdown);
	}

	public void setViewPortHandler(ViewPortHandler vph) {}

	public void setCallback(MarkerCallback callback) {
		this.callback = callback;
	}
}
