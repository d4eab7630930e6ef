/*
 * Shows a charging-history screen for one EV charger as a horizontally paged set of week, month or
 * year pages, with a tab row to pick the period and a date button that opens a matching picker. An
 * EnergySpanInfo holds the overall date range and the chosen period; rebuildPagerAdapter turns it
 * into pages, and each page change updates the header text and the previous/next arrows. Picker
 * choices are converted into pager positions by getPagerPositionForDate, which for weeks also
 * moves the paging end date and rebuilds the adapter. The options menu exports the current page's
 * sessions to CSV after a storage-permission check, or opens an expense report for the current
 * page's range. Period, pager position, header text and the no-data flag are saved and restored
 * across recreation.
 */
package com.evnelio.homeautomation.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.ChargingHistoryTimeSpan;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.views.PeriodDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.ui.adapters.TextListAdapter;

import core.AppContextHolder;
import core.ViewIds;

import app.state.ChargingHistoryCache;

import compat.ContextColors;

import dialogs.ExportDialog;

import app.fenmezo.ChargingHistoryExporter;

import app.selrero.ChargingHistoryFragment;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import app.adapters.EnergySpanPagerAdapter;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import resources.MenuRes;

/**
 * Implements the fragment listener so pages can ask the activity to refresh all fragments
 * (onHistoryReset) or show and hide the export menu item (setSummaryVisible).
 */
public class EVChargingHistoryActivity extends HomeAutomationBaseActivity implements ChargingHistoryFragment.ChargingHistoryListener {

    private FirebaseAnalytics analytics;
    private ViewPager2 viewPager;

    // Period header controls
    private TextView noDataText;
    private Button dateButton;
    private ImageView previousButton;
    private ImageView nextButton;

    // Selection state and data
    private SolarField solarField;
    /**
     * Overall history range plus the selected period code (1 week, 2 month, 3 year; initEnergySpan
     * creates it with 0), read by the pager adapter, the pickers, the export label and the expense
     * report, and saved in the instance state bundle.
     */
    private EnergySpanInfo energySpanInfo;
    /**
     * Stays null until rebuildPagerAdapter runs with available span data, and is replaced on every
     * rebuild, which is why most methods check it for null first.
     */
    private EnergySpanPagerAdapter pagerAdapter;
    private TabLayout periodTabs;
    /**
     * Null until onCreateOptionsMenu runs, so setSummaryVisible ignores calls that arrive before
     * the menu exists.
     */
    private MenuItem exportMenuItem;

    // Pager position deferred until adapter is built
    private int pendingPagerPosition = -1;
    /**
     * True when the span had no energy info; restoreState uses it to choose between showNoData and
     * setupPager.
     */
    private boolean noData;
    /**
     * Charger id from the intent, -1 when the extra is missing; passed to every adapter and to the
     * expense report.
     */
    private long selreRoId;
    private boolean is24Hours;
    /**
     * Start of the first charging session from the "time_span" extra (-1 when absent); it becomes
     * the start of timeSpan and is passed on to the expense report.
     */
    private long timeSpanStart;
    private ChargingHistoryTimeSpan timeSpan;

    private LinearLayoutManager yearLayoutManager;
    private List<String> yearList;

    /**
     * Copied from energySpanInfo on every date-button click before any picker opens;
     * showWeekPickerDialog reads its time zone and value.
     */
    private Calendar realTimeEndDate;
    /**
     * Start date of the week page last shown or the last week picked; seeds the week picker's
     * initial date.
     */
    private Calendar selectedWeek;
    /**
     * Start of the month page last shown or the month last picked; seeds the month picker and
     * defaults to the span end date.
     */
    private Calendar selectedMonth;
    /**
     * The month or year dialog shown last; refreshYearPicker checks its period to rebuild only an
     * open year dialog.
     */
    private PeriodDialog pickerDialog;
    private TextListAdapter yearAdapter;

    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at the first page; moves one page back with a smooth scroll.
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter null check lets a tap before any pages exist do nothing instead of
            // reading the item count.
            if(pagerAdapter != null && viewPager.getCurrentItem() < (pagerAdapter.getItemCount() -1)) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    };

    /**
     * Returns the pager position of the page containing the given date for the given span type.
     *
     * @param energySpan span type (0=day, 1=week, 2=month, 3=year)
     * @param date       the anchor date to navigate to
     * @return pager position
     */
    private int getPagerPositionForDate(int energySpan, Calendar date) {
        // Local copy that shadows the realTimeEndDate field; every case measures its offset from
        // this date.
        Calendar realTimeEndDate = energySpanInfo.getRealTimeEndDate();
        int currentPosition = 0;

        // The switch below reads pagerAdapter.getItemCount, so an adapter is built first if none
        // exists yet.
        if (pagerAdapter == null) {
            rebuildPagerAdapter();
        }

        switch (energySpan) {
            case 0:
                long differenceInMills = realTimeEndDate.getTimeInMillis() - date.getTimeInMillis();
                // Whole days between the date and the end date, rounded down by integer division;
                // an end date 3 days and 5 hours later gives 3.
                long numberOfDaysFromEndDate = differenceInMills / (1000 * 60 * 60 * 24);

                // The last page is the end date, so 3 days back gives position count - 4.
                currentPosition = pagerAdapter.getItemCount() - 1 - (int)numberOfDaysFromEndDate;

                break;
            case 2:
                // Calendar month difference, for example end June 2024 (YEAR 2024, MONTH 5) and
                // date April 2024 (MONTH 3) gives 2.
                int monthsSelected = (realTimeEndDate.get(Calendar.YEAR) - date.get(Calendar.YEAR)) * 12 + (realTimeEndDate.get(Calendar.MONTH) - date.get(Calendar.MONTH));
                // The month picker passes a date one month after the chosen month, and the extra -
                // 1 cancels that: picking March with a June end date sends April, giving count - 1
                // - 2 - 1 = count - 4, three pages before June.
                currentPosition = pagerAdapter.getItemCount() - 1 - monthsSelected - 1;
                break;
            case 3:
                // For years the picked date becomes the paging end date, and the existing adapter
                // is told its data changed instead of being rebuilt.
                energySpanInfo.setEnergySpanEndPickerDate(date.getTimeInMillis());
                pagerAdapter.notifyDataSetChanged();
                currentPosition = pagerAdapter.getItemCount() - 1;
                break;
            case 1:
                // Week pages are recalculated around a new end date, so cached history for the
                // primary pages is cleared first.
                ChargingHistoryCache.getInstance().clearPrimaryHistory();
                Calendar weekEnd = Calendar.getInstance();
                weekEnd.setTimeInMillis(date.getTimeInMillis());
                // The picked day counts as the first day of a seven-day week, so weekEnd is six
                // days later.
                weekEnd.add(Calendar.DATE, 6);
                int weeksFromEndDate;
                // When the picked week already ends on the same weekday as the real end date, the
                // pages line up without an override, so the picker end date is cleared.
                if (weekEnd.get(Calendar.DAY_OF_WEEK) == realTimeEndDate.get(Calendar.DAY_OF_WEEK)) {
                    energySpanInfo.setEnergySpanEndPickerDate(null);
                    weeksFromEndDate = DateUtils2.daysBetween(weekEnd, realTimeEndDate) / 7;

                } else {
                    // Otherwise the number of days from the end date's weekday forward to
                    // weekEnd's weekday, wrapped into 0..6; an end on Wednesday (4) and a weekEnd
                    // on Sunday (1) gives -3 + 7 = 4.
                    long dayDiff = weekEnd.get(Calendar.DAY_OF_WEEK) - realTimeEndDate.get(Calendar.DAY_OF_WEEK);
                    if (dayDiff < 0) {
                        dayDiff += 7;
                    }

                    Calendar endDate = Calendar.getInstance();
                    endDate.setTimeInMillis(realTimeEndDate.getTimeInMillis());
                    // Moving the end date forward by that many days (Wednesday + 4 = Sunday) makes
                    // each week page end on the same weekday as the picked week.
                    endDate.add(Calendar.DAY_OF_MONTH, (int) dayDiff);
                    energySpanInfo.setEnergySpanEndPickerDate(endDate.getTimeInMillis());
                    // Whole weeks between weekEnd and the span end date read back after the
                    // override, rounded up when days are left over: 15 extra days gives 2 weeks
                    // plus a remainder, so 3.
                    int extraDays = DateUtils2.daysBetween(weekEnd, energySpanInfo.getEnergySpanEndDate()) - 1;
                    weeksFromEndDate = extraDays / 7;
                    if((extraDays % 7) > 0) weeksFromEndDate++;
                }

                // The end-date change alters the page layout, so the adapter is rebuilt before its
                // item count is used.
                rebuildPagerAdapter();
                currentPosition = (pagerAdapter.getItemCount() - 1) - weeksFromEndDate;
                break;
        }

        return currentPosition;
    }

    /**
     * Updates the header TextView with the period corresponding to the current ViewPager position.
     */
    private void updateHeaderForPage(int position) {
        // Without an adapter or a period for the position the header text is left unchanged; day
        // periods (0) have no case and also leave it as is.
        if (pagerAdapter != null) {
            if (AppContextHolder.getInstance().getContext() == null) {
                return;
            }

            EnergySpanInfo periodInfo = pagerAdapter.getPeriodInfo(position);

            if (periodInfo == null) {
                return;
            }

            Context context = AppContextHolder.getInstance().getContext();
            switch (periodInfo.getTimePeriod()) {
                case 1:
                    // Week headers are drawn by updateTitleForSpan as a "start - end" range; the
                    // page start is kept so the week picker opens on it.
                    selectedWeek = periodInfo.getPeriodStartDate();
                    updateTitleForSpan(periodInfo);
                    break;

                case 2:
                    // Month headers use the month-year pattern for the context, formatted in GMT
                    // like every header.
                    String monthString = DateUtils2.formatDateWithTimeZone(context,
                            periodInfo.getPeriodStartDate(),
                            DateUtils2.getMonthYearPattern(context),
                            "GMT");

                    dateButton.setText(monthString);

                    selectedMonth = periodInfo.getPeriodStartDate();
                    break;

                case 3:

                    // Year headers show only the four-digit year of the page start, in GMT.
                    String yearString = DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(),
                            periodInfo.getPeriodStartDate(),
                            "yyyy",
                            "GMT");

                    dateButton.setText(yearString);

                    break;
            }
        }
    }

    private void exportCsv() {
        // The file path comes from the exporter, and the sessions exported are those loaded by the
        // current page's fragment; without a fragment nothing is written.
        String filePath    = ChargingHistoryExporter.getExportFile(this);
        ChargingHistoryFragment fragment = getCurrentFragment();
        if (fragment == null) return;

        // Session times are written in the site's time zone string taken from the solar field
        // location.
        boolean        success     = ChargingHistoryExporter.exportSessions(fragment.getHistory(), fragment.getAppliances(), filePath, solarField.getLocation().getTimeZone());
        if (success) {
            // On success the period name is sent as label or action to both analytics trackers
            // before the share dialog opens; a failed export gives no event and no dialog.
            AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History", "Export To CSV")
                    .setLabel(getPeriodName()).build());
            Bundle bundle = new Bundle();
            bundle.putString("action", getPeriodName());
            this.analytics.logEvent("EV_History_Export_To_CSV", bundle);
            shareCsvFile(new File(filePath));
        }
    }

    private void requestExportPermissions() {
        int readPermissionGranted = ContextColors.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionGranted = ContextColors.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Export runs straight away only when both read and write storage permissions are granted;
        // otherwise both are requested with request code 900 and the export continues in
        // onRequestPermissionsResult.
        if (writePermissionGranted == PackageManager.PERMISSION_GRANTED && readPermissionGranted == PackageManager.PERMISSION_GRANTED) {
            exportCsv();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, 900);
        }

    }

    /**
     * Analytics label for the selected period; a null span or period 0 gives an empty string.
     */
    private String getPeriodName() {
        if(energySpanInfo != null) {
            switch (energySpanInfo.getTimePeriod()) {
                case 1: return "Week";
                case 2: return "Month";
                case 3: return "Year";
            }
        }
        return "";
    }

    /**
     * Full display height in pixels, used to cap the year dialog's height.
     */
    private int getDisplayHeight() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    /** Builds the ViewPager adapter and navigates to the initial page. */
    private void setupPager() {
        // The rebuild moves the pager to its last page, so a pending position from the intent or
        // saved state is applied afterwards and then reset to -1 so it is used only once.
        rebuildPagerAdapter();
        if (pendingPagerPosition >= 0) {
            viewPager.setCurrentItem(pendingPagerPosition);
            pendingPagerPosition = -1;
        }
        // Each selected page refreshes the header and the arrow visibility.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Update header and nav arrows for the given page
                updateHeaderForPage(position);
                updateNavArrows(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        });

        // The callback does not run for the page already showing at registration, so header and
        // arrows are synced once by hand.
        updateHeaderForPage(viewPager.getCurrentItem());
        updateNavArrows(viewPager.getCurrentItem());
    }

    private void showMonthPickerDialog() {
        // Created on each call and kept in pickerDialog, so refreshYearPicker can tell it is a
        // month dialog.
        pickerDialog = new PeriodDialog(this, PeriodDialog.Period.MONTH);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Calendar maxDate = Calendar.getInstance();
        // Copy of the span end date, so the picker's limit and the default selection never change
        // the span's own Calendar.
        maxDate.setTimeInMillis(energySpanInfo.getEnergySpanEndDate().getTimeInMillis());
        if(selectedMonth == null) {
            selectedMonth = Calendar.getInstance();
            selectedMonth.setTimeInMillis(maxDate.getTimeInMillis());
        }

        pickerDialog.setContentView(LayoutRes.dialog_month_picker);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        final Button okButton = pickerDialog.findViewById(IdRes.month_picker_ok_button);
        Button cancelButton = pickerDialog.findViewById(IdRes.month_picker_cancel_button);

        final DatePicker datePicker = pickerDialog.findViewById(IdRes.month_picker);
        // Opens on the last selected month, day fixed to 1; the allowed range is the span start
        // and end dates.
        datePicker.init(selectedMonth.get(Calendar.YEAR), selectedMonth.get(Calendar.MONTH), 1, null);
        datePicker.setMaxDate(maxDate.getTimeInMillis());
        datePicker.setMinDate(energySpanInfo.getEnergySpanStartDate().getTimeInMillis());

        // Only month and year matter, so the day column is hidden: on Lollipop and later through
        // the system "day" view id, on older versions by finding the picker's private day field
        // through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hide the day spinner of the date picker
            int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (daySpinnerId != 0) {
                View daySpinner = datePicker.findViewById(daySpinnerId);
                if (daySpinner != null) {
                    daySpinner.setVisibility(View.GONE);
                }
            }
        } else {
            // Hide the day picker through the private member that holds it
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

                    ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar tmp = Calendar.getInstance();
                pickerDialog.dismiss();

                // DatePicker months are 0-based, so month is the calendar month one later than the
                // one chosen; tmp therefore points to the first of the following month, which
                // getPagerPositionForDate case 2 compensates for, while selectedMonth keeps the
                // chosen month.
                Integer month = datePicker.getMonth()+1;
                Integer year = datePicker.getYear();

                tmp.set(year, month, 1);
                selectedMonth.set(year, month-1, 1);
                int position = getPagerPositionForDate(2, tmp);
                viewPager.setCurrentItem(position);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerDialog.dismiss();
            }
        });

        pickerDialog.show();
        // The wrap-content size is applied to the window after show.
        pickerDialog.getWindow().setAttributes(lp);
    }

    /**
     * Inflates and configures the toolbar with its title.
     */
    private void setupToolbar() {
        // Only the homeowner app package gets its own toolbar layout and status bar color; any
        // other package uses the default toolbar.
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");

        ViewStub toolbarStub = findViewById(IdRes.toolbar_stub);
        if (isHomeOwner) {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_homeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.status_bar));
        } else {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_default);
        }
        // The toolbar lives in a ViewStub, so findViewById for it works only after inflate.
        toolbarStub.inflate();

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        // Home-as-up is shown and the built-in title hidden; the translated title goes into the
        // toolbar's own TextView instead.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = toolbar.findViewById(ViewIds.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Charging_History"));
    }

    /**
     * Binds views, sets up the period tabs and the click listeners.
     */
    private void setupViews() {
        // Store the pager position if provided by the caller
        int passedPosition = getIntent().getIntExtra("arg_pager_position", -1);
        // An intent position is kept only when no position is pending yet; -1 means none.
        if (passedPosition >= 0 && pendingPagerPosition < 0) {
            pendingPagerPosition = passedPosition;
        }

        // Tabs are set up before the other views are bound.
        setupPeriodTabs();

        FrameLayout graphsContainer = findViewById(IdRes.graphs_container);
        viewPager    = findViewById(IdRes.view_pager);
        noDataText   = findViewById(IdRes.no_data_text);
        dateButton   = findViewById(IdRes.date_button);
        previousButton  = findViewById(IdRes.previous_button);
        nextButton   = findViewById(IdRes.next_button);

        previousButton.setOnClickListener(previousClickListener);
        nextButton.setOnClickListener(nextClickListener);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pickers need both span limits; before initEnergySpan or restoreState provides
                // them, taps do nothing.
                if (energySpanInfo != null
                        && energySpanInfo.getEnergySpanStartDate() != null
                        && energySpanInfo.getEnergySpanEndDate() != null) {
                    realTimeEndDate = energySpanInfo.getRealTimeEndDate();
                    // Tab positions 0, 1 and 2 map to the week, month and year pickers.
                    switch (periodTabs.getSelectedTabPosition()) {
                        case 0:
                            showWeekPickerDialog();
                            break;
                        case 1:
                            showMonthPickerDialog();
                            break;
                        case 2:
                            showYearPickerDialog();
                            break;
                    }
                }
            }
        });
    }

    private void showWeekPickerDialog() {
        // With no week picked yet the picker opens on the real end date, in that date's time zone.
        if (selectedWeek == null) {
            selectedWeek = Calendar.getInstance(realTimeEndDate.getTimeZone());
            selectedWeek.setTimeInMillis(realTimeEndDate.getTimeInMillis());
        }

        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialogDatePicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                Calendar tmp = Calendar.getInstance(realTimeEndDate.getTimeZone());
                // Only year, month and day are set, so tmp keeps the current time of day in the
                // end date's time zone.
                tmp.set(year, monthOfYear, dayOfMonth);
                selectedWeek.setTimeInMillis(tmp.getTimeInMillis());
                // getPagerPositionForDate may rebuild the adapter for weeks, so pagerAdapter is
                // read only after it returns.
                int position = getPagerPositionForDate(1, tmp);

                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);

            }

        }, selectedWeek.get(Calendar.YEAR),
                selectedWeek.get(Calendar.MONTH),
                selectedWeek.get(Calendar.DAY_OF_MONTH)
        );

        Calendar beforeTomorrow = Calendar.getInstance(realTimeEndDate.getTimeZone());
        beforeTomorrow.setTimeInMillis(realTimeEndDate.getTimeInMillis());
        // HOUR is the 12-hour field, so with AM_PM unchanged an end time of 15:40 becomes 12:00:00
        // that day; the date stays the end date's day, making it the latest selectable day.
        beforeTomorrow.set(Calendar.HOUR, 0);
        beforeTomorrow.set(Calendar.MINUTE, 0);
        beforeTomorrow.set(Calendar.SECOND, 0);
        beforeTomorrow.set(Calendar.DAY_OF_MONTH, realTimeEndDate.get(Calendar.DAY_OF_MONTH));

        // Days before the span start cannot be picked.
        dialogDatePicker.setMinDate(energySpanInfo.getEnergySpanStartDate());
        dialogDatePicker.setMaxDate(beforeTomorrow);

        dialogDatePicker.show(getSupportFragmentManager(), null);
    }

    private void showYearPickerDialog() {
        // Created anew each time so refreshYearPicker can rebuild it with heights for the current
        // orientation.
        pickerDialog = new PeriodDialog(this, PeriodDialog.Period.YEAR);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(LayoutRes.dialog_year_picker);

        Button closeButton = pickerDialog.findViewById(IdRes.year_picker_close_button);
        yearLayoutManager = new LinearLayoutManager(this);
        yearList = getYearList();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (!UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext())) {
            // On non-large-tablet screens more than 3 years cap the height at 70% of the display
            // in landscape or 60% in portrait; for example 4 years on a 2000 px portrait screen
            // gives 1200 px.
            if (yearList.size() > 3) {
                lp.height = isLandscape ? (int) (getDisplayHeight() * 0.7f) : (int) (getDisplayHeight() * 0.6f);
            }
        } else {
            // Large tablets allow up to 5 years at wrap content, then cap at 65% in landscape or
            // 40% in portrait.
            if (yearList.size() > 5) {
                lp.height = isLandscape ? (int) (getDisplayHeight() * 0.65f) : (int) (getDisplayHeight() * 0.4f);
            }
        }
        pickerDialog.getWindow().setAttributes(lp);

        // The current pager position marks the highlighted year, and a tapped list index is used
        // directly as the pager position, so the list order (oldest year first) has to match the
        // page order.
        yearAdapter = new TextListAdapter(this, yearList, viewPager.getCurrentItem(), new TextListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                viewPager.setCurrentItem(position);
                pickerDialog.dismiss();
            }
        });

        RecyclerView recyclerView = pickerDialog.findViewById(IdRes.year_picker_list);
        recyclerView.setLayoutManager(yearLayoutManager);
        recyclerView.setAdapter(yearAdapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerDialog.dismiss();
            }
        });

        pickerDialog.show();
    }

    private void openExpenseReport() {
        // Needs a built adapter and a period for the current page; otherwise no report is opened.
        if (pagerAdapter == null) return;
        long reportStartDate;
        long reportEndDate;
        // For year pages the report covers the three months up to the earlier of now and the page
        // end, not the whole year.
        if (energySpanInfo.getTimePeriod() == 3) {
            EnergySpanInfo periodInfo = pagerAdapter.getPeriodInfo(viewPager.getCurrentItem());
            if (periodInfo == null) return;

            long periodEnd = periodInfo.getPeriodEndDate().getTimeInMillis();
            long now = System.currentTimeMillis();
            long endTime   = now < periodEnd
                    ? now : periodEnd;

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(endTime);
            // The end is set to 23:59:59.999 of that day in GMT.
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
            reportEndDate = c.getTimeInMillis();

            // Three months back plus one day, at midnight GMT: an end of 15 June gives a start of
            // 16 March 00:00.
            c.add(Calendar.MONTH, -3);
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            reportStartDate = c.getTimeInMillis();

        } else {
            EnergySpanInfo periodInfo = pagerAdapter.getPeriodInfo(viewPager.getCurrentItem());
            if (periodInfo == null) return;

            // Week and month pages report their own range, from the start of the first day to the
            // last millisecond of the last day, both in GMT.
            long startTime = periodInfo.getPeriodStartDate().getTimeInMillis();
            long endTime   = periodInfo.getPeriodEndDate().getTimeInMillis();

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            c.setTimeInMillis(endTime);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
            reportEndDate = c.getTimeInMillis();

            c.setTimeInMillis(startTime);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            reportStartDate = c.getTimeInMillis();
        }

        Intent intent = new Intent(this, ExpenseReportSettingsActivity.class);
        intent.putExtra("site_id", solarField.getSiteId());
        intent.putExtra("ev_charger_id", selreRoId);
        intent.putExtra("start_time", reportStartDate);
        intent.putExtra("end_time", reportEndDate);
        // The report also gets the start of the first charging session as passed in at launch.
        intent.putExtra("first_session_start_time", timeSpanStart);

        startActivity(intent);
    }

    /**
     * Restores saved instance state: period type, header date, and pager position.
     */
    private void restoreState(Bundle savedInstanceState) {
        // Keys match those written in onSaveInstanceState; each one is applied only if present.
        if(savedInstanceState.containsKey("arg_energy_span")) {
            energySpanInfo = savedInstanceState.getParcelable("arg_energy_span");
        }
        if(savedInstanceState.containsKey("arg_graph_date") && dateButton != null) {
            dateButton.setText(savedInstanceState.getString("arg_graph_date"));
        }
        if(savedInstanceState.containsKey("arg_graph_no_data")) {
            noData = savedInstanceState.getBoolean("arg_graph_no_data");
        }

        // Pages are built before the saved tab is selected, because selecting a different tab
        // rebuilds the adapter only when one already exists.
        if(noData) showNoData();
        else setupPager();

        if(savedInstanceState.containsKey("arg_period_type")) {
            // Selecting a tab other than the current one runs onTabSelected, which sets the
            // period, logs a tab event and rebuilds the adapter onto its last page.
            periodTabs.getTabAt(savedInstanceState.getInt("arg_period_type")).select();
        }

        if(savedInstanceState.containsKey("arg_pager_position")) {
            // Applied last so the tab-triggered rebuild does not move the pager away from the
            // saved page.
            pendingPagerPosition = savedInstanceState.getInt("arg_pager_position");
            if(viewPager != null) {
                viewPager.setCurrentItem(pendingPagerPosition, false);
                pendingPagerPosition = -1;
            }
        }
    }

    /**
     * Both dates are formatted with the context's date pattern in GMT and joined with " - ".
     */
    private void updateTitleForSpan(EnergySpanInfo energySpanInfo) {
        Context context = AppContextHolder.getInstance().getContext();
        String from = DateUtils2.formatDateWithTimeZone(context,
                energySpanInfo.getPeriodStartDate(),
                DateUtils2.getDatePattern(context),
                "GMT"
        );
        String to = DateUtils2.formatDateWithTimeZone(context,
                energySpanInfo.getPeriodEndDate(),
                DateUtils2.getDatePattern(context),
                "GMT"
        );

        dateButton.setText(from + " - " + to);
    }

    private void initEnergySpan(long startTime, long endTime) {
        // A new span gets period 0; an existing one keeps its selected period and only has its
        // limits replaced.
        if(energySpanInfo == null) {
            energySpanInfo = new EnergySpanInfo();

            energySpanInfo.setTimePeriod(0);
            energySpanInfo.setDisplayedTimePeriod(0);
        }

        energySpanInfo.setEnergySpanStartDate(startTime);
        energySpanInfo.setEnergySpanEndDate(endTime);

        // The span's own availability check picks between showing the pager and the no-data view,
        // and noData records the result for saving.
        if(energySpanInfo.isEnergyInfoAvailable()) {
            noData = false;
            noDataText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            setupPager();
        } else {
            noData = true;
            showNoData();
        }
    }

    private void applyEnergySpan(EnergySpanInfo energySpan) {
        energySpanInfo = energySpan;

        // Maps period codes 1, 2 and 3 to tabs 0, 1 and 2; selecting a tab runs onTabSelected, and
        // any other code leaves the tabs unchanged.
        switch (energySpan.getTimePeriod()) {
            case 1:
                periodTabs.getTabAt(0).select();
                break;
            case 2:
                periodTabs.getTabAt(1).select();
                break;
            case 3:
                periodTabs.getTabAt(2).select();
                break;
        }
    }

    private void shareCsvFile(File csvFile) {
        // The exported file is offered under a name built from "EV charging history" in the app's
        // external Downloads directory, through a dialog anchored to the export anchor view.
        String destinationFileName = ChargingHistoryExporter.buildFileName("EV charging history");
        File destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), destinationFileName);
        new ExportDialog(
                this,
                findViewById(IdRes.export_anchor),
                csvFile,
                destinationFile,
                TranslationManager.getInstance().translate("API_SelreRo_Export_Data_Title__MAX_30"),
                0
        ).show();
    }

    private void showNoData() {
        // With no data the header shows today's date in numeric form with year, and the date
        // button and tabs are disabled so no picker or period change can start.
        dateButton.setText(DateUtils.formatDateTime(AppContextHolder.getInstance().getContext(), Calendar.getInstance().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
        dateButton.setEnabled(false);
        periodTabs.setEnabled(false);
        noDataText.setText(TranslationManager.getInstance().translate("API_NO_DATA"));
        noDataText.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
    }

    /**
     * Updates the previous/next caret arrow visibility.
     * Hidden at the edges of the pager range.
     */
    private void updateNavArrows(int position) {
        // Previous arrow
        if (position == 0) {
            // INVISIBLE instead of GONE keeps each arrow's space, so the header does not shift at
            // either end of the pages.
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        // Next arrow
        if (pagerAdapter != null && position == pagerAdapter.getItemCount() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the ChargingHistoryFragment for the current ViewPager position, or null.
     */
    public ChargingHistoryFragment getCurrentFragment() {
        // The fragment comes from the adapter for the current page; null when no adapter exists.
        return pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : null;
    }

    public void refreshYearPicker() {
        // Only an open year dialog is rebuilt, so its height is worked out again for the new
        // orientation.
        if(pickerDialog != null && pickerDialog.isShowing() && pickerDialog.getPeriod() == PeriodDialog.Period.YEAR) {
            pickerDialog.dismiss();
            showYearPickerDialog();
        }
    }

    /**
     * One entry per calendar year from the span start to the span end, both included and oldest
     * first; a span within 2023 to 2025 gives "2023", "2024", "2025".
     */
    public List<String> getYearList() {
        int endYear   = energySpanInfo.getEnergySpanEndDate().get(Calendar.YEAR);
        int startYear = energySpanInfo.getEnergySpanStartDate().get(Calendar.YEAR);

        List<String> years = new ArrayList<>();
        try {
            for (int year = startYear; year <= endYear; year++) {
                years.add(Integer.toString(year));
            }
        } catch (Exception e) {}
        return years;
    }

    @Override
    public void onHistoryReset() {
        // Every page refreshes its data when a fragment reports a reset.
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }

    @Override
    public void setSummaryVisible(boolean visible) {
        // Ignored until the menu exists.
        if (exportMenuItem != null) {
            exportMenuItem.setVisible(visible);
        }
    }

    public void setupPeriodTabs() {
        periodTabs = findViewById(IdRes.period_tabs);
        // Three tabs in a fixed order, week, month, year, which matches the period codes 1, 2 and
        // 3 used in onTabSelected and applyEnergySpan.
        periodTabs.addTab(periodTabs.newTab().setText(TranslationManager.getInstance().translate(
                "API_Dashboard_GraphSelector_LastWeek"
        )));
        periodTabs.addTab(periodTabs.newTab().setText(TranslationManager.getInstance().translate(
                "API_Dashboard_GraphSelector_LastMonth"
        )));
        periodTabs.addTab(periodTabs.newTab().setText(TranslationManager.getInstance().translate(
                "API_Dashboard_GraphSelector_LastYear"
        )));

        // The listener is added after the tabs, so the automatic selection of the first added tab
        // never reaches it while energySpanInfo is still null.
        periodTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        // Each tab sets its period code and sends the same tab event to both
                        // analytics trackers with its period as label.
                        energySpanInfo.setTimePeriod(1);
                        AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History", "Period Tab Pressed")
                                .setLabel("Week").build());
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "Week");
                        analytics.logEvent("EV_History_Period_Tab_Pressed", bundle);
                        break;
                    case 1:
                        energySpanInfo.setTimePeriod(2);
                        AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History", "Period Tab Pressed")
                                .setLabel("Month").build());
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("action", "Month");
                        analytics.logEvent("EV_History_Period_Tab_Pressed", bundle2);
                        break;
                    case 2:
                        energySpanInfo.setTimePeriod(3);
                        AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("EV Charger History", "Period Tab Pressed")
                                .setLabel("Year").build());
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("action", "Year");
                        analytics.logEvent("EV_History_Period_Tab_Pressed", bundle3);
                        break;
                }

                // Before the first pager setup only the period code changes; afterwards the pages
                // are rebuilt for the new period, ending on the last page unless a position is
                // pending.
                if(pagerAdapter != null) {
                    rebuildPagerAdapter();

                    if (pendingPagerPosition >= 0) {
                        viewPager.setCurrentItem(pendingPagerPosition, false);
                        pendingPagerPosition = -1;
                    }

                    // With one page or none there is nowhere to move, so the header is refreshed
                    // by hand and both arrows hidden.
                    if (pagerAdapter.getItemCount() <= 1) {
                        updateHeaderForPage(pagerAdapter.getItemCount() - 1);

                        nextButton.setVisibility(View.INVISIBLE);
                        previousButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rotation keeps the activity, so an open year dialog is rebuilt to resize it.
        refreshYearPicker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the homeowner app package, large tablets follow device rotation and phones are locked
        // to portrait; other packages keep the default.
        boolean isTab = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");
        if(isHomeOwner) {
            // tablets follow the device rotation, phones stay in portrait
            setRequestedOrientation(isTab ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(LayoutRes.activity_ev_charging_history);
        this.analytics = FirebaseAnalytics.getInstance(this);
        solarField = getIntent().getParcelableExtra("solar_field");
        selreRoId = getIntent().getLongExtra("selrero_id",-1);
        is24Hours = getIntent().getBooleanExtra("IS_24_HOURS",true);
        timeSpanStart = getIntent().getLongExtra("time_span",-1);
        // The history range runs from the first session start in the intent to the current time.
        timeSpan = new ChargingHistoryTimeSpan();
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(System.currentTimeMillis());
        timeSpan.setEndDate(endDate.getTimeInMillis());
        timeSpan.setStartDate(timeSpanStart);

        getSupportFragmentManager();

        // The toolbar is inflated before views are bound and tabs are created.
        setupToolbar();
        setupViews();

        // Restore state or initialise a default date range
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            // A fresh start clears all cached history and defaults to the month period; selecting
            // the month tab here fires the tab listener before any adapter exists.
            ChargingHistoryCache.getInstance().clearAll();

            energySpanInfo = new EnergySpanInfo();
            energySpanInfo.setTimePeriod(2);
            energySpanInfo.setDisplayedTimePeriod(2);
            applyEnergySpan(energySpanInfo);
            // The range is set only after the default period is in place, so the first page build
            // already uses month pages.
            if(timeSpan != null && timeSpan.getStartDate() != null && timeSpan.getEndDate() != null) {
                initEnergySpan(timeSpan.getStartDate(),timeSpan.getEndDate());
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Icons are made visible for overflow items when the menu is an AppCompat MenuBuilder.
        getMenuInflater().inflate(MenuRes.ev_charging_history, menu);
        if (menu != null) {
            if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
                ((androidx.appcompat.view.menu.MenuBuilder) menu).setOptionalIconsVisible(true);
            }
            MenuItem exportItem = menu.findItem(IdRes.action_export);
            // Kept for setSummaryVisible; item titles are replaced with translated strings.
            exportMenuItem = exportItem;
            exportItem.setTitle(TranslationManager.getInstance().translate("API_SelreRo_Export_Data_Title__MAX_30"));
            menu.findItem(IdRes.action_expense_report).setTitle(TranslationManager.getInstance().translate("API_SelreRo_Expense_Report_Title__MAX_30"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; export and expense report are handled here, and any
        // other item goes to the superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == IdRes.action_export) {
            requestExportPermissions();
            return true;
        } else if (item.getItemId() == IdRes.action_expense_report) {
            openExpenseReport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the export started by requestExportPermissions once the prompt closes, without
        // reading requestCode or grantResults.
        exportCsv();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when views were never bound; the keys here are those read back in
        // restoreState.
        if(viewPager != null) {
            outState.putInt("arg_pager_position", viewPager.getCurrentItem());
            outState.putInt("arg_period_type", periodTabs.getSelectedTabPosition());
            outState.putString("arg_graph_date", dateButton.getText().toString());
            outState.putBoolean("arg_graph_no_data", noData);

            outState.putParcelable("arg_energy_span", energySpanInfo);
        }
    }

    public void rebuildPagerAdapter() {
        // Builds pages only when the span has data and the tabs exist; otherwise the old adapter,
        // or null, is kept.
        if(energySpanInfo.isEnergyInfoAvailable() && periodTabs != null) {
            TimeZone timeZone;
            // Pages use the site's time zone, or the device default when the site has none.
            if (!TextUtils.isEmpty(solarField.getLocation().getTimeZone())) {
                timeZone = TimeZone.getTimeZone(solarField.getLocation().getTimeZone());
            } else {
                timeZone = TimeZone.getDefault();
            }
            pagerAdapter = new EnergySpanPagerAdapter(this, energySpanInfo, solarField,
                    this, false,
                    selreRoId,
                    is24Hours,
                    timeZone
            );
            viewPager.setAdapter(pagerAdapter);
            // Every rebuild shows the newest page without animation; callers that need another
            // page set it afterwards.
            viewPager.setCurrentItem(pagerAdapter.getItemCount() - 1, false);
        }
    }
}
