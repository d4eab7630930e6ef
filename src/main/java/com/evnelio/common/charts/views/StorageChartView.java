/*
 * Card with header, line chart and bar chart for storage; it sets chartType to "battery", which
 * selects the no-data handling in updateCharts, and hides the total value at setup.
 */
package com.evnelio.common.charts.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.chart.ChartEventListener;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.models.EnergySpanInfo;

import java.util.TimeZone;

import core.ViewIds;

/**
 * View for Storage chart
 */
public class StorageChartView extends BaseChartView {

    /**
     * chartType is assigned right after the base constructor, so it is set by the time the factory
     * calls initChart and the controllers read it.
     */
    public StorageChartView(Context context) {
        super(context);
        chartType = "battery";
    }

    /**
     * Creates the card, attaches the communicator before initChart so both chart controllers
     * receive it, and then runs the full setup.
     */
    public static StorageChartView createStorageChart(Context context, EnergySpanInfo spanInfo,
                                                      long chartRefreshTime, String siteCurrency,
                                                      boolean siteHasMeter, int pagerPosition,
                                                      TimeZone siteTimeZone, ChartEventListener communicator,
                                                      boolean showProductionInfo) {
        StorageChartView productionChart = new StorageChartView(context);
        productionChart.setChartCommunicator(communicator);
        productionChart.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);

        return productionChart;
    }

    /**
     * Looks up the header views only after super.initChart, sets the localized storage title and
     * the period label, and hides the total value.
     */
    @Override
    public void initChart(EnergySpanInfo spanInfo, long chartRefreshTime, String siteCurrency,
                          boolean siteHasMeter, int pagerPosition, TimeZone siteTimeZone,
                          boolean showProductionInfo) {
        super.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);
        titleView = (TextView)rootView.findViewById(ViewIds.chart_title);
        valueView = (TextView)rootView.findViewById(ViewIds.chart_value);
        periodView = (TextView)rootView.findViewById(ViewIds.chart_period);
        titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Storage_Title__MAX_20"));
        // Hidden at setup, though onChartLoaded in the base class sets this view visible again
        // once a chart finishes loading.
        valueView.setVisibility(View.GONE);
        periodView.setText(formatPeriodLabel(spanInfo));
    }
}
