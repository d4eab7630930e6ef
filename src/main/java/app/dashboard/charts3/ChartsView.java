/*
 * Draws dashboard energy data as a grouped bar chart for every span except the day period (0).
 * setupChart creates the chart with a custom highlighter and renderer. setBillingPeriod supplies
 * the billing cycle and day count that billing-period charts need. setCharts stores the data and
 * calls populateCharts, which builds at most one production set and one stacked
 * self-consumption/consumption set. It also adds legend items and records visibility slots, and
 * then showChart flips the switcher to the chart. Tapping a bar installs a marker whose stack
 * colors come from colorCallback.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.ChartDataSetVisibilityMap;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.EnergyFormatter;

import app.chart.StackedBarHighlighter;
import app.chart2.StackedBarRenderer;
import app.chart4.CompareEnergyMarker;
import app.format.TimeAxisFormatter;
import compat.ContextColors;
import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ChartsView extends BaseChartsView implements OnChartValueSelectedListener {

    /**
     * Null for the day period and before setupChart; showChart and the selection callbacks
     * dereference it.
     */
    private BarChart       chart;
    private BillingCycleData billingCycle;
    /**
     * Day count between the start and end passed to setBillingPeriod; used as the bar count for
     * "rollingMonths" billing cycles.
     */
    private int            monthSpan;
    private StackedBarRenderer renderer;
    private StackedBarHighlighter highlighter;
    /**
     * Increments once for each visibility slot created and is never reset, so repeated populate
     * calls keep counting upward.
     */
    private int visibilityIndex = 0;
    /**
     * Reads the color list of the data set at index in reverse. For the consumption stack with
     * colors [selfConsumption, consumption], dataSetIndex 0 gives position 1 (consumption) and 1
     * gives position 0 (selfConsumption). Single-color sets with dataSetIndex 0 give position 0.
     */
    private CompareEnergyMarker.ColorCallback colorCallback = new CompareEnergyMarker.ColorCallback() {
        @Override
        public int getColor(int index, int dataSetIndex) {
            return chart.getData().getDataSetByIndex(index).getColor(((IBarDataSet)(chart.getData().getDataSetByIndex(index))).getColors().size()-dataSetIndex-1);
        }
    };

    /**
     * The chart is not built here; setupChart does that.
     */
    public ChartsView(View parent, Context context, boolean interactive, EnergySpanInfo spanInfo, boolean vlter) {
        super(parent, context, interactive, spanInfo);
    }

    /**
     * Zero-height entries at x 0..size-1, labelled "dummy", act as a second set so that groupBars
     * works; MPAndroidChart refuses to group fewer than two sets. onValueSelected checks this
     * label to suppress the marker.
     */
    private void addDummyDataSet(ArrayList<IBarDataSet> datasets, int size) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

        for (int i = 0; i < size; i++) {
            entries.add(i, new BarEntry(i, 0));
        }
        final BarDataSet barDataSet = new BarDataSet(entries, "dummy");
        barDataSet.setDrawValues(false);
        datasets.add(barDataSet);
    }

    /**
     * Keyed by series name. populateCharts only inserts missing keys, so entries in a map passed
     * to setVisibilityMap are kept.
     */
    private Map<String, ChartDataSetVisibilityMap> visibilityMap = new HashMap<String, ChartDataSetVisibilityMap>();


    /**
     * Adds one legend entry: a 12 dp rounded square of the given color drawn left of the label.
     * Does nothing when context is null.
     */
    private void addLegendItem(int color, String text) {
        if (context == null) {
            return;
        }
        final TextView textView = new TextView(context);
        // The tag keeps the untranslated series key; only three keys are translated for display,
        // and other keys appear as given.
        textView.setTag(text);

        if (text.equalsIgnoreCase("selfConsumption")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_Self_Cosnumption");
        } else if (text.equalsIgnoreCase("consumption")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_Consumption_Title");
        } else if (text.equalsIgnoreCase("solarProduction")) {
            text = TranslationManager.getInstance().translate("API_Dashboard_System_Production");
        }

        textView.setText(text);
        textView.setTextColor(ContextColors.getColor(context, ColorIds.legendTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        textView.setPadding(10 , 0, 10, 0);
        textView.setCompoundDrawablePadding((int) UiUtils.dpToPx(4, context));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float radius = UiUtils.dpToPx(2.0f, context);
        // Eight values give an x and a y radius for each of the four corners.
        float[] radii = new float[]{radius,radius, radius,radius, radius,radius, radius,radius};
        Shape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable colorShape = new ShapeDrawable(shape);
        colorShape.getPaint().setColor(color);
        colorShape.getPaint().setStrokeJoin(Paint.Join.ROUND);
        colorShape.setIntrinsicHeight((int)UiUtils.dpToPx(12, context));
        colorShape.setIntrinsicWidth((int)UiUtils.dpToPx(12, context));
        textView.setCompoundDrawablesWithIntrinsicBounds(colorShape, null, null, null);
        legendLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        legendLayout.addView(textView, lp);
    }

    /**
     * Builds the chart, adds it to parent at full size and makes parent visible. It also assigns
     * the highlighter and renderer fields. Drag, x-scaling, pinch, double-tap zoom and tap
     * highlighting follow interactive, while y-scaling and drag highlighting stay off.
     */
    private BarChart createChart(LinearLayout parent, View.OnClickListener listener) {

        BarChart chart = new BarChart(context);


        chart.setDragEnabled(interactive);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(interactive);
        chart.setPinchZoom(interactive);
        chart.setDoubleTapToZoomEnabled(interactive);
        chart.setHighlightPerTapEnabled(interactive);
        chart.setHighlightPerDragEnabled(false);
        chart.getDescription().setText("");
        chart.setNoDataText(TranslationManager.getInstance().translate("API_Charts_No_Data"));
        chart.setOnChartValueSelectedListener(this);

        Context appctx = AppContextHolder.getInstance().getContext();
        chart.setGridBackgroundColor(ContextColors.getColor(appctx, ColorIds.chartBackgroundColor));

        // Created before the renderer because the renderer takes the same highlighter instance.
        highlighter = new StackedBarHighlighter(chart);
        chart.setHighlighter(highlighter);
        renderer = new StackedBarRenderer(chart,chart.getAnimator(),chart.getViewPortHandler(),highlighter);
        chart.setRenderer(renderer);

        // Only non-interactive charts get the click listener; interactive ones handle taps as
        // highlights.
        if (!interactive) {
            chart.setOnClickListener(listener);
        }

        chart.getLegend().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextColors.getColor(this.context, ColorIds.axisTextColor));
        xAxis.setAxisLineColor(ContextColors.getColor(this.context, ColorIds.axisLineColor));
        xAxis.setAxisLineWidth(2f);
        xAxis.setGridColor(ContextColors.getColor(this.context, ColorIds.axisGridColor));
        xAxis.setGridLineWidth(1f);
        xAxis.setYOffset(5f);
        // Centered labels pair with groupBars starting at x 0, so each label sits under its group.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        // Values below zero are clamped before plotting, so the axis starts at 0. spaceTop adds 30
        // percent headroom above the tallest bar.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(30f);
        leftAxis.setTextColor(ContextColors.getColor(this.context, ColorIds.axisTextColor));
        leftAxis.setAxisLineColor(ContextColors.getColor(this.context, ColorIds.axisLineColor));
        leftAxis.setAxisLineWidth(2f);
        leftAxis.setGridColor(ContextColors.getColor(this.context, ColorIds.axisGridColor));
        leftAxis.setGridLineWidth(1f);
        leftAxis.setXOffset(8f);
        leftAxis.setValueFormatter(new PowerAxisFormatter());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        parent.setVisibility(View.VISIBLE);
        parent.addView(chart, params);

        return chart;
    }


    /**
     * Converts the category map into bar data, legend items and x-axis settings, then sets the
     * total label's unit. Each early return leaves the chart's previous data in place.
     */
    private void populateCharts(DashboardCharts charts) {
        if (charts == null) {
            return;
        }

        // time periods: 0 day, 1 week, 2 month, 3 year, 4 billing cycle
        int size = 0;
        // Bar count per period: week 7, year 12, month is the day count of the end date's month
        // (e.g. 29 for a leap February). Billing uses the chunk size, except "rollingMonths" uses
        // monthSpan; with no billing cycle, or an unknown period, size stays 0. Case 0 gives 97
        // but is not reached through setCharts.
        switch (spanInfo.getTimePeriod()) {
            case 0:
                size = 96+1;
                break;
            case 1:
                size = 7;
                break;
            case 2:
                size = spanInfo.getPeriodEndDate().getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case 3:
                size = 12;
                break;
            case 4:
                if (billingCycle != null) {
                    if (billingCycle.getBillingState().equalsIgnoreCase("calendarMonths")) {
                        size = billingCycle.getChunkSize();
                    } else if (billingCycle.getBillingState().equalsIgnoreCase("rollingMonths")) {
                        size = monthSpan;
                    } else{
                        size = billingCycle.getChunkSize();
                    }
                }
                break;
        }
        // Labels run "1".."size".
        int ii = 0;
        ArrayList<String> xVals = new ArrayList<>();
        while (ii < size) {
            ii++;
            xVals.add(String.valueOf(ii));
        }

        // Hides the total and stops when the map is null or empty, or when no category has a
        // non-empty date series.
        if (charts.getPowerEnergyIntervals() == null || !charts.getPowerEnergyIntervals().values().iterator().hasNext()) {
            totalText.setVisibility(View.INVISIBLE);
            return;
        } else {
            boolean found = false;
            for (Map.Entry<String, PowerEnergyCategory> entry : charts.getPowerEnergyIntervals().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getDateSeries()!=null && entry.getValue().getDateSeries().size()>0) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                totalText.setVisibility(View.INVISIBLE);
                return;
            }
        }

        totalText.setVisibility(View.VISIBLE);



        ArrayList<IBarDataSet> values = new ArrayList<>();

        int maxSize = charts.getPowerEnergyIntervals().size();
        PowerEnergyCategory solar = null;
        PowerEnergyCategory consumption = null;
        PowerEnergyCategory selfConsumption = null;
        PowerEnergyCategory systemProduction = null;

        // Keys are matched case-insensitively; other keys draw no bars, and categories with a null
        // series are skipped.
        for (Map.Entry<String, PowerEnergyCategory> entry : charts.getPowerEnergyIntervals().entrySet()) {
            if (entry.getValue() == null || entry.getValue().getDateSeries() == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("solarProduction")) {
                solar = entry.getValue();
            } else if (entry.getKey().equalsIgnoreCase("systemProduction")) {
                systemProduction = entry.getValue();
            } else if (entry.getKey().equalsIgnoreCase("consumption")) {
                consumption = entry.getValue();
            } else if (entry.getKey().equalsIgnoreCase("selfConsumption")) {
                selfConsumption = entry.getValue();
            }

            maxSize = Math.max(maxSize, entry.getValue().getDateSeries().size());

        }

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        ArrayList<BarEntry> yVals3 = new ArrayList<>();

        boolean addedSys = false;
        boolean addedSolar = false;
        boolean addedCons = false;
        boolean addedSelf = false;

        // Runs over size, not over series length. Missing points become zero bars and extra points
        // are ignored; a 30-day month with a 28-point series gets zeros at x 28 and 29.
        for (int i = 0; i < size; i++) {
            DateSeries solarData = null;
            if (solar != null && solar.getDateSeries().size() > i) {
                solarData = solar.getDateSeries().get(i);
            }

            DateSeries systemProductionData = null;
            if (systemProduction != null && systemProduction.getDateSeries().size() > i) {
                systemProductionData = systemProduction.getDateSeries().get(i);
            }

            DateSeries consumptionData = null;
            if (consumption != null && consumption.getDateSeries().size() > i) {
                consumptionData = consumption.getDateSeries().get(i);
            }

            DateSeries selfConsumptionData = null;
            if (selfConsumption != null && selfConsumption.getDateSeries().size() > i) {
                selfConsumptionData = selfConsumption.getDateSeries().get(i);
            }

            // Stack order [0] selfConsumption, [1] consumption matches the colors and stack labels
            // set on set3. Negative values become 0.
            float[] consumptionValues = new float[2];
            if (selfConsumptionData != null) {
                consumptionValues[0] = selfConsumptionData.getValue() >= 0 ? selfConsumptionData.getValue() : 0;
                if (!addedSelf && consumptionValues[0] > 0) {
                    addedSelf = true;
                }
            }

            if (consumptionData != null) {
                consumptionValues[1] = consumptionData.getValue() >= 0 ? consumptionData.getValue() : 0;
                if (!addedCons && consumptionValues[1] > 0) {
                    addedCons = true;
                }
            }

            // Production flags are set by any value ≥ 0, including 0; the consumption flags need a
            // value > 0.
            if (solarData != null  && solarData.getValue() >= 0) {
                yVals1.add(new BarEntry(i, solarData.getValue()));
                addedSolar = true;
            } else {
                yVals1.add(new BarEntry(i, 0));
            }

            if (systemProductionData != null  && systemProductionData.getValue() >= 0) {
                yVals2.add(new BarEntry(i, systemProductionData.getValue()));
                addedSys = true;
            } else {
                yVals2.add(new BarEntry(i, 0));
            }
            yVals3.add(new BarEntry(i, consumptionValues));


        }

        // With no usable value in any series, the total is hidden and nothing is drawn.
        if (!addedSolar && !addedSys && !addedCons && !addedSelf) {
            totalText.setVisibility(View.INVISIBLE);
            return;
        }

        if (!yVals2.isEmpty() && yVals2.get(0).getX() > 0) {
            int firstX = (int) yVals2.get(0).getX();
            for (int i = 0; i < firstX; i++) {
                yVals2.add(i,new BarEntry(i,0));
            }
        }

        if (!yVals1.isEmpty() && yVals1.get(0).getX() > 0) {
            int firstX = (int) yVals1.get(0).getX();
            for (int i = 0; i < firstX; i++) {
                yVals1.add(i,new BarEntry(i,0));
            }
        }
        if (!yVals3.isEmpty() && yVals3.get(0).getX() > 0) {
            int firstX = (int) yVals3.get(0).getX();
            for (int i = 0; i < firstX; i++) {
                yVals3.add(i,new BarEntry(i,0));
            }
        }

        BarDataSet set1,set2, set3;
        // At most one production set is shown. System production is used only when solar has no
        // values, but its legend item still uses the solar key and color.
        set1 = new BarDataSet(yVals1, "solarProduction");
        set1.setColor(getSeriesColor("solarProduction"));
        set1.setDrawValues(false);
        set1.setHighlightEnabled(interactive);
        if (addedSolar) {
            values.add(set1);
            addLegendItem(set1.getColor(), "solarProduction");
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(visibilityIndex++, true);
            if (visibilityMap.get("solarProduction") == null) {
                visibilityMap.put("solarProduction", map);
            }
        }

        set2 = new BarDataSet(yVals2, "solarProduction");
        set2.setColor(getSeriesColor("solarProduction"));
        set2.setDrawValues(false);
        set2.setHighlightEnabled(interactive);

        if (yVals2.size() > 0 && !addedSolar) {
            values.add(set2);
            addLegendItem(set2.getColor(), "solarProduction");
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(visibilityIndex++, true);
            if (visibilityMap.get("systemProduction") == null) {
                visibilityMap.put("systemProduction", map);
            }
        }

        set3 = new BarDataSet(yVals3, "consumption");
        set3.setDrawValues(false);
        set3.setHighlightEnabled(interactive);
        set3.setColors(getSeriesColor("selfConsumption"), getSeriesColor("consumption"));
        set3.setStackLabels(new String[]{"selfConsumption", "consumption"});
        // The consumption stack appears only when some consumption value is > 0. Self-consumption
        // gets a legend item only if it had a positive value, yet it always reserves the next
        // visibility slot. For example, solar plus consumption gives the slots solar 0,
        // consumption 1, selfConsumption 2.
        if (addedCons) {
            values.add(set3);
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(visibilityIndex++, true);
            if (visibilityMap.get("consumption") == null) {
                visibilityMap.put("consumption", map);
            }
            addLegendItem(getSeriesColor("consumption"), "consumption");
            if (addedSelf) {
                addLegendItem(getSeriesColor("selfConsumption"), "selfConsumption");
            }
            map = new ChartDataSetVisibilityMap(visibilityIndex++, true);
            if (visibilityMap.get("selfConsumption") == null) {
                visibilityMap.put("selfConsumption", map);
            }
        }


        // Reached, for example, when only self-consumption has positive values, because that alone
        // adds no set.
        if (values.size() == 0) return;

        if (values.size() == 1) {
            addDummyDataSet(values, xVals.size());
        }


        float groupSpace = 0.2f;
        float barSpace = 0f;
        // values holds two sets here (a real pair, or one set plus the dummy), so the bar width is
        // 0.8 / 2 = 0.4. Group width is then 2 × 0.4 + 0.2 = 1.0, so group i spans x i to i + 1.
        float barWidth = 0.8f / Math.max(values.size(),2) - barSpace;




        BarData barData = new BarData(values);

        barData.setBarWidth(barWidth);

        // Repositions every entry from x 0, which is why the axis range below runs from 0 to group
        // width × count.
        barData.groupBars(0, groupSpace, barSpace);

        chart.setData(barData);




        // Billing labels thin as bars grow: under 16 all, under 32 half, under 64 a quarter, else
        // a sixth; 30 bars give 15 labels and 90 give 15. Month shows half (31 → 15) and the other
        // periods show all.
        if (spanInfo.getTimePeriod() == 4) {

            if (xVals.size()<16) {
                chart.getXAxis().setLabelCount(xVals.size());
            } else if (xVals.size() < 32) {
                chart.getXAxis().setLabelCount(xVals.size() / 2);
            } else if (xVals.size() <64) {
                chart.getXAxis().setLabelCount(xVals.size()/4);
            } else{
                chart.getXAxis().setLabelCount(xVals.size()/6);
            }
        } else {
            chart.getXAxis().setLabelCount(spanInfo.getTimePeriod() == 2 ? xVals.size() / 2 : xVals.size());
        }

        chart.getXAxis().setAxisMinimum(0);

        // With group width 1.0, twelve year bars give an axis maximum of 12.0.
        chart.getXAxis().setAxisMaximum(chart.getBarData().getGroupWidth(groupSpace, barSpace) * xVals.size());
        // Month and year use the plain "1".. labels; other periods format times from the period
        // start and the billing cycle.
        chart.getXAxis().setValueFormatter(spanInfo.getTimePeriod() == 2 || spanInfo.getTimePeriod() == 3 ?
        new IndexAxisValueFormatter(xVals)
         : new TimeAxisFormatter(spanInfo.getTimePeriod(), spanInfo.getPeriodStartDate().getTimeInMillis(), billingCycle, true));

        chart.invalidate();


        // Reads the left axis maximum that setData computed, so this must stay after setData. The
        // second argument is true only for the day period.
        totalText.setText(EnergyFormatter.getUnitSymbol(chart.getAxisLeft().mAxisMaximum, spanInfo.getTimePeriod() == 0));
    }

    public BarChart getChart() {
        return chart;
    }


    /**
     * The chart is created only for non-day periods, but the visibility map is replaced in every
     * case.
     */
    public void setupChart(View.OnClickListener listener, Map<String, ChartDataSetVisibilityMap> map)
    {
        if (spanInfo.getTimePeriod() != 0) {
            chart = createChart(chartContainer, listener);
        }
        this.setVisibilityMap(map);
    }

    public void setVisibilityMap(Map<String, ChartDataSetVisibilityMap> map) {
        visibilityMap = map;
    }

    /**
     * Start and end are read as GMT instants; the day count between them feeds populateCharts for
     * rolling billing cycles.
     */
    public void setBillingPeriod(BillingCycleData billingPeriod, long startMillis, long endMillis) {
        this.billingCycle = billingPeriod;
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal1.setTimeInMillis(startMillis);
        cal2.setTimeInMillis(endMillis);
        monthSpan = DateUtils2.daysBetween(cal1, cal2);
    }

    /**
     * Child 1 of the switcher holds the chart. For the day period only the switch happens, because
     * no chart exists.
     */
    public void showChart(boolean animate) {
        if (switcher.getDisplayedChild() != 1) {
            switcher.setDisplayedChild(1);
        }
        if (spanInfo.getTimePeriod() != 0) {
            if (animate) {
                chart.animateX(1500);
            } else {
                chart.invalidate();
            }
        }
    }

    /**
     * Data is stored for every period, which getIndexForTime relies on, but bars are built and
     * shown only when the period is not day.
     */
    public void setCharts(DashboardCharts charts) {
        this.charts = charts;
        if (spanInfo.getTimePeriod() != 0) {
            populateCharts(charts);
            showChart(false);
        }
    }

    /**
     * A new marker is made for each selection, colored with the tapped set's first color and given
     * colorCallback for stacked colors. Dummy bars and zero-height highlights clear the marker
     * instead.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        if (chart.getBarData().getDataSetByIndex(h.getDataSetIndex()).getLabel().equalsIgnoreCase("dummy")) {
            chart.setMarker(null);
            return;
        }

        if (h.getY() == 0) {
            chart.setMarker(null);
            return;
        }

        CompareEnergyMarker mv = new CompareEnergyMarker(context, LayoutRes.compareEnergyMarker, spanInfo, ((BarData)chart.getData()).getDataSetByIndex(h.getDataSetIndex()).getColor(), billingCycle);
        mv.setCallback(colorCallback);
        mv.setViewPortHandler(chart.getViewPortHandler());
        chart.setMarker(mv);
    }

    /**
     * Redraws the chart after a deselect; the last marker stays installed.
     */
    @Override
    public void onNothingSelected() {
        chart.notifyDataSetChanged();
        chart.invalidate();
    }


}
