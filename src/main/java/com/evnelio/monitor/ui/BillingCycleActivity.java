/*
 * Lets the user choose how a site's billing period is counted (calendar months, rolling months or
 * rolling days), pick a start date and a period length, then sends the choice to the server and
 * hands it back to the calling screen. onCreate fills the span info, site id and current
 * BillingCycleData, either from the launching intent or from saved state, and then calls
 * initViews. initViews binds three collapsible panels and draws the current selection. Every
 * option tap, date change and list pick writes into the shared billingCycleData and timePicker
 * fields. Saving copies the dates into billingCycleData, logs analytics and enqueues the request,
 * and only a successful response makes onBackPressed return the data.
 */
package com.evnelio.monitor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.DateUtils2;
import com.solaregde.apps.monitoring.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;
import app.monitor.views.IntervalAdapter;
import app.dashboard.charts3.ToastHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single onClick serves all seven click targets registered in initViews, dispatching on the view
 * id.
 */
public class BillingCycleActivity extends AppCompatActivity implements View.OnClickListener {
    private Tracker analyticsTracker;
    private FirebaseAnalytics firebaseAnalytics;
    private TextView billingCycleValue, startsValue, everyValue, saveButton;
    private LinearLayout pageWrapper, billingOptionsWrapper, startsOptionsWrapper, everyOptionsWrapper,
            calendarMonthsOption, rollingMonthsOption, rollingDaysOption;
    private ImageView calendarMonthsRadio, rollingMonthsRadio, rollingDaysRadio;
    private RecyclerView everyRecyclerView;
    private LinearLayoutManager layoutManager;
    private DatePicker startsDatePicker;
    /**
     * Expanded heights of the three option panels, recorded once by captureHeightOnLayout on a
     * fresh start. Being static, they keep their values for a recreated instance in the same
     * process, whose restore path skips measuring and still needs them for toggleOptions.
     */
    private static int billingOptionsHeight, startsOptionsHeight, everyOptionsHeight;
    /**
     * Holds one of "calendarMonths", "rollingMonths" or "rollingDays". It starts as calendar
     * months and is replaced by the incoming billing data's state in initViews when that data
     * exists.
     */
    private String billingState = "calendarMonths";
    /**
     * Labels shown in the length list, rebuilt by initIntervalList for each billing type; index i
     * stands for a chunk size of i + 1.
     */
    private ArrayList<String> intervalLabels;
    private EnergySpanInfo energySpanInfo;
    /**
     * The chosen start date, kept in GMT. The picker listeners and updateStartsLabel keep it in
     * step with the picker, and it is copied into billingCycleData only by applyStartPeriodDate
     * during a save.
     */
    private Calendar timePicker = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private BillingCycleData billingCycleData;
    private ProgressBar progressBar;
    /**
     * Set only after the server accepts a save; onBackPressed checks it to decide whether the
     * billing data goes back to the caller.
     */
    private boolean billingSaved = false;
    private Long siteId;
    /**
     * Attached to the length panel's expand animation so the list scrolls to the current selection
     * once the panel is open. For example, a chunk size of 3 scrolls to position 2.
     */
    private AnimatorListenerAdapter scrollEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            everyRecyclerView.smoothScrollToPosition(billingCycleData.getChunkSize() - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_cycle);

        analyticsTracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Restore path: reads back every value under the same keys onSaveInstanceState writes. It
        // skips the tab analytics event, so recreating the screen is not counted as a new visit.
        if (savedInstanceState != null) {
            billingState = savedInstanceState.getString("billing_state");
            timePicker = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            timePicker.setTimeInMillis(savedInstanceState.getLong("time_picker"));
            intervalLabels = savedInstanceState.getStringArrayList("every_time_interval");
            energySpanInfo = savedInstanceState.getParcelable("energy_span_info");
            billingCycleData = savedInstanceState.getParcelable("billing_cycle_data");
            // Bundle.getLong yields 0 when the key is absent.
            siteId = savedInstanceState.getLong("site_id");
        } else {
            analyticsTracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed").setLabel("Billing Cycle").build());
            Bundle bundle = new Bundle();
            bundle.putString("action", "Billing Cycle");
            firebaseAnalytics.logEvent("Tabs_Tab_Pressed", bundle);
            energySpanInfo = getIntent().getParcelableExtra("arg_energy_span");
            // The site id falls back to 0 when the launching intent carries none.
            siteId = getIntent().getLongExtra("site_id", 0);

            // This extra may be missing. initViews then builds a default BillingCycleData with
            // chunk size 1.
            billingCycleData = getIntent().getParcelableExtra("billing_cycle_data");
        }
        // Runs after the branch above because initViews and the methods it calls read
        // energySpanInfo, billingCycleData and billingState.
        initViews(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here. It goes through onBackPressed so the same
        // result is set as with the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("billing_state", billingState);
        outState.putLong("time_picker", timePicker.getTimeInMillis());
        // The span info, billing data and labels are saved alongside the selection, because the
        // restore path in onCreate reads nothing from the intent.
        outState.putStringArrayList("every_time_interval", intervalLabels);
        outState.putParcelable("energy_span_info", energySpanInfo);
        outState.putParcelable("billing_cycle_data", billingCycleData);
        outState.putLong("site_id", siteId);

        // A panel counts as open when its height is above zero, and initViews collapses the ones
        // saved as closed. The key for the start panel is spelled "stars_options_visibility" and
        // must match the read in initViews.
        outState.putBoolean("billing_options_visibility", billingOptionsWrapper.getHeight() > 0);
        outState.putBoolean("stars_options_visibility", startsOptionsWrapper.getHeight() > 0);
        outState.putBoolean("every_options_visibility", everyOptionsWrapper.getHeight() > 0);
    }

    @Override
    public void onBackPressed() {
        // The result code is always RESULT_OK. The caller can tell a save happened only from the
        // presence of the billing_cycle_data extra.
        Intent intent = new Intent();
        if (billingSaved) {
            intent.putExtra("billing_cycle_data", billingCycleData);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds the toolbar, labels, panels and list, routes clicks to onClick, sets each panel's
     * initial collapsed state, and builds a faster-scrolling layout manager. It then makes sure
     * billingCycleData exists before drawing the selection, start label and length list.
     */
    private void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) toolbar.findViewById(R.id.toolbar_title))
                .setText(TranslationManager.getInstance().getString("API_BillingCycle_Page_Title"));

        // These header rows are the tappable titles above each panel; they only need a click
        // listener, so they stay local.
        LinearLayout billingWrapper = (LinearLayout) findViewById(R.id.billing_wrapper),
                startsWrapper = (LinearLayout) findViewById(R.id.starts_wrapper),
                everyWrapper = (LinearLayout) findViewById(R.id.every_wrapper);

        // Label TextViews
        TextView billingCycleDescription = (TextView) findViewById(R.id.billing_cycle_description),
                billingCycleLabel = (TextView) findViewById(R.id.billing_cycle_label),
                billingFirstSelectionTitle = (TextView) findViewById(R.id.billing_first_selection_title),
                billingFirstSelectionDescription = (TextView) findViewById(R.id.billing_first_selection_description),
                billingSecondSelectionTitle = (TextView) findViewById(R.id.billing_second_selection_title),
                billingSecondSelectionDescription = (TextView) findViewById(R.id.billing_second_selection_description),
                billingThirdSelectionTitle = (TextView) findViewById(R.id.billing_third_selection_title),
                billingThirdSelectionDescription = (TextView) findViewById(R.id.billing_third_selection_description),
                startsLabel = (TextView) findViewById(R.id.starts_label),
                everyLabel = (TextView) findViewById(R.id.every_label);

        // Configure labels
        billingCycleDescription.setText(TranslationManager.getInstance().getString("API_BillingCycle_Description"));
        billingCycleLabel.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Title"));
        billingFirstSelectionTitle.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Calendar_Months"));
        billingFirstSelectionDescription.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Calendar_Months_Description"));
        billingSecondSelectionTitle.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Months"));
        billingSecondSelectionDescription.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Months_Description"));
        billingThirdSelectionTitle.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Days"));
        billingThirdSelectionDescription.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Days_Description"));
        startsLabel.setText(TranslationManager.getInstance().getString("API_BillingCycle_Start_Date_Title"));
        everyLabel.setText(TranslationManager.getInstance().getString("API_BillingCycle_Duration_Title"));

        // Views used again outside this method are kept in fields.
        pageWrapper = (LinearLayout) findViewById(R.id.page_wrapper);
        progressBar = (ProgressBar) findViewById(R.id.billing_cycle_progress);
        saveButton = (TextView) findViewById(R.id.save_billing_cycle);
        calendarMonthsOption = (LinearLayout) findViewById(R.id.billing_cycle_options_one_wrapper);
        rollingMonthsOption = (LinearLayout) findViewById(R.id.billing_cycle_options_two_wrapper);
        rollingDaysOption = (LinearLayout) findViewById(R.id.billing_cycle_options_three_wrapper);
        billingOptionsWrapper = (LinearLayout) findViewById(R.id.billing_cycle_options_wrapper);
        calendarMonthsRadio = (ImageView) findViewById(R.id.billing_first_selection_radio);
        rollingMonthsRadio = (ImageView) findViewById(R.id.billing_second_selection_radio);
        rollingDaysRadio = (ImageView) findViewById(R.id.billing_third_selection_radio);
        billingCycleValue = (TextView) findViewById(R.id.billing_cycle_value);

        startsOptionsWrapper = (LinearLayout) findViewById(R.id.starts_options_wrapper);
        startsValue = (TextView) findViewById(R.id.starts_value);
        startsDatePicker = (DatePicker) findViewById(R.id.starts_date_picker);

        everyOptionsWrapper = (LinearLayout) findViewById(R.id.every_options_wrapper);
        everyValue = (TextView) findViewById(R.id.every_value);
        everyRecyclerView = (RecyclerView) findViewById(R.id.every_recycler_view);


        // Header rows open and close their panels, option rows choose the billing type, and the
        // save button sends the request.
        billingWrapper.setOnClickListener(this);
        startsWrapper.setOnClickListener(this);
        everyWrapper.setOnClickListener(this);
        calendarMonthsOption.setOnClickListener(this);
        rollingMonthsOption.setOnClickListener(this);
        rollingDaysOption.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // On restore, panels saved as closed are collapsed at once with zero duration, and open
        // ones keep their laid-out height. On a fresh start each panel is first measured after
        // layout and then collapsed, so the page opens with all three shut.
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean("billing_options_visibility")) {
                UiUtils.collapseView(billingOptionsWrapper, 0, null);
            }
            if (!savedInstanceState.getBoolean("stars_options_visibility")) {
                UiUtils.collapseView(startsOptionsWrapper, 0, null);
            }
            if (!savedInstanceState.getBoolean("every_options_visibility")) {
                UiUtils.collapseView(everyOptionsWrapper, 0, null);
            }
        } else {
            captureHeightOnLayout(billingOptionsWrapper);
            captureHeightOnLayout(startsOptionsWrapper);
            captureHeightOnLayout(everyOptionsWrapper);
        }

        // The layout manager is replaced only to swap in a faster smooth scroller, used when the
        // length panel finishes expanding.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(BillingCycleActivity.this) {

                    // Speed per pixel is 10 divided by densityDpi milliseconds. At 480 dpi that is
                    // about 0.021 ms per pixel, so a 1000 px scroll takes roughly 21 ms.
                    private static final float MILLISECONDS_PER_INCH = 10f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

        };

        // Without incoming data, a default is built with chunk size 1 in the current state.
        // Otherwise the data's own state replaces billingState, so the drawn selection matches
        // what was passed in or restored.
        if (billingCycleData == null) {
            billingCycleData = new BillingCycleData();
            billingCycleData.setChunkSize(1);
            billingCycleData.setBillingState(billingState);
        } else {
            billingState = billingCycleData.getBillingState();
        }

        // Order matters. updateSelectionUi sets the time unit and state and re-initialises the
        // date picker, updateStartsLabel then reads that picker, and initIntervalList uses the
        // chunk size to pick the highlighted row.
        updateSelectionUi();
        updateStartsLabel();
        initIntervalList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.billing_cycle_options_one_wrapper:
                billingState = "calendarMonths";
                // resetSelections clears all three radios and backgrounds and resets the chunk
                // size for the new state before updateSelectionUi draws only the chosen one.
                // initIntervalList then labels that default, and updateStartsLabel reads the
                // picker that updateSelectionUi just re-initialised.
                resetSelections();
                updateSelectionUi();
                initIntervalList();
                updateStartsLabel();
                break;
            case R.id.billing_cycle_options_two_wrapper:
                billingState = "rollingMonths";
                resetSelections();
                updateSelectionUi();
                initIntervalList();
                updateStartsLabel();
                break;
            case R.id.billing_cycle_options_three_wrapper:
                billingState = "rollingDays";
                resetSelections();
                updateSelectionUi();
                initIntervalList();
                updateStartsLabel();
                break;
            // Each header toggles its own panel and closes whichever of the other two is open, so
            // tapping a header never leaves a second panel expanded.
            case R.id.billing_wrapper:
                toggleOptions(billingOptionsWrapper, billingOptionsHeight, billingOptionsWrapper.getHeight() > 0, null, null);
                if (startsOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(startsOptionsWrapper, 200, null);
                }
                if (everyOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(everyOptionsWrapper, 200, null);
                }
                break;
            case R.id.starts_wrapper:
                toggleOptions(startsOptionsWrapper, startsOptionsHeight, startsOptionsWrapper.getHeight() > 0, null, null);
                if (billingOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(billingOptionsWrapper, 200, null);
                }

                if (everyOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(everyOptionsWrapper, 200, null);
                }
                break;
            case R.id.every_wrapper:
                // Only the length panel gets an expand listener, which scrolls the list to the
                // selected row after the animation ends.
                toggleOptions(everyOptionsWrapper, everyOptionsHeight, everyOptionsWrapper.getHeight() > 0, scrollEndListener, null);
                if (billingOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(billingOptionsWrapper, 200, null);
                }
                if (startsOptionsWrapper.getHeight() > 0) {
                    UiUtils.collapseView(startsOptionsWrapper, 200, null);
                }
                break;
            case R.id.save_billing_cycle:
                saveBillingCycle();
                break;
        }
    }

    /**
     * The visible flag is the panel's current height being above zero. An open panel is collapsed
     * only when taller than 100 px, and a closed one is expanded to its stored height only when
     * exactly 0. A tap while a panel sits between 1 and 100 px, as during an animation, does
     * nothing.
     */
    private void toggleOptions(LinearLayout options, int height, boolean visible, AnimatorListenerAdapter expandListener, AnimatorListenerAdapter collapseListener) {
        if (visible) {
            if (options.getHeight() > 100) {
                UiUtils.collapseView(options, 200, collapseListener);
            }
        } else {
            if (options.getHeight() == 0) {
                UiUtils.expandView(options, height, 200, expandListener);
            }
        }
    }

    /**
     * Reads billingState to choose the default chunk size, so callers set the new state first.
     */
    private void resetSelections() {
        calendarMonthsRadio.setVisibility(View.INVISIBLE);
        rollingMonthsRadio.setVisibility(View.INVISIBLE);
        rollingDaysRadio.setVisibility(View.INVISIBLE);
        calendarMonthsOption.setBackgroundColor(getResources().getColor(R.color.White));
        rollingMonthsOption.setBackgroundColor(getResources().getColor(R.color.White));
        rollingDaysOption.setBackgroundColor(getResources().getColor(R.color.White));
        // Rolling days default to 30, giving list index 29 and the 30-day label; both month modes
        // default to 1, index 0.
        billingCycleData.setChunkSize(billingState.equalsIgnoreCase("rollingDays") ? 30 : 1);
    }

    /**
     * Builds the English analytics label from the saved state and chunk size. For rolling months
     * it includes the start day, so a start on day 15 with chunk 2 gives "15 Every 2 Months". It
     * reads the start period date, which saveBillingCycle sets before calling this. An unmatched
     * state yields an empty string.
     */
    private String getCycleDescription() {
        String s = "";
        switch (billingCycleData.getBillingState()) {
            case "calendarMonths":
                s = billingCycleData.getChunkSize() + " Months";
                break;
            case "rollingMonths":
                s = billingCycleData.getStartPeriodDate().get(Calendar.DAY_OF_MONTH) + " Every " + billingCycleData.getChunkSize() + " Months";
                break;
            case "rollingDays":
                s = billingCycleData.getChunkSize() + " Days";
                break;
        }
        return s;
    }

    /**
     * Calendar months offer 1 to 24 months, rolling months 1 to 3, and any other state 1 to 120
     * days. Each label comes from the singular or plural translation key with the number filled
     * in.
     */
    private void initIntervalList() {
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            intervalLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().getFormattedString("API_Single_Month", String.valueOf(1))));
            for (int i = 2; i <= 24; i++) {
                intervalLabels.add(TranslationManager.getInstance().getFormattedString("API_Plural_Months", String.valueOf(i)));
            }
        } else if (billingState.equalsIgnoreCase("rollingMonths")) {
            intervalLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().getFormattedString("API_Single_Month", String.valueOf(1))));
            for (int i = 2; i <= 3; i++) {
                intervalLabels.add(TranslationManager.getInstance().getFormattedString("API_Plural_Months", String.valueOf(i)));
            }
        } else {
            intervalLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().getFormattedString("API_Single_Day", String.valueOf(1))));
            for (int i = 2; i <= 120; i++) {
                intervalLabels.add(TranslationManager.getInstance().getFormattedString("API_Plural_Days", String.valueOf(i)));
            }
        }

        // The divider follows the layout manager's orientation, which is vertical for this
        // manager.
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, layoutManager.getOrientation());
        // The adapter receives chunk size minus one as the selected row. The chunk size must fall
        // inside the list, for example 30 days at index 29 of 120 rows.
        IntervalAdapter adapter = new IntervalAdapter(intervalLabels, intervalListener, billingCycleData.getChunkSize() - 1);
        // The list is rebuilt on every option change; add the divider only once
        if (everyRecyclerView.getItemDecorationCount() == 0) {
            everyRecyclerView.addItemDecoration(dividerItemDecoration);
        }
        everyRecyclerView.setAdapter(adapter);
        everyRecyclerView.setLayoutManager(layoutManager);
        // The header shows the label for the current chunk size, so chunk 3 in a month mode shows
        // the plural-months label for 3.
        everyValue.setText(intervalLabels.get(billingCycleData.getChunkSize() - 1));
    }

    /**
     * Only marks the chosen option; the other rows are cleared by resetSelections, or by the
     * initial layout on first draw. Calendar months set time unit MONTH, and both rolling modes
     * set DAY. Finally it stores the state and re-initialises the date picker, since the day
     * column and the day-of-month rule depend on the mode.
     */
    private void updateSelectionUi() {
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            calendarMonthsRadio.setVisibility(View.VISIBLE);
            calendarMonthsOption.setBackgroundColor(getResources().getColor(R.color.billing_cycle_selected_blue));
            billingCycleData.setTimeUnit("MONTH");
            billingCycleValue.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Calendar_Months"));
        } else if (billingState.equalsIgnoreCase("rollingMonths")) {
            rollingMonthsRadio.setVisibility(View.VISIBLE);
            rollingMonthsOption.setBackgroundColor(getResources().getColor(R.color.billing_cycle_selected_blue));
            billingCycleData.setTimeUnit("DAY");
            billingCycleValue.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Months"));
        } else if (billingState.equalsIgnoreCase("rollingDays")) {
            rollingDaysRadio.setVisibility(View.VISIBLE);
            rollingDaysOption.setBackgroundColor(getResources().getColor(R.color.billing_cycle_selected_blue));
            billingCycleData.setTimeUnit("DAY");
            billingCycleValue.setText(TranslationManager.getInstance().getString("API_BillingCycle_Type_Rolling_Days"));
        }
        billingCycleData.setBillingState(billingState);
        setupDatePicker();
    }

    private void setupDatePicker() {

        // The picker's lower bound is the energy span's start when known; otherwise no minimum is
        // set.
        Calendar minDate = null;
        if (energySpanInfo.getEnergySpanStartDate() != null) {
            minDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            minDate.setTimeInMillis(energySpanInfo.getEnergySpanStartDate().getTimeInMillis());
        }

        if (billingCycleData.getStartPeriodDate() != null) {
            timePicker.setTimeInMillis(billingCycleData.getStartPeriodDate().getTimeInMillis());
        } else {
            // Without a saved start date, the initial date is the span end if that is earlier than
            // now, otherwise now. A span end that is missing or in the future therefore falls back
            // to the current time.
            timePicker.setTimeInMillis(energySpanInfo.getEnergySpanEndDate() != null && energySpanInfo.getEnergySpanEndDate().getTimeInMillis() < Calendar.getInstance().getTimeInMillis() ? energySpanInfo.getEnergySpanEndDate().getTimeInMillis() : Calendar.getInstance().getTimeInMillis());
        }
        // Hour, minute and second are cleared so the start lands at midnight GMT; milliseconds are
        // left as they are.
        timePicker.set(Calendar.HOUR_OF_DAY, 0);
        timePicker.set(Calendar.MINUTE, 0);
        timePicker.set(Calendar.SECOND, 0);
        boolean hideDayPicker = false;
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            hideDayPicker = true;
            // Calendar months pin the day to 1 in timePicker, in the picker init and again in the
            // listener, so any year or month change still starts on the first of the month.
            timePicker.set(Calendar.DAY_OF_MONTH, 1);
            startsDatePicker.init(timePicker.get(Calendar.YEAR), timePicker.get(Calendar.MONTH), 1, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    timePicker.set(Calendar.DAY_OF_MONTH, 1);
                    timePicker.set(Calendar.MONTH, monthOfYear);
                    timePicker.set(Calendar.YEAR, year);
                    updateStartsLabel();
                }
            });
        } else {
            // Rolling modes keep the day the user picks; the listener copies the whole date and
            // refreshes the label.
            startsDatePicker.init(timePicker.get(Calendar.YEAR), timePicker.get(Calendar.MONTH), timePicker.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    timePicker.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    timePicker.set(Calendar.MONTH, monthOfYear);
                    timePicker.set(Calendar.YEAR, year);
                    updateStartsLabel();
                }
            });
        }

        Calendar maxDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The upper bound follows the same rule as the default date: the span end if earlier than
        // now, otherwise now, without truncation to midnight.
        maxDate.setTimeInMillis(energySpanInfo.getEnergySpanEndDate() != null && energySpanInfo.getEnergySpanEndDate().getTimeInMillis() < Calendar.getInstance().getTimeInMillis() ? energySpanInfo.getEnergySpanEndDate().getTimeInMillis() : Calendar.getInstance().getTimeInMillis());
        startsDatePicker.setMaxDate(maxDate.getTimeInMillis());
        if (minDate != null) {
            startsDatePicker.setMinDate(minDate.getTimeInMillis());
        }
        // Applied after every init, because switching modes must show or hide the day column
        // again.
        setDayPickerHidden(hideDayPicker);
    }

    private void saveBillingCycle() {
        // In rolling-months mode a start day of 29, 30 or 31, which some months lack, is rejected
        // with a toast. The method returns before the page is dimmed or anything is sent.
        if (billingState.equalsIgnoreCase("rollingMonths")) {
            if (timePicker.get(Calendar.DAY_OF_MONTH) > 28 && (timePicker.get(Calendar.DAY_OF_MONTH) <= 31)) {
                ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_BillingCycle_Invalid_Day_Picker_Selection"), 1);
                return;
            }
        }
        // The page is dimmed and the spinner shown until one of the callbacks below restores them.
        pageWrapper.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);

        // Both dates are copied first, because getCycleDescription and the request body below read
        // the start period date from billingCycleData.
        applySpanDates();
        applyStartPeriodDate();

        // The analytics value is chunk size times 30 in every mode. Chunk 2 gives 60, and 30
        // rolling days give 900.
        analyticsTracker.send(new HitBuilders.EventBuilder("Billing Settings", billingCycleData.getBillingState()).setLabel(getCycleDescription()).setValue(billingCycleData.getChunkSize() * 30).build());
        Bundle bundle = new Bundle();
        bundle.putString("action", getCycleDescription());
        bundle.putLong("value", billingCycleData.getChunkSize() * 30);
        // The event name is "Billing_" plus the state with spaces turned into underscores, for
        // example "Billing_rollingMonths".
        firebaseAnalytics.logEvent("Billing_" + billingCycleData.getBillingState().replaceAll(" ", "_"), bundle);

        // The request body carries the state, chunk size and start date in epoch milliseconds.
        BillingPeriodFieldOverview billingDetails = new BillingPeriodFieldOverview(billingCycleData.getBillingState(),
                billingCycleData.getChunkSize(), billingCycleData.getStartPeriodDate().getTimeInMillis());
        // Both callbacks first undo the dimming and spinner, so the page is usable again whatever
        // the outcome.
        CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().saveBillingPeriodDetails(siteId, billingDetails), new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                pageWrapper.setAlpha(1f);
                progressBar.setVisibility(View.GONE);
                // billingSaved is set before onBackPressed so the closing result includes the
                // saved data.
                if (response.isSuccessful()) {
                    billingSaved = true;
                    onBackPressed();
                } else {
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_BillingCycle_Save_Error"), 1);
                    analyticsTracker.send(new HitBuilders.EventBuilder("Error", "error update billing period").setLabel(response.message()).build());
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("info", response.message());
                    firebaseAnalytics.logEvent("Error_Update_Billing_Period", errorBundle);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                pageWrapper.setAlpha(1f);
                progressBar.setVisibility(View.GONE);
                ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_BillingCycle_Save_Error"), 1);
                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "error update billing period").setLabel(t.getMessage()).build());
                Bundle errorBundle = new Bundle();
                errorBundle.putString("info", t.getMessage());
                firebaseAnalytics.logEvent("Error_Update_Billing_Period", errorBundle);
            }
        });
    }

    /**
     * The only place the user's chosen start date enters billingCycleData.
     */
    private void applyStartPeriodDate() {
        billingCycleData.setStartPeriodDate(timePicker.getTimeInMillis());
    }

    /**
     * Each span date falls back to the current time when energySpanInfo has none. Only the start
     * span is then set to hour, minute and second zero; the end span keeps its time of day.
     */
    private void applySpanDates() {
        Calendar endSpanDate = Calendar.getInstance(),
                startSpanDate = Calendar.getInstance();
        if (energySpanInfo.getEnergySpanEndDate() != null) {
            endSpanDate = energySpanInfo.getEnergySpanEndDate();
        }
        if (energySpanInfo.getEnergySpanStartDate() != null) {
            startSpanDate = energySpanInfo.getEnergySpanStartDate();
        }
        billingCycleData.setEndSpanDate(endSpanDate.getTimeInMillis());
        billingCycleData.setStartSpanDate(startSpanDate.getTimeInMillis());
        // Calls set on the Calendar that getStartSpanDate returns.
        billingCycleData.getStartSpanDate().set(Calendar.HOUR_OF_DAY, 0);
        billingCycleData.getStartSpanDate().set(Calendar.MINUTE, 0);
        billingCycleData.getStartSpanDate().set(Calendar.SECOND, 0);
    }

    /**
     * Rebuilds timePicker from the picker's current fields and shows it in GMT. Calendar months
     * show month and year with the day fixed to 1; rolling modes copy the picker's day, so day 15
     * is shown with the day number.
     */
    private void updateStartsLabel() {
        // Starts from day 1 so that a shorter target month never rolls the date over before the
        // real day is applied.
        timePicker.set(startsDatePicker.getYear(), startsDatePicker.getMonth(), 1);
        String format = "MMMM yyyy";

        if (!billingState.equalsIgnoreCase("calendarMonths")) {
            format = "MMMM. dd, yyyy";
            timePicker.set(Calendar.DAY_OF_MONTH, startsDatePicker.getDayOfMonth());
        }
        String d = DateUtils2.formatDateWithTimeZone(this, timePicker, format, "GMT");
        startsValue.setText(d);
    }

    // Stores the expanded height of an options panel once laid out, then collapses it
    private void captureHeightOnLayout(final View view) {
        // Waits for a layout pass in which the panel has a non-zero height, because earlier passes
        // report 0 and would store a useless expanded height.
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getHeight() != 0) {
                    // removeOnGlobalLayoutListener exists from API 16; older releases use the
                    // older method name. Removing the listener first means the height is recorded
                    // and the panel collapsed only once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The stored height is picked by view id; an id matching none of the three
                    // cases records nothing, though the view is still collapsed.
                    switch (view.getId()) {
                        case R.id.billing_cycle_options_wrapper:
                            billingOptionsHeight = view.getHeight();
                            break;
                        case R.id.starts_options_wrapper:
                            startsOptionsHeight = view.getHeight();
                            break;
                        case R.id.every_options_wrapper:
                            everyOptionsHeight = view.getHeight();
                            break;
                    }
                    // Collapsing with zero duration hides the panel immediately, while its full
                    // height stays saved for expandView.
                    UiUtils.collapseView(view, 0, null);
                }
            }
        });
    }

    // Hides or shows the day column of the date picker
    private void setDayPickerHidden(boolean hidden) {
        // From API 21 the day column is found by the system resource id "day" and shown or hidden;
        // nothing happens if the id or the view cannot be found.
        if (Build.VERSION.SDK_INT >= 21) {
            // getIdentifier returns 0 when no such resource exists, which is why the next line
            // checks for it.
            int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (daySpinnerId != 0) {
                View daySpinner = startsDatePicker.findViewById(daySpinnerId);
                if (daySpinner != null) {
                    daySpinner.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }
        } else {
            // Older releases reach the day column through a declared field named mDayPicker or
            // mDaySpinner on the picker's class, read by reflection.
            for (Field f : startsDatePicker.getClass().getDeclaredFields()) {
                if (f.getName().equals("mDayPicker") || f.getName().equals("mDaySpinner")) {
                    Object dayPicker = null;
                    // setAccessible lets the field be read even when it is not public.
                    f.setAccessible(true);
                    try {
                        dayPicker = f.get(startsDatePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) dayPicker).setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Receives the tapped row from IntervalAdapter. Chunk size is the row index plus one, so row
     * 11 gives 12. The header label changes at once, but nothing reaches the server until save.
     */
    private IntervalSelectedListener intervalListener = new IntervalSelectedListener() {
        @Override
        public void onIntervalSelected(int position) {
            everyValue.setText(intervalLabels.get(position));
            billingCycleData.setChunkSize(position + 1);
        }
    };

    /**
     * Callback contract between IntervalAdapter and this screen; position is the zero-based index
     * into intervalLabels.
     */
    public interface IntervalSelectedListener {
        void onIntervalSelected(int position);
    }
}
