/*
 * Edits a weekday schedule for a device through seven toggle buttons, one per day of a week. Days
 * arrive and leave as a list of uppercase US English full day names such as "MONDAY". Each button
 * holds such a name as its tag while showing a short localized label. Apply returns the checked
 * days with RESULT_OK, while back, the toolbar up arrow and Cancel return RESULT_CANCELED. All
 * three results carry the caller's "position". Saved state is read ahead of Intent extras and
 * stores the current checks. An info button logs analytics events and shows a tooltip.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.utils.UiUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.AnalyticsProvider;

import core.AppContextHolder;

import res.ColorRes;
import core.FontRes;
import res.IdRes;
import res.LayoutRes;
import resources.DialogConstants;

import app.fonts.FontLoader;

/**
 * Acts as its own OnCheckedChangeListener, so one handler colors every day button and clears the
 * schedule error.
 */
public class ExcessSolarPowerActivity extends HomeAutomationBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private FirebaseAnalytics firebaseAnalytics;
    private Locale locale;
    private TextView labelView;
    private Button excessInfoButton;
    private Tracker tracker;
    private Button applyButton;
    private Button cancelButton;
    /**
     * Filled in display order, with index 0 being the locale's first day of the week.
     */
    private ToggleButton[] dayButtons;
    private TextView scheduleTitle;
    private String deviceName;
    private int position;
    /**
     * Holds uppercase US English full day names and is never null once onCreate has run.
     */
    private ArrayList<String> scheduledDays;

    public ExcessSolarPowerActivity() {
        super();
        // Seven slots, one per weekday, filled in setupDayButtons().
        dayButtons = new ToggleButton[7];
    }

    private void localizeTexts() {
        ((TextView) findViewById(IdRes.scheduleDaysTitle)).setText(TranslationManager.getInstance().getString("API_LoadControl_Schedule_Days_Title"));
        cancelButton.setText(TranslationManager.getInstance().getString("API_Cancel"));
        applyButton.setText(TranslationManager.getInstance().getString("API_Apply"));
    }

    private void setupDayButtons() {
        // The Calendar and the label format use the screen's locale, while the tag format is fixed
        // to Locale.US so stored values don't depend on the user's language.
        Calendar cal = Calendar.getInstance(locale);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);
        SimpleDateFormat sdfTag = new SimpleDateFormat("EEEE", Locale.US);
        // 7 is Calendar.DAY_OF_WEEK, so the week starts on the locale's first day. With Locale.US
        // that is Sunday, so button 0 shows "SUN" with tag "SUNDAY"; a locale whose week starts on
        // Monday puts Monday first.
        cal.set(7, cal.getFirstDayOfWeek());
        dayButtons[0] = (ToggleButton) findViewById(IdRes.dayToggle1);
        dayButtons[1] = (ToggleButton) findViewById(IdRes.dayToggle2);
        dayButtons[2] = (ToggleButton) findViewById(IdRes.dayToggle3);
        dayButtons[3] = (ToggleButton) findViewById(IdRes.dayToggle4);
        dayButtons[4] = (ToggleButton) findViewById(IdRes.dayToggle5);
        dayButtons[5] = (ToggleButton) findViewById(IdRes.dayToggle6);
        dayButtons[6] = (ToggleButton) findViewById(IdRes.dayToggle7);
        for (ToggleButton b : dayButtons) {
            String str = sdf.format(cal.getTime()).toUpperCase();
            b.setTypeface(FontLoader.getFont(this, FontRes.dayFont));
            b.setTextOff(str);
            b.setTextOn(str);
            // A day is checked when its US name is in scheduledDays, so the incoming list must use
            // the same uppercase full names to match.
            b.setChecked(scheduledDays.contains(sdfTag.format(cal.getTime()).toUpperCase(Locale.US)));
            // Called directly so the initial text color is applied before the listener is
            // attached; a checked day also touches scheduleTitle, which onCreate assigns before
            // this method runs.
            onCheckedChanged(b, b.isChecked());
            b.setOnCheckedChangeListener(this);
            b.setTag(sdfTag.format(cal.getTime()).toUpperCase(Locale.US));
            // Moves to the next day; seven steps cover the week exactly once.
            cal.add(7, 1);
        }
    }

    /**
     * Returns tags in button order, which follows the week from the locale's first day rather than
     * the order of the incoming list; the result is empty when nothing is checked.
     */
    private ArrayList<String> getCheckedDays() {
        ArrayList<String> checkedDays = new ArrayList<>();
        for (ToggleButton b : dayButtons) {
            if (b.isChecked()) {
                checkedDays.add((String) b.getTag());
            }
        }
        return checkedDays;
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("position", position);
        // 0 is RESULT_CANCELED; only the position is returned, not the schedule.
        setResult(0, data);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Checking any day clears an error shown on the schedule title; unchecking leaves it
            // as it is.
            scheduleTitle.setError(null);
            buttonView.setTextColor(getResources().getColor(ColorRes.dayChecked));
            return;
        }
        buttonView.setTextColor(getResources().getColor(ColorRes.dayUnchecked));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isTablet ? -1 : 1);
        }
        locale = LocaleProvider.getInstance().getLocale(this);
        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Saved state wins over the Intent, so a recreated screen keeps the user's unapplied
        // checks.
        if (savedInstanceState != null) {
            deviceName = savedInstanceState.getString("device name");
            position = savedInstanceState.getInt("position", 0);
            scheduledDays = savedInstanceState.getStringArrayList("ARG_SCHEDULED_DAYS");
        } else {
            deviceName = getIntent().getStringExtra("device name");
            position = getIntent().getIntExtra("position", 0);
            scheduledDays = getIntent().getStringArrayListExtra("ARG_SCHEDULED_DAYS");
        }
        if (scheduledDays == null) {
            // A missing list becomes empty, so every day starts unchecked and setupDayButtons
            // always has a list to look days up in.
            scheduledDays = new ArrayList<>();
        }
        setContentView(LayoutRes.activityExcessSolarPower);
        labelView = (TextView) findViewById(IdRes.excessSolarPowerLabel);
        labelView.setText(TranslationManager.getInstance().getString("API_LoadControl_Excess_Solar_Power_Label").toUpperCase());
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        // The up arrow is handled in onOptionsItemSelected, which routes it to onBackPressed().
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (toolbar != null) {
            toolbar.setTitle(deviceName);
        }
        excessInfoButton = (Button) findViewById(IdRes.excessInfoButton);
        excessInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click logs the event to both analytics services before the tooltip is
                // shown.
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Excess Info Clicked").build());
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("HA_Excess_Info_Clicked", bundle);
                // Tooltip 101 sits below the info button and closes on a touch inside or outside
                // it, or after 15000 ms (15 s). Its width is capped at 300 dp, converted to pixels
                // for this screen.
                Tooltip.make(ExcessSolarPowerActivity.this, new Tooltip.Builder(101)
                        .anchor(excessInfoButton, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 15000L)
                        .text(TranslationManager.getInstance().getString("API_LoadControl_Excess_Solar_Power_Tooltip_Text"))
                        .fitToScreen(true)
                        .maxWidth((int) UiUtils.dpToPx(300.0f, ExcessSolarPowerActivity.this))
                        .withArrow(true)
                        .withStyleId(DialogConstants.tooltipStyle).floatingAnimation(null)
                        .build()).show();
            }
        });
        // Assigned before setupDayButtons(), whose direct onCheckedChanged calls use it.
        scheduleTitle = (TextView) findViewById(IdRes.scheduleDaysTitle);
        setupDayButtons();
        cancelButton = (Button) findViewById(IdRes.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("position", position);
                setResult(0, data);
                finish();
            }
        });
        applyButton = (Button) findViewById(IdRes.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when UiUtils.isDoubleClick() returns true.
                if (!UiUtils.isDoubleClick()) {
                    // The checked days replace scheduledDays and are returned with RESULT_OK (-1).
                    scheduledDays = getCheckedDays();
                    Intent data = new Intent();
                    data.putExtra("position", position);
                    data.putStringArrayListExtra("ARG_SCHEDULED_DAYS", scheduledDays);
                    setResult(-1, data);
                    finish();
                }
            }
        });
        localizeTexts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the up arrow goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("device name", deviceName);
        outState.putInt("position", position);
        // Stores the current checks rather than the list received, so a recreated screen restores
        // what the user toggled.
        scheduledDays = getCheckedDays();
        outState.putStringArrayList("ARG_SCHEDULED_DAYS", scheduledDays);
    }
}
