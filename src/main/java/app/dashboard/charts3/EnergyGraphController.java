/*
 * Drives an energy chart panel. A tab row picks a period (day, week, month, year or billing
 * cycle), a paged view shows one chart per step of that period, and arrows, a date label and a
 * picker per period move between the pages. loadEnergySpan fetches the site's data span, and its
 * callback stores the span, restores the period saved for the site in SharedPreferences and builds
 * the pager adapter. Each later tab selection rebuilds the adapter and saves the choice again. The
 * host supplies views and data requests through GraphViews and must call bindViews or attach
 * before a span arrives, because the callback writes to those views. Billing-cycle bounds are
 * widened to whole cycle chunks before the pager is rebuilt, and a requested pager position waits
 * in pendingPagerPosition until an adapter exists.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.models.response.EnergySpanResponse;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.InAppReviewHelper;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.views.NonSwipeViewPager;
import com.evnelio.common.views.PeriodDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.dashboard.EnergyChartFragment;
import app.ui.adapters.EnergyChartPagerAdapter;
import app.ui.adapters.TextListAdapter;
import it.sephiroth.android.library.tooltip.Tooltip;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import api.CallEnqueuer;
import paging.ChartStateSource;
import core.AppContextHolder;
import res.DrawableRes;
import res.LayoutRes;
import core.StyleRes;
import core.ViewIds;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the ChartStateSource of its pager, which bindViews registers it with, so the pager can
 * ask whether swiping is allowed.
 */
public class EnergyGraphController implements ChartStateSource {

    // ── Constants ─────────────────────────────────────────────────────────────

    private static final int PERIOD_DAY          = 0;
    /**
     * Period codes double as tab positions: setupTabs adds five tabs in this same order, so a tab
     * index, a saved preference value and an EnergySpanInfo time period all share these numbers.
     */
    private static final int PERIOD_WEEK         = 1;
    private static final int PERIOD_MONTH        = 2;
    private static final int PERIOD_YEAR         = 3;
    private static final int PERIOD_BILLING      = 4;
    /**
     * Name of the SharedPreferences file that holds the saved period choices.
     */
    private static final String PREF_KEY_PERIOD  = "sp_selected_time_period";
    /**
     * Key inside that file for a JSON map from site id to period code, shared by all sites.
     */
    private static final String PREF_KEY_PER_SITE = "selected_time_period_per_site";

    // ── Views ─────────────────────────────────────────────────────────────────

    GraphViews views;

    /**
     * Source of resources, dialogs, preferences and the support fragment manager used by the
     * pickers.
     */
    private AppCompatActivity  activity;
    private FragmentManager fragmentManager;
    private SolarField         solarField;
    private NonSwipeViewPager  pager;
    private TabLayout          tabLayout;

    private TextView  noDataText;
    private LinearLayout pickerButton;
    private TextView     dateLabel;
    private View         progressView;
    private TextView     titleText;
    private ImageView    prevButton;
    private ImageView    nextButton;

    /**
     * Set by applyEnergySpan when the span has no data and saved in the state bundle; restoreState
     * uses it to choose between the no-data view and the pager.
     */
    private boolean   noDataShown;
    /**
     * When true, scrollToPage always lands on the newest page. The billing picker clears it so
     * that the cycle requested there stays on screen.
     */
    private boolean   showLastPage = true;

    // ── Period state ──────────────────────────────────────────────────────────

    private EnergySpanInfo      energySpan;
    private BillingCycleData    billingCycle;
    /**
     * Starts at -1 until the first period selection, so the first call to onPeriodSelected always
     * records a previous value.
     */
    private int                 selectedPeriod  = -1;
    /**
     * Last non-billing period that was left for another one; persistPeriodPreference(true) saves
     * it in place of a billing cycle that has no data.
     */
    private int                 lastPeriodType;
    /**
     * Page to show once an adapter exists; -1 means none, and each consumer resets it to -1 after
     * use.
     */
    private int                 pendingPagerPosition = -1;
    /**
     * Start of the billing page last shown in the label; 0 means none yet. The billing picker
     * writes it back as the cycle start before requesting new cycle data.
     */
    private long                billingStartMillis;
    private final FirebaseAnalytics firebaseAnalytics;

    // ── Picker dialogs ────────────────────────────────────────────────────────

    private PeriodDialog        pickerDialog;

    // ── Year picker RecyclerView ──────────────────────────────────────────────

    private LinearLayoutManager yearLayoutManager;
    private TextListAdapter     yearAdapter;
    private List<String>        yearLabels;

    // ── Adapter ───────────────────────────────────────────────────────────────

    private EnergyChartPagerAdapter graphAdapter;

    // ── Network ───────────────────────────────────────────────────────────────

    private Call<EnergySpanResponse>   call;
    /**
     * Real-time end of the span, refreshed each time the picker button is pressed; the day and
     * week pickers read it, so they must only open from that button.
     */
    private Calendar            now;
    private Calendar            dot;   // last date chosen in the day picker
    private Calendar            wot;   // last date chosen in the week picker
    private Calendar            mot;   // last date chosen in the month picker
    private Tracker             tracker;

    // ── Internal flags ────────────────────────────────────────────────────────

    private boolean isFirstCreation;
    /**
     * Static, so all instances share it; it lets the billing-cycle request in onPeriodSelected run
     * once per site until setSolarField sets it again.
     */
    private static boolean isFirstLoadFromSite = true;
    /**
     * Static and set by the three-argument constructor; showBillingTooltip clears it so the
     * tooltip appears once per such construction.
     */
    private static boolean tooltipPending = false;
    private boolean isSiteView;

    // ── Listeners ─────────────────────────────────────────────────────────────

    private OnPeriodSelectedListener periodListener = new PeriodListener();
    private EnergyChartFragmentListener energyChartFragmentListener =
            new EnergyChartFragmentListener();
    private Callback<EnergySpanResponse> energySpanCallback = new EnergySpanCallback();

    /**
     * Moves one page back and does nothing on the first page.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        }
    };

    /**
     * Moves one page forward; it needs an adapter to know the page count and stops on the last
     * page.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (graphAdapter != null && pager.getCurrentItem() < graphAdapter.getCount() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        }
    };

    // ── Inner listener classes ────────────────────────────────────────────────

    /**
     * Handles selection of a time period tab.
     */
    private class PeriodListener implements OnPeriodSelectedListener {

        /**
         * The guard runs before selectedPeriod changes, so it compares with the outgoing period.
         * Example: Week to Billing stores 1 in lastPeriodType, and Billing to Day leaves it at 1
         * because the outgoing period is the billing cycle.
         */
        @Override
        public void onPeriodSelected(int period) {
            // record the previous period unless it was the billing cycle
            if (lastPeriodType != selectedPeriod && selectedPeriod != PERIOD_BILLING) {
                lastPeriodType = selectedPeriod;
            }
            selectedPeriod = period;

            String action = "";

            // Each ordinary period sets both the requested and the displayed period to the same
            // code and asks for the newest page.
            switch (selectedPeriod) {
                case PERIOD_DAY:
                    showLastPage = true;
                    energySpan.setTimePeriod(PERIOD_DAY);
                    energySpan.setDisplayedTimePeriod(PERIOD_DAY);
                    titleText.setText(TranslationManager.getInstance().translate("API_Dashboard_GraphTitle_Day"));
                    action = "Today";
                    break;
                case PERIOD_WEEK:
                    showLastPage = true;
                    energySpan.setTimePeriod(PERIOD_WEEK);
                    energySpan.setDisplayedTimePeriod(PERIOD_WEEK);
                    titleText.setText(TranslationManager.getInstance().translate("API_Dashboard_GraphTitle_Week"));
                    action = "Last Week";
                    break;
                case PERIOD_MONTH:
                    showLastPage = true;
                    energySpan.setTimePeriod(PERIOD_MONTH);
                    energySpan.setDisplayedTimePeriod(PERIOD_MONTH);
                    titleText.setText(TranslationManager.getInstance().translate("API_Dashboard_GraphTitle_Month"));
                    action = "Last Month";
                    break;
                case PERIOD_YEAR:
                    showLastPage = true;
                    energySpan.setTimePeriod(PERIOD_YEAR);
                    energySpan.setDisplayedTimePeriod(PERIOD_YEAR);
                    titleText.setText(TranslationManager.getInstance().translate("API_Dashboard_GraphTitle_Year"));
                    action = "Last Year";
                    break;
                case PERIOD_BILLING:
                    titleText.setText(TranslationManager.getInstance().translate("API_Dashboard_GraphTitle_BillingCycle"));
                    action = "Billing Cycle";
                    // With no cycle data the nested call switches the charts to month view. The
                    // displayed period is then set back to billing, so the saved preference still
                    // records the billing tab. After the nested call selectedPeriod holds
                    // PERIOD_MONTH.
                    if (billingCycle == null) {
                        // Billing cycle not loaded yet — fall back to month view and request it once per site
                        onPeriodSelected(PERIOD_MONTH);
                        energySpan.setDisplayedTimePeriod(PERIOD_BILLING);
                        savePeriod();
                        // The request for cycle data goes to the host only once per site; the
                        // return skips the adapter work, which the nested call has already done.
                        if (isFirstLoadFromSite) {
                            isFirstLoadFromSite = false;
                            views.requestBillingCycleData(solarField.getSiteId(), energySpan, billingCycle);
                        }
                        return;
                    }
                    // Known cycle data: setBillingCycle widens the bounds, rebuilds the pager and
                    // scrolls, and -1 lets its scroll logic pick the page.
                    setBillingCycle(billingCycle, -1);
                    break;
            }

            // No adapter means no span has been applied yet, so only the preference is saved.
            if (graphAdapter != null) {
                rebuildAdapter();
                // rebuildAdapter always lands on the last page, so a position waiting from
                // bindViews or restoreState is applied afterwards without animation.
                if (pendingPagerPosition >= 0) {
                    pager.setCurrentItem(pendingPagerPosition, false);
                    pendingPagerPosition = -1;
                }

                // With one page no page-change event fires, so the label is updated directly for
                // index 0 and both arrows are hidden.
                if (graphAdapter.getCount() <= 1)
                 {
                    updatePeriodLabel(graphAdapter.getCount() - 1);
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                }
                // Each selection is reported to both analytics services with the period label and
                // the site id.
                tracker.send(new HitBuilders.EventBuilder("Ui Action", "Chart Action")
                        .setLabel(action)
                        .setValue(solarField.getSiteId())
                        .build());

                Bundle params = new Bundle();
                params.putString("action", action);
                params.putString("label", "" + solarField.getSiteId());

                firebaseAnalytics.logEvent("Ui_Chart_Action", params);
            }
            // Stores the displayed period, so a billing choice without data is still saved as
            // billing.
            savePeriod();
        }
    }

    /**
     * Forwards chart data requests of the pager's fragments to the host views.
     */
    private class EnergyChartFragmentListener
            implements EnergyChartFragment.OnPositionListener {
        /**
         * A chart fragment reports its page, and the host receives the current site, span and
         * billing cycle with it to load that page's data.
         */
        @Override
        public void onPositionSelected(int newPos) {
            views.requestChartData(newPos, solarField, energySpan, billingCycle);
        }
    }

    /**
     * Receives the energy span of the site and applies it.
     */
    private class EnergySpanCallback implements Callback<EnergySpanResponse> {

        /**
         * Formats the date as yyyy/MM/dd in GMT and compares it with today's date formatted in the
         * default time zone using the app locale.
         */
        private boolean isToday(GregorianCalendar date) {
            String formatted = DateUtils2.formatDateWithTimeZone(activity, date, "yyyy/MM/dd", "GMT");
            return TextUtils.equals(new SimpleDateFormat("yyyy/MM/dd", LocaleProvider.getInstance().getLocale(activity))
                    .format(Calendar.getInstance().getTime()), formatted);
        }

        @Override
        public void onFailure(Call<EnergySpanResponse> call, Throwable t) {
            // loadEnergySpan cancels earlier calls, so a failure caused by cancelling is not
            // logged.
            if (!call.isCanceled()) {
                t.printStackTrace();
            }
        }

        @Override
        public void onResponse(Call<EnergySpanResponse> call, Response<EnergySpanResponse> response) {
            // A cancelled call is ignored even if it succeeded, so a newer request's result is not
            // overwritten.
            if (response.isSuccessful() && !call.isCanceled()) {
                // Without both dates nothing can be paged: the progress view is hidden and the
                // method returns before any span is applied.
                if (response.body() == null || response.body().getStartDate() == null
                        || response.body().getEndDate() == null) {
                    progressView.setVisibility(View.GONE);
                    InAppReviewHelper.getInstance().resetSuccessCounter();
                    return;
                }
                // The review prompt is only considered when the data span ends today; any other
                // end date resets the success counter.
                if (isToday(response.body().getEndDate())) {
                    InAppReviewHelper.getInstance().maybeShowReview(null, Boolean.TRUE, activity);
                } else {
                    InAppReviewHelper.getInstance().resetSuccessCounter();
                }
                applyEnergySpan(response.body().getStartDate().getTimeInMillis(),
                        response.body().getEndDate().getTimeInMillis());
            } else {
                InAppReviewHelper.getInstance().resetSuccessCounter();
            }
            progressView.setVisibility(View.VISIBLE);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public EnergyGraphController(AppCompatActivity activity,
                          FragmentManager fragmentManager,
                          boolean isSiteView) {
        // Used without a site or a cycle; it marks this instance as freshly created, which lets
        // restoreSelectedPeriod fall back from a saved billing tab, and arms the tooltip.
        this(activity, fragmentManager, isSiteView, null, null);
        isFirstCreation = true;
        tooltipPending   = true;
    }

    public EnergyGraphController(AppCompatActivity activity,
                          FragmentManager fragmentManager,
                          boolean isSiteView,
                          SolarField solarField,
                          BillingCycleData billingCycle) {
        this.activity      = activity;
        this.fragmentManager = fragmentManager;
        this.solarField    = solarField;
        this.isSiteView    = isSiteView;
        this.noDataShown   = false;
        // A new controller starts in day view until a saved or selected period replaces it.
        this.energySpan    = new EnergySpanInfo();
        energySpan.setTimePeriod(PERIOD_DAY);
        energySpan.setDisplayedTimePeriod(PERIOD_DAY);
        this.tracker       = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        Calendar setStartCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar setEndCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        setStartCalendar.set(Calendar.DAY_OF_MONTH, 1);
        setStartCalendar.set(Calendar.HOUR_OF_DAY, 00);
        setStartCalendar.set(Calendar.MINUTE, 00);
        setStartCalendar.set(Calendar.SECOND, 00);

        setEndCalendar.set(Calendar.DAY_OF_MONTH, setEndCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        setEndCalendar.set(Calendar.HOUR_OF_DAY, 00);
        setEndCalendar.set(Calendar.MINUTE, 00);
        setEndCalendar.set(Calendar.SECOND, 00);
        this.billingCycle = billingCycle;
    }

    /**
     * Greys out and disables the back arrow on page 0 and the forward arrow on the last page. With
     * a single page both are disabled.
     */
    private void updateNavArrows(int position) {
        if (position == 0) {
            prevButton.setImageDrawable(activity.getResources().getDrawable(DrawableRes.LEFT_ARROW_DISABLED));
            prevButton.setEnabled(false);
        } else {
            prevButton.setImageDrawable(activity.getResources().getDrawable(DrawableRes.LEFT_ARROW));
            prevButton.setEnabled(true);
        }
        if (graphAdapter != null && position == graphAdapter.getCount() - 1) {
            nextButton.setImageDrawable(activity.getResources().getDrawable(DrawableRes.RIGHT_ARROW_DISABLED));
            nextButton.setEnabled(false);
        } else {
            nextButton.setImageDrawable(activity.getResources().getDrawable(DrawableRes.RIGHT_ARROW));
            nextButton.setEnabled(true);
        }
    }

    /**
     * Widens the span of the cycle to whole chunks around its start date, then rebuilds the pager.
     * The end is found by stepping forward from the cycle start by chunk size until the span end
     * is reached. Example: rollingMonths, chunk 1, start Mar 15 and span end Jun 10 step through
     * Apr 15 and May 15 to Jun 15, which becomes Jun 14 23:59.
     */
    private void applyBillingCycle(int position) {
        String rollingCycle = billingCycle.getBillingState();
        // The span change makes cached lifetime charts stale, so they are dropped before paging
        // again.
        DashboardChartsCache.getInstance().clearLifetimeCharts();
        Calendar setStartCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        setStartCalendar.setTimeInMillis(billingCycle.getStartPeriodDate().getTimeInMillis());

        while(setStartCalendar.getTimeInMillis() < billingCycle.getEndSpanDate().getTimeInMillis()){
            // Any state other than rollingDays steps in months.
            int time = rollingCycle.equalsIgnoreCase("rollingDays") ? Calendar.DATE: Calendar.MONTH;
            setStartCalendar.add(time,billingCycle.getChunkSize());
        }
        // Moves the end one minute back, so it falls inside the last cycle and not on the start of
        // the next one.
        setStartCalendar.add(Calendar.MINUTE, -1);

        // a rolling-months cycle starting on the 1st keeps the minute subtracted above
        if (billingCycle.getStartPeriodDate().get(Calendar.DAY_OF_MONTH) == 1 && billingCycle.getBillingState().equalsIgnoreCase("rollingMonths")) {
            setStartCalendar.add(Calendar.MINUTE, 1);
        }

        billingCycle.setEndSpanDate(setStartCalendar.getTimeInMillis());

        // The start is found by stepping back from the cycle start until it is at or before the
        // span start. Example: from Mar 15 with a span start of Jan 5 it steps to Feb 15, Jan 15
        // and Dec 15.
        setStartCalendar.setTimeInMillis(billingCycle.getStartPeriodDate().getTimeInMillis());

        while(setStartCalendar.getTimeInMillis() > billingCycle.getStartSpanDate().getTimeInMillis()){
            int time = rollingCycle.equalsIgnoreCase("rollingDays") ? Calendar.DATE: Calendar.MONTH;
             setStartCalendar.add(time, -1 * billingCycle.getChunkSize());
        }
        billingCycle.setStartSpanDate(setStartCalendar.getTimeInMillis());

        // The new adapter reads the changed bounds; scrollToPage then picks the page for the given
        // position.
        rebuildAdapter();
        graphAdapter.notifyDataSetChanged();
        scrollToPage(position);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** @return the currently visible chart fragment, or null if the adapter isn't ready. */
    public EnergyChartFragment getCurrentGraph() {

        if (graphAdapter != null)
            return graphAdapter.getFragmentAt(pager.getCurrentItem());
        return null;
    }

    /** @return the current ViewPager page index, or -1 if no pager is bound yet. */
    public int getPagerPosition() {
        return pager != null ? pager.getCurrentItem() : -1;
    }

    public NonSwipeViewPager getViewPager() {
        return pager;
    }

    public EnergyChartPagerAdapter getGraphAdapter() {
        return graphAdapter;
    }

    /**
     * Binds the controller to the views of its host and wires up tabs, arrows and the date picker button.
     */
    public void bindViews(View view, int position, final GraphViews graphViews) {
        if (position >= 0 && pendingPagerPosition < 0) {
            pendingPagerPosition = position;
        }
        views = graphViews;
        tabLayout = graphViews.getTabLayout();
        pager = graphViews.getPager();
        noDataText = graphViews.getNoDataText();
        pickerButton = graphViews.getPickerButton();
        dateLabel = graphViews.getDateLabel();
        progressView = graphViews.getProgressView();
        prevButton = graphViews.getPrevButton();
        nextButton = graphViews.getNextButton();
        titleText = graphViews.getTitleText();
        setupTabs();
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        progressView.setVisibility(View.GONE);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker button stays inert until both span dates are known, because every
                // picker uses them as bounds.
                if (energySpan != null && energySpan.getEnergySpanStartDate() != null
                        && energySpan.getEnergySpanEndDate() != null) {
                    now = energySpan.getRealTimeEndDate();
                    // Tab positions equal period codes, so the selected tab picks the picker
                    // directly.
                    switch (tabLayout.getSelectedTabPosition()) {
                        case PERIOD_DAY:
                            showDayPicker();
                            trackDatePicker("Day");
                            break;
                        case PERIOD_WEEK:
                            showWeekPicker();
                            trackDatePicker("Week");
                            break;
                        case PERIOD_MONTH:
                            showMonthPicker();
                            trackDatePicker("Month");
                            break;
                        case PERIOD_YEAR:
                            showYearPicker();
                            trackDatePicker("Year");
                            break;
                        case PERIOD_BILLING:
                            // The billing picker asks the host for cycle data starting at the
                            // cycle last shown, and turns off the jump to the newest page so that
                            // cycle stays on screen.
                            showLastPage = false;
                            if (billingStartMillis != 0L) {
                                billingCycle.setStartPeriodDate(billingStartMillis);
                            }
                            graphViews.requestBillingCycleData(solarField.getSiteId(), energySpan, billingCycle);
                            trackDatePicker("Billing Cycle");
                            break;
                    }
                    savePeriod();
                }
            }
        });
        // Registers this controller as the pager's ChartStateSource.
        pager.setController(this);
    }

    /**
     * Same as bindViews with no page to restore.
     */
    public void attach(View view, GraphViews graphViews) {
        bindViews(view, -1, graphViews);
    }

    /**
     * Reports which picker was opened to both analytics services, with the site id.
     */
    private void trackDatePicker(String label) {
        tracker.send(new HitBuilders.EventBuilder("Ui Action", "Date Picker")
                .setLabel(label)
                .setValue(solarField.getSiteId())
                .build());
        Bundle params = new Bundle();
        params.putString("action", label);
        params.putString("label", "" + solarField.getSiteId());
        firebaseAnalytics.logEvent("Ui_Date_Picker", params);
    }

    /**
     * Blocks paging while the visible chart is zoomed; with no chart it returns false.
     */
    @Override
    public boolean shouldBlockPaging() {
        EnergyChartFragment graph = getCurrentGraph();
        return graph != null && !graph.isNotZoomed();
    }

    /** Rebuilds the year picker if it is currently showing. */
    public void refreshYearPicker() {
        if (pickerDialog != null && pickerDialog.isShowing()
                && pickerDialog.getPeriod() == PeriodDialog.Period.YEAR) {
            pickerDialog.dismiss();
            showYearPicker();
        }
    }

    /**
     * Returns the pager page index matching the given date, based on current period type.
     * Also updates energySpanEndPickerDate for the week and year periods.
     */
    private int pageForDate(int periodType, Calendar date) {
        Calendar rawEnd = energySpan.getRealTimeEndDate();

        // The adapter is built here if needed, because every case reads its page count.
        if (graphAdapter == null) {
            rebuildAdapter();
        }

        switch (periodType) {
            case PERIOD_DAY:
                long daysBetween = (rawEnd.getTimeInMillis() - date.getTimeInMillis())
                        / (60 * 60 * 24 * 1000);
                return graphAdapter.getCount() - 1 - (int) daysBetween;
            case PERIOD_MONTH:
                int monthsSpanned = (rawEnd.get(Calendar.YEAR) - date.get(Calendar.YEAR)) * 12
                        + (rawEnd.get(Calendar.MONTH) - date.get(Calendar.MONTH));
                monthsSpanned += 1;
                return graphAdapter.getCount() - 1 - monthsSpanned;
            case PERIOD_WEEK:
                // The week grid may move, so cached weekly charts are dropped.
                DashboardChartsCache.getInstance().resetWeeklyCharts();
                Calendar thisWeek = Calendar.getInstance();
                thisWeek.setTimeInMillis(date.getTimeInMillis());
                // The chosen date starts a week whose last day is six days later.
                thisWeek.add(Calendar.DAY_OF_MONTH, 6);

                int weeksSpanned;
                // If that last day falls on the span end's weekday, weeks line up with the end and
                // no picker end date is needed.
                if (thisWeek.get(Calendar.DAY_OF_WEEK) == rawEnd.get(Calendar.DAY_OF_WEEK)) {
                    energySpan.setEnergySpanEndPickerDate(null);
                    weeksSpanned = DateUtils2.daysBetween(thisWeek, rawEnd) / 7;
                } else {
                    // Otherwise the end is moved forward to the chosen week's weekday, wrapping
                    // negative gaps by 7. Example: a week ending on Wednesday (4) with an end on
                    // Monday (2) moves the end 2 days; the other way round it moves 5.
                    long dayDiff = thisWeek.get(Calendar.DAY_OF_WEEK) - rawEnd.get(Calendar.DAY_OF_WEEK);
                    if (dayDiff < 0) {
                        dayDiff = 7 + dayDiff;
                    }
                    Calendar newEnd = Calendar.getInstance();
                    newEnd.setTimeInMillis(rawEnd.getTimeInMillis());
                    newEnd.add(Calendar.DAY_OF_MONTH, (int) dayDiff);
                    energySpan.setEnergySpanEndPickerDate(newEnd.getTimeInMillis());

                    int totalDays = DateUtils2.daysBetween(thisWeek, energySpan.getEnergySpanEndDate()) - 1;
                    // Rounds the day count up to whole weeks, e.g. 15 days give 2 weeks plus 1, so
                    // 3.
                    weeksSpanned = (totalDays / 7) + (totalDays % 7 > 0 ? 1 : 0);
                }
                // The adapter is rebuilt so its pages follow the new picker end date before the
                // count is read.
                rebuildAdapter();
                return graphAdapter.getCount() - 1 - weeksSpanned;
            case PERIOD_YEAR:
                // Year view keeps the chosen date as the picker end and shows the last page of the
                // refreshed adapter.
                energySpan.setEnergySpanEndPickerDate(date.getTimeInMillis());
                graphAdapter.notifyDataSetChanged();
                return graphAdapter.getCount() - 1;
        }
        return 0;
    }

    // ── Pager label ───────────────────────────────────────────────────────────

    /**
     * Updates the date label shown above the ViewPager for the given page.
     */
    private void updatePeriodLabel(int position) {
        if (graphAdapter == null) return;
        if (AppContextHolder.getInstance().getContext() == null) return;
        EnergySpanInfo span = graphAdapter.spanInfoAt(position);
        if (span == null) return;
        Context context     = AppContextHolder.getInstance().getContext();
        switch (span.getTimePeriod()) {
            case 0: // DAY
                dateLabel.setText(DateUtils2.formatDateWithTimeZone(context,span.getPeriodStartDate(), DateUtils2.getDatePattern(context), "GMT"));
                dot = span.getPeriodStartDate();
                break;
            case 1: // WEEK
                wot = span.getPeriodStartDate();
                updateBillingLabel(span);
                break;
            case 2: // MONTH
                dateLabel.setText(DateUtils2.formatDateWithTimeZone(context, span.getPeriodStartDate(),DateUtils2.getMonthYearPattern(context), "GMT"));
                mot = span.getPeriodStartDate();
                break;
            case 3: // YEAR
                 dateLabel.setText(DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(), span.getPeriodStartDate(), "yyyy", "GMT"));
                break;
            case 4: // BILLING CYCLE
                updateBillingLabel(span);
                billingStartMillis = span.getPeriodStartDate().getTimeInMillis();
                break;
        }
    }

    // ── Day picker ────────────────────────────────────────────────────────────

        private int getDisplayHeight() {
        Point point = new Point();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getSize(point);

        int value = point.y;
        return value;
    }
    /**
     * Opens the date dialog at the last chosen day, or at now. A picked date is turned into a
     * page, then stored and shown.
     */
    private void showDayPicker() {
        if (dot == null) {
            dot = Calendar.getInstance(now.getTimeZone());
            dot.setTimeInMillis(now.getTimeInMillis());
        }

        DatePickerDialog datePickerPopup = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newcal  = Calendar.getInstance(now.getTimeZone());
                // set(year, month, day) keeps the current time of day, which pageForDate's
                // whole-day division then sees.
                newcal.set(year, monthOfYear, dayOfMonth);

                int realPosition = pageForDate(PERIOD_DAY, newcal);
                dot.setTimeInMillis(newcal.getTimeInMillis());
                pager.setCurrentItem(realPosition);
            }
        }, dot.get(Calendar.YEAR), dot.get(Calendar.MONTH), dot.get(Calendar.DAY_OF_MONTH));

        // The dialog is limited to the span start and the real end date.
        Calendar realNow = Calendar.getInstance(now.getTimeZone());
        realNow.setTimeInMillis(now.getTimeInMillis());
        realNow.set(Calendar.HOUR, 0);
        realNow.set(Calendar.MINUTE, 0);
        realNow.set(Calendar.SECOND, 0);
        realNow.set(Calendar.DATE, now.get(Calendar.DATE));

        datePickerPopup.setMinDate(energySpan.getEnergySpanStartDate());
        datePickerPopup.setMaxDate(realNow);
        datePickerPopup.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Builds the adapter, applies any waiting position and keeps the label and arrows in step with
     * page changes. The last two calls cover the starting page, for which no selection event
     * fires.
     */
    private void setupPager() {
        rebuildAdapter();
        if (pendingPagerPosition >= 0) {
            pager.setCurrentItem(pendingPagerPosition);
            pendingPagerPosition = -1;
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePeriodLabel(position);
                updateNavArrows(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        updatePeriodLabel(pager.getCurrentItem());
        updateNavArrows(pager.getCurrentItem());

    }

    // ── Month picker ──────────────────────────────────────────────────────────

        private void showMonthPicker() {
        pickerDialog = new PeriodDialog(activity, PeriodDialog.Period.MONTH);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Calendar lastMonthCal = Calendar.getInstance();
        lastMonthCal.setTimeInMillis(energySpan.getEnergySpanEndDate().getTimeInMillis());
        if (mot == null) {
            mot = Calendar.getInstance();
            mot.setTimeInMillis(lastMonthCal.getTimeInMillis());
        }

        pickerDialog.setContentView(LayoutRes.MONTH_PICKER);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        Button okBtn = (Button) pickerDialog.findViewById(ViewIds.PICKER_CONFIRM_BUTTON);
        Button cancelBtn = (Button) pickerDialog.findViewById(ViewIds.PICKER_CANCEL_BUTTON);
        final DatePicker datePicker = (DatePicker) pickerDialog.findViewById(ViewIds.MONTH_DATE_PICKER);

        datePicker.init(mot.get(Calendar.YEAR), mot.get(Calendar.MONTH), 1, null);
        datePicker.setMaxDate(lastMonthCal.getTimeInMillis());
        datePicker.setMinDate(energySpan.getEnergySpanStartDate().getTimeInMillis());

        // hide the day column so only month and year can be picked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A resource id of 0 means the platform has no spinner named day, so the picker is
            // left as it is.
            int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (daySpinnerId != 0) {
                View daySpinner = datePicker.findViewById(daySpinnerId);
                if (daySpinner != null) {
                    daySpinner.setVisibility(View.GONE);
                }
            }
        } else {
            // Before Lollipop the day spinner is found through the picker's private fields.
            Field[] datePickerFields = datePicker.getClass().getDeclaredFields();

            for (Field datePickerField : datePickerFields) {
                if (datePickerField.getName().equals("mDayPicker") || datePickerField.getName().equals("mDaySpinner")) {
                    datePickerField.setAccessible(true);
                    Object dayPicker;
                    try {
                        dayPicker = datePickerField.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        dayPicker = null;
                    }
                    ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the chosen month is mapped to a page via
                // pageForDate.
                Calendar setDateCal = Calendar.getInstance();
                pickerDialog.dismiss();
                Integer month = datePicker.getMonth() + 1;
                Integer year = datePicker.getYear();
                int day = 1;
                setDateCal.set(year, month, day);
                mot.set(year, month - 1, day); // -1 because Calendar months run from 0 to 11
                
                int realPosition = pageForDate(PERIOD_MONTH, setDateCal);
                pager.setCurrentItem(realPosition);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });
        pickerDialog.show();
        pickerDialog.getWindow().setAttributes(lp);
    }

    // ── Week picker ───────────────────────────────────────────────────────────

    private void showWeekPicker() {
        if (wot == null) {
            wot = Calendar.getInstance(now.getTimeZone());
            wot.setTimeInMillis(now.getTimeInMillis());
        }

        DatePickerDialog datePickerPopup = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newcal  = Calendar.getInstance(now.getTimeZone());
                newcal.set(year, monthOfYear, dayOfMonth);
                wot.setTimeInMillis(newcal.getTimeInMillis());

                int realPosition = pageForDate(PERIOD_WEEK, newcal);
                graphAdapter.notifyDataSetChanged();
                pager.setCurrentItem(realPosition);
            }
        }, wot.get(Calendar.YEAR), wot.get(Calendar.MONTH), wot.get(Calendar.DAY_OF_MONTH));

        Calendar realNow = Calendar.getInstance(now.getTimeZone());
        realNow.setTimeInMillis(now.getTimeInMillis());
        realNow.set(Calendar.HOUR, 0);
        realNow.set(Calendar.MINUTE, 0);
        realNow.set(Calendar.SECOND, 0);
        realNow.set(Calendar.DATE, now.get(Calendar.DATE));

        datePickerPopup.setMinDate(energySpan.getEnergySpanStartDate());
        datePickerPopup.setMaxDate(realNow);
        datePickerPopup.show(activity.getSupportFragmentManager(), null);
    }

    // ── Year picker ───────────────────────────────────────────────────────────

        private void showYearPicker() {

        pickerDialog = new PeriodDialog(activity, PeriodDialog.Period.YEAR);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(LayoutRes.YEAR_PICKER);

        final Button btnClose = (Button) pickerDialog.findViewById(ViewIds.YEAR_CLOSE_BUTTON);
        yearLayoutManager = new LinearLayoutManager(activity);

        yearLabels = buildYearLabels();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width     = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height    = WindowManager.LayoutParams.WRAP_CONTENT;
        boolean isLandscape = activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // limit the dialog height when the year list is long
        if (!UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext())) {
            if (yearLabels.size() > 3) {
                // Example: a phone in portrait showing four years on a 2000-pixel-high display
                // gets a dialog 1200 pixels high.
                lp.height = (int) (isLandscape ? getDisplayHeight() * 0.7f : getDisplayHeight() * 0.6f);
            }
        } else {
            if (yearLabels.size() > 5) {
                lp.height = (int) (isLandscape ? getDisplayHeight() * 0.65f : getDisplayHeight() * 0.4f);
            }
        }

        pickerDialog.getWindow().setAttributes(lp);

        yearAdapter = new TextListAdapter(activity, yearLabels,
                pager.getCurrentItem(), new TextListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                pager.setCurrentItem(pos);
                pickerDialog.dismiss();
            }
        });

        RecyclerView recyclerView = (RecyclerView) pickerDialog.findViewById(ViewIds.YEAR_LIST);
        recyclerView.setLayoutManager(yearLayoutManager);
        recyclerView.setAdapter(yearAdapter);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });
        pickerDialog.show();
    }

    // ── Billing cycle ─────────────────────────────────────────────────────────

    /**
     * Applies defaults to billing cycle fields that may be null.
     */
    private void fillBillingDefaults() {
        if (billingCycle == null) return;

        if (billingCycle.getStartSpanDate() == null) {
            billingCycle.setStartSpanDate(
                    energySpan.getEnergySpanStartDate().getTimeInMillis());
        }
        if (billingCycle.getEndSpanDate() == null) {
            billingCycle.setEndSpanDate(
                    energySpan.getEnergySpanEndDate().getTimeInMillis());
        }
    }

    /**
     * Scrolls the pager to the billing-cycle-appropriate page.
     */
    private void scrollToPage(final int realPosition) {
       
        int position = 0;
        switch (billingCycle.getBillingState()) {
            case "calendarMonths":
                position = DateUtils2.monthsBetween(
                        billingCycle.getEndSpanDate(), billingCycle.getStartPeriodDate())
                        / billingCycle.getChunkSize() - 1;
                break;
            case "rollingMonths":
                position = DateUtils2.monthsBetween(
                        billingCycle.getEndSpanDate(), billingCycle.getStartPeriodDate())
                        / billingCycle.getChunkSize() - 1;
                if (position > 0 && billingCycle.getChunkSize() == 1) position--;
                break;
            case "rollingDays":
                int days = DateUtils2.daysBetween(
                        billingCycle.getStartPeriodDate(), billingCycle.getEndSpanDate()) - 1;
                position = days / billingCycle.getChunkSize()
                        + (days % billingCycle.getChunkSize() > 0 ? 1 : 0);
                if (position > 0 && billingCycle.getChunkSize() > 1) position--;
                break;
        }
        // Only a positive caller position overrides the computed one; -1 and 0 keep it.
        if (realPosition > 0) position = graphAdapter.getCount() - 1 - realPosition;

        // Wins over every case above and keeps the newest page.
        if(showLastPage) {
            position = 0;
        }
        final int target = position;

        // The move and the label are set 100 ms later on the current thread's looper; the label is
        // set there too instead of being left to a page-change event.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(graphAdapter.getCount() - 1 - target);
                updatePeriodLabel(graphAdapter.getCount() - 1 - target);
            }
        }, 100);
    }

    /**
     * Shows the start and end date of the given span in the pager label.
     */
    private void updateBillingLabel(EnergySpanInfo span) {
        setRangeLabel(span, "GMT");
    }

    private void setRangeLabel(EnergySpanInfo span, String timeZone) {
        Context context     = AppContextHolder.getInstance().getContext();
        dateLabel.setText(
                DateUtils2.formatDateWithTimeZone(context, span.getPeriodStartDate(), DateUtils2.getDatePattern(context), timeZone) +
                        " - " +
                        DateUtils2.formatDateWithTimeZone(context, span.getPeriodEndDate(), DateUtils2.getDatePattern(context), timeZone));
    }

    // ── Date-span handling ────────────────────────────────────────────────────

    /**
     * Stores start/end dates, decides whether data exists, and sets up the pager.
     */
    private void applyEnergySpan(long startDate, long endDate) {
        if (energySpan == null) {
            energySpan = new EnergySpanInfo();
            energySpan.setTimePeriod(PERIOD_DAY);
            energySpan.setDisplayedTimePeriod(PERIOD_DAY);
        }

        energySpan.setEnergySpanStartDate(startDate);
        energySpan.setEnergySpanEndDate(endDate);
        if (energySpan.isEnergyInfoAvailable()) {
            noDataShown = false;
            noDataText.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            fillBillingDefaults();
            restoreSelectedPeriod();
            setupPager();
        } else {
            noDataShown = true;
            showNoData();
        }
    }

    /**
     * Loads the last persisted period for this site from SharedPreferences
     * and selects the corresponding tab.
     */
    private void restoreSelectedPeriod() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_KEY_PERIOD, 0);
        Gson converter   = new Gson();
        String storedJson   = prefs.getString(PREF_KEY_PER_SITE, "");

        try {
            if (!TextUtils.isEmpty(storedJson)) {
                Map<Long, Integer> siteToPeriodMap = converter.fromJson(
                        storedJson, new TypeToken<Map<Long, Integer>>() {}.getType());

                if (siteToPeriodMap == null && storedJson.equalsIgnoreCase("")) return;

                if (siteToPeriodMap.get(solarField.getSiteId()) == null) {
                    periodListener.onPeriodSelected(PERIOD_DAY);
                    tabLayout.getTabAt(0).select();
                } else {
                    int savedPeriod  = siteToPeriodMap.get(solarField.getSiteId());
                    
                    if (isFirstCreation && savedPeriod == 4 && billingCycle == null) {
                        isFirstCreation = false;
                        periodListener.onPeriodSelected(PERIOD_DAY);
                        tabLayout.getTabAt(0).select();
                    }else {
                        // The listener is called directly and the tab is then selected as well, so
                        // the tab row shows the restored period.
                        periodListener.onPeriodSelected(savedPeriod);
                        tabLayout.getTabAt(savedPeriod).select();
                    }
                }
            }
        } catch (Exception ignored) { }

    }

    /**
     * Shows today's date and the no-data text, hides the pager and disables the picker and tab
     * row.
     */
    private void showNoData() {
        dateLabel.setText(DateUtils.formatDateTime(AppContextHolder.getInstance().getContext(),
                Calendar.getInstance().getTimeInMillis(),
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        pickerButton.setEnabled(false);
        tabLayout.setEnabled(false);
        noDataText.setText(TranslationManager.getInstance().translate("API_NO_DATA"));
        noDataText.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
    }

    // ── Configuration change ──────────────────────────────────────────────────

    public void onConfigurationChanged(Configuration newConfig) {
        if (tabLayout != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
        }
    }

    // ── State persistence ─────────────────────────────────────────────────────

    /** Restores the state written by {@link #saveState(Bundle)}. */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("arg_energy_span")) {
            energySpan = savedInstanceState.getParcelable("arg_energy_span");
        }
        if (savedInstanceState.containsKey("arg_graph_date") && dateLabel != null) {
            dateLabel.setText(savedInstanceState.getString("arg_graph_date"));
        }
        if (savedInstanceState.containsKey("arg_graph_no_data")) {
            noDataShown = savedInstanceState.getBoolean("arg_graph_no_data");
        }
        if (savedInstanceState.containsKey("arg_show_last_graph_page")) {
            showLastPage = savedInstanceState.getBoolean("arg_show_last_graph_page");
        }
        if (savedInstanceState.containsKey("billing_cycle_data")) {
            billingCycle = savedInstanceState.getParcelable("billing_cycle_data");
        }
        if (noDataShown) {
            showNoData();
        } else {
            setupPager();
        }
        if (savedInstanceState.containsKey("arg_period_type")
                && tabLayout != null
                && savedInstanceState.getInt("arg_period_type") < tabLayout.getTabCount()
                && tabLayout.getTabAt(savedInstanceState.getInt("arg_period_type")) != null) {
            tabLayout.getTabAt(savedInstanceState.getInt("arg_period_type")).select();
        }
        if (savedInstanceState.containsKey("arg_pager_position")) {
            pendingPagerPosition = savedInstanceState.getInt("arg_pager_position");
            if (pager != null) {
                pager.setCurrentItem(pendingPagerPosition, false);
                pendingPagerPosition = -1;
            }
        }
    }

    /** Writes the pager and period state into the given bundle. */
    public void saveState(Bundle savedInstanceState) {
        if (pager != null) {
            savedInstanceState.putInt("arg_pager_position", pager.getCurrentItem());
            savedInstanceState.putInt("arg_period_type", tabLayout.getSelectedTabPosition());
            savedInstanceState.putString("arg_graph_date", dateLabel.getText().toString());
            savedInstanceState.putBoolean("arg_graph_no_data", noDataShown);
            savedInstanceState.putBoolean("arg_show_last_graph_page", showLastPage);
            savedInstanceState.putParcelable("arg_energy_span", energySpan);
            savedInstanceState.putParcelable("billing_cycle_data", billingCycle);
        }
    }

    // ── Public operations ─────────────────────────────────────────────────────

    /**
     * Fetches the energy span from the API and applies it.
     */
    public void loadEnergySpan() {
        DashboardChartsCache.getInstance().clearAll();
        if (solarField == null) return;
        if (call != null) call.cancel();

        call = MainApiClient.getInstance().getSiteDataService()
                .getEnergySpan(solarField.getSiteId());
        CallEnqueuer.enqueue(call, energySpanCallback);
    }

    /** Persists the currently selected period for this site. */
    public void savePeriod() {
        persistPeriodPreference(false);
    }

    /**
     * Persists the current period preference.
     *
     * @param forceBillingLast When true and the billing cycle is displayed without
     *                         billing data, saves {@code lastPeriodType} instead.
     */
    public void persistPeriodPreference(boolean forceBillingLast ) {
        SharedPreferences prefs   = activity.getSharedPreferences(
                PREF_KEY_PERIOD, 0);
        SharedPreferences.Editor editor = prefs.edit();
        Gson converter = new Gson();
        Map<Long, Integer> siteToPeriodMap = new HashMap<>();
        String storedJson = prefs.getString(PREF_KEY_PER_SITE, "");

        try {
            if (!TextUtils.isEmpty(storedJson)) {
                siteToPeriodMap = converter.fromJson(
                        storedJson, new TypeToken<Map<Long, Integer>>() {}.getType());
                if (siteToPeriodMap == null) siteToPeriodMap = new HashMap<>();
            }

            // Example: billing is shown without cycle data and lastPeriodType is 1, so week is
            // saved instead of billing.
            if (forceBillingLast && billingCycle == null
                    && energySpan.getDisplayedTimePeriod() == PERIOD_BILLING) {
                siteToPeriodMap.put(solarField.getSiteId(), lastPeriodType);
            } else {
                siteToPeriodMap.put(solarField.getSiteId(), energySpan.getDisplayedTimePeriod());
            }


            editor.putString(PREF_KEY_PER_SITE, converter.toJson(siteToPeriodMap));
            editor.commit();
        } catch (Exception ignored) { }
    }

    /**
     * Applies a billing cycle and switches to billing-cycle view.
     */
    public void setBillingCycle(BillingCycleData cycle, int position) {
        energySpan.setTimePeriod(PERIOD_BILLING);
        energySpan.setDisplayedTimePeriod(PERIOD_BILLING);
        this.billingCycle = cycle;
        applyBillingCycle(position);
    }

    /**
     * Fills the cycle from an overview and creates the cycle if needed. Durations above 120 become
     * 1, and only calendarMonths gets the MONTH unit. The bounds are not widened here; the adapter
     * is only told to refresh.
     */
    public void applyBillingOverview(BillingPeriodFieldOverview overview) {
        if (billingCycle == null) {
            billingCycle = new BillingCycleData();
        }
        if (overview != null) {

            billingCycle.setStartPeriodDate(overview.getStartDate());
            billingCycle.setChunkSize(overview.getDuration()<= 120? overview.getDuration(): 1);
            billingCycle.setBillingState(overview.getBillingCycle());
            billingCycle.setTimeUnit(overview.getBillingCycle().equalsIgnoreCase("calendarMonths") ? "MONTH" : "DAY");


            if (graphAdapter != null) {
                graphAdapter.notifyDataSetChanged();
            }
        }
    }

    // ── Tab setup ─────────────────────────────────────────────────────────────

    /**
     * Configures the TabLayout tabs and selection listener.
     */
    public void setupTabs() {
        if (activity.getResources().getConfiguration().orientation
                 == Configuration.ORIENTATION_PORTRAIT) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.addTab(tabLayout.newTab().setText(
                TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_Today")));
        tabLayout.addTab(tabLayout.newTab().setText(
                TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastWeek")));
        tabLayout.addTab(tabLayout.newTab().setText(
                TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastMonth")));
        tabLayout.addTab(tabLayout.newTab().setText(
                TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastYear")));
        tabLayout.addTab(tabLayout.newTab().setText(
                TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_BillingCycle")));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                periodListener.onPeriodSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Stores the span and selects the tab of its displayed period.
     */
    public void selectTabForPeriod(EnergySpanInfo periodInfo) {
        energySpan = periodInfo;
        switch (periodInfo.getDisplayedTimePeriod()) {
            case 0:
                tabLayout.getTabAt(0).select();
                break;
            case 1:
                tabLayout.getTabAt(1).select();
                break;
            case 2:
                tabLayout.getTabAt(2).select();
                break;
            case 3:
                tabLayout.getTabAt(3).select();
                break;
            case 4:
                tabLayout.getTabAt(4).select();
                break;
        }
    }

    /**
     * Controls whether the next scrollToPage ends on the newest page.
     */
    public void setShowLastPage(boolean earlier) {
        this.showLastPage = earlier;
    }

    /**
     * A new site can request its billing cycle again.
     */
    public void setSolarField(SolarField solarField) {
        this.solarField = solarField;
        isFirstLoadFromSite = true;
    }

    /**
     * Builds a fresh adapter only when the span has data, tabs are bound and a site is set, and
     * shows its last page. Callers that need another page must move the pager afterwards.
     */
    public  void rebuildAdapter() {
        if (energySpan.isEnergyInfoAvailable() && tabLayout != null) {
            SolarField field = solarField;
            if (field != null) {
                graphAdapter = new EnergyChartPagerAdapter(fragmentManager, energySpan,
                        field, activity, isSiteView, billingCycle, energyChartFragmentListener, this);
                pager.setAdapter(graphAdapter);
                pager.setCurrentItem(graphAdapter.getCount() - 1, false);
            }
        }
    }

    /**
     * Inclusive range of the span's years, e.g. a span from 2019 to 2021 gives three labels.
     */
    public List<String> buildYearLabels() {
        int endYear = energySpan.getEnergySpanEndDate().get(Calendar.YEAR);
        int startYear = energySpan.getEnergySpanStartDate().get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        try {
            while (startYear <= endYear) {
                years.add(Integer.toString(startYear++));
            }
        } catch (Exception ex) {
            FileLogger.showShortToast(activity, ex.toString());
        }
        return years;
    }

    /**
     * Shows the billing cycle tooltip under the picker button once,
     * as long as no billing cycle data is set.
     */
    public void showBillingTooltip() {
        if (tooltipPending && billingCycle == null) {
            tooltipPending = false;

            activity.getLayoutInflater();
            Tooltip.make(activity,
                    new Tooltip.Builder(101)
                    .anchor(pickerButton, Tooltip.Gravity.BOTTOM)
                    .closePolicy(new Tooltip.ClosePolicy()
                            .insidePolicy(true, false)
                            .outsidePolicy(true, false), 10000L)
                    .text(TranslationManager.getInstance().translate("API_BillingCycle_Tooltip__MAX_300"))
                    .fitToScreen(true)
                    .maxWidth((int) UiUtils.dpToPx(300.0F, activity))
                    .withArrow(true)
                    .withStyleId(StyleRes.TOOLTIP)
                    .floatingAnimation(null)
                    .build())
                    .show();
        }
    }

    /**
     * Re-applies the translated labels of the five tabs.
     */
    public void setTabTitles() {
        tabLayout.getTabAt(0).setText(TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_Today"));
        tabLayout.getTabAt(1).setText(TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastWeek"));
        tabLayout.getTabAt(2).setText(TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastMonth"));
        tabLayout.getTabAt(3).setText(TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_LastYear"));
        tabLayout.getTabAt(4).setText(TranslationManager.getInstance().translate("API_Dashboard_GraphSelector_BillingCycle"));
    }

    // ── Host views ────────────────────────────────────────────────────────────

    public interface GraphViews {
        TabLayout getTabLayout();

        TextView getTitleText();

        TextView getNoDataText();

        ImageView getPrevButton();

        ImageView getNextButton();

        TextView getDateLabel();

        View getProgressView();

        LinearLayout getPickerButton();

        NonSwipeViewPager getPager();

        void requestBillingCycleData(long siteId, EnergySpanInfo energySpan, BillingCycleData billingCycle);

        void requestChartData(int position, SolarField solarField, EnergySpanInfo energySpan, BillingCycleData billingCycle);
    }

    /**
     * Receives one of the period codes, which are also the tab positions.
     */
    public interface OnPeriodSelectedListener {
        void onPeriodSelected(int period);
    }
}
