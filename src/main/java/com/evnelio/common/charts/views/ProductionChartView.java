/*
 * Card with header, line chart and bar chart for production; it sets chartType to "production",
 * which is the only type whose info button can show the production message.
 */
package com.evnelio.common.charts.views;

import android.content.Context;
import android.widget.TextView;

import app.chart.ChartEventListener;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.models.EnergySpanInfo;

import java.util.TimeZone;

import core.ViewIds;

/**
 * View for Production chart
 */
public class ProductionChartView extends BaseChartView {
    /**
     * chartType is assigned right after the base constructor, so it is set by the time the factory
     * calls initChart and the controllers read it.
     */
    public ProductionChartView(Context context) {
        super(context);
        chartType = "production";
    }

    /**
     * Creates the card, attaches the communicator before initChart so both chart controllers
     * receive it, and then runs the full setup with the showProductionInfo flag.
     */
    public static ProductionChartView createProductionChart(Context context, EnergySpanInfo spanInfo,
                                                              long chartRefreshTime, String siteCurrency,
                                                              boolean siteHasMeter, int pagerPosition,
                                                              TimeZone siteTimeZone, ChartEventListener communicator,
                                                              boolean showProductionInfo) {
        ProductionChartView productionChartView = new ProductionChartView(context);
        productionChartView.setChartCommunicator(communicator);
        productionChartView.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);

        return productionChartView;
    }

    /**
     * Looks up the header views only after super.initChart, then sets the localized production
     * title and the period label built from spanInfo; from this point the loading callback can
     * reach valueView.
     */
    @Override
    public void initChart(EnergySpanInfo spanInfo, long chartRefreshTime, String siteCurrency,
                          boolean siteHasMeter, int pagerPosition, TimeZone siteTimeZone,
                          boolean showProductionInfo) {
        super.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);
        titleView = (TextView)rootView.findViewById(ViewIds.chart_title);
        valueView = (TextView)rootView.findViewById(ViewIds.chart_value);
        periodView = (TextView)rootView.findViewById(ViewIds.chart_period);
        titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Production_Title__MAX_20"));
        periodView.setText(formatPeriodLabel(spanInfo));
    }
}
