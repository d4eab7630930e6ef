/*
 * Builds and runs an MPAndroidChart bar chart of energy series in one of three modes, production,
 * consumption or combined, for the time period held in spanInfo. init must run first: it stores
 * the mode and the selection listener and creates the chart inside legendContainer, except for
 * period 0 and battery mode, which updateCharts also skips. updateCharts stores the data.
 * buildChart then turns each category's date series into zero-filled bar entries, picks the data
 * sets for the mode, rebuilds the legend row, sizes the axes and installs a marker, or falls back
 * to showNoData, which disables interaction and draws a message. Taps and long-press drags reach
 * handleChartTouch, which highlights the bar under the finger and re-enters through
 * onValueSelected into highlightEntry, and noDataShown gates that path. For period 4,
 * setBillingCycle supplies the billing data and the day count that size the x axis.
 */
package app.dashboard.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.charts.views.BaseChartView;
import com.evnelio.common.charts.views.ScrollParent;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.ChartDataSetVisibilityMap;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.EnergyFormatter;

import app.chart.ChartEventListener;
import app.chart.StackedBarHighlighter;
import app.chart2.DualBarHighlightRenderer;
import app.chart2.DualBarRenderer;
import app.chart4.EnergyDashboardMarker;
import app.chart4.EnergyMarkerView;
import app.dashboard.charts3.TranslationManager;
import app.format.OneBasedAxisFormatter;
import app.format.RoundedAxisLabelFormatter;
import app.format.TimeAxisFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.config.ChartDimens;
import drawables.DrawableLoader;
import compat.ContextColors;
import core.AppContextHolder;
import core.ColorIds;
import core.DimenRes;
import res.DrawableRes;
import core.FontRes;
import res.LayoutRes;
import app.fonts.FontLoader;

/**
 * Bar chart of the dashboard's production, consumption and combined energy views.
 */
public class EnergyBarChartView extends EnergyLegend implements OnChartValueSelectedListener {

    /**
     * Gets onChartLoading when the no-data state is shown and onChartLoaded after a build that
     * added data sets; it may be null.
     */
    private final BaseChartView.ChartCallback loadListener;
    /**
     * Number of data sets added by the last buildChart, so after a successful build it equals the
     * data set count of the current BarData; highlightEntry sizes its highlight array from it.
     */
    private int visibleSetCount = 0;
    /**
     * True from a long press until the next ACTION_UP or ACTION_CANCEL; while it is set, every
     * touch event is forwarded to handleChartTouch and the parents are kept from intercepting.
     */
    private boolean dragging = false;
    /**
     * Set when the chart pans before any long press and cleared at gesture end; a long press
     * during a pan does not start a drag.
     */
    private boolean translating = false;
    /**
     * X of the last bar highlighted by touch, or -1 for none; a touch on the same x is skipped,
     * and the value is reset whenever a touch event arrives outside a drag.
     */
    private int lastHighlightX = -1;

    /**
     * Largest value of each series as found by computeMaxValues, read by updateAxisMaximum; they
     * persist across builds, so a key missing from later data keeps its earlier maximum.
     */
    private float maxConsumption, maxSelfConsumption, maxSystemProduction, maxSolarProduction, maxExport = 0;
    /**
     * Starts true so the first successful build restores the renderer, highlighter, touch and
     * axes; showNoData sets it back, and while it is true highlightValue refuses selections.
     */
    private boolean noDataShown = true;

    private FirebaseAnalytics analytics;

    /**
     * Colour lookup for the marker used without a legend. The value index counts from the end of
     * the set's colour list: for the stacked set with colours [consumption, selfConsumption],
     * value index 0 gives 2 - 0 - 1 = 1, the self-consumption colour, while a single-colour set
     * gives index 0 for value index 0.
     */
    private EnergyMarkerView.ColorResolver barColorProvider = new EnergyMarkerView.ColorResolver() {
        @Override
        public int getColor(int index, int valueIndex) {
            return chart.getData().getDataSetByIndex(index)
                    .getColor(((IBarDataSet) chart.getData().getDataSetByIndex(index)).getColors().size() - valueIndex - 1);
        }
    };

    /**
     * Empty callback handed to the dashboard marker; it overrides nothing.
     */
    private EnergyDashboardMarker.MarkerCallback markerCallback = new EnergyDashboardMarker.MarkerCallback() {
    };

    /**
     * Per-series visibility entries keyed by series name; buildChart only inserts keys that are
     * absent, so an existing entry survives rebuilds.
     */
    private Map<String, ChartDataSetVisibilityMap> visibilityMap = new HashMap<>();

    /**
     * Created by init and left null for period 0 or battery mode; the methods without a null check
     * assume it exists.
     */
    private BarChart chart;
    private app.chart.ChartEventListener selectionListener;
    /**
     * Day count between the billing start and end from setBillingCycle, used as the bar count for
     * rolling-month billing cycles.
     */
    private int periodDays;
    private final boolean animate;
    /**
     * Set by init; buildChart calls equals on it directly, so init must run before any build.
     */
    private String chartMode;
    private ScrollParent scrollParent;
    private BillingCycleData billingCycle;
    /**
     * Chosen for the mode in createChart and put back by buildChart after the no-data state has
     * replaced it.
     */
    private DualBarHighlightRenderer renderer;


    /**
     * Only stores settings and gets the analytics instance; the chart itself is created later by
     * init.
     */
    public EnergyBarChartView(View rootView, Context context, boolean showLegend, EnergySpanInfo spanInfo, boolean animate, BaseChartView.ChartCallback chartLoadListener) {
        super(rootView, context, showLegend, spanInfo);
        this.animate = animate;
        this.loadListener = chartLoadListener;
        this.analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
    }


    private void buildChart(DashboardCharts data) {
        // Null data or a null interval map leaves the view in the no-data state before any field
        // is touched.
        if(data == null || data.getPowerEnergyIntervals() == null){
            showNoData();
            return;
        }

        // Stores the per-series maxima that updateAxisMaximum reads at the end of this build.
        computeMaxValues(data);

        int size = 0;

        // Maps the period to the number of bar slots; a period not listed leaves size at 0, which
        // creates no entries and ends in showNoData below.
        switch (spanInfo.getTimePeriod()) {
            case 0:
                // Period 0 is never built here, because updateCharts skips it.
                size = 97;
                break;
            case 1:
                size = 7;
                break;
            case 2:
                // Uses the number of days in the month of the period end date, for example 28 for
                // a non-leap February.
                size = spanInfo.getPeriodEndDate().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                break;
            case 3:
                size = 12;
                break;
            case 4:
                // Without a billing cycle size stays 0 and the chart shows no data. Calendar-month
                // and unrecognised billing states use the cycle's chunk size, while rolling months
                // use the day count, so setBillingCycle must run before updateCharts for this
                // period.
                if (billingCycle != null) {
                    if (billingCycle.getBillingState().equalsIgnoreCase("calendarMonths")) {
                        size = billingCycle.getChunkSize();
                    } else if (billingCycle.getBillingState().equalsIgnoreCase("rollingMonths")) {
                        size = periodDays;
                    } else {
                        size = billingCycle.getChunkSize();
                    }
                }
                break;
        }
        // Pins the x range to 0..size so the grouped bars, each group one x unit wide after
        // groupBars, fill the axis.
        if("combined".equals(chartMode)){
            chart.getXAxis().setAxisMaximum(size);
            chart.getXAxis().setAxisMinimum(0);
        }

        // Holds the labels 0..size, one more than the number of bars, so a size of 12 gives 13
        // strings; its length sets the x label count and feeds the one-based formatter.
        final ArrayList<String> xValsB = new ArrayList<>();
        for (int i = 0; i <= size; i++) {
            xValsB.add(String.valueOf(i));
        }
        // Reset here and counted up as each data set is added below.
        visibleSetCount = 0;

        if (data.getPowerEnergyIntervals() != null) {
            for (Map.Entry<String, PowerEnergyCategory> entry : data.getPowerEnergyIntervals().entrySet()) {
                if (entry.getValue().getDateSeries() != null &&
                        entry.getValue().getDateSeries().size() > 0) {
                    break;
                }
            }
        }

        // Data sets in the order they are added; index 0 is the set that touch lookup and
        // highlighting use.
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

        int chartSize = data.getPowerEnergyIntervals().size();
        PowerEnergyCategory solarProduction = null;
        PowerEnergyCategory productionSolar = null;
        PowerEnergyCategory consumption = null;
        PowerEnergyCategory selfConsumption = null;
        PowerEnergyCategory exporta = null;
        PowerEnergyCategory batteryselfConsumption = null;

        // Pick out the categories and the longest series
        for (Map.Entry<String, PowerEnergyCategory> entry : data.getPowerEnergyIntervals().entrySet()) {
            // Entries with a null category or series are skipped. Keys match without regard to
            // case, and systemProduction goes into productionSolar, which is drawn only when
            // solarProduction has no usable value.
            if (entry.getValue() != null && entry.getValue().getDateSeries() != null) {
                if (entry.getKey().equalsIgnoreCase("solarProduction")) {
                    solarProduction = entry.getValue();
                } else if (entry.getKey().equalsIgnoreCase("systemProduction")) {
                    productionSolar = entry.getValue();
                } else if (entry.getKey().equalsIgnoreCase("consumption")) {
                    consumption = entry.getValue();
                } else if (entry.getKey().equalsIgnoreCase("selfConsumption")) {
                    selfConsumption = entry.getValue();
                } else if (entry.getKey().equalsIgnoreCase("export")) {
                    exporta = entry.getValue();
                } else if (entry.getKey().equalsIgnoreCase("batterySelfConsumption") && data.getMSCMode() != null && charts.getMSCMode()) {
                    batteryselfConsumption = entry.getValue();
                }
                if (entry.getValue().getDateSeries().size() > chartSize) {
                    chartSize = entry.getValue().getDateSeries().size();
                }
            }
        }


        // One list per bar set: yVals1 solar, yVals2 system production, yVals3 consumption,
        // yVals21 self-consumption, yVals4 stacked consumption with self-consumption, yVals5
        // export, yVals6 battery.
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals3 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals21 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals4 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals5 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals6 = new ArrayList<BarEntry>();
        // Each flag turns true once its series has a value at or above zero within the first size
        // slots, so a series of all zeros still counts as shown; combinedShow instead needs a
        // non-zero consumption or self-consumption value.
        boolean solarShow = false, productionSolarShow = false, consumptionSolarShow = false, consumptionSelfShow = false, bateryShow = false, exportaShow = false, combinedShow = false;

        // Adds exactly one entry per slot to every list, at x = i, so each list ends with size
        // entries. A missing series, one shorter than size, or a negative value gives a zero bar
        // at that slot.
        for (int i = 0; i < size; i++) {
            DateSeries dateSeriesSolar = null;
            DateSeries dateSeriesProduction = null;
            DateSeries dateSeriesConsumption = null;
            DateSeries dateSeriesSelfConsumption = null;
            DateSeries dateSeriesExport = null;
            DateSeries dateSeriesMSC = null;

            //first dataSeriesSolar
            if (solarProduction != null && solarProduction.getDateSeries().size() > i) {
                dateSeriesSolar = solarProduction.getDateSeries().get(i);
            }

            //second  dateSeriesProduction
            if (productionSolar != null && productionSolar.getDateSeries().size() > i) {
                dateSeriesProduction = productionSolar.getDateSeries().get(i);
            }

            //third dateSeriesConsumption
            if (consumption != null && consumption.getDateSeries().size() > i) {
                dateSeriesConsumption = consumption.getDateSeries().get(i);
            }

            //fourth dateSeriesSelfConsumption
            if (selfConsumption != null && selfConsumption.getDateSeries().size() > i) {
                dateSeriesSelfConsumption = selfConsumption.getDateSeries().get(i);
            }

            //fifth dateSeriesExport
            if (exporta != null && exporta.getDateSeries().size() > i) {
                dateSeriesExport = exporta.getDateSeries().get(i);
            }

            //sixth dateSeriesMSC
            if (batteryselfConsumption != null && batteryselfConsumption.getDateSeries().size() > i) {
                dateSeriesMSC = batteryselfConsumption.getDateSeries().get(i);
            }

            if (dateSeriesSolar != null && dateSeriesSolar.getValue() >= 0) {
                yVals1.add(new BarEntry(i, dateSeriesSolar.getValue().floatValue()));
                solarShow = true;
            } else {
                yVals1.add(new BarEntry(i, 0));
            }
            if (dateSeriesProduction != null && dateSeriesProduction.getValue() >= 0) {
                yVals2.add(new BarEntry(i, dateSeriesProduction.getValue().floatValue()));
                productionSolarShow = true;
            } else {
                yVals2.add(new BarEntry(i, 0));
            }
            if (dateSeriesConsumption != null && dateSeriesConsumption.getValue() >= 0) {
                yVals3.add(new BarEntry(i, dateSeriesConsumption.getValue().floatValue()));
                consumptionSolarShow = true;
            } else {
                yVals3.add(new BarEntry(i, 0));
            }
            if (dateSeriesSelfConsumption != null && dateSeriesSelfConsumption.getValue() >= 0) {
                yVals21.add(new BarEntry(i, dateSeriesSelfConsumption.getValue().floatValue()));
                consumptionSelfShow = true;
            } else {
                yVals21.add(new BarEntry(i, 0));
            }

            // The stacked bar uses the same zero rule for missing or negative values; with
            // consumption 5 and self-consumption 3 the entry at this x is the stack {5, 3},
            // consumption at the bottom.
            float p1 = ((dateSeriesConsumption != null) && (dateSeriesConsumption.getValue() >= 0)) ? dateSeriesConsumption.getValue() : 0;
            float p2 = ((dateSeriesSelfConsumption != null) && (dateSeriesSelfConsumption.getValue() >= 0)) ? dateSeriesSelfConsumption.getValue() : 0;
            // Once true it stays true, so one non-zero slot is enough to keep the stacked set.
            if (!combinedShow) {
                if (p1 == 0 && p2 == 0) {
                    combinedShow = false;
                } else {
                    combinedShow = true;
                }
            }

            yVals4.add(new BarEntry(i, new float[]{p1, p2}));

            if (dateSeriesExport != null && dateSeriesExport.getValue() >= 0) {
                yVals5.add(new BarEntry(i, dateSeriesExport.getValue().floatValue()));
                exportaShow = true;
            } else {
                yVals5.add(new BarEntry(i, 0));
            }
            if (dateSeriesMSC != null && dateSeriesMSC.getValue() >= 0) {
                yVals6.add(new BarEntry(i, dateSeriesMSC.getValue().floatValue()));
                bateryShow = true;
            } else {
                yVals6.add(new BarEntry(i, 0));
            }
        }

        // combinedShow can only be true when consumption or self-consumption has already set its
        // own flag, so it is not checked here; the unit label is hidden along with the chart
        // content.
        if (!solarShow && !productionSolarShow && !consumptionSolarShow && !consumptionSelfShow && !exportaShow && !bateryShow) {
            label.setVisibility(View.INVISIBLE);
            showNoData();
            return;
        }
        // Re-enables what showNoData switched off. Pan, zoom and double-tap zoom follow
        // showLegend, so the chart without a legend stays fixed.
        if (noDataShown) {
            chart.setRenderer(renderer);
            chart.setHighlighter(new StackedBarHighlighter(chart));
            chart.setTouchEnabled(true);
            chart.setDragEnabled(showLegend);
            chart.setScaleXEnabled(showLegend);
            chart.setPinchZoom(showLegend);
            chart.setDoubleTapToZoomEnabled(showLegend);
            chart.getXAxis().setDrawLabels(true);
            chart.getXAxis().setCenterAxisLabels("combined".equals(chartMode));
            chart.getAxisLeft().setEnabled(true);
            chart.getAxisLeft().setDrawLabels(true);
            chart.getAxisLeft().setAxisMinimum(0f);
            chart.getAxisLeft().setValueFormatter(new RoundedAxisLabelFormatter());
        }
        // Cleared before the data sets are chosen; if none end up chosen, showNoData sets it back.
        noDataShown = false;
        // Pad series that do not start at x = 0 with empty entries
        if(yVals2.size()>0 && yVals2.get(0).getX() > 0){
            // For example a first x of 3 inserts zero entries at x = 0, 1 and 2 at the front,
            // keeping each list sorted by x as the library's entry search needs.
            int firstX = (int) yVals2.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals2.add(i, new BarEntry(i,0));
            }
        }

        if(yVals1.size()>0 && yVals1.get(0).getX() > 0){
            int firstX = (int) yVals1.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals1.add(i, new BarEntry(i,0));
            }
        }

        if(yVals3.size()>0 && yVals3.get(0).getX() > 0){
            int firstX = (int) yVals3.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals3.add(i, new BarEntry(i,0));
            }
        }

        if(yVals21.size()>0 && yVals21.get(0).getX() > 0){
            int firstX = (int) yVals21.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals21.add(i, new BarEntry(i,0));
            }
        }

        if(yVals5.size()>0 && yVals5.get(0).getX() > 0){
            int firstX = (int) yVals5.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals5.add(i, new BarEntry(i,0));
            }
        }

        if(yVals6.size()>0 && yVals6.get(0).getX() > 0){
            int firstX = (int) yVals6.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals6.add(i, new BarEntry(i,0));
            }
        }

        if(yVals4.size()>0 && yVals4.get(0).getX() > 0){
            int firstX = (int) yVals4.get(0).getX();
            for(int i=0 ; i < firstX ; i++){
                yVals4.add(i, new BarEntry(i,new float[]{0,0}));
            }
        }

        // Solar production data set
        BarDataSet set1 = new BarDataSet(yVals1, "solarProduction");
        int solarProductionColor = getLegendColor("solarProduction");
        set1.setColor(solarProductionColor);
        set1.setDrawValues(false);
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(0x66A2C1FF);
        // In combined mode the solar bars get a border in the solar production text colour, and
        // the stacked set below uses the same border.
        if ("combined".equals(chartMode)) {
            set1.setBarBorderColor(getLegendTextColor("solarProduction"));
        }


        // Added in production and combined modes when solar production had a value; its visibility
        // entry is keyed solarProduction.
        if (solarShow && (chartMode.equals("production") || "combined".equals(chartMode))) {
            dataSets.add(set1);
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
            if (visibilityMap.get("solarProduction") == null)
                visibilityMap.put("solarProduction", map);
            visibleSetCount++;
        }

        // System production data set, used when there is no solar production
        BarDataSet set2 = new BarDataSet(yVals2, "solarProduction");
        // Shares the label and colour of the solar set, so the fallback set is drawn the same way.
        set2.setColor(solarProductionColor);
        set2.setDrawValues(false);
        set2.setHighlightEnabled(true);
        set2.setHighLightColor(0x66A2C1FF);
        if ("combined".equals(chartMode)) {
            set2.setBarBorderColor(getLegendTextColor("solarProduction"));
        }

        // Takes the place of the solar set when solarShow is false. yVals2 holds size entries
        // whenever size is above 0, so in production and combined modes this set is added even
        // when every system value became a zero bar; its visibility entry uses the
        // systemProduction key.
        if (yVals2.size() > 0 && !solarShow && (chartMode.equals("production") || "combined".equals(chartMode))) {
            visibleSetCount++;
            dataSets.add(set2);
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
            if (visibilityMap.get("systemProduction") == null)
                visibilityMap.put("systemProduction", map);
        }


        // Consumption data set
        BarDataSet set3 = new BarDataSet(yVals3, "consumption");
        set3.setColor(getLegendColor("consumption"));
        set3.setDrawValues(false);
        set3.setHighlightEnabled(true);
        set3.setHighLightColor(0x66A2C1FF);

        // In consumption mode, consumption and self-consumption are both added whenever there are
        // slots, even if one of them is all zero bars.
        if (yVals3.size() > 0 && chartMode.equals("consumption")) {
            visibleSetCount++;
            dataSets.add(set3);
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
            if (visibilityMap.get("consumption") == null)
                visibilityMap.put("consumption", map);
        }

        // Self-consumption data set
        BarDataSet set21 = new BarDataSet(yVals21, "selfConsumption");
        int consumptionColor2 = getLegendColor("selfConsumption");
        set21.setColor(consumptionColor2);
        set21.setDrawValues(false);
        set21.setHighlightEnabled(true);
        set21.setHighLightColor(0x66A2C1FF);

        if (yVals21.size() > 0 && chartMode.equals("consumption")) {
            visibleSetCount++;
            dataSets.add(set21);
            ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
            if (visibilityMap.get("selfConsumption") == null)
                visibilityMap.put("selfConsumption", map);
        }

        // Battery self-consumption data set
        if (bateryShow) {
            // Created only when battery values exist and added only in consumption mode, after
            // consumption and self-consumption; the check reads yVals21's size, which equals
            // yVals6's.
            BarDataSet set6 = new BarDataSet(yVals6, "batterySelfConsumption");
            int batterySelfConsumption = getLegendColor("batterySelfConsumption");
            set6.setColor(batterySelfConsumption);
            set6.setDrawValues(false);
            set6.setHighlightEnabled(true);
            set6.setHighLightColor(0x66A2C1FF);

            if (yVals21.size() > 0 && chartMode.equals("consumption")) {
                visibleSetCount++;
                dataSets.add(set6);
                ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
                if (visibilityMap.get("batterySelfConsumption") == null)
                    visibilityMap.put("batterySelfConsumption", map);
            }
        }

        // Export data set
        if (exportaShow) {
            // Created only when export values exist; it is added only in production mode, after
            // the production set, so it is data set index 1 there.
            BarDataSet set5 = new BarDataSet(yVals5, "export");
            set5.setColor(getLegendColor("export"));
            set5.setDrawValues(false);
            set5.setHighlightEnabled(true);
            set5.setHighLightColor(0x66A2C1FF);

            if (yVals5.size() > 0 && chartMode.equals("production")) {
                visibleSetCount++;
                dataSets.add(set5);
                ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
                if (visibilityMap.get("export") == null)
                    visibilityMap.put("export", map);
            }
        }

        // Stacked consumption / self-consumption data set
        if (combinedShow) {
            // One stacked bar per slot, added only in combined mode after the production set. When
            // neither key was present, its consumption and selfConsumption visibility entries
            // point at the same map object.
            BarDataSet set4 = new BarDataSet(yVals4, "combined_consumption");
            set4.setColors(new int[]{getLegendColor("consumption"), getLegendColor("selfConsumption")});
            set4.setDrawValues(false);
            set4.setHighlightEnabled(true);
            set4.setHighLightColor(0x66A2C1FF);
            if ("combined".equals(chartMode)) {
                set4.setBarBorderColor(getLegendTextColor("solarProduction"));
            }

            if (yVals4.size() > 0 && chartMode.equals("combined")) {
                visibleSetCount++;
                dataSets.add(set4);
                ChartDataSetVisibilityMap map = new ChartDataSetVisibilityMap(0, true);
                if (visibilityMap.get("consumption") == null)
                    visibilityMap.put("consumption", map);
                if (visibilityMap.get("selfConsumption") == null)
                    visibilityMap.put("selfConsumption", map);

            }
        }

        // Reached when the mode matches no branch above or when none of the mode's series were
        // shown.
        if (dataSets.size() == 0) {
            showNoData();
            return;
        }

        // The legend row is cleared and rebuilt with one label view per key from getLegendKeys for
        // this data, mode and period.
        List<String> legendKeys = getLegendKeys(charts, chartMode, spanInfo.getTimePeriod());
        legendFlow.removeAllViews();
        for (String keys : legendKeys) {
            addLegendLabel(keys);
        }
        noDataShown = false;
        // The owner is told the chart is loaded before the data is set on it.
        if (loadListener != null) {
            loadListener.onChartLoaded();
        }

        // Bar width is in x units: outside combined mode, period 1 with 7 bars gets 0.3 and period
        // 3 with 12 bars gets 0.5, and other periods keep the library default.
        BarData barData = new BarData(dataSets);
        if (!"combined".equals(chartMode)) {
            if (spanInfo.getTimePeriod() == 1) {
                barData.setBarWidth((float) 0.3);
            }
            if (spanInfo.getTimePeriod() == 3) {
                barData.setBarWidth((float) 0.5);
            }
        }
        chart.setData(barData);
        // With more than one set the bars are grouped: each bar is 0.8 divided by the set count,
        // and the group space is 0.2, so one group spans 1.0 x unit. Two sets give 0.4-wide bars
        // in groups that start at x = 0, matching the 0..size axis set earlier; a single set is
        // left ungrouped.
        if ("combined".equals(chartMode) && chart.getData().getDataSetCount() > 1) {
            chart.getBarData().setBarWidth(0.8f / chart.getData().getDataSetCount() - 0.0f);
            chart.groupBars(0.0f, 0.20f, 0);
        }

        // Period 4 thins the labels by the label list length, which is size + 1: under 16 shows
        // all, under 32 half, under 64 a quarter, and anything longer a sixth. For 30 days the
        // list has 31 strings, giving 15 labels.
        if (spanInfo.getTimePeriod() == 4) {
            if (xValsB.size() < 16) {
                chart.getXAxis().setLabelCount(xValsB.size());
            } else if (xValsB.size() < 32) {
                chart.getXAxis().setLabelCount(xValsB.size() / 2);
            } else if (xValsB.size() < 64) {
                chart.getXAxis().setLabelCount(xValsB.size() / 4);
            } else {
                chart.getXAxis().setLabelCount(xValsB.size() / 6);
            }
        } else {
            // Period 2 shows half the labels, for example 15 for the 31 strings of a 30-day month;
            // other periods show one per string.
            chart.getXAxis().setLabelCount(spanInfo.getTimePeriod() == 2 ? xValsB.size() / 2 : xValsB.size());
        }
        // Periods 2 and 3 label slots from the xValsB strings; the others are formatted from the
        // period start time, with the billing cycle for period 4.
        if (spanInfo.getTimePeriod() == 2 || spanInfo.getTimePeriod() == 3) {
            chart.getXAxis().setValueFormatter(new OneBasedAxisFormatter(xValsB));
        } else {

            chart.getXAxis().setValueFormatter(new TimeAxisFormatter(spanInfo.getTimePeriod(), spanInfo.getPeriodStartDate().getTimeInMillis(), billingCycle, showLegend));
        }
        // The zero label of the left axis shows the unit symbol chosen from the current axis
        // maximum; updateAxisMaximum repeats this after it changes the maximum.
        String unitSymbol;
        if (null != chart && null != spanInfo) {
            unitSymbol = EnergyFormatter.getUnitSymbol(chart.getAxisLeft().getAxisMaximum(), spanInfo.getTimePeriod() == 0);
            if (null != chart.getAxisLeft() && chart.getAxisLeft().getValueFormatter() instanceof RoundedAxisLabelFormatter) {
                ((RoundedAxisLabelFormatter) chart.getAxisLeft().getValueFormatter()).setZeroLabel(unitSymbol);
            }
        }
        // Runs after setData, since it acts only when bar data is present, and before the unit
        // text so that text follows the final maximum.
        updateAxisMaximum();
        chart.invalidate();

        // Sets the unit text view next to the chart from the same maximum and period check.
        label.setText(EnergyFormatter.getUnitSymbol(chart.getAxisLeft().getAxisMaximum(), spanInfo.getTimePeriod() == 0));

        // A marker is installed only when none is set; showNoData clears it, so the next
        // successful build installs a new one for the current data and mode.
        if (chart.getMarker() == null) {
            if (showLegend) {
                List<String> legendKeys1 = getLegendKeys(charts, chartMode, spanInfo.getTimePeriod());
                if (visibleSetCount > 0 && legendKeys1.size() > 0) {
                    EnergyLegend.getLegendLabel(legendKeys1.get(0));
                    chart.getData().getDataSetByIndex(0).getColor();
                }

                if (visibleSetCount > 1 && legendKeys1.size() > 1) {
                    EnergyLegend.getLegendLabel(legendKeys1.get(1));
                    chart.getData().getDataSetByIndex(1).getColor();
                }

                // With a legend, the dashboard marker gets the chart data and the empty callback;
                // without one, the marker view gets the billing cycle and the reversed colour
                // lookup.
                EnergyDashboardMarker marker = new EnergyDashboardMarker(context, LayoutRes.dashboardMarker, spanInfo, null, chartMode, charts);
                marker.setCallback(markerCallback);
                marker.setViewPortHandler(chart.getViewPortHandler());
                chart.setMarker(marker);
                chart.invalidate();
            } else {
                EnergyMarkerView marker = new EnergyMarkerView(context, LayoutRes.energyMarker, spanInfo, billingCycle, barColorProvider, chartMode, false);
                marker.setViewPortHandler(chart.getViewPortHandler());
                // The negative half-width offset centres the marker horizontally on the touched
                // point.
                marker.setOffset(-marker.getWidth() / 2, 0);
                chart.setMarker(marker);
                chart.invalidate();
            }
        }
    }

    /**
     * Only the chart without a legend gets a fixed maximum: the largest stored series maximum for
     * the mode's series, times 1.35 for headroom. For example, in consumption mode a largest
     * consumption of 20 and self-consumption of 12 give 27. Every other case resets the maximum so
     * the library scales the axis itself, with the 30 percent top space set in createChart.
     */
    private void updateAxisMaximum() {
        if(null != chart.getBarData()){
            // axisMinimum collects the largest maximum and becomes the top of the axis.
            float axisMinimum = 0;
            if (!showLegend && "consumption".equals(chartMode)) {
                axisMinimum = Math.max(axisMinimum, maxConsumption);
                axisMinimum = Math.max(axisMinimum, maxSelfConsumption);
            }
            if (!showLegend && "production".equals(chartMode)) {
                axisMinimum = Math.max(axisMinimum, maxSystemProduction);
                axisMinimum = Math.max(axisMinimum, maxSolarProduction);
                axisMinimum = Math.max(axisMinimum, maxExport);
            }
            if (!showLegend && "combined".equals(chartMode)) {
                axisMinimum = Math.max(axisMinimum, maxConsumption);
                axisMinimum = Math.max(axisMinimum, maxSelfConsumption);
                axisMinimum = Math.max(axisMinimum, maxSystemProduction);
                axisMinimum = Math.max(axisMinimum, maxSolarProduction);
                axisMinimum = Math.max(axisMinimum, maxExport);
            }
            if (!showLegend && ("production".equals(chartMode) || "consumption".equals(chartMode) || "combined".equals(chartMode))) {
                // Inside this branch showLegend is false, so the factor is always 1.35.
                chart.getAxisLeft().setAxisMaximum(axisMinimum * (showLegend ? 1.1f : 1.35f));
            }else{
                chart.getAxisLeft().resetAxisMaximum();
            }

            // Same zero-label update as in buildChart, now against the maximum just set or reset.
            String label;
            if (null != chart && null != spanInfo) {
                label = EnergyFormatter.getUnitSymbol(chart.getAxisLeft().getAxisMaximum(), spanInfo.getTimePeriod() == 0);
                if (null != chart.getAxisLeft() && chart.getAxisLeft().getValueFormatter() instanceof RoundedAxisLabelFormatter) {
                    ((RoundedAxisLabelFormatter) chart.getAxisLeft().getValueFormatter()).setZeroLabel(label);
                }
            }
        }
    }

    /**
     * Builds one legend entry: a text view with the translated series name, an optional percentage
     * share and a tinted dot drawn as an image span in front. solarProduction and systemProduction
     * both get the solar production text, and an unlisted key gets empty text.
     */
    private void addLegendLabel(String key) {
        int color = getLegendColor(key);
        if (context == null)
            return;
        TextView leftSD = new TextView(context);
        leftSD.setTypeface(FontLoader.loadFont(context, isLargeScreen() ? FontRes.FONT_MEDIUM : FontRes.FONT_REGULAR));
        leftSD.setTypeface(leftSD.getTypeface(), isLargeScreen() ? Typeface.NORMAL : Typeface.BOLD);
        leftSD.setTag(key);
        String labelText = "";
        if (key.equalsIgnoreCase("selfConsumption")) {
            labelText = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Self_Consumption__MAX_25");
        } else if (key.equalsIgnoreCase("consumption")) {
            labelText = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Consumption__MAX_25");
        } else if (key.equalsIgnoreCase("solarProduction") || key.equalsIgnoreCase("systemProduction")) {
            labelText = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Solar_Production__MAX_25");
        } else if (key.equalsIgnoreCase("export")) {
            labelText = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Export__MAX_25");
        } else if (key.equalsIgnoreCase("batterySelfConsumption")) {
            labelText = TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_From_Battery__MAX_12");
        }
        // A percentage suffix appears only for self-consumption and battery in consumption mode
        // and for export in production mode, and only when the utilization map holds the values
        // needed.
        boolean styleSelfConsumption = "consumption".equals(chartMode);
        if (styleSelfConsumption && "selfConsumption".equals(key) && charts.getUtilizationElementMap() != null) {
            int percentageVal = -1;
            // Fractions become whole percents: 0.456 gives Math.round(45.6) = 46 and the suffix "
            // (46%)".
            if (("consumption".equals(chartMode) || "combined".equals(chartMode))
                    && charts.getUtilizationElementMap().get("selfConsumptionForConsumption") != null) {
                Float percentageFloat = charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage();
                percentageVal = percentageFloat != null ? Math.round(percentageFloat * 100) : -1;
            }
            // A negative result, like the -1 default, leaves the text without a suffix.
            if (percentageVal >= 0) {
                labelText += " (" + percentageVal + "%)";
            }
        } else if ("consumption".equals(chartMode) && "batterySelfConsumption".equals(key) && charts.getUtilizationElementMap() != null) {
            int percentageVal = -1;
            // The battery share is the product of two fractions, so 0.5 from the battery times 0.4
            // self-consumption gives 0.2, shown as 20%.
            if (charts.getUtilizationElementMap().get("batterySelfConsumption") != null && charts.getUtilizationElementMap().get("batterySelfConsumption").getPercentage() != null &&
                    charts.getUtilizationElementMap().get("selfConsumptionForConsumption") != null && charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage() != null) {
                Float batterySelfConsumption = charts.getUtilizationElementMap().get("batterySelfConsumption").getPercentage();
                Float selfConsumptionForConsumption = charts.getUtilizationElementMap().get("selfConsumptionForConsumption").getPercentage();
                Float percentageFloat = batterySelfConsumption * selfConsumptionForConsumption;
                Float batteryPercentage = percentageFloat;

                percentageVal = Math.round(((batteryPercentage != null) ? (batteryPercentage * 100) : batteryPercentage));
            }
            if (percentageVal >= 0) {
                labelText += " (" + percentageVal + "%)";
            }
        } else if ("production".equals(chartMode) && "export".equals(key) && charts.getUtilizationElementMap() != null && charts.getUtilizationElementMap().get("export") != null &&
                charts.getUtilizationElementMap().get("export").getPercentage() != null) {
            int percentageVal = -1;
            if (charts.getUtilizationElementMap().get("export") != null) {
                Float exportPercentageF = charts.getUtilizationElementMap().get("export").getPercentage();
                Float exportPercentage = exportPercentageF;

                percentageVal = Math.round((exportPercentage != null) ? (exportPercentage * 100) : exportPercentage);
            }
            if (percentageVal >= 0) {
                labelText += " (" + percentageVal + "%)";
            }
        }
        leftSD.setText(labelText);
        leftSD.setTextColor(Color.parseColor("#333333"));
        // The dimension resource is already in pixels, so the size is set with COMPLEX_UNIT_PX and
        // not scaled again.
        leftSD.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenRes.LEGEND_TEXT_SIZE));
        // A right padding of 20 dp separates the entries in the row; large screens also get 5 dp
        // of top padding.
        leftSD.setPadding(0, isLargeScreen() ? (int) UiUtils.dpToPx(5, context) : 0, (int) UiUtils.dpToPx(20, context), 0);
        leftSD.setCompoundDrawablePadding((int) UiUtils.dpToPx(4, context));
        LinearLayout.LayoutParams leftSDLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // If the dot cannot be loaded, the plain text set above stays.
        Drawable dot = DrawableLoader.loadDrawable(context, isLargeScreen() ? DrawableRes.LEGEND_DOT_LARGE : DrawableRes.LEGEND_DOT);
        if (dot != null) {
            // Tinted dot in front of the label text
            dot = DrawableCompat.wrap(dot);
            dot.setTint(color);
            int dotSize = (int) UiUtils.dpToPx(isLargeScreen() ? 9 : 12, context);
            dot.setBounds(0, 0, dotSize, dotSize);
            // The two leading spaces give the span a character to replace: the first becomes the 9
            // or 12 dp dot and the second separates it from the text.
            String htmlText = "  " + labelText;
            ImageSpan imageSpan = new ImageSpan(dot, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(htmlText);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            leftSD.setText(spannableString);
        }

        // Entries are appended one after another in the order of the legend keys.
        legendFlow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        legendFlow.addView(leftSD, leftSDLP);
    }

    /**
     * Re-applies the selection that came through onValueSelected without notifying the listener
     * again, since the single-Highlight and array forms of the library call do not fire it, so the
     * callback path does not loop. Both branches highlight data set 0 at the entry's x and y.
     * highlightValue lets this run only after a successful build, where visibleSetCount is at
     * least 1, so index 0 exists.
     */
    private void highlightEntry(Entry e, Highlight h) {
        if (chart == null || chart.getData() == null) {
            return;
        }
        if (showLegend) {
            Highlight[] highs = new Highlight[visibleSetCount];
            if (visibleSetCount > 0)
                highs[0] = new Highlight(e.getX(), e.getY(), 0);
            if (visibleSetCount > 1)
                highs[1] = new Highlight(e.getX(), e.getY(), 1);
            chart.highlightValue(highs[0]);
        } else {
            Highlight[] highs = new Highlight[1];
            if (visibleSetCount > 0)
                highs[0] = new Highlight(e.getX(), e.getY(), 0);
            chart.highlightValues(highs);
        }
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Creates the chart, wires touch handling and styles the axes, then inserts the chart into
     * parent at index 1. The library's own tap and drag highlighting is off, so highlights come
     * only from handleChartTouch.
     */
    private BarChart createChart(LinearLayout parent, final View.OnClickListener labelClick) {
        final BarChart chart = new BarChart(context);
        chart.setDragEnabled(showLegend);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(showLegend);
        chart.setPinchZoom(showLegend);
        chart.setDoubleTapToZoomEnabled(showLegend);
        chart.setHighlightPerTapEnabled(false); // We will handle highlighting ourselves, so disable it here
        chart.setHighlightPerDragEnabled(false); // We will handle highlighting ourselves, so disable it here
        chart.getDescription().setText("");
        chart.setNoDataText(TranslationManager.getInstance().translate("API_Loading"));
        chart.setNoDataTextColor(context.getResources().getColor(ColorIds.COLOR_NO_DATA_TEXT));
        chart.setNoDataTextTypeface(FontLoader.loadFont(context, FontRes.FONT_REGULAR));
        chart.setExtraOffsets(4, 24, 0, 4);// extra offsets (in dp) that allows the viewport to be shifted
        chart.setOnChartValueSelectedListener(EnergyBarChartView.this);
        chart.setGridBackgroundColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.COLOR_GRID_BACKGROUND));

        // The same highlighter instance is set on the chart and passed to the renderer; combined
        // mode gets the dual-bar renderer and the other modes the highlight renderer.
        StackedBarHighlighter highlighter = new StackedBarHighlighter(chart);
        chart.setHighlighter(highlighter);
        if ("combined".equals(chartMode)) {
            renderer = new DualBarRenderer(chart, chart.getAnimator(), chart.getViewPortHandler(), highlighter, showLegend);
        } else {
            renderer = new DualBarHighlightRenderer(chart, chart.getAnimator(), chart.getViewPortHandler(), highlighter, showLegend);
        }
        chart.setRenderer(renderer);

        chart.setTouchEnabled(true);
        // The gesture callbacks decide between panning and drag-highlighting: a pan sets
        // translating, and a long press starts a drag only when no pan is under way.
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                translating = false;
            }

            // Starting a drag stops the direct parent from intercepting and highlights the bar
            // under the finger at once.
            @Override
            public void onChartLongPressed(MotionEvent me) {
                if (!translating) {
                    dragging = true;
                    chart.getParent().requestDisallowInterceptTouchEvent(dragging);
                    dispatchTouch(EnergyBarChartView.this, me);
                }
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            // A single tap highlights through the same path as a drag step, logged under the tap
            // event name.
            @Override
            public void onChartSingleTapped(MotionEvent me) {
                dispatchTouch(EnergyBarChartView.this, me);
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {


            }

            // Only a pan that starts outside a drag sets translating.
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                if (!dragging) {
                    translating = true;
                }
            }
        });

        // While dragging, keep the parents from intercepting the touch; otherwise let them scroll unless the chart is zoomed
        chart.setOnTouchListener(new View.OnTouchListener() {

            // During a drag, each event goes to handleChartTouch until ACTION_UP or ACTION_CANCEL
            // ends it, and it is consumed while the drag lasts, so the chart's own pan and zoom do
            // not see it. Outside a drag the chart gets the event, lastHighlightX is reset so the
            // next touch highlights even the same bar, and the parent may intercept unless the
            // chart is zoomed in with a scale above 1.
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (dragging) {
                    dragging = me.getAction() != MotionEvent.ACTION_CANCEL && me.getAction() != MotionEvent.ACTION_UP;
                    v.getParent().requestDisallowInterceptTouchEvent(dragging);
                    if (dragging) {
                        dispatchTouch(EnergyBarChartView.this, me);
                    }
                    if (scrollParent != null) {
                        scrollParent.requestDisallowInterceptTouchEvent(dragging);
                    }
                } else {
                    lastHighlightX = -1;
                    v.getParent().requestDisallowInterceptTouchEvent(chart.getScaleX() > 1);
                }
                return dragging;
            }
        });

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // X labels and the axis line sit below the bars; a granularity of 1 keeps labels at least
        // one slot apart.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#667799"));
        xAxis.setTypeface(FontLoader.loadFont(context, FontRes.FONT_REGULAR));
        xAxis.setAxisLineColor(Color.parseColor("#142C68"));
        xAxis.setAxisLineWidth(2);
        xAxis.setGridColor(ContextColors.getColor(context, ColorIds.COLOR_AXIS_GRID));
        xAxis.setGridLineWidth(0f);
        xAxis.setYOffset(5f);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        // Combined mode centres the labels on the grouped bars and keeps the first and last labels
        // inside the chart.
        if ("combined".equals(chartMode)) {
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setCenterAxisLabels(true);
        }
        xAxis.setTextSize(isLargeScreen() ? 13 : 10);
        // Outside combined mode, periods 2 and 3 get extra space before the first bar, 2 and 1 x
        // units.
        if (!"combined".equals(chartMode) && spanInfo.getTimePeriod() == 2) {
            xAxis.setSpaceMin(2f);
        } else if (!"combined".equals(chartMode) && spanInfo.getTimePeriod() == 3) {
            xAxis.setSpaceMin(1f);
        }

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // The left axis starts at 0, keeps 30 percent space above the top bar when the library
        // picks the maximum, and shows 5 labels including the top one.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(30f);
        leftAxis.setTextColor(Color.parseColor("#667799"));
        leftAxis.setTypeface(FontLoader.loadFont(context, FontRes.FONT_REGULAR));
        leftAxis.setAxisLineColor(ContextColors.getColor(context, ColorIds.COLOR_AXIS_LINE));
        leftAxis.setAxisLineWidth(2);
        leftAxis.setGridColor(ContextColors.getColor(context, ColorIds.COLOR_AXIS_GRID));
        leftAxis.setGridLineWidth(1f);
        leftAxis.setValueFormatter(new RoundedAxisLabelFormatter());
        leftAxis.setDrawGridLines(true);
        // These later grid colour and width calls replace the values set a few lines above.
        leftAxis.setGridColor(Color.parseColor("#EEEEEE"));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setDrawAxisLine(false); // Do not draw the axis line
        leftAxis.setLabelCount(5);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setTextSize(isLargeScreen() ? 13 : 10);
        // On large screens the chart fills the parent when a legend is shown and otherwise has the
        // fixed chart height, and the parent's height is set to match. On other screens a legend
        // chart gets height 0 with weight 1, so it fills the space left in the parent.
        if (isLargeScreen()) {
            final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, showLegend ? LinearLayout.LayoutParams.MATCH_PARENT : (int) UiUtils.dpToPx(ChartDimens.CHART_HEIGHT, context)
                    , 0);
            parent.getLayoutParams().height = showLegend ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
            parent.requestLayout();
            parent.setVisibility(View.VISIBLE);
            // Index 1 places the chart after the parent's first child; Android's addView throws if
            // the parent has no children.
            parent.addView(chart, 1, params1);
        } else {
            final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, showLegend ? 0 : (int) UiUtils.dpToPx(ChartDimens.CHART_HEIGHT, context),
                    showLegend ? 1 : 0
            );
            parent.setVisibility(View.VISIBLE);
            parent.addView(chart, 1, params1);
        }

        return chart;
    }

    /**
     * Forwards a touch to the given view's handleChartTouch and returns its result.
     */
    static boolean dispatchTouch(EnergyBarChartView el, MotionEvent me) {
        return el.handleChartTouch(me);
    }

    /**
     * Logs an analytics event on every call, then finds the entry of data set 0 under the touch
     * point. If its x matches the last highlighted x, nothing more happens and the current drag
     * state is returned; otherwise it gives haptic feedback, records the x and highlights it with
     * the listener call on.
     */
    private boolean handleChartTouch(MotionEvent me) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "Bar chart");
        // For example "combined" becomes "Combined".
        bundle.putString("label", chartMode.substring(0, 1).toUpperCase() + chartMode.substring(1).toLowerCase()); // this returns the exact chart title(production, consumtion or combined)
        String eventName = dragging ? "Charts_Drag_Entry" : "Charts_Tap_Entry";
        analytics.logEvent(eventName, bundle);

        Entry e = null;
        // The touch position in pixels is converted to chart values on data set 0's axis, and the
        // entry nearest that x is looked up.
        MPPointD trans2 = chart.getValuesByTouchPoint(me.getX(), me.getY(), ((IBarDataSet) chart.getData().getDataSetByIndex(0)).getAxisDependency());
        e = ((IBarDataSet) chart.getData().getDataSetByIndex(0)).getEntryForXValue((float) trans2.x, (float) trans2.y);

        // In combined mode grouping moves entry x values inside each group, so x is cut to a whole
        // slot before comparing; for example 3.3 compares as 3.
        if ("combined".equals(chartMode)) {
            if ((int) e.getX() != lastHighlightX) { // don't perform repetitive highlights while dragging
            } else {
                return dragging;
            }
        } else {
            if (e.getX() != lastHighlightX) { // don't perform repetitive highlights while dragging
            } else {
                return dragging;
            }
        }
        // Haptic feedback fires once for each new slot and ignores both the global and the view
        // feedback settings.
        chart.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        lastHighlightX = (int) e.getX();
        // This highlight goes through the chart with its listener call on, so it comes back into
        // onValueSelected, then highlightValue, then highlightEntry. Tap and drag highlighting
        // therefore both end up in the same path.
        chart.highlightValue((int) e.getX(), 0, true);
        return true;
    }

    /**
     * Finds the largest value in each of the five tracked series with Collections.max and stores
     * it in that series' field; a key that is missing or has a null or empty series leaves its
     * field unchanged.
     */
    private void computeMaxValues(DashboardCharts data) {

        // Orders DateSeries by their float values.
        java.util.Comparator<DateSeries> comparator = new Comparator<DateSeries>() {
            @Override
            public int compare(DateSeries t1, DateSeries t2) {
                return Float.compare(t1.getValue(), t2.getValue());
            }
        };
        if (data.getPowerEnergyIntervals().containsKey("consumption") &&
                data.getPowerEnergyIntervals().get("consumption").getDateSeries() != null &&
                !data.getPowerEnergyIntervals().get("consumption").getDateSeries().isEmpty()) {
            DateSeries max;
            java.util.List<com.evnelio.common.models.DateSeries> dateSeries = data.getPowerEnergyIntervals().get("consumption").getDateSeries();
            max = Collections.max(dateSeries, comparator);
            maxConsumption = max.getValue();
        }
        if (data.getPowerEnergyIntervals().containsKey("selfConsumption") &&
                data.getPowerEnergyIntervals().get("selfConsumption").getDateSeries() != null &&
                !data.getPowerEnergyIntervals().get("selfConsumption").getDateSeries().isEmpty()) {
            DateSeries max;
            java.util.List<com.evnelio.common.models.DateSeries> dateSeries = data.getPowerEnergyIntervals().get("selfConsumption").getDateSeries();
            max = Collections.max(dateSeries, comparator);
            maxSelfConsumption = max.getValue();
        }
        if (data.getPowerEnergyIntervals().containsKey("solarProduction") &&
                data.getPowerEnergyIntervals().get("solarProduction").getDateSeries() != null &&
                !data.getPowerEnergyIntervals().get("solarProduction").getDateSeries().isEmpty()) {
            DateSeries max;
            java.util.List<com.evnelio.common.models.DateSeries> dateSeries = data.getPowerEnergyIntervals().get("solarProduction").getDateSeries();
            max = Collections.max(dateSeries, comparator);
            maxSolarProduction = max.getValue();
        }
        if (data.getPowerEnergyIntervals().containsKey("systemProduction") &&
                data.getPowerEnergyIntervals().get("systemProduction").getDateSeries() != null &&
                !data.getPowerEnergyIntervals().get("systemProduction").getDateSeries().isEmpty()) {
            DateSeries max;
            java.util.List<com.evnelio.common.models.DateSeries> dateSeries = data.getPowerEnergyIntervals().get("systemProduction").getDateSeries();
            max = Collections.max(dateSeries, comparator);
            maxSystemProduction = max.getValue();
        }
        if (data.getPowerEnergyIntervals().containsKey("export") &&
                data.getPowerEnergyIntervals().get("export").getDateSeries() != null &&
                !data.getPowerEnergyIntervals().get("export").getDateSeries().isEmpty()) {
            DateSeries max;
            java.util.List<com.evnelio.common.models.DateSeries> dateSeries = data.getPowerEnergyIntervals().get("export").getDateSeries();
            max = Collections.max(dateSeries, comparator);
            maxExport = max.getValue();
        }
    }

    /**
     * Marks the view as having no data, which makes highlightValue refuse all selections. It
     * also turns off every touch, zoom and highlight path, and clears the x range and formatters
     * left by an earlier build.
     */
    private void showNoData() {
        noDataShown = true;
        // The owner is told the chart is loading, not loaded, when there is nothing to show.
        if (loadListener != null) {
            loadListener.onChartLoading();
        }
        chart.setHardwareAccelerationEnabled(false);
        // Draws a "no data" message over the empty chart
        chart.setRenderer(new BarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()) {
            @Override
            public void drawData(Canvas c) {
                super.drawData(c);
                // The message is centred horizontally at a third of the chart height in 16 dp grey
                // text, drawn over anything the base renderer drew.
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.parseColor("#999999"));
                textPaint.setTextSize(UiUtils.dpToPx(16, context));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(FontLoader.loadFont(context, FontRes.FONT_REGULAR));
                c.drawText(TranslationManager.getInstance().translate("API_Charts_No_Data"), chart.getWidth() / 2, chart.getHeight() / 3, textPaint);
            }
        });
        // Pan, zoom, tap and drag highlighting and all touch handling are switched off until
        // buildChart turns them back on.
        chart.setDragEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setTouchEnabled(false);
        chart.getDescription().setText("");
        chart.setNoDataText("");
        chart.setOnChartValueSelectedListener(EnergyBarChartView.this);
        chart.setGridBackgroundColor(ContextColors.getColor(context, ColorIds.COLOR_GRID_BACKGROUND));
        chart.setExtraOffsets(4, 24, 0, 0);// extra offsets (in dp) that allows the viewport to be shifted
        chart.setClipToPadding(false);
        // Clearing the marker makes the next successful build install a new one.
        chart.setMarker(null);
        // MPAndroidChart's setRenderer ignores null, so the no-data renderer set above stays in
        // place until buildChart installs renderer again.
        chart.setRenderer(null);
        chart.setHighlighter(null);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // The x range pinned in combined mode and the formatters from the last build are cleared
        // so the empty chart does not reuse them.
        xAxis.resetAxisMaximum();
        xAxis.resetAxisMinimum();
        xAxis.setValueFormatter(null);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor("#cccccc"));
        xAxis.setAxisLineWidth(2);
        xAxis.setYOffset(5f);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        xAxis.setTextSize(isLargeScreen() ? 13 : 10);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();
        leftAxis.setValueFormatter(null);
        leftAxis.setEnabled(false);

        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#EEEEEE"));
        leftAxis.setGridLineWidth(0.5f);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false); // Do not draw the axis line
        leftAxis.setTextSize(!isLargeScreen() ? 10 : 13);

        // An empty data set gives the chart non-null data, so the draw pass runs the renderer with
        // the message instead of the library's no-data text, which is blank here.
        ArrayList<BarEntry> yValsMock = new ArrayList<>();
        BarDataSet setMock = new BarDataSet(yValsMock, "");
        setMock.setColor(Color.parseColor("#eeeeee"));
        setMock.setDrawValues(false);
        BarData dataMock = new BarData();
        dataMock.addDataSet(setMock);
        chart.setData(dataMock);
    }


    /**
     * Clear current highlight
     */
    public void clearHighlight() {
        // Passing null to highlightValue removes every highlight.
        if (chart != null) {
            chart.highlightValue(null);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Returns false in the no-data state so onValueSelected reports nothing selected; otherwise it
     * re-applies the highlight and returns true.
     */
    public boolean highlightValue(Entry e, Highlight h) {
        if (noDataShown) {
            return false;
        }
        highlightEntry(e, h);
        return true;
    }

    /**
     * Zoom out to fit entire chart
     */
    public void pause() {
        if (chart != null) {
            chart.fitScreen();
        }
    }

    /**
     * Stores the billing cycle for the period 4 bar count and axis formatter and counts the days
     * between start and end in GMT; for that period it has to be called before updateCharts.
     */
    public void setBillingCycle(BillingCycleData billingCycle, long start, long end) {
        this.billingCycle = billingCycle;
        java.util.Calendar startDate = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        java.util.Calendar endDate = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        startDate.setTimeInMillis(start);
        endDate.setTimeInMillis(end);
        periodDays = DateUtils2.daysBetween(startDate, endDate);
    }

    public void showChart(boolean animate) {


        // Child 1 of the switcher holds the chart; it is switched to only when another child is
        // showing.
        if (viewSwitcher.getDisplayedChild() != 1) {
            viewSwitcher.setDisplayedChild(1);
        }
        // Period 0 has no bar chart, so nothing is animated or redrawn; otherwise the bars grow
        // over 500 ms when animate is true.
        if (spanInfo.getTimePeriod() != 0) {
            if (animate) {
                chart.animateY(500);
            } else {
                chart.invalidate();
            }
        }
    }

    /**
     * Stores the data for the MSC-mode, legend, percentage and marker lookups, then builds and
     * shows the chart. Period 0 and battery mode only hide the chart; init does not create one for
     * them either, so chart may be null in that branch.
     */
    public void updateCharts(DashboardCharts data) {
        charts = data;
        if (spanInfo.getTimePeriod() != 0 && !"battery".equals(chartMode)) {
            buildChart(data);
            showChart(animate);
            if (chart != null) {
                chart.setVisibility(View.VISIBLE);
            }
        } else {
            if (chart != null) {
                chart.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the cleared selection on to the selection listener, then removes the highlight.
     */
    @Override
    public void onNothingSelected() {
        if (selectionListener != null) {
            selectionListener.onNothingSelected(chartMode);
        }
        clearHighlight();
    }

    /**
     * A value counts as selected only when highlightValue accepts it; in the no-data state the
     * listener gets onNothingSelected instead.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        if (highlightValue(e, h)) {
            if (selectionListener != null) {
                selectionListener.onValueSelected(e, h, chartMode);
            }
        } else {
            if (selectionListener != null) {
                selectionListener.onNothingSelected(chartMode);
            }
        }
    }

    public BarChart getChart() {
        return chart;
    }

    /**
     * Must run before updateCharts: it sets the mode that buildChart compares against and creates
     * the chart in legendContainer under the same period and mode condition that updateCharts
     * checks.
     */
    public void init(View.OnClickListener labelClickListener, app.chart.ChartEventListener selectionListener, String chartMode, boolean forceSelfConsumption) {
        this.chartMode = chartMode;
        this.forceSelfConsumption = forceSelfConsumption;
        this.selectionListener = selectionListener;
        if (spanInfo.getTimePeriod() != 0 && !"battery".equals(this.chartMode)) {
            chart = createChart(legendContainer, labelClickListener);
        }
    }

    public boolean isLargeScreen() {
        return UiUtils.isLargeTablet(context);
    }

    /**
     * Reports the long-press drag state, which is true from a long press until the finger is
     * lifted or the gesture is cancelled.
     */
    public boolean isZoomed() {
        return dragging;
    }



}
