/*
 * Lets the user pick a billing period type (calendar months, rolling months or rolling days), a
 * start date and a period length for one site, posts them to the server and hands the saved data
 * back to the caller. onCreate takes the site id, energy span and any existing BillingCycleData
 * from the intent or the saved state, and initViews then builds the screen and runs
 * updateBillingStateUi, updateDateText and populateChunkOptions. Each type change in onClick runs
 * resetSelection and then those three methods again. The state they share is billingState,
 * startCalendar and billingCycleData: the date picker listeners write startCalendar, the duration
 * list writes the chunk size, and saveBillingPeriod copies both into billingCycleData before the
 * request. Three collapsible option panels are opened and closed by checking their heights, and
 * onBackPressed returns the data only after a successful save.
 */
package billingcycle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters2.SingleChoiceAdapter;

import api.CallEnqueuer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;
import compat.ContextColors;

/**
 * Billing cycle activity - selects the billing period type, start date and duration of the site and saves them
 */
public class BillingCycleActivity2 extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, except the three panel
     * flags, which initViews reads; both sides use these constants, so they must stay distinct
     * from each other.
     */
    private static final String KEY_BILLING_STATE = "billing_state";
    private static final String KEY_WAS_BILLING_OPTIONS_OPEN = "billing_options_visibility";
    private static final String KEY_WAS_STARS_OPTIONS_OPEN = "stars_options_visibility";
    private static final String KEY_WAS_EVERY_OPTIONS_OPEN = "every_options_visibility";
    private static final String KEY_START_DATE = "time_picker";
    private static final String KEY_EVERY_CHUNKS_LABELS = "every_time_interval";
    private static final String KEY_ENERGY_SPAN = "energy_span_info";
    private static final String KEY_BILLING_CYCLE_DATA = "billing_cycle_data";
    private static final String KEY_SITE_ID = "site_id";

    /**
     * The site id
     */
    private Long siteId;

    /**
     * View references bound in initViews; every method that touches them must run after initViews
     * has assigned them.
     */
    private TextView typeText;
    private LinearLayout saveLayout;
    private ProgressBar progressBar;
    private TextView chunkText;
    private DatePicker datePicker;
    private TextView dateText;
    private RecyclerView recyclerView;
    private LinearLayout calendarOptionLayout;
    private LinearLayout rollingMonthsOptionLayout;
    private LinearLayout rollingDaysOptionLayout;
    private LinearLayout billingOptionsLayout;
    private ImageView calendarCheck;
    private ImageView rollingMonthsCheck;
    private ImageView rollingDaysCheck;
    private LinearLayout starsOptionsLayout;
    private LinearLayout everyOptionsLayout;
    /**
     * Created in initViews with a slowed smooth scroller; populateChunkOptions reads its
     * orientation for the divider and attaches it to the list.
     */
    private LinearLayoutManager layoutManager;
    private TextView saveButton;

    /**
     * Labels for the duration list, where index i holds the label for a chunk size of i + 1;
     * rebuilt by populateChunkOptions on each type change and kept across recreation through the
     * bundle.
     */
    private ArrayList<String> chunkLabels;
    private EnergySpanInfo energySpanInfo;
    /**
     * One of "calendarMonths", "rollingMonths" or "rollingDays"; most checks compare it ignoring
     * case, but describeBillingPeriod switches on the exact string stored in billingCycleData.
     */
    private String billingState = "calendarMonths";
    /**
     * Holds the chosen start date in GMT; the picker listeners and updateDateText write it, and
     * updateStartPeriodDate copies it into billingCycleData only when saving.
     */
    private Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private BillingCycleData billingCycleData;
    private Tracker tracker;
    /**
     * Set only after the server accepts the save; onBackPressed attaches billingCycleData to the
     * result only when this is true.
     */
    private boolean saved = false;

    /**
     * Toggles open and close state of a collapsable view
     *
     * @param view         The view to toggle
     * @param isOpen       Is open
     * @param openListener The open animation listener to assign a callback to
     * @param closeListener The close animation listener to assign a callback to
     */
    private void toggleOptionLayout(LinearLayout view, boolean isOpen, AnimatorListenerAdapter openListener, AnimatorListenerAdapter closeListener) {

        // Callers pass isOpen as height greater than zero, but a collapse only starts above 100
        // pixels, and an expand only starts from exactly zero height, so a panel whose height is
        // between 1 and 100 pixels is left unchanged by this call.
        if (isOpen) {
            if (view.getHeight() > 100) { //view is open
                UiUtils.collapseView(view, 200, closeListener);
            }
        } else {
            // measure the expanded height before expanding
            if (view.getHeight() == 0) {
                // Measures with the current width as an upper bound and no height limit, so
                // getMeasuredHeight gives the full content height that the 200 ms expand animates
                // to.
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                UiUtils.expandView(view, view.getMeasuredHeight(), 200, openListener);
            }
        }
    }

    /**
     * Passed only when opening the duration panel: once the expand animation ends, the list
     * scrolls to the selected row, which is chunk size minus one, so a chunk size of 6 scrolls to
     * row 5.
     */
    private AnimatorListenerAdapter scrollToSelectedListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            recyclerView.smoothScrollToPosition(billingCycleData.getChunkSize() - 1);
        }
    };

    /**
     * Resets selection state for all the billing option
     */
    private void resetSelection() {

        // Clears every checkmark and background so that updateBillingStateUi can mark only the
        // newly chosen option.
        calendarCheck.setVisibility(View.INVISIBLE);
        rollingMonthsCheck.setVisibility(View.INVISIBLE);
        rollingDaysCheck.setVisibility(View.INVISIBLE);

        calendarOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.optionBackground));
        rollingMonthsOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.optionBackground));
        rollingDaysOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.optionBackground));

        // Resets the chunk size to a default for the new type: 30 for rolling days and 1 for both
        // month types. This must run before populateChunkOptions, which indexes chunkLabels with
        // chunk size minus one; a leftover 90 days would be past the end of the three-entry
        // rolling months list.
        if (billingState.equalsIgnoreCase("rollingDays")) {
            billingCycleData.setChunkSize(30);
        } else {
            billingCycleData.setChunkSize(1);
        }
    }

    /**
     * Describes the selected billing period for the analytics event label:
     * <ul>
     * <li>Calendar months: {x} Months</li>
     * <li>Rolling months: {Selected day} Every {x} Months</li>
     * <li>Rolling days: {x} Days</li>
     * </ul>
     *
     * @return The billing period description
     */
    private String describeBillingPeriod() {

        // Reads the state from billingCycleData, not the field, and an unmatched state leaves the
        // empty string. Rolling months starting on the 15th with chunk size 2 gives "15 Every 2
        // Months".
        String desc = "";
        switch (billingCycleData.getBillingState()) {

            case "calendarMonths":
                desc = billingCycleData.getChunkSize() + " Months";
                break;
            case "rollingDays":
                desc = billingCycleData.getChunkSize() + " Days";
                break;
            case "rollingMonths":
                // Needs the start period date to be set; saveBillingPeriod calls
                // updateStartPeriodDate before it builds the event that calls this.
                desc = billingCycleData.getStartPeriodDate().get(Calendar.DAY_OF_MONTH) + " Every " + billingCycleData.getChunkSize() + " Months";
                break;
        }

        return desc;
    }

    /**
     * Callback for a chunk size selected in the list
     */
    public interface OnChunkSelectedListener {
        /**
         * Receives the zero-based row index of the tapped entry.
         */
        void onChunkSelected(int position);
    }

    /**
     * The listener updating the chunk text and the chunk size on selection
     */
    private OnChunkSelectedListener chunkSelectListener = new OnChunkSelectedListener() {
        @Override
        public void onChunkSelected(int position) {
            // Row 0 maps to chunk size 1, so the stored size is always the row index plus one, the
            // inverse of the minus one used when the list is built.
            chunkText.setText(chunkLabels.get(position));
            billingCycleData.setChunkSize(position + 1);
        }
    };

    /**
     * Populates the layout manager and the choice adapter according to the selected billing state.
     */
    private void populateChunkOptions() {

        // Builds the labels by type: calendar months 1 to 24, rolling months 1 to 3, and any other
        // state (rolling days) 1 to 120. The first entry uses the singular translation key and the
        // rest use the plural key with the number as the argument.
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            chunkLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().format("API_Single_Month", String.valueOf(1))));
            for (int i = 2; i <= 24; i++) {
                chunkLabels.add(TranslationManager.getInstance().format("API_Plural_Months", String.valueOf(i)));
            }
        } else if (billingState.equalsIgnoreCase("rollingMonths")) {
            chunkLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().format("API_Single_Month", String.valueOf(1))));
            for (int i = 2; i <= 3; i++) {
                chunkLabels.add(TranslationManager.getInstance().format("API_Plural_Months", String.valueOf(i)));
            }
        } else {
            chunkLabels = new ArrayList<>(Collections.singletonList(TranslationManager.getInstance().format("API_Single_Day", String.valueOf(1))));
            for (int i = 2; i <= 120; i++) {
                chunkLabels.add(TranslationManager.getInstance().format("API_Plural_Days", String.valueOf(i)));
            }
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        // The adapter starts with row chunk size minus one checked; right after resetSelection,
        // rolling days opens with row 29, the "30 Days" label, selected.
        SingleChoiceAdapter choiceAdapter = new SingleChoiceAdapter(chunkLabels, chunkSelectListener, billingCycleData.getChunkSize() - 1);

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(choiceAdapter);
        recyclerView.setLayoutManager(layoutManager);

        // Shows the current duration in the collapsed header row; the chunk size must lie between
        // 1 and the list length here, or the lookup throws.
        chunkText.setText(chunkLabels.get(billingCycleData.getChunkSize() - 1));
    }

    /**
     * Sets up the {@link DatePicker}.<br>
     * The date picker initial date is the saved start period date, or else the lower value between the current day and the {@link EnergySpanInfo#getEnergySpanEndDate()}.<br>
     * The same lower value is the maximal date, and the minimal date is the {@link EnergySpanInfo#getEnergySpanStartDate()}.
     */
    private void setupDatePicker() {

        // Stays null when the span has no start date, and then no minimum is set on the picker
        // further down.
        final Calendar minCalendar = (energySpanInfo.getEnergySpanStartDate() != null ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : null);
        if (minCalendar != null) {
            minCalendar.setTimeInMillis(energySpanInfo.getEnergySpanStartDate().getTimeInMillis());
        }
        // The start date comes from the saved start period date if there is one, otherwise from
        // the earlier of the span end and now.
        if (billingCycleData.getStartPeriodDate() != null) {
            startCalendar.setTimeInMillis(billingCycleData.getStartPeriodDate().getTimeInMillis());
        } else {
            // If the span ended last week the picker opens on that day; if the span end is unknown
            // or later than now, it opens on today.
            startCalendar.setTimeInMillis((energySpanInfo.getEnergySpanEndDate() != null && energySpanInfo.getEnergySpanEndDate().getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) ? energySpanInfo.getEnergySpanEndDate().getTimeInMillis() : Calendar.getInstance().getTimeInMillis());
        }


        // Clears the time of day so the stored start is midnight GMT of the chosen date;
        // milliseconds are left as they are.
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);

        boolean isMonthYearPicker = false;

        // For calendar months the day is forced to 1 both at init and in the listener, so only
        // month and year come from the picker and the stored start is always the first of a month.
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            isMonthYearPicker = true;
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            datePicker.init(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), 1, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker datePickerDate, int year, int month, int day) {
                    startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    startCalendar.set(Calendar.MONTH, month);
                    startCalendar.set(Calendar.YEAR, year);
                    updateDateText();
                }
            });
        } else {
            // The other types keep the chosen day; for rolling months a day above 28 is accepted
            // here and rejected only when saving.
            datePicker.init(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker datePickerDate, int year, int month, int day) {
                    startCalendar.set(Calendar.DAY_OF_MONTH, day);
                    startCalendar.set(Calendar.MONTH, month);
                    startCalendar.set(Calendar.YEAR, year);
                    updateDateText();
                }
            });
        }

        // The maximum uses the same earlier-of-span-end-and-now rule as the default start, so no
        // date after the span end or today can be picked.
        Calendar maxCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        maxCalendar.setTimeInMillis((energySpanInfo.getEnergySpanEndDate() != null && energySpanInfo.getEnergySpanEndDate().getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) ? energySpanInfo.getEnergySpanEndDate().getTimeInMillis() : Calendar.getInstance().getTimeInMillis());

        datePicker.setMaxDate(maxCalendar.getTimeInMillis());
        if (minCalendar != null) {
            datePicker.setMinDate(minCalendar.getTimeInMillis());
        }
        // Runs on each type change through updateBillingStateUi, so switching from calendar months
        // to another type shows the day column again.
        hideDayPicker(isMonthYearPicker);
    }

    private void setupToolbar() {

        // Chooses the toolbar layout by the running app's package name; the homeowner variant also
        // recolors the status bar.
        boolean isHomeownerApp = AppContextHolder.getInstance().getContext().getPackageName().equals("com.example.homeowner");

        ViewStub toolbarStub = (ViewStub) findViewById(ViewIds.toolbarStub);

        if (isHomeownerApp) {
            toolbarStub.setLayoutResource(LayoutRes.homeownerToolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorIds.homeownerStatusBar));

        } else {
            toolbarStub.setLayoutResource(LayoutRes.defaultToolbar);
        }

        // The stub has to be inflated before the toolbar, its close button and its title can be
        // found by id below.
        toolbarStub.inflate();

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);

        //ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton closeButton = (ImageButton) findViewById(ViewIds.toolbarCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed so the result is set the same way as on every
                // other exit.
                onBackPressed();
            }
        });

        TextView toolbarTitle = (TextView) toolbar.findViewById(ViewIds.toolbarTitle);
        toolbarTitle.setText(TranslationManager.getInstance().translate("API_BillingCycle_Page_Title"));

    }

    /**
     * Initializes the billing cycle screen views
     *
     * @param savedInstanceState the saved state
     */
    private void initViews(Bundle savedInstanceState) {

        // The toolbar stub is inflated first; the option views and listeners follow, and the three
        // update calls at the end run only after billingCycleData and layoutManager exist.
        setupToolbar();

        LinearLayout billingTouchLayout = (LinearLayout) findViewById(ViewIds.billingTouchLayout);
        LinearLayout startDateTouchLayout = (LinearLayout) findViewById(ViewIds.startDateTouchLayout);
        LinearLayout chunkSizeTouchLayout = (LinearLayout) findViewById(ViewIds.chunkSizeTouchLayout);
        TextView descText = (TextView) findViewById(ViewIds.descriptionText);
        TextView typeTitle = (TextView) findViewById(ViewIds.typeTitleText);
        TextView calendarText = (TextView) findViewById(ViewIds.calendarMonthsText);
        TextView calendarDescText = (TextView) findViewById(ViewIds.calendarMonthsDescText);
        TextView rollingMonthsText = (TextView) findViewById(ViewIds.rollingMonthsText);
        TextView rollingMonthsDescText = (TextView) findViewById(ViewIds.rollingMonthsDescText);
        TextView rollingDaysText = (TextView) findViewById(ViewIds.rollingDaysText);
        TextView rollingDaysDescText = (TextView) findViewById(ViewIds.rollingDaysDescText);
        TextView startDateTitle = (TextView) findViewById(ViewIds.startDateTitleText);
        TextView durationText = (TextView) findViewById(ViewIds.durationTitleText);

        descText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Description"));
        typeTitle.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Title"));
        calendarText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Calendar_Months"));
        calendarDescText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Calendar_Months_Description"));
        rollingMonthsText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Months"));
        rollingMonthsDescText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Months_Description"));
        rollingDaysText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Days"));
        rollingDaysDescText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Days_Description"));
        startDateTitle.setText(TranslationManager.getInstance().translate("API_BillingCycle_Start_Date_Title"));
        durationText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Duration_Title"));
        saveLayout = (LinearLayout) findViewById(ViewIds.saveLayout);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        saveButton = (TextView) findViewById(ViewIds.saveButton);
        calendarOptionLayout = (LinearLayout) findViewById(ViewIds.calendarMonthsOption);
        rollingMonthsOptionLayout = (LinearLayout) findViewById(ViewIds.rollingMonthsOption);
        rollingDaysOptionLayout = (LinearLayout) findViewById(ViewIds.rollingDaysOption);
        billingOptionsLayout = (LinearLayout) findViewById(ViewIds.billingOptionsLayout);
        calendarCheck = (ImageView) findViewById(ViewIds.calendarMonthsCheck);
        rollingMonthsCheck = (ImageView) findViewById(ViewIds.rollingMonthsCheck);
        rollingDaysCheck = (ImageView) findViewById(ViewIds.rollingDaysCheck);
        typeText = (TextView) findViewById(ViewIds.selectedTypeText);
        starsOptionsLayout = (LinearLayout) findViewById(ViewIds.startDateOptionsLayout);
        dateText = (TextView) findViewById(ViewIds.startDateText);
        datePicker = (DatePicker) findViewById(ViewIds.datePicker);
        everyOptionsLayout = (LinearLayout) findViewById(ViewIds.chunkSizeOptionsLayout);
        chunkText = (TextView) findViewById(ViewIds.chunkSizeText);
        recyclerView = (RecyclerView) findViewById(ViewIds.chunkSizeList);

        billingTouchLayout.setOnClickListener(this);
        startDateTouchLayout.setOnClickListener(this);
        chunkSizeTouchLayout.setOnClickListener(this);
        calendarOptionLayout.setOnClickListener(this);
        rollingMonthsOptionLayout.setOnClickListener(this);
        rollingDaysOptionLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // On recreation each panel is collapsed with zero duration unless its saved flag says it
        // was open; on first start all three panels begin closed.
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean(KEY_WAS_BILLING_OPTIONS_OPEN)) {
                UiUtils.collapseView(billingOptionsLayout, 0, null);
            }
            if (!savedInstanceState.getBoolean(KEY_WAS_STARS_OPTIONS_OPEN)) {
                UiUtils.collapseView(starsOptionsLayout, 0, null);
            }
            if (!savedInstanceState.getBoolean(KEY_WAS_EVERY_OPTIONS_OPEN)) {
                UiUtils.collapseView(everyOptionsLayout, 0, null);
            }
        } else {
            UiUtils.collapseView(billingOptionsLayout, 0, null);
            UiUtils.collapseView(starsOptionsLayout, 0, null);
            UiUtils.collapseView(everyOptionsLayout, 0, null);
        }

        // A layout manager whose smooth scroll takes 10 / densityDpi ms per pixel; at 480 dpi that
        // is about 0.021 ms per pixel, so 1000 pixels take roughly 21 ms.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(BillingCycleActivity2.this) {
                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 10f / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        // With no incoming data a fresh record starts at chunk size 1 in the default state;
        // otherwise the stored state replaces the field default so the screen opens on the saved
        // type.
        if (billingCycleData == null) {
            billingCycleData = new BillingCycleData();
            billingCycleData.setChunkSize(1);
            billingCycleData.setBillingState(billingState);
        } else {
            billingState = billingCycleData.getBillingState();
        }

        // Order matters: updateBillingStateUi sets up the date picker, updateDateText reads the
        // picker's values, and populateChunkOptions needs layoutManager and a valid chunk size.
        updateBillingStateUi();
        updateDateText();
        populateChunkOptions();
    }

    /**
     * Checks that the selected date is valid and saves the billing period to the server.<br>
     * The check:<br>
     * <ul>
     * <li>If the state is rolling months and the selected day is above the 28th, fail</li>
     * <li>Otherwise succeed</li>
     * </ul>
     */
    private void saveBillingPeriod() {
        // Rolling months can't start on days 29 to 31; a toast is shown and nothing is sent or
        // changed.
        if (billingState.equalsIgnoreCase("rollingMonths") && startCalendar.get(Calendar.DAY_OF_MONTH) > 28 && startCalendar.get(Calendar.DAY_OF_MONTH) <= 31) {
            ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_BillingCycle_Invalid_Day_Picker_Selection"), 1);
            return;
        }

        // Dims the save area and shows the progress bar; both callbacks restore them.
        saveLayout.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        // Copies the span dates and the start date into billingCycleData before the analytics
        // event and the request body read them.
        updateEnergySpanDates();
        updateStartPeriodDate();

        // The event value is chunk size times 30 whatever the unit, so 3 months gives 90 and 45
        // days gives 1350.
        tracker.send(new HitBuilders.EventBuilder("Billing Settings", billingCycleData.getBillingState()).setLabel(describeBillingPeriod()).setValue(billingCycleData.getChunkSize() * 30)
                .build());

        // The request body carries the state, the chunk size and the start date as epoch
        // milliseconds.
        BillingPeriodFieldOverview fieldOverview = new BillingPeriodFieldOverview(billingCycleData.getBillingState(), billingCycleData.getChunkSize(), billingCycleData.getStartPeriodDate().getTimeInMillis());

        CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().saveBillingPeriodDetails(siteId, fieldOverview), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                saveLayout.setAlpha(1.0f);
                progressBar.setVisibility(View.GONE);

                // On success the screen marks the data as saved and leaves through onBackPressed
                // so the result carries it; any other response keeps the screen open with an error
                // toast and an error event labelled with the HTTP message.
                if (response.isSuccessful()) {
                    saved = true;
                    onBackPressed();
                } else {
                    ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_BillingCycle_Save_Error"), Toast.LENGTH_LONG);
                    tracker.send(new HitBuilders.EventBuilder("Error", "Error_Update_Billing_Period").setLabel(response.message()).build());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network failure restores the save area in the same way and labels the error
                // event with the exception message.
                saveLayout.setAlpha(1.0f);
                progressBar.setVisibility(View.GONE);
                ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_BillingCycle_Save_Error"), Toast.LENGTH_LONG);
                tracker.send(new HitBuilders.EventBuilder("Error", "Error_Update_Billing_Period").setLabel(t.getMessage()).build());
            }
        });

    }

    /**
     * Updates all the billing state UI according to the selected billing state.<br>
     * The selected billing period option layout changes its color to the selection color and shows its checkmark.
     */
    private void updateBillingStateUi() {
        // Marks only the chosen option and sets the time unit: MONTH for calendar months and DAY
        // for both rolling types. Clearing the other options is left to resetSelection, which
        // onClick calls first.
        if (billingState.equalsIgnoreCase("calendarMonths")) {
            calendarCheck.setVisibility(View.VISIBLE);
            calendarOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.selectedOptionBackground));
            billingCycleData.setTimeUnit("MONTH");
            typeText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Calendar_Months"));
        } else if (billingState.equalsIgnoreCase("rollingMonths")) {
            rollingMonthsCheck.setVisibility(View.VISIBLE);
            rollingMonthsOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.selectedOptionBackground));
            billingCycleData.setTimeUnit("DAY");
            typeText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Months"));
        } else if (billingState.equalsIgnoreCase("rollingDays")) {
            rollingDaysCheck.setVisibility(View.VISIBLE);
            rollingDaysOptionLayout.setBackgroundColor(getResources().getColor(ColorIds.selectedOptionBackground));
            billingCycleData.setTimeUnit("DAY");
            typeText.setText(TranslationManager.getInstance().translate("API_BillingCycle_Type_Rolling_Days"));
        }
        // Writes the state back so that describeBillingPeriod and the request body see the current
        // type.
        billingCycleData.setBillingState(billingState);

        // Reruns the picker setup so its day column, bounds and start date fit the new type.
        setupDatePicker();
    }

    /**
     * Updates the start period date of the billing cycle data according to the {@link Calendar} used by the date picker
     */
    private void updateStartPeriodDate() {
        // Stores the start as epoch milliseconds taken from the GMT calendar.
        billingCycleData.setStartPeriodDate(startCalendar.getTimeInMillis());
    }

    /**
     * Sets the start and end span dates from the energy span, falling back to the current time,
     * and moves the start span to the start of its day.
     */
    private void updateEnergySpanDates() {
        // Each span date falls back to the current time when the energy span lacks it; only the
        // start span is then moved to midnight.
        billingCycleData.setEndSpanDate(((energySpanInfo.getEnergySpanEndDate() != null ? energySpanInfo.getEnergySpanEndDate() : Calendar.getInstance()).getTimeInMillis()));
        billingCycleData.setStartSpanDate(((energySpanInfo.getEnergySpanStartDate() != null ? energySpanInfo.getEnergySpanStartDate() : Calendar.getInstance()).getTimeInMillis()));

        // Sets hour, minute and second to zero on the calendar returned by getStartSpanDate.
        billingCycleData.getStartSpanDate().set(Calendar.HOUR_OF_DAY, 0);
        billingCycleData.getStartSpanDate().set(Calendar.MINUTE, 0);
        billingCycleData.getStartSpanDate().set(Calendar.SECOND, 0);
    }

    /**
     * Updates the date text according to the date selected by the date picker.
     * If the selected billing state is calendar months the text has the format "MMMM yyyy",
     * otherwise it has the format "MMMM. dd, yyyy".
     */
    private void updateDateText() {

        // Rebuilds the date from the picker with day 1 first, and only the other types then apply
        // the picker's day, so for calendar months the stored date is always the first of the
        // month.
        startCalendar.set(datePicker.getYear(), datePicker.getMonth(), 1);
        String dateFormat;

        if ((billingState.equalsIgnoreCase("calendarMonths"))) {
            dateFormat = "MMMM yyyy";
        } else {
            startCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            dateFormat = "MMMM. dd, yyyy";
        }

        // Formats in GMT to match startCalendar, so the text shows the same day that is saved.
        String dateString = DateUtils2.formatDateWithTimeZone(this, startCalendar, dateFormat, "GMT");
        dateText.setText(dateString);
    }

    /**
     * Hides the day option when the date picker is used for month and year selection.
     * From Lollipop on, the day view is found by its system resource id.
     * On older devices the day view is found by reflection on the date picker fields.
     *
     * @param isMonthPicker True for month and year selection, false for single day selection.
     */
    private void hideDayPicker(boolean isMonthPicker) {

        // From Lollipop on, the system "day" id is looked up; if that id is 0 or no such view
        // exists, nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int datePickerDayId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (datePickerDayId != 0) {
                View dayPickerView = datePicker.findViewById(datePickerDayId);
                if (dayPickerView != null) {
                    dayPickerView.setVisibility((isMonthPicker) ? View.GONE : View.VISIBLE);
                }
            }
        } else {
            // On older versions, scans the picker class's declared fields for either day field
            // name and sets visibility on each match.
            Field f[] = datePicker.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
                    field.setAccessible(true);
                    Object dayPicker = null;
                    try {
                        dayPicker = field.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) dayPicker).setVisibility(isMonthPicker ? View.GONE : View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // The result code is always RESULT_OK; callers can tell a save happened only by the
        // presence of the "billing_cycle_data" extra.
        if (saved) {
            intent.putExtra("billing_cycle_data", billingCycleData);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {

        // Each header toggles its own panel and collapses the other two over 200 ms, so opening
        // one panel closes the others.
        if (v.getId() == ViewIds.billingTouchLayout) {
            toggleOptionLayout(billingOptionsLayout, billingOptionsLayout.getHeight() > 0, null, null);

            if (starsOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(starsOptionsLayout, 200, null);
            }

            if (everyOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(everyOptionsLayout, 200, null);
            }

        } else if (v.getId() == ViewIds.startDateTouchLayout) {
            toggleOptionLayout(starsOptionsLayout, starsOptionsLayout.getHeight() > 0, null, null);

            if (billingOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(billingOptionsLayout, 200, null);
            }

            if (everyOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(everyOptionsLayout, 200, null);
            }

        } else if (v.getId() == ViewIds.chunkSizeTouchLayout) {
            // Only the duration panel passes the scroll listener, so the selected row comes into
            // view once it opens.
            toggleOptionLayout(everyOptionsLayout, everyOptionsLayout.getHeight() > 0, scrollToSelectedListener, null);

            if (billingOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(billingOptionsLayout, 200, null);
            }

            if (starsOptionsLayout.getHeight() > 0) {
                UiUtils.collapseView(starsOptionsLayout, 200, null);
            }

        } else if (v.getId() == ViewIds.calendarMonthsOption) {
            // A type change runs in a fixed order: set the state, resetSelection to clear the
            // marks and the chunk size, updateBillingStateUi to mark the option and rebuild the
            // picker, populateChunkOptions for the new labels, then updateDateText.
            billingState = "calendarMonths";
            resetSelection();
            updateBillingStateUi();
            populateChunkOptions();
            updateDateText();
        } else if (v.getId() == ViewIds.rollingMonthsOption) {
            billingState = "rollingMonths";
            resetSelection();
            updateBillingStateUi();
            populateChunkOptions();
            updateDateText();
        } else if (v.getId() == ViewIds.rollingDaysOption) {
            billingState = "rollingDays";
            resetSelection();
            updateBillingStateUi();
            populateChunkOptions();
            updateDateText();
        } else if (v.getId() == ViewIds.saveButton) {
            saveBillingPeriod();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.billingCycleActivity);

        tracker = AnalyticsProvider.getInstance().getTracker();

        // Restores all values from the bundle; the panel flags are read later by initViews.
        if (savedInstanceState != null) {
            billingState = savedInstanceState.getString(KEY_BILLING_STATE);
            startCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            startCalendar.setTimeInMillis(savedInstanceState.getLong(KEY_START_DATE));
            chunkLabels = savedInstanceState.getStringArrayList(KEY_EVERY_CHUNKS_LABELS);
            energySpanInfo = savedInstanceState.getParcelable(KEY_ENERGY_SPAN);
            billingCycleData = savedInstanceState.getParcelable(KEY_BILLING_CYCLE_DATA);
            siteId = savedInstanceState.getLong(KEY_SITE_ID);

        } else {
            // The tab event is sent only on first creation, so recreation after rotation does not
            // send it again. Missing extras leave the site id at 0 and billingCycleData null, and
            // initViews then creates a fresh record.
            tracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed").setLabel("Billing Cycle").build());
            energySpanInfo = getIntent().getParcelableExtra("arg_energy_span");
            siteId = getIntent().getLongExtra("site_id", 0L);
            billingCycleData = getIntent().getParcelableExtra("billing_cycle_data");
        }

        initViews(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home item exits through onBackPressed, like the close button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each panel counts as open if its height is above zero, so a panel still animating is
        // restored as open.
        outState.putString(KEY_BILLING_STATE, billingState);
        outState.putLong(KEY_START_DATE, startCalendar.getTimeInMillis());
        outState.putStringArrayList(KEY_EVERY_CHUNKS_LABELS, chunkLabels);
        outState.putParcelable(KEY_ENERGY_SPAN, energySpanInfo);
        outState.putParcelable(KEY_BILLING_CYCLE_DATA, billingCycleData);
        outState.putLong(KEY_SITE_ID, siteId);
        outState.putBoolean(KEY_WAS_BILLING_OPTIONS_OPEN, billingOptionsLayout.getHeight() > 0);
        outState.putBoolean(KEY_WAS_STARS_OPTIONS_OPEN, starsOptionsLayout.getHeight() > 0);
        outState.putBoolean(KEY_WAS_EVERY_OPTIONS_OPEN, everyOptionsLayout.getHeight() > 0);
    }
}
