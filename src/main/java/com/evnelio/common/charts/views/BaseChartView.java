/*
 * Abstract card that shows one energy chart type as a line chart and a bar chart under a shared
 * header with total value, period label, expand button and info button. Subclasses set chartType
 * in their constructors and, after calling super.initChart, look up and fill the title, value and
 * period views; their factory methods call setChartCommunicator before initChart, because
 * initChart hands the communicator to both chart controllers. initChart builds the LineChartCard
 * and EnergyBarChartView with a shared loading callback that toggles the value and info views, and
 * updateCharts pushes each DashboardCharts response into both. On sites without a meter, taps on
 * the expand button or on the charts broadcast a request to open the full charts screen.
 */
package com.evnelio.common.charts.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dashboard.charts.EnergyBarChartView;
import app.dashboard.charts.LineChartCard;
import app.chart.ChartEventListener;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.UiUtils;

import java.util.Calendar;
import java.util.TimeZone;

import core.AppContextHolder;
import res.LayoutRes;
import core.ViewIds;

public abstract class BaseChartView extends LinearLayout {

    protected TextView titleView;
    protected TextView valueView;
    protected TextView periodView;

    /**
     * Callback that the chart controllers receive in initChart, used to report when loading starts
     * and when it finishes.
     */
    public interface ChartCallback {
        void onChartLoaded();
        void onChartLoading();
    }

    /**
     * valueView stays null until a subclass's initChart looks it up, which happens after
     * super.initChart has already created the controllers, so both methods check it.
     */
    private ChartCallback chartCallback = new ChartCallback() {
        @Override
        public void onChartLoaded() {
            if (valueView != null) {
                valueView.setVisibility(View.VISIBLE);
            }
            // Production charts with showProductionInfo get a visible info button that shows the
            // localized production message as a long toast.
            if (chartType.equals("production") && showProductionInfo ) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context,
                                TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_System_Production_Message__MAX_150"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else if (chartType.equals("production") || chartType.equals("consumption")) {
                //View takes the space of the object when INVISIBLE, while View.GONE is removed from the view hierarchy
                infoButton.setVisibility(View.INVISIBLE);
                infoButton.setOnClickListener(null);
            } else {
                // All other types, such as combined and battery, remove the info button from the
                // layout entirely.
                infoButton.setVisibility(View.GONE);
                infoButton.setOnClickListener(null);
            }
        }

        @Override
        public void onChartLoading() {
            // While loading, the info button and total value are removed, and they return only
            // through onChartLoaded.
            if (infoButton != null) {
                infoButton.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
    };

    private final TextView noDataText;
    private final View noDataContainer;

    private ChartEventListener chartCommunicator;
    protected Context context;
    protected View rootView;

    private EnergySpanInfo spanInfo;
    private boolean hasMeter;
    private EnergyBarChartView barChartController;
    private LineChartCard lineChartController;
    private boolean isConsumption = false;

    protected ImageButton expandButton;
    protected final ImageButton infoButton;

    /**
     * Sent as pager_position in the open_charts_activity broadcast.
     */
    private int pagerPosition;
    protected String chartType;
    private boolean showProductionInfo;

    /**
     * Shared by the expand button and both chart controllers; it does nothing when the site has a
     * meter, and otherwise broadcasts the open_charts_activity action with this card's pager
     * position and chart type.
     */
    private View.OnClickListener openChartsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!hasMeter) {
                Intent intent = new Intent("open_charts_activity");
                intent.putExtra("pager_position", pagerPosition);
                intent.putExtra("type", chartType);
                getContext().sendBroadcast(intent);
            }
        }
    };

    public BaseChartView(Context context) {
        this(context, null);
    }

    public BaseChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates chart_view into this layout and finds only the views common to every chart type;
     * the title, value and period views are looked up later by subclasses.
     */
    public BaseChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = layoutInflater.inflate(LayoutRes.chart_view, this);

        expandButton  = (ImageButton) rootView.findViewById(ViewIds.expand_button);

        noDataText = (TextView) rootView.findViewById(ViewIds.no_data_text);
        noDataContainer = (LinearLayout) rootView.findViewById(ViewIds.no_data_container);
        infoButton = (ImageButton) rootView.findViewById(ViewIds.info_button);
    }

    private String formatDefaultDateRange(final EnergySpanInfo spanInfo) {
        return formatDateRange(spanInfo, "GMT");
    }

    /**
     * Formats the span's start and end dates with the locale date pattern in the given time zone,
     * joined by " - ".
     */
    private String formatDateRange(final EnergySpanInfo spanInfo, final String timeZone) {
        final Context context = AppContextHolder.getInstance().getContext();
        final Calendar periodStartDate = spanInfo.getPeriodStartDate();
        final Calendar periodEndDate = spanInfo.getPeriodEndDate();

        return DateUtils2.formatDateWithTimeZone(context, periodStartDate, DateUtils2.getDatePattern(context), timeZone)
                + " - "
                + DateUtils2.formatDateWithTimeZone(context, periodEndDate, DateUtils2.getDatePattern(context), timeZone);
    }

    private void bindClickListeners() {
        // Both controllers get the same listener, communicator, chart type and consumption flag,
        // so initChart must have created them first.
        lineChartController.setup(openChartsListener, chartCommunicator, chartType, isConsumption);
        barChartController.init(openChartsListener, chartCommunicator, chartType, isConsumption);
    }

    /**
     * Writes "value unit" into valueView with the number at 16dp and the unit at 12dp; for example
     * 12.5 with unit kWh becomes "12.5 kWh" after localized formatting. A null value or an empty
     * unit leaves the previous text in place.
     */
    private void setChartTotalValue(UtilizationElement element) {
        if (element != null) {
            Float value = element.getValue();
            String unit = element.getUnit();

            if ((value != null) && (!TextUtils.isEmpty(unit))) {
                // The Float is first turned into its Java string form, so 12.5f gives "12.5",
                // before UiUtils localizes it.
                final String chartDisplayValue = UiUtils.formatNumberLocalized(String.valueOf(value));
                SpannableString sValue = new SpannableString(chartDisplayValue);
                sValue.setSpan(new AbsoluteSizeSpan(16,true), 0, sValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableString sUnit = new SpannableString(unit);
                sUnit.setSpan(new AbsoluteSizeSpan(12,true), 0, sUnit.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                CharSequence text = TextUtils.concat(sValue, " ", sUnit);

                valueView.setText(text);
            }
        }
    }

    /**
     * Builds the header period text in GMT from the span's start date, or from start and end for
     * range periods; an unlisted period value yields the empty string.
     */
    protected String formatPeriodLabel(final EnergySpanInfo spanInfo) {
        final int timePeriod = spanInfo.getTimePeriod();
        String year = "";

        // time periods: 0 day, 1 week, 2 month, 3 year, 4 billing cycle
        switch (timePeriod) {
            case 0:
                year = DateUtils2.formatDateWithTimeZone(context,
                                                        spanInfo.getPeriodStartDate(), DateUtils2.getDatePattern(context), "GMT");
                break;

            case 1:
                year = formatDefaultDateRange(spanInfo);
                break;
            case 2:
                year = DateUtils2.formatDateWithTimeZone(context,
                                                        spanInfo.getPeriodStartDate(), DateUtils2.getMonthYearPattern(context), "GMT");
                break;
            // Year periods show only the four-digit year of the start date.
            case 3:
                year = DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(),
                                                        spanInfo.getPeriodStartDate(), "yyyy", "GMT");
                break;
            case 4:
                year = formatDefaultDateRange(spanInfo);
                break;
        }

        return year;
    }

    /**
     * Stores the span, meter flag, pager position and production-info flag, then builds both
     * controllers with chartCallback.
     */
    public void initChart(EnergySpanInfo spanInfo, long chartRefreshTime, String siteCurrency,
                          boolean siteHasMeter, int pagerPosition, TimeZone siteTimeZone,
                          boolean showProductionInfo) {
        this.spanInfo = spanInfo;
        this.hasMeter = siteHasMeter;
        this.pagerPosition = pagerPosition;
        this.showProductionInfo = showProductionInfo;
        // The flag is true only when siteCurrency equals "consumption" ignoring case; a null
        // siteCurrency gives false.
        isConsumption = "CONSUMPTION".equalsIgnoreCase(siteCurrency);

        lineChartController = new LineChartCard(rootView, context, hasMeter, this.spanInfo,
                false, siteTimeZone, chartCallback);
        barChartController = new EnergyBarChartView(rootView, context, hasMeter, this.spanInfo,
                false, chartCallback);
        bindClickListeners();

        // The expand button is offered only on sites without a meter, which matches
        // openChartsListener ignoring taps when a meter is present.
        if (!siteHasMeter) {
            expandButton.setOnClickListener(openChartsListener);
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setOnClickListener(null);
            expandButton.setVisibility(View.GONE);
        }

        // Applies legend visibility for the current orientation right away, since
        // onConfigurationChanged otherwise runs only on later changes.
        onConfigurationChanged(getResources().getConfiguration());
    }

    public EnergyBarChartView getBarChartController() {
        return barChartController;
    }

    public LineChartCard getLineChartController() {
        return lineChartController;
    }

    public boolean isTablet() {
        return UiUtils.isTablet(context);
    }

    /**
     * Update View
     *
     * @param response    DashboardCharts object with the charts data
     * @param spanInfo    EnergySpanInfo object, containing date bounds of the time interval
     * @param billingData billing cycle data passed to the bar chart
     */
    public void updateCharts(DashboardCharts response, EnergySpanInfo spanInfo, BillingCycleData billingData) {
        // A null response leaves the card unchanged; spanInfo must not be null, because its start
        // and end dates become the bar chart's billing-cycle bounds in milliseconds.
        if (response == null)
            return;

        // The total comes from the utilization entry keyed by this card's chartType; a missing
        // entry keeps the current value.
        UtilizationElement element = response.getUtilizationElementMap().get(chartType);
        if (element != null) {
            setChartTotalValue(element);
        }

        lineChartController.setCharts(response);
        barChartController.setBillingCycle(billingData, spanInfo.getPeriodStartDate().getTimeInMillis(), spanInfo.getPeriodEndDate().getTimeInMillis());
        barChartController.updateCharts(response);

        // Battery cards use the span from initChart, not the argument. On a day span, the no-data
        // container is shown, the text is hidden and the expand button is kept for meterless
        // sites; for week, month, year or billing cycle, the container and expand button are
        // hidden and the text shows the localized message for that period.
        if ("battery".equals(chartType)) {
            boolean dayPeriod = this.spanInfo.getTimePeriod() == 0;
            expandButton.setVisibility(dayPeriod && !hasMeter ? VISIBLE : GONE);
            noDataText.setVisibility(dayPeriod ? GONE : VISIBLE);
            noDataContainer.setVisibility(dayPeriod ? VISIBLE : GONE);

            switch (this.spanInfo.getTimePeriod()) {
                case 0:
                    noDataText.setText("");
                    break;
                case 1:
                    noDataText.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_Storage_No_Data_Week__MAX_50"));
                    break;
                case 2:
                    noDataText.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_Storage_No_Data_Month__MAX_50"));
                    break;
                case 3:
                    noDataText.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_Storage_No_Data_Year__MAX_50"));
                    break;
                case 4:
                    noDataText.setText(TranslationManager.getInstance().getString("API_MyEvneLio_Dashboard_Chart_Storage_No_Data_Billing__MAX_50"));
                    break;
            }
        }
    }

    /**
     * Both legends are hidden only when the site has a meter, the device is not a tablet and the
     * orientation is landscape; the two expressions are the same test written two ways. A metered
     * site on a phone turned to landscape hides both, while the same site on a tablet keeps them.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The controllers are null until initChart runs, so a configuration change before that
        // reaches only super.
        if (lineChartController != null) {
            lineChartController.setLegendVisibility((hasMeter) && (!isTablet()) && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.GONE : View.VISIBLE);
        }
        if (barChartController != null) {
            barChartController.setLegendVisibility((!hasMeter) || (isTablet()) || (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Must be called before initChart, which passes the communicator to both controllers through
     * bindClickListeners.
     */
    protected void setChartCommunicator(ChartEventListener communicator) {
        this.chartCommunicator = communicator;
    }
}
