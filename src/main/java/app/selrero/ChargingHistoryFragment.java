/*
 * Shows one charger's charging history for a week, month or year period as a grouped bar chart,
 * with each appliance as its own colour, next to a sessions list and an analytics view. onCreate
 * reads the arguments and onCreateView binds the views and builds the chart. onStart then calls
 * loadData, which serves the history from the shared ChargingHistoryCache, keyed by pager position
 * and time period, or asks the API for it. A successful response is cached by time unit and passed
 * to showHistory, which fills the UUID-to-appliance map, renders the chart and hands the data to
 * the sessions and analytics views. The cache singleton also supplies the display mode (distance
 * or energy) and a per-appliance flag that decides whether that appliance's bars get values.
 */
package app.selrero;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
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
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.AppliancePeriodicStatistics;
import com.evnelio.common.models.selreRo.ApplianceSession;
import com.evnelio.common.models.selreRo.ApplianceStatistics;
import com.evnelio.common.models.selreRo.ChargingHistory;
import com.evnelio.common.models.selreRo.ChargingHistoryNew;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.homeautomation.activities.ChargingHistoryAnalyticsView;
import com.evnelio.homeautomation.activities.ChargingHistorySessionsView;
import com.evnelio.homeautomation.activities.EVChargingHistorySingleSessionActivity;

import androidx.collection.ArrayMap;
import core.AppContextHolder;
import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import compat.ContextColors;
import app.chart.StackedBarHighlighter;
import app.chart2.DualBarHighlightRenderer;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.selrero.refresh.ChargingHistoryRefresher;
import app.selrero.sessions.SessionClickListener;
import app.state.ChargingHistoryCache;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the chart's selection listener, the refresher that the analytics view is given, and a
 * connectivity listener while the fragment is started.
 */
public class ChargingHistoryFragment extends Fragment implements OnChartValueSelectedListener, ChargingHistoryRefresher, ConnectivityListener {
    /**
     * Kept so that a new request can cancel the one still in flight.
     */
    private Call<ChargingHistoryNew> historyCall;
    private EnergySpanInfo energySpanInfo;
    /**
     * Set in onResume and cleared in onPause; notifyListener only reports to the host while this
     * is true.
     */
    private boolean resumed = false;
    private int pagerPosition;
    private SolarField solarField;
    /**
     * Overwritten by each requestHistory and read by the callback to pick the cache slot for the
     * response.
     */
    private ChargingHistory.ChargingHistoryTimeUnit timeUnit = ChargingHistory.ChargingHistoryTimeUnit.WEEK;
    private StackedBarHighlighter highlighter;
    private DualBarHighlightRenderer renderer;
    /**
     * Passed to both child views and returned by getAppliances, so it is cleared and refilled in
     * place rather than replaced.
     */
    private Map<String, ApplianceDetail> appliancesByUuid = new ArrayMap<>();
    /**
     * Only written to and read back from the saved instance state.
     */
    private boolean appBarState = false;
    private boolean interactive;

    /**
     * Child 1 is the state reached after data is shown; onStart and onConnectivityChanged load
     * data only while another child is displayed.
     */
    private ViewSwitcher viewSwitcher;
    private long selreRoId;
    private ChargingHistoryAnalyticsView analyticsView;
    private ChargingHistorySessionsView sessionsView;
    private ChargingHistoryNew chargingHistory;
    protected LinearLayout chartContainer;
    private BarChart barChart;
    /**
     * Handles the response to requestHistory on the main thread.
     */
    private Callback<ChargingHistoryNew> historyCallback = new Callback<ChargingHistoryNew>() {
        @Override
        public void onResponse(Call<ChargingHistoryNew> call, Response<ChargingHistoryNew> response) {
            // The fragment may have been detached while the call ran, so the result is dropped.
            if (!UiUtils.isFragmentActive(ChargingHistoryFragment.this)) {
                return;
            }
            if (response.isSuccessful()) {
                ChargingHistoryNew chargingHistoryNew = response.body();
                // An empty or session-less result is not cached, and the view and the host's
                // summary are left unchanged.
                if (chargingHistoryNew == null || chargingHistoryNew.getApplianceSessions() == null || chargingHistoryNew.getApplianceSessions().isEmpty()) {
                    return;
                }
                // Uses the same mapping as requestHistory, time period 1/2/3 to WEEK/MONTH/YEAR,
                // to pick the primary, secondary or tertiary cache slot for this pager position.
                switch (timeUnit) {
                    case WEEK:
                        ChargingHistoryCache.getInstance().putPrimaryHistory(chargingHistoryNew, pagerPosition);
                        break;
                    case MONTH:
                        ChargingHistoryCache.getInstance().putSecondaryHistory(chargingHistoryNew, pagerPosition);
                        break;
                    case YEAR:
                        ChargingHistoryCache.getInstance().putTertiaryHistory(chargingHistoryNew, pagerPosition);
                        break;
                    default:
                        break;
                }
                showHistory(chargingHistoryNew);
                showChartView();
                notifyListener(true);
            }
        }

        @Override
        public void onFailure(Call<ChargingHistoryNew> call, Throwable t) {
            // A cancelled call comes from requestHistory replacing it, so it is not logged.
            if (!call.isCanceled()) {
                FileLogger.logDebug("ChargingHistory call failed: " + t.getMessage());
                t.printStackTrace();
            }
        }
    };

    /**
     * Adds one zero-height entry per label, for example x = 0 to 6 for a week, so that groupBars
     * always has at least two sets to lay out.
     */
    private void addDummyDataSet(List<IBarDataSet> dataSets, int labelCount) {
        List<BarEntry> dummyEntries = new ArrayList<>();
        for (int i = 0; i < labelCount; i++) {
            dummyEntries.add(i, new BarEntry((float) i, 0.0f));
        }
        BarDataSet dummyDataSet = new BarDataSet(dummyEntries, "dummy");
        dummyDataSet.setDrawValues(false);
        dataSets.add(dummyDataSet);
    }

    /**
     * Maps time period 1/2/3 to the WEEK/MONTH/YEAR unit that the API expects and takes the
     * period's start and end dates.
     */
    private void requestHistory() {
        long startMillis = 0L;
        long endMillis = 0L;
        this.timeUnit = null;
        switch (this.energySpanInfo.getTimePeriod()) {
            case 1:
                startMillis = this.energySpanInfo.getPeriodStartDate().getTimeInMillis();
                endMillis = this.energySpanInfo.getPeriodEndDate().getTimeInMillis();
                this.timeUnit = ChargingHistory.ChargingHistoryTimeUnit.WEEK;
                break;
            case 2:
                startMillis = this.energySpanInfo.getPeriodStartDate().getTimeInMillis();
                endMillis = this.energySpanInfo.getPeriodEndDate().getTimeInMillis();
                this.timeUnit = ChargingHistory.ChargingHistoryTimeUnit.MONTH;
                break;
            case 3:
                startMillis = this.energySpanInfo.getPeriodStartDate().getTimeInMillis();
                endMillis = this.energySpanInfo.getPeriodEndDate().getTimeInMillis();
                this.timeUnit = ChargingHistory.ChargingHistoryTimeUnit.YEAR;
                break;
        }
        // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so the range
        // runs from 00:00:00.000 on the start's GMT day to 23:59:59.999 on the end's GMT day.
        Calendar requestStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar requestEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        requestStart.setTimeInMillis(startMillis);
        requestStart.set(11, 0);
        requestStart.set(12, 0);
        requestStart.set(13, 0);
        requestStart.set(14, 0);
        requestEnd.setTimeInMillis(endMillis);
        requestEnd.set(11, 23);
        requestEnd.set(12, 59);
        requestEnd.set(13, 59);
        requestEnd.set(14, 999);
        // Cancelling sends the old call to onFailure with isCanceled true, so its result never
        // reaches the view.
        if (this.historyCall != null) {
            this.historyCall.cancel();
        }
        this.historyCall = HomeAutomationApiClient.getInstance3().getApiService().getChargingHistory(this.solarField.getSiteId(), this.selreRoId, requestStart.getTimeInMillis(), requestEnd.getTimeInMillis(), this.timeUnit.name());
        CallEnqueuer.enqueue(this.historyCall, this.historyCallback);
    }

    /**
     * Gives each appliance UUID an empty list; a UUID that appears twice yields a single key.
     */
    private Map<String, ArrayList<BarEntry>> buildEntryMap(ChargingHistoryNew history) {
        Map<String, ArrayList<BarEntry>> outMap = new ArrayMap<>();
        if (!(history == null || history.getApplianceDetails() == null)) {
            for (ApplianceDetail appliance : history.getApplianceDetails()) {
                outMap.put(appliance.getSiteApplianceUUID(), new ArrayList<>());
            }
        }
        return outMap;
    }

    /**
     * LinkedHashMap keeps insertion order, which becomes the x-axis order, and every value starts
     * at zero so periods without data plot as zero.
     */
    private Map<String, Float> createPeriodLabels() {
        Map<String, Float> mutableLabelMap = new LinkedHashMap<>();
        Calendar startPeriod = this.energySpanInfo.getPeriodStartDate();
        Calendar endPeriod = this.energySpanInfo.getPeriodEndDate();
        int period;
        switch (this.energySpanInfo.getTimePeriod()) {
            case 1:
                // For a week, seven upper-cased weekday abbreviations are built starting at the
                // period start; seven consecutive days never repeat a key.
                SimpleDateFormat formatter = new SimpleDateFormat("EEE");
                for (period = 0; period < 7; period++) {
                    mutableLabelMap.put(formatter.format(startPeriod.getTime()).toUpperCase(), Float.valueOf(0.0f));
                    startPeriod.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case 2:
                // Month labels run from "1" to the number of days in the end date's month, for
                // example 30 for April.
                for (period = 1; period <= endPeriod.getActualMaximum(Calendar.DAY_OF_MONTH); period++) {
                    mutableLabelMap.put(Integer.toString(period).toUpperCase(), Float.valueOf(0.0f));
                }
                break;
            case 3:
                // Year labels run from "1" to "12"; any other time period returns an empty map.
                for (int i = 1; i <= 12; i++) {
                    mutableLabelMap.put(Integer.toString(i).toUpperCase(), Float.valueOf(0.0f));
                }
                break;
        }
        return mutableLabelMap;
    }

    /**
     * Finds the largest periodic total across all appliances, including those whose flag leaves
     * their bars empty, so the Y scale does not change when an appliance is toggled.
     */
    private float computeMaxValue(List<ApplianceDetail> appliances) {
        float maxValue = 0.0f;
        // A missing display mode counts as distance.
        String displayMode = (ChargingHistoryCache.getInstance().getDisplayMode() == null || ChargingHistoryCache.getInstance().getDisplayMode() == ChargingHistoryAnalyticsView.ValueUnit.DISTANCE) ? "Distance" : "Energy";
        for (ApplianceDetail appliance : appliances) {
            ApplianceStatistics applianceStatistics = appliance.getApplianceStatistics(displayMode);
            if (applianceStatistics != null) {
                for (AppliancePeriodicStatistics dataPoint : applianceStatistics.getAppliancePeriodicStatistics()) {
                    maxValue = Math.max(maxValue, dataPoint.getTotalValue());
                }
            }
        }
        // Energy totals are divided by 1000 to match the bar values, so 12500 becomes 12.5.
        if (displayMode.equals("Energy")) {
            return maxValue / 1000.0f;
        }
        return maxValue;
    }


    /**
     * Builds the chart in code and adds it to chartContainer. Drag, X scaling, pinch, double-tap
     * zoom and tap highlighting all follow the interactive flag, while Y scaling and highlighting
     * by drag are always off.
     */
    private void setupChart() {
        this.barChart = new BarChart(this.getContext());
        this.barChart.setDragEnabled(this.interactive);
        this.barChart.setScaleYEnabled(false);
        this.barChart.setScaleXEnabled(this.interactive);
        this.barChart.setPinchZoom(this.interactive);
        this.barChart.setDoubleTapToZoomEnabled(this.interactive);
        this.barChart.setHighlightPerTapEnabled(this.interactive);
        this.barChart.setHighlightPerDragEnabled(false);
        this.barChart.getDescription().setText("");
        this.barChart.setNoDataText(TranslationManager.getInstance().translate("API_Charts_No_Data"));
        this.barChart.setOnChartValueSelectedListener(this);
        this.barChart.setGridBackgroundColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.CHART_BACKGROUND));

        // The same highlighter instance is given to both the chart and the custom renderer.
        this.highlighter = new StackedBarHighlighter(this.barChart);
        this.barChart.setHighlighter(highlighter);
        this.renderer = new DualBarHighlightRenderer(this.barChart, this.barChart.getAnimator(),
                this.barChart.getViewPortHandler(), this.highlighter, this.interactive);
        this.barChart.setRenderer(this.renderer);

        Legend legend = this.barChart.getLegend();
        legend.setEnabled(false);
        XAxis xAxis = this.barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.CHART_TEXT));
        xAxis.setAxisLineColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.CHART_AXIS_LINE));
        xAxis.setAxisLineWidth(1.0f);
        xAxis.setYOffset(5.0f);
        // Centred labels with granularity 1 place one label under each one-unit bar group built in
        // renderChart.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1.0f);
        xAxis.setDrawGridLines(false);
        this.barChart.getAxisRight().setEnabled(false);
        YAxis yAxis = this.barChart.getAxisLeft();
        // Bars are never negative, so the axis starts at zero; renderChart sets the top.
        yAxis.setAxisMinimum(0.0f);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setSpaceTop(30.0f);
        yAxis.setTextColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.CHART_TEXT));
        yAxis.setGridColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.CHART_GRID));
        yAxis.setGridLineWidth(1.0f);
        yAxis.setXOffset(8.0f);
        yAxis.setLabelCount(5);
        yAxis.setDrawAxisLine(false);
        // Both -1 values are MATCH_PARENT, so the chart fills its container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        this.chartContainer.setVisibility(View.VISIBLE);
        this.chartContainer.addView(this.barChart, params);
    }

    /**
     * chartContainer must be bound before setupChart runs, because setupChart adds the chart to
     * it.
     */
    private void bindViews(View root) {
        this.viewSwitcher = (ViewSwitcher) root.findViewById(IdRes.VIEW_SWITCHER);
        this.chartContainer = (LinearLayout) root.findViewById(IdRes.CHART_CONTAINER);
        this.analyticsView = (ChargingHistoryAnalyticsView) root.findViewById(IdRes.ANALYTICS_VIEW);
        this.sessionsView = (ChargingHistorySessionsView) root.findViewById(IdRes.SESSIONS_VIEW);
        ((TextView) root.findViewById(IdRes.NO_DATA_TEXT)).setText(TranslationManager.getInstance().translate("API_SelreRo_Charging_History_No_Data_Available"));
        setupChart();
    }

    /**
     * cacheAppliances must run before renderChart, because rendering reads the appliance map for
     * bar colours.
     */
    private void showHistory(ChargingHistoryNew history) {
        this.chargingHistory = history;
        cacheAppliances(history.getApplianceDetails());
        renderChart(history);
        this.sessionsView.setData(this.sessionListener, history.getApplianceSessions(), this.appliancesByUuid, this.solarField.getSiteId(), this.selreRoId, this.solarField.getLocation().getTimeZone());
        this.analyticsView.setData(this, this.appliancesByUuid);
    }

    /**
     * Stores every argument in the bundle so the fragment can be rebuilt by the framework;
     * onCreate reads the values back with the same keys.
     */
    public static ChargingHistoryFragment newInstance(EnergySpanInfo spanInfo, SolarField solarField, boolean interactive, int pagerPosition, long evId, boolean is24Hours) {
        ChargingHistoryFragment chargingHistoryFragment = new ChargingHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("solar_field", solarField);
        args.putParcelable("arg_energy_span", spanInfo);
        args.putInt("arg_pager_position", pagerPosition);
        args.putBoolean("is_interactive", interactive);
        args.putLong("selrero_id", evId);
        args.putBoolean("IS_24_HOURS", is24Hours);
        chargingHistoryFragment.setArguments(args);
        return chargingHistoryFragment;
    }

    private void markPaused() {
        this.resumed = false;
    }

    /**
     * Reports whether the history already held has sessions, so the host's summary matches the
     * data after a resume.
     */
    private void markResumed() {
        this.resumed = true;
        notifyListener(this.chargingHistory != null && this.chargingHistory.getApplianceSessions() != null && !this.chargingHistory.getApplianceSessions().isEmpty());
    }

    /**
     * The cast assumes the host activity implements ChargingHistoryListener; nothing is sent while
     * the fragment is paused or detached.
     */
    private void notifyListener(boolean sessionsExist) {
        if (getActivity() != null && this.resumed) {
            ((ChargingHistoryListener) getActivity()).setSummaryVisible(sessionsExist);
        }
    }

    private void showChartView() {
        // Switching only on change avoids restarting the switcher's animation when the chart is
        // already shown.
        if (this.viewSwitcher.getDisplayedChild() != 1) {
            this.viewSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * A cache hit shows the data at once with no network call; otherwise the history is requested
     * and shown when the callback runs.
     */
    private void loadData() {
        if (ChargingHistoryCache.getInstance().hasHistory(this.pagerPosition, this.energySpanInfo.getTimePeriod())) {
            showChartView();
            showHistory(ChargingHistoryCache.getInstance().getHistory(this.pagerPosition, this.energySpanInfo.getTimePeriod()));
            notifyListener(true);
            return;
        }
        requestHistory();
    }

    /**
     * A null list keeps the previous map; entries with a null UUID are skipped, and for duplicate
     * UUIDs the last entry wins.
     */
    private void cacheAppliances(List<ApplianceDetail> appliances) {
        if (appliances != null) {
            this.appliancesByUuid.clear();
            for (ApplianceDetail appliance : appliances) {
                if (appliance.getSiteApplianceUUID() != null) {
                    this.appliancesByUuid.put(appliance.getSiteApplianceUUID(), appliance);
                }
            }
            ChargingHistoryCache.getInstance().markAppliances(appliances);
        }
    }

    /**
     * Builds one bar data set per appliance over the period labels, pads to at least two sets and
     * groups them so each period spans one x unit. A null history or one without appliances leaves
     * the chart unchanged.
     */
    private void renderChart(ChargingHistoryNew history) {
        if (history != null && history.getApplianceDetails() != null && !history.getApplianceDetails().isEmpty()) {
            String unitSys = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
            String displayMode = (ChargingHistoryCache.getInstance().getDisplayMode() == null || ChargingHistoryCache.getInstance().getDisplayMode() == ChargingHistoryAnalyticsView.ValueUnit.DISTANCE) ? "Distance" : "Energy";
            float maxValue = computeMaxValue(history.getApplianceDetails());
            // Distances are converted to kilometres unless the unit system is imperial
            if (displayMode.equals("Distance") && unitSys != null && !unitSys.equals("Imperial")) {
                maxValue *= 1.609344f;
            }
            // Adds 10% headroom above the tallest bar, so 20 becomes 22.
            maxValue = (float) (((double) maxValue) + (((double) maxValue) * 0.1d));
            List<IBarDataSet> dataSets = new ArrayList<>();
            Map<String, Float> periodMap = createPeriodLabels();
            Map<String, ArrayList<BarEntry>> entryMap = buildEntryMap(history);
            // Runs once per UUID key and takes the appliance at the same index in the detail list.
            for (int i = 0; i < entryMap.size(); i++) {
                // A fresh zero-filled label map for each appliance keeps one appliance's values
                // from leaking into the next.
                periodMap = createPeriodLabels();
                ApplianceDetail appliance = (ApplianceDetail) history.getApplianceDetails().get(i);
                if (appliance != null) {
                    String uuid = appliance.getSiteApplianceUUID();
                    List<AppliancePeriodicStatistics> applianceStatistics = appliance.getValuesByType(displayMode);
                    // An appliance whose flag is off still gets a full set of zero bars, so its
                    // slot in each group stays in place.
                    if ((Boolean) ChargingHistoryCache.getInstance().getApplianceFlags().get(uuid)) {
                        for (AppliancePeriodicStatistics dataPoint : applianceStatistics) {
                            if (dataPoint != null) {
                                Float value = null;
                                if (displayMode.equals("Distance")) {
                                    value = (unitSys == null || !unitSys.equals("Imperial")) ? Float.valueOf(dataPoint.getTotalValue() * 1.609344f) : Float.valueOf(dataPoint.getTotalValue());
                                } else {
                                    value = Float.valueOf(dataPoint.getTotalValue() / 1000.0f);
                                }
                                // A key that matches a label replaces its zero, for example "15"
                                // in month mode fills the fifteenth slot; a key with no matching
                                // label is added after the last label.
                                periodMap.put(dataPoint.getTemporalUnitAsString(this.energySpanInfo.getTimePeriod()), Float.valueOf(value != null ? value.floatValue() : 0.0f));
                            }
                        }
                    }
                    // The map's values become entries at x = 0, 1, 2 and so on, in label order.
                    for (int j = 0; j < periodMap.values().size(); j++) {
                        ((ArrayList) entryMap.get(uuid)).add(new BarEntry((float) j, ((Float) periodMap.values().toArray()[j]).floatValue()));
                    }

                    if (!((ArrayList) entryMap.get(uuid)).isEmpty()) {
                        BarDataSet dataSet = new BarDataSet((ArrayList) entryMap.get(uuid), uuid);
                        if (this.appliancesByUuid.get(uuid) != null) {
                            try {
                                dataSet.setColor(Color.parseColor(((ApplianceDetail) this.appliancesByUuid.get(uuid)).getColor()));
                            } catch (IllegalArgumentException e) {
                                // An unparsable colour keeps the data set's default colour
                            }
                        }
                        dataSet.setDrawValues(false);
                        dataSet.setHighlightEnabled(this.interactive);
                        dataSets.add(dataSet);
                    }
                }
            }
            // With one appliance a single dummy set is added; with none, two are added.
            while (dataSets.size() < 2) {
                addDummyDataSet(dataSets, periodMap.size());
            }
            // The width leaves 0.8 of each unit for bars. For three appliances it is 0.8 / 3 -
            // 0.03 ≈ 0.237, and for one it is 0.8 / 2 - 0.03 = 0.37.
            float barSpace = 0.03f;
            float barWidth = (0.8f / ((float) Math.max(entryMap.size(), 2))) - barSpace;
            BarData barData = new BarData(dataSets);
            barData.setBarWidth(barWidth);
            this.barChart.setData(barData);
            // Month view shows half as many labels as days, for example 15 for 31 days, so that
            // they fit.
            this.barChart.getXAxis().setLabelCount(this.energySpanInfo.getTimePeriod() == 2 ? periodMap.size() / 2 : periodMap.size());
            this.barChart.getXAxis().setAxisMinimum(0.0f);
            // Group width is the set count times (barWidth + 0.03) plus 0.2. With two sets of
            // width 0.37 this is 2 × 0.4 + 0.2 = 1.0, so a week ends at 7.0.
            this.barChart.getXAxis().setAxisMaximum(this.barChart.getBarData().getGroupWidth(0.2f, 0.03f) * ((float) periodMap.size()));
            this.barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(periodMap.keySet()));
            this.barChart.getAxisLeft().setAxisMaximum(maxValue);
            // The group and bar spaces must match those passed to getGroupWidth above, or the
            // groups would overrun the axis maximum.
            this.barChart.groupBars(0.0f, 0.2f, 0.03f);
            this.barChart.invalidate();
        }
    }

    /**
     * Returns the live map that cacheAppliances refills, not a copy.
     */
    public Map<String, ApplianceDetail> getAppliances() {
        return this.appliancesByUuid;
    }

    public ChargingHistoryNew getHistory() {
        return this.chargingHistory;
    }

    /**
     * Re-renders the history already held, for example after the display mode or appliance flags
     * in the cache change.
     */
    public void refreshHistory() {
        updateChart(this.chargingHistory);
    }

    public void updateChart(ChargingHistoryNew history) {
        // isAdded ensures the views from onCreateView exist before they are refreshed.
        if (history != null && this.isAdded()) {
            this.sessionsView.refresh();
            this.analyticsView.refresh();

            // Copy the updated data to the charts entries
            renderChart(history);
        }
    }

    /**
     * Clearing a selection triggers no action here.
     */
    @Override
    public void onNothingSelected() {
    }

    /**
     * Selecting a bar triggers no action here beyond the chart's own highlighting.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    /**
     * Retries loading when connectivity changes, but only if data has not been shown yet and the
     * arguments were read.
     */
    @Override
    public void onConnectivityChanged() {
        if (solarField != null) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                loadData();
            }
        }
    }

    /**
     * Restores the app bar flag that onSaveInstanceState stored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {

            this.appBarState = savedInstanceState.getBoolean("ARG_AppBarState", false);

        }
    }

    /**
     * 399 is the request code used by sessionListener, and -1 is Activity.RESULT_OK. The edited
     * session replaces the held one that equals it, the chart is redrawn, and all cached histories
     * are cleared so that other pages load fresh data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 399 && resultCode == -1) {
            ApplianceSession sessionData = (ApplianceSession) data.getParcelableExtra("appliance_session");
            if (this.chargingHistory.getApplianceSessions().contains(sessionData)) {
                int index = this.chargingHistory.getApplianceSessions().indexOf(sessionData);
                this.chargingHistory.getApplianceSessions().set(index, sessionData);
                showHistory(this.chargingHistory);
                refreshHistory();
            }
            ChargingHistoryCache.getInstance().clearAll();
        }
    }

    /**
     * Reads the arguments written by newInstance; getArguments must be set or these calls fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.solarField = (SolarField) getArguments().getParcelable("solar_field");
        this.energySpanInfo = (EnergySpanInfo) getArguments().getParcelable("arg_energy_span");
        this.interactive = getArguments().getBoolean("is_interactive", false);
        this.pagerPosition = getArguments().getInt("arg_pager_position");
        this.selreRoId = getArguments().getLong("selrero_id");
        getArguments().getBoolean("IS_24_HOURS", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.FRAGMENT_CHARGING_HISTORY, container, false);
        bindViews(root);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        markPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        markResumed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ARG_AppBarState", this.appBarState);
    }

    /**
     * Registration here pairs with the removal in onStop. Loading happens only when no data has
     * been shown yet, so returning to the fragment does not reload.
     */
    @Override
    public void onStart() {
        super.onStart();
        ConnectivityMonitor.getInstance().addListener(this);
        if (this.solarField != null && this.viewSwitcher.getDisplayedChild() != 1) {
            loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * Asks the host to reset its history only while this fragment is active and the host
     * implements the listener.
     */
    @Override
    public void onSessionsUpdated() {
        if (UiUtils.isFragmentActive(this) && (getActivity() instanceof ChargingHistoryListener)) {
            ((ChargingHistoryListener) getActivity()).onHistoryReset();
        }
    }

    /**
     * Opens the single-session screen for result 399; the appliance name and id are added only
     * when the session's UUID is in the appliance map.
     */
    private SessionClickListener sessionListener = new SessionClickListener() {
        @Override
        public void onSessionClick(ApplianceSession session) {
            Intent intent = new Intent(ChargingHistoryFragment.this.getContext(), EVChargingHistorySingleSessionActivity.class);
            intent.putExtra("site_id", ChargingHistoryFragment.this.solarField.getSiteId());
            intent.putExtra("ev_charger_id", ChargingHistoryFragment.this.selreRoId);
            intent.putExtra("appliance_session", session);
            String uuid = session.getSiteApplianceUUID();
            if (uuid != null) {
                ApplianceDetail applianceDetail = (ApplianceDetail) ChargingHistoryFragment.this.appliancesByUuid.get(uuid);
                if (applianceDetail != null) {
                    intent.putExtra("appliance_name", applianceDetail.getName());
                    intent.putExtra("appliance_id", applianceDetail.getApplianceId());
                }
            }
            intent.putExtra("time_zone", ChargingHistoryFragment.this.solarField.getLocation().getTimeZone());
            ChargingHistoryFragment.this.startActivityForResult(intent, 399);
        }
    };


    /**
     * Implemented by the host activity: setSummaryVisible receives whether sessions exist, and
     * onHistoryReset is called when sessions are updated.
     */
    public interface ChargingHistoryListener {
        void onHistoryReset();

        void setSummaryVisible(boolean visible);
    }
}
