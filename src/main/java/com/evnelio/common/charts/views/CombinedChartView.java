/*
 * Card with header, line chart and bar chart for combined production and consumption; it sets
 * chartType to "combined" and fills its own header views once the base setup is done.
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
 * Combined chart view composed of header, bar and line chart
 */

public class CombinedChartView extends BaseChartView {

    /**
     * chartType is assigned right after the base constructor, so it is set by the time the factory
     * calls initChart and the chart controllers read it.
     */
    public CombinedChartView(Context context) {
        super(context);
        chartType = "combined";
    }

    /**
     * Creates the card, attaches the communicator before initChart so both chart controllers
     * receive it, and then runs the full setup.
     */
    public static CombinedChartView createCombinedChart(Context context, EnergySpanInfo spanInfo,
                                                        long chartRefreshTime, String siteCurrency,
                                                        boolean siteHasMeter, int pagerPosition,
                                                        TimeZone siteTimeZone, ChartEventListener communicator,
                                                        boolean showProductionInfo) {
        CombinedChartView combinedChartView = new CombinedChartView(context);
        combinedChartView.setChartCommunicator(communicator);
        combinedChartView.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);

        return combinedChartView;
    }

    /**
     * Looks up the header views only after super.initChart, then sets the localized combined title
     * and the period label built from spanInfo; from this point the loading callback can reach
     * valueView.
     */
    @Override
    public void initChart(EnergySpanInfo spanInfo, long chartRefreshTime, String siteCurrency,
                          boolean siteHasMeter, int pagerPosition, TimeZone siteTimeZone,
                          boolean showProductionInfo) {
        super.initChart(spanInfo, chartRefreshTime, siteCurrency, siteHasMeter, pagerPosition, siteTimeZone, showProductionInfo);
        titleView = (TextView)rootView.findViewById(ViewIds.chart_title);
        valueView = (TextView)rootView.findViewById(ViewIds.chart_value);
        periodView = (TextView)rootView.findViewById(ViewIds.chart_period);
        titleView.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Production_And_Consumption_Title__MAX_30"));
        periodView.setText(formatPeriodLabel(spanInfo));
    }
}
