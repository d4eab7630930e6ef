/*
 * Coordinates one site's charts panel: it holds the energy span, the chosen time period and the
 * billing cycle, and tells a PeriodGraphView what to show. Callers set the site with setSolarField
 * and then call initialize, which arms the tooltip, may register the maximize receiver and runs
 * reloadContent, refreshContent2 and loadContent. loadContent fetches the span from
 * ChartRepository when dates are missing; period 0 then waits for both ChartsLoadTask loads, while
 * other periods call showGraphs at once. The chosen period is stored per site as JSON in shared
 * preferences, and replies from the maximized screen (request 5) and the billing editor (request
 * 7) return through onActivityResult.
 */
package app.dashboard.charts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnelio.common.charts.activities.ChartsActivity;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.EnergySpanResponse;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ChartModeKeys;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.InAppReviewHelper;
import com.evnelio.common.views.PeriodDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.TextListAdapter;
import app.ui.adapters2.BillingPeriodAdapter;
import billingcycle.BillingCycleActivity2;
import chart.ChartRepository;
import core.AnimRes;
import core.AppContextHolder;
import core.FontRes;
import res.LayoutRes;
import core.StyleRes;
import core.ViewIds;
import res.IdRes;
import it.sephiroth.android.library.tooltip.Tooltip;
import retrofit2.Response;

public class MultiChartsController {

    /**
     * Static, so shared by every controller in the process: setTimePeriod2 opens the billing cycle
     * editor automatically at most once per process, the first time period 4 is chosen without
     * billing data.
     */
    private static boolean isFirstBillingPrompt = true;
    /**
     * Armed by initialize and cleared by showBillingTooltip, so the billing tooltip appears at
     * most once per initialize call; being static, one controller's display also disarms the
     * others.
     */
    public static boolean tooltipShown;
    /**
     * Set to true whenever setTimePeriod2 picks one of the periods 0 to 3, and to false when the
     * maximized screen returns billing data; it is saved and restored with the instance state.
     */
    public boolean showLastGraphPage = true;
    public Calendar endCalendar;
    public Calendar currentCalendar;
    public Calendar startCalendar;
    /**
     * Package-private so ChartsLoadTask can pass it to the daily-totals requests; setSolarField
     * fills it from the site location, or from the device default when the location names no zone.
     */
    TimeZone timeZone;
    /**
     * Held weakly; apart from the broadcast receiver, the methods call get() without a null check,
     * so they expect the activity to still be alive.
     */
    private WeakReference<AppCompatActivity> activityRef;
    private ArrayList<String> chartTypes;
    private EnergySpanInfo energySpanInfo;
    /**
     * True after construction; restoreTimePeriod uses it to turn a stored billing period into
     * period 2 once when no billing data is known, and then clears it.
     */
    private boolean firstLoad;
    private boolean isChartsActivity;
    private boolean isSiteWithMeter = false;
    private boolean isStorageEnabled;
    private FirebaseAnalytics analytics;
    private BillingCycleData billingCycleData;
    private SolarField solarField;
    private List<String> years;
    private TextListAdapter yearAdapter;
    private PeriodDialog yearPickerDialog;
    private long siteId;
    private PeriodGraphView periodGraphView;
    /**
     * Guards registerReceiver2 so the receiver is registered only once per controller.
     */
    private boolean receiverRegistered = false;
    private boolean pendingRestore = false;

    /**
     * Handles the open_charts_activity broadcast: when it carries both a type and a pager
     * position, it logs an analytics event, saves the current period and opens ChartsActivity for
     * a result, which comes back through onActivityResult as request 5.
     */
    private BroadcastReceiver chartsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity may already have been collected, since only a weak reference is kept.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            String type = intent.getStringExtra("type");
            int pagerPosition = intent.getIntExtra("pager_position", -1);
            if (type != null && pagerPosition != -1) {
                // Maps the chart type to an index only to pick an analytics event name; for
                // example battery gives 2 and Maximize_Battery_chart. An unknown type keeps -1, so
                // no event is logged, but the screen still opens.
                int index = -1;
                switch (type) {
                    case "consumption":
                        index = 0;
                        break;
                    case "comparative":
                        index = 1;
                        break;
                    case "battery":
                        index = 2;
                        break;
                    case "production":
                        index = 3;
                        break;
                }
                String eventName = "";
                switch (index) {
                    case 0:
                        eventName = "Maximize_Consumption_chart";
                        break;
                    case 1:
                        eventName = "Maximize_Comparative_chart";
                        break;
                    case 2:
                        eventName = "Maximize_Battery_chart";
                        break;
                    case 3:
                        eventName = "Maximize_Production_chart";
                        break;
                }
                if (!eventName.isEmpty()) {
                    Bundle bundle = new Bundle();
                    analytics.logEvent(eventName, bundle);
                }
                // Persists the displayed period first, so it is stored for this site before the
                // maximized screen takes over.
                persistTimePeriod(false);
                Intent maximizeIntent = new Intent(activityRef.get(), ChartsActivity.class);
                maximizeIntent.putExtra("solar_field", solarField);
                maximizeIntent.putExtra("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO", energySpanInfo);
                maximizeIntent.putExtra("billing_cycle_data", billingCycleData);
                maximizeIntent.putExtra("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", pagerPosition);
                maximizeIntent.putExtra("tab_position", periodGraphView.getmTimeIntervalTabs().getSelectedTabPosition());
                // The maximized screen receives a list that holds only the broadcast's chart type.
                maximizeIntent.putExtra("charts_type", new ArrayList<>(Arrays.asList(type)));
                maximizeIntent.putExtra("is_storage_enabled", isStorageEnabled);
                maximizeIntent.putExtra("is_site_with_meter", isSiteWithMeter);
                // Request code 5 is the one onActivityResult treats as the maximized screen's
                // reply.
                activityRef.get().startActivityForResult(maximizeIntent, 5);
                activityRef.get().overridePendingTransition(AnimRes.enter, AnimRes.exit);
            }
        }
    };

    public MultiChartsController(
            AppCompatActivity activity,
            Fragment fragment,
            PeriodGraphView periodGraphView,
            int presetTimePeriod,
            boolean isStorageEnabled,
            boolean isSiteWithMeter) {
        activityRef = new WeakReference<>(activity);
        new WeakReference(fragment);
        this.periodGraphView = periodGraphView;
        periodGraphView.bindHost(activity, fragment, this, presetTimePeriod);
        // Records whether the host is itself the maximized screen; initialize then skips
        // registering the broadcast receiver.
        isChartsActivity = activityRef.get() instanceof ChartsActivity;
        this.isStorageEnabled = isStorageEnabled;
        this.isSiteWithMeter = isSiteWithMeter;
        analytics = FirebaseAnalytics.getInstance(activity);
        firstLoad = true;
    }

    /**
     * Creates a fresh span with periods 0 and no dates; loadContent treats the missing dates as a
     * reason to fetch the span.
     */
    private void resetSpanInfo() {
        energySpanInfo = new EnergySpanInfo();
        energySpanInfo.setTimePeriod(0);
        energySpanInfo.setDisplayedTimePeriod(0);
    }

    /**
     * Compares calendar days as yyyy/MM/dd strings: the given date is formatted in GMT, and the
     * current time with the formatter's default zone and the app locale, so equal strings mean the
     * same day label.
     */
    private boolean isToday(GregorianCalendar date) {
        boolean isToday = false;
        String stringDate = DateUtils2.formatDateWithTimeZone(activityRef.get(), date, "yyyy/MM/dd", "GMT");
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd", LocaleProvider.getInstance().getLocale(activityRef.get()));
        Calendar currentDate = Calendar.getInstance();
        String currentDateString = dateFormat.format(currentDate.getTime());
        if (TextUtils.equals(currentDateString, stringDate)) {
            isToday = true;
        }
        return isToday;
    }

    /**
     * Without a span or either of its dates, the fetch takes over and itself ends in startLoading
     * or showGraphs, so this method returns at once.
     */
    private void loadContent() {
        EnergySpanInfo span = energySpanInfo;
        if (span == null || span.getEnergySpanStartDate() == null || energySpanInfo.getEnergySpanEndDate() == null) {
            fetchEnergySpan(energySpanInfo);
            return;
        }
        mergeSpanInfo(energySpanInfo);
        // Period 0 needs the daily totals loaded before the graphs are shown; every other period
        // shows them straight away.
        if (energySpanInfo.getTimePeriod() == 0) {
            startLoading();
        } else {
            showGraphs();
        }
    }

    // Loads both daily totals in the background; the graphs are shown once both have finished.
    private void startLoading() {
        // One-element arrays let the task and both callbacks share and update the same flags; new
        // arrays on each call keep one load's flags apart from the next load's.
        boolean[] firstDone = {false};
        boolean[] secondDone = {false};
        // A plain thread only issues the two repository requests; the results arrive through the
        // callbacks.
        Thread t = new Thread(new ChartsLoadTask(this, firstDone, secondDone));
        t.start();
    }

    /**
     * Fills only the billing span dates that are still null, copying them in milliseconds from the
     * energy span; nothing happens without billing data. The energy span dates must be set
     * whenever a billing date is missing.
     */
    private void fillBillingSpanDates() {
        if (billingCycleData == null) {
            return;
        }
        if (billingCycleData.getStartSpanDate() == null) {
            billingCycleData.setStartSpanDate(energySpanInfo.getEnergySpanStartDate().getTimeInMillis());
        }
        if (billingCycleData.getEndSpanDate() == null) {
            billingCycleData.setEndSpanDate(energySpanInfo.getEnergySpanEndDate().getTimeInMillis());
        }
    }

    /**
     * Replaces the span info, but a -1 in either period of the new info means unset and keeps the
     * old value; for example an old period 2 with a new -1 gives 2. Without old info, the new
     * object is taken as it is.
     */
    private void mergeSpanInfo(EnergySpanInfo newInfo) {
        EnergySpanInfo oldInfo = energySpanInfo;
        energySpanInfo = newInfo;
        if (oldInfo != null) {
            if (energySpanInfo.getTimePeriod() == -1) {
                energySpanInfo.setTimePeriod(oldInfo.getTimePeriod());
            }
            if (energySpanInfo.getDisplayedTimePeriod() == -1) {
                energySpanInfo.setDisplayedTimePeriod(oldInfo.getDisplayedTimePeriod());
            }
        }
    }

    /**
     * Whether the no-data view is showing; saved and restored with the instance state so
     * restoreState can choose between showNoData and initialize.
     */
    private boolean noGraphData;

    /**
     * Reached on the main looper after the loads, or from the span fetch callback. With energy
     * info available, it shows the pager, completes the billing dates and applies the displayed
     * period before initializing the view; for period 4 with billing data, applying the period
     * recomputes the billing spans.
     */
    void showGraphs() {
        periodGraphView.setVisible(true);
        if (energySpanInfo.isEnergyInfoAvailable()) {
            noGraphData = false;
            periodGraphView.getmGraphNoData().setVisibility(View.GONE);
            periodGraphView.getmGraphPager().setVisibility(View.VISIBLE);
            fillBillingSpanDates();
            if (pendingRestore) {
                pendingRestore = false;
                restoreTimePeriod();
            } else {
                applyTimePeriod(energySpanInfo.getDisplayedTimePeriod());
            }
            periodGraphView.initialize();
        } else {
            noGraphData = true;
            periodGraphView.showNoData();
        }
    }

    // Aligns the billing span to whole billing chunks counted from the billing start date.
    private void computeBillingSpans(int pagerPosition) {
        String cycleType = billingCycleData.getBillingState();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(billingCycleData.getStartPeriodDate().getTimeInMillis());
        // Steps forward from the billing start by chunks of days for rollingDays, or of months for
        // any other state, until reaching the span end; for example a start T, chunks of 30 days
        // and a span end at T+45 days stop at T+60 days. The loop relies on a positive chunk size
        // to end, and a null end leaves the start unchanged.
        while (billingCycleData.getEndSpanDate() != null && calendar.getTimeInMillis() < billingCycleData.getEndSpanDate().getTimeInMillis()) {
            calendar.add(cycleType.equalsIgnoreCase("rollingDays") ? Calendar.DAY_OF_MONTH : Calendar.MONTH, billingCycleData.getChunkSize());
        }
        // Backing off one minute makes the end the last minute of the final chunk, so T+60 days
        // becomes one minute before it; for rollingMonths starting on day 1 of a month the minute
        // is added back, and the end stays on the boundary.
        calendar.add(Calendar.MINUTE, -1);
        if (billingCycleData.getStartPeriodDate().get(Calendar.DAY_OF_MONTH) == 1 && billingCycleData.getBillingState().equalsIgnoreCase("rollingMonths")) {
            calendar.add(Calendar.MINUTE, 1);
        }
        billingCycleData.setEndSpanDate(calendar.getTimeInMillis());
        calendar.setTimeInMillis(billingCycleData.getStartPeriodDate().getTimeInMillis());
        // Steps backwards from the billing start by whole chunks until it is at or before the span
        // start; with the same start T and 30-day chunks, a span start at T-10 days becomes T-30
        // days.
        while (billingCycleData.getStartSpanDate() != null && calendar.getTimeInMillis() > billingCycleData.getStartSpanDate().getTimeInMillis()) {
            calendar.add(cycleType.equalsIgnoreCase("rollingDays") ? Calendar.DAY_OF_MONTH : Calendar.MONTH, -(billingCycleData.getChunkSize()));
        }
        billingCycleData.setStartSpanDate(calendar.getTimeInMillis());
        // The adapter is refreshed with the new spans before the pager moves to the requested
        // position, which some callers pass as -1.
        periodGraphView.updateAdapter();
        periodGraphView.setBillingPeriodChartPosition(pagerPosition);
    }

    /**
     * Asks ChartRepository for the site's data span; the listener updates the view itself, so the
     * caller returns right after this call.
     */
    private void fetchEnergySpan(EnergySpanInfo info) {
        ChartRepository.getInstance().loadEnergySpan(new ChartRepository.EnergySpanListener() {
            @Override
            public void onFailure4() {
                // On failure the no-data view is shown and no load starts.
                Log.d("chartsdebug", "error");
                noGraphData = true;
                periodGraphView.showNoData();
            }

            @Override
            public void onResponse2(Response<EnergySpanResponse> response) {
                if (response.isSuccessful()) {
                    // A successful reply without a body or without either date counts as no data:
                    // the view shows that, the review counter is reset and nothing loads.
                    if (response.body() == null || response.body().getStartDate() == null || response.body().getEndDate() == null) {
                        noGraphData = true;
                        periodGraphView.showNoData();
                        InAppReviewHelper.getInstance().resetSuccessCounter();
                        return;
                    }
                    // An end date on the current day may trigger the in-app review prompt; any
                    // other result resets its success counter.
                    if (isToday(response.body().getEndDate())) {
                        InAppReviewHelper.getInstance().maybeShowReview(null, Boolean.TRUE, activityRef.get());
                    } else {
                        InAppReviewHelper.getInstance().resetSuccessCounter();
                    }
                    EnergySpanInfo spanInfo = new EnergySpanInfo();
                    spanInfo.setEnergySpanStartDate(response.body().getStartDate().getTimeInMillis());
                    spanInfo.setEnergySpanEndDate(response.body().getEndDate().getTimeInMillis());
                    // The periods carry over from the passed info unless it is null or they are
                    // -1, in which case 0 is used; since neither period can be -1 here, the merge
                    // below simply replaces the current info.
                    if (info != null && info.getTimePeriod() != -1) {
                        spanInfo.setTimePeriod(info.getTimePeriod());
                    } else {
                        spanInfo.setTimePeriod(0);
                    }
                    if (info != null && info.getDisplayedTimePeriod() != -1) {
                        spanInfo.setDisplayedTimePeriod(info.getDisplayedTimePeriod());
                    } else {
                        spanInfo.setDisplayedTimePeriod(0);
                    }
                    mergeSpanInfo(spanInfo);
                } else {
                    // An unsuccessful reply keeps the current span info and still continues to the
                    // branch below.
                    InAppReviewHelper.getInstance().resetSuccessCounter();
                }
                // Takes the same branch as loadContent: period 0 loads the daily totals first, and
                // the other periods show the graphs now.
                if (energySpanInfo.getTimePeriod() == 0) {
                    startLoading();
                } else {
                    showGraphs();
                }
            }
        });
    }

    public void registerReceiver2() {
        // Registers on the application context from AppContextHolder rather than on the activity;
        // the flag makes repeated calls do nothing.
        if (AppContextHolder.getInstance().getContext() == null || receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("open_charts_activity");
        AppContextHolder.getInstance().getContext().registerReceiver(chartsReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Only a year picker that is showing gets replaced: it is dismissed and built again, so its
     * height and year list are recomputed from the current orientation and span.
     */
    public void dismissYearPickerIfShown() {
        if (yearPickerDialog != null && yearPickerDialog.isShowing() && yearPickerDialog.getPeriod() == PeriodDialog.Period.YEAR) {
            yearPickerDialog.dismiss();
            showYearPicker();
        }
    }

    /**
     * Tabs are rebuilt before the content refresh, which does nothing until the controller is
     * ready.
     */
    public void reloadContent() {
        periodGraphView.populateTabs();
        refreshContent2();
    }

    /**
     * Builds an inclusive list of year strings from the span start year to the span end year; a
     * start year Y and an end year Y+2 give three entries. Both span dates must be set.
     */
    public List<String> getYearRange() {
        int maxYear = energySpanInfo.getEnergySpanEndDate().get(Calendar.YEAR);
        int minYear = energySpanInfo.getEnergySpanStartDate().get(Calendar.YEAR);
        ArrayList<String> yearList = new ArrayList<>();
        try {
            for (int year = minYear; year <= maxYear; ++year) {
                yearList.add(Integer.toString(year));
            }
        } catch (Exception e) {
            FileLogger.showShortToast(activityRef.get(), e.toString());
        }
        return yearList;
    }

    /**
     * Builds a new year dialog on each call; a year's list index is used directly as the pager
     * page, and the current page is passed to the adapter.
     */
    public void showYearPicker() {
        yearPickerDialog = new PeriodDialog(activityRef.get(), PeriodDialog.Period.YEAR);
        yearPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        yearPickerDialog.setContentView(LayoutRes.dialog_year_picker);
        Button removedBtn = yearPickerDialog.findViewById(IdRes.year_picker_close_button);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activityRef.get());
        years = getYearRange();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(yearPickerDialog.getWindow().getAttributes());
        // -2 is WRAP_CONTENT, which is kept unless the list is long enough for the height to be
        // capped below.
        lp.width = -2;
        lp.height = -2;
        boolean isLandscape = activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // On large tablets the height is capped only above 5 years, at 65% of the screen height in
        // landscape or 40% in portrait; on other devices it is capped above 3 years, at 70% or
        // 60%. For example, 4 years on a phone in portrait with a 2000 px screen give 1200 px.
        if (UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext())) {
            if (years.size() > 5) {
                if (isLandscape) {
                    lp.height = (int) (0.65F * periodGraphView.getScreenHeight());
                } else {
                    lp.height = (int) (0.4F * periodGraphView.getScreenHeight());
                }
            }
        } else {
            if (years.size() > 3) {
                if (isLandscape) {
                    lp.height = (int) (0.7F * periodGraphView.getScreenHeight());
                } else {
                    lp.height = (int) (0.6F * periodGraphView.getScreenHeight());
                }
            }
        }
        yearPickerDialog.getWindow().setAttributes(lp);
        yearAdapter = new TextListAdapter(activityRef.get(), years, periodGraphView.getmGraphPager().getCurrentItem(), new TextListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position2) {
                // Logs the year choice with the site id, then jumps the pager to the clicked page
                // without animation and closes the dialog.
                Bundle bundle = new Bundle();
                bundle.putString("action", "Year");
                bundle.putString("label", siteId + "");
                analytics.logEvent("Ui_Date_Picker_Action_Executed", bundle);

                periodGraphView.getmGraphPager().setCurrentItem(position2, false);
                yearPickerDialog.dismiss();
            }
        });
        RecyclerView recyclerView = yearPickerDialog.findViewById(ViewIds.year_picker_list);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(yearAdapter);
        ((View) removedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearPickerDialog.dismiss();
            }
        });
        yearPickerDialog.show();
    }

    public boolean isInChartsActivity() {
        return isChartsActivity;
    }

    public boolean isSiteWithMeter() {
        return isSiteWithMeter;
    }

    public boolean isStorageEnabled() {
        return isStorageEnabled;
    }

    /**
     * Reads the per-site map saved by persistTimePeriod and applies this site's period through
     * setTimePeriod2.
     */
    public void restoreTimePeriod() {
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences("sp_selected_time_period", Context.MODE_PRIVATE);
        Gson jsonConverter = new Gson();
        String jsonString = prefs.getString("selected_time_period_per_site", "");

        try {
            Map<Long, Integer> prefsMap = null;
            if (!TextUtils.isEmpty(jsonString)) {
                TypeToken<Map<Long, Integer>> token = new TypeToken<Map<Long, Integer>>() {
                };
                prefsMap = (Map) jsonConverter.fromJson(jsonString, token.getType());
            }
            // With no stored JSON nothing is applied and the current period stays; any exception,
            // for instance from unparsable JSON, falls back to period 0.
            if (prefsMap != null || !jsonString.equalsIgnoreCase("")) {
                if (prefsMap.get(getSiteId()) != null) {
                    int timePeriod = prefsMap.get(getSiteId());
                    // On the first load, a stored billing period 4 with no billing data known is
                    // replaced once by period 2; a site missing from the map gets period 0.
                    if (firstLoad && timePeriod == 4 && getBillingCycleData() == null) {
                        firstLoad = false;
                        setTimePeriod2(2);
                    } else {
                        setTimePeriod2(timePeriod);
                    }
                } else {
                    setTimePeriod2(0);
                }
            }
        } catch (Exception ignored) {
            setTimePeriod2(0);
        }
    }


    /**
     * The result code is not checked; the extras that came back decide the action. Request 5 is
     * the maximized screen and request 7 is the billing cycle editor.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingCycleData billingData;
        EnergySpanInfo spanInfo;
        switch (requestCode) {
            case 5:
                if (data == null) {
                    return;
                }
                spanInfo = data.getParcelableExtra("com.evnelio.evnelio.ui.ARG_ENERGY_SPAN_INFO");
                // Returned span info is applied first. With billing data, the billing spans are
                // recomputed at the returned page and the last page is no longer forced; otherwise
                // the pager just moves to the returned page, or to -1 when none came back.
                if (spanInfo != null) {
                    applySpanInfo(spanInfo);
                    billingData = data.getParcelableExtra("billing_cycle_data");
                    if (billingData != null) {
                        setShowLastGraphPage(false);
                        applyBillingCycle(billingData, data.getIntExtra("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", -1));
                    } else {
                        periodGraphView.getmGraphPager().setCurrentItem(data.getIntExtra("com.evnelio.evnelio.ui.ARG_PAGER_POSITION", -1), false);
                    }
                }
                break;
            case 7:
                billingData = data.getParcelableExtra("billing_cycle_data");
                // Billing data from the editor is logged, stored and applied with no page
                // requested; without it, the billing tooltip is offered instead.
                if (billingData != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Billing Cycle");
                    bundle.putString("label", siteId + "");
                    analytics.logEvent("Ui_Date_Picker_Action_Executed", bundle);
                    billingCycleData = billingData;
                    applyBillingCycle(billingData, -1);
                } else {
                    showBillingTooltip(periodGraphView.getmGraphPeriodWrapper());
                }
        }
    }

    /**
     * Only keys present in the bundle overwrite fields; the view state is restored before choosing
     * between the no-data view and initialize.
     */
    public void restoreState(Bundle state) {
        if (state.containsKey("arg_energy_span")) {
            energySpanInfo = state.getParcelable("arg_energy_span");
        }
        if (state.containsKey("arg_graph_no_data")) {
            noGraphData = state.getBoolean("arg_graph_no_data");
        }
        if (state.containsKey("arg_show_last_graph_page")) {
            showLastGraphPage = state.getBoolean("arg_show_last_graph_page");
        }
        if (state.containsKey("billing_cycle_data")) {
            billingCycleData = state.getParcelable("billing_cycle_data");
        }
        if (state.containsKey("is_storage_enabled")) {
            isStorageEnabled = state.getBoolean("is_storage_enabled");
        }
        if (state.containsKey("is_site_with_meter")) {
            isSiteWithMeter = state.getBoolean("is_site_with_meter");
        }
        if (periodGraphView != null) {
            periodGraphView.restoreState(state);
        }
        if (noGraphData) {
            periodGraphView.showNoData();
        } else {
            periodGraphView.initialize();
        }
    }

    /**
     * Uses the same keys that restoreState reads, and lets the view save its own state first.
     */
    public void saveState(Bundle outState) {
        if (periodGraphView != null) {
            periodGraphView.saveState(outState);
        }
        outState.putBoolean("arg_graph_no_data", noGraphData);
        outState.putBoolean("arg_show_last_graph_page", showLastGraphPage);
        outState.putParcelable("arg_energy_span", energySpanInfo);
        outState.putParcelable("billing_cycle_data", billingCycleData);
        outState.putBoolean("is_storage_enabled", isStorageEnabled);
        outState.putBoolean("is_site_with_meter", isSiteWithMeter);
    }

    /**
     * Periods 0 to 3 set both the time period and the displayed period and force the last graph
     * page; any value other than 0 to 4 changes nothing beyond creating span info when it is null.
     */
    public void setTimePeriod2(int period) {
        if (energySpanInfo == null) {
            resetSpanInfo();
        }
        switch (period) {
            case 0:
                showLastGraphPage = true;
                energySpanInfo.setTimePeriod(0);
                energySpanInfo.setDisplayedTimePeriod(0);
                break;
            case 1:
                showLastGraphPage = true;
                energySpanInfo.setTimePeriod(1);
                energySpanInfo.setDisplayedTimePeriod(1);
                break;
            case 2:
                showLastGraphPage = true;
                energySpanInfo.setTimePeriod(2);
                energySpanInfo.setDisplayedTimePeriod(2);
                break;
            case 3:
                showLastGraphPage = true;
                energySpanInfo.setTimePeriod(3);
                energySpanInfo.setDisplayedTimePeriod(3);
                break;
            case 4:
                // Without billing data, period 4 is displayed while the view is told that interval
                // 2 was chosen; the choice is saved, and the billing editor opens only on the
                // first such request in the process.
                if (billingCycleData == null) {
                    periodGraphView.getmTimeIntervalListener().onTimeIntervalSelected(2);
                    energySpanInfo.setDisplayedTimePeriod(4);
                    saveTimePeriod();
                    if (isFirstBillingPrompt) {
                        isFirstBillingPrompt = false;
                        openBillingCycleEditor(siteId, energySpanInfo, billingCycleData);
                    }
                    return;
                }
                // With billing data, period 4 sets both periods and recomputes the billing spans
                // with no page requested.
                applyBillingCycle(billingCycleData, -1);
        }

    }

    /**
     * Request code 7 routes the editor's reply to the billing branch of onActivityResult.
     */
    public void openBillingCycleEditor(long siteId, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData) {
        Intent intent = new Intent(activityRef.get(), BillingCycleActivity2.class);
        intent.putExtra("arg_energy_span", energySpanInfo);
        intent.putExtra("billing_cycle_data", billingCycleData);
        intent.putExtra("site_id", siteId);
        activityRef.get().startActivityForResult(intent, 7);
    }

    /**
     * Does nothing until isReadyToLoad holds, that is, until setSolarField and initialize have
     * both supplied their data.
     */
    public void refreshContent2() {
        Log.d("MultiChartsController", "refreshContent()");
        if (!isReadyToLoad()) {
            return;
        }
        loadContent();
    }

    public void saveTimePeriod() {
        persistTimePeriod(false);
    }

    /**
     * Performs a read-modify-write of the JSON map keyed by site id and commits it synchronously;
     * for site 42 with displayed period 1, the map gains 42 mapped to 1. Any exception drops the
     * write silently.
     */
    public void persistTimePeriod(boolean manualPeriod) {
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences("sp_selected_time_period", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson jsonConverter = new Gson();
        Map<Long, Integer> prefsMap = new HashMap();
        String jsonString = prefs.getString("selected_time_period_per_site", "");

        try {
            if (!TextUtils.isEmpty(jsonString)) {
                TypeToken<Map<Long, Integer>> token = new TypeToken<Map<Long, Integer>>() {
                };
                prefsMap = (Map) jsonConverter.fromJson(jsonString, token.getType());
                if (prefsMap == null) {
                    prefsMap = new HashMap();
                }
            }

            // For a manual choice of period 4 while no billing cycle exists, the view's
            // lastTimePeriod is stored in place of 4.
            if (manualPeriod && billingCycleData == null && energySpanInfo.getDisplayedTimePeriod() == 4) {
                prefsMap.put(siteId, periodGraphView.lastTimePeriod);
            } else {
                prefsMap.put(siteId, energySpanInfo.getDisplayedTimePeriod());
            }

            editor.putString("selected_time_period_per_site", jsonConverter.toJson(prefsMap));
            editor.commit();
        } catch (Exception ignored) {
        }

    }

    /**
     * Needs existing span info and billing data with a start period date; sets period 4,
     * recomputes the spans and refreshes the pager adapter when one exists.
     */
    public void applyBillingCycle(BillingCycleData data, int position) {
        energySpanInfo.setTimePeriod(4);
        energySpanInfo.setDisplayedTimePeriod(4);
        billingCycleData = data;
        computeBillingSpans(position);
        if (periodGraphView.getmPagerAdapter() != null) {
            periodGraphView.getmPagerAdapter().notifyDataSetChanged();
        }
    }

    public void setBillingCycleData(BillingCycleData data) {
        billingCycleData = data;
    }

    public void setFirstLoad(boolean flag) {
        firstLoad = flag;
    }

    /**
     * Merges first so that -1 periods keep their old values, then selects the tab for the merged
     * result.
     */
    public void applySpanInfo(EnergySpanInfo info) {
        mergeSpanInfo(info);
        periodGraphView.selectTabForPeriod(energySpanInfo);
    }

    public void applyTimePeriod(int period) {
        setTimePeriod2(period);
    }

    public void setShowLastGraphPage(boolean show) {
        showLastGraphPage = show;
    }

    /**
     * A null field is ignored and keeps the previous site; an empty location time zone falls back
     * to the device default zone.
     */
    public void setSolarField(SolarField field) {
        if (field == null) {
            return;
        }
        solarField = field;
        siteId = solarField.getSiteId();
        if (!TextUtils.isEmpty(solarField.getLocation().getTimeZone())) {
            timeZone = TimeZone.getTimeZone(solarField.getLocation().getTimeZone());
        } else {
            timeZone = TimeZone.getDefault();
        }
    }

    /**
     * Shown only while armed by initialize and when no billing cycle exists; clearing the flag
     * first limits the tooltip to one display per arming.
     */
    public void showBillingTooltip(View anchorView) {
        if (tooltipShown && billingCycleData == null) {
            tooltipShown = false;
            float maxWidth = 300.0F;
            Tooltip.ClosePolicy options =
                    new Tooltip.ClosePolicy()
                            .insidePolicy(true, false)
                            .outsidePolicy(true, false);
            // The 300 dp width limit is converted to pixels for the tooltip.
            int pixelWidth = (int) UiUtils.dpToPx(maxWidth, AppContextHolder.getInstance().getContext());

            // Closes on a touch inside or outside the tooltip, with 10000 ms passed alongside the
            // close policy, and fits to the screen with an arrow.
            Tooltip.Builder tooltipRequest =
                    (new Tooltip.Builder(101))
                            .anchor(anchorView, Tooltip.Gravity.BOTTOM)
                            .closePolicy(options, (long) 10000)
                            .text(TranslationManager.getInstance().getString("API_BillingCycle_Tooltip__MAX_300"))
                            .typeface(ResourcesCompat.getFont(AppContextHolder.getInstance().getContext(), FontRes.tooltip_font))
                            .fitToScreen(true).maxWidth(pixelWidth)
                            .withArrow(true)
                            .withStyleId(StyleRes.tooltip_style)
                            .floatingAnimation(null)
                            .build();

            Tooltip.make(activityRef.get(), tooltipRequest).show();
        }
    }

    /**
     * Both a site id other than 0 and a chart type list are needed before any content loads.
     */
    public boolean isReadyToLoad() {
        return siteId != 0L && chartTypes != null;
    }

    public BillingCycleData getBillingCycleData() {
        return billingCycleData;
    }

    public ArrayList<String> getChartTypes() {
        return chartTypes;
    }

    /**
     * Returns -1 when the view or its pager is missing.
     */
    public int getCurrentPagerPosition() {
        return periodGraphView != null && periodGraphView.getmGraphPager() != null ? periodGraphView.getmGraphPager().getCurrentItem() : -1;
    }

    public EnergySpanInfo getEnergySpanInfo() {
        return energySpanInfo;
    }

    public long getSiteId() {
        return siteId;
    }

    public SolarField getSolarField() {
        return solarField;
    }

    public TimeZone getTimeZone2() {
        return timeZone;
    }

    public void initialize(ArrayList<String> types) {
        // Returns at once when the site and the chart types are already set, so once the
        // controller is ready, later calls change nothing.
        if (isReadyToLoad()) {
            return;
        }
        chartTypes = types;
        if (types.contains("combined")) {
            SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences("is_legend_expanded", 0);
            // The first time combined charts are seen, merged or split mode is picked at random
            // with equal odds, stored and reported as the Charts_Mode user property; the stored
            // value then drives BillingPeriodAdapter.showTotals.
            if (!prefs.contains("is_in_merge_mode")) {
                boolean defaultValue = Math.random() >= 0.5;
                prefs.edit().putBoolean("is_in_merge_mode", defaultValue).commit();
                analytics.setUserProperty("Charts_Mode", defaultValue ? ChartModeKeys.MERGED : ChartModeKeys.SPLIT);
            }
            BillingPeriodAdapter.showTotals = prefs.getBoolean("is_in_merge_mode", false);
        }

        // The maximized screen itself does not listen for the open broadcast.
        if (!(activityRef.get() instanceof ChartsActivity)) {
            registerReceiver2();
        }

        noGraphData = false;
        if (energySpanInfo == null) {
            resetSpanInfo();
        }
        // Arms the billing tooltip before the reload.
        tooltipShown = true;
        reloadContent();
    }
}
