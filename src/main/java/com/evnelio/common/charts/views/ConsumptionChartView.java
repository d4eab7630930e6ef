/*
 * Card with header, line chart and bar chart for consumption; it sets chartType to "consumption"
 * and fills its own header views once the base setup is done.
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
 * View for Consumption chart
 */
public class ConsumptionChartView extends BaseChartView {

    /**
     * chartType is assigned right after the base constructor, so it is set by the time the factory
     * calls initChart and the controllers and info-button logic read it.
     */
    public ConsumptionChartView(Context context) {
        super(context);
        chartType = "consumption";
    }

    /**
     * Creates the card, attaches the communicator before initChart so both chart controllers
     * receive it, and then runs the full setup.
     */
    public static ConsumptionChartView createConsumptionChart(Context context, EnergySpanInfo spanInfo,
                                                              long chartRefreshTime, String siteCurrency,
                                                              boolean siteHasMeter, int pagerPosition,
                                                              TimeZone siteTimeZone, ChartEventListener communicator,
                                                              boolean showProductionInfo) {
        ConsumptionChartView consumptionChartView = new ConsumptionChartView(context);
        consumptionChartView.setChartCommunicator(communicator);
        consumptionChartView.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);

        return consumptionChartView;
    }

    /**
     * Looks up the header views only after super.initChart, then sets the localized consumption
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
        titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Consumption_Title__MAX_20"));
        periodView.setText(formatPeriodLabel(spanInfo));
    }
}
