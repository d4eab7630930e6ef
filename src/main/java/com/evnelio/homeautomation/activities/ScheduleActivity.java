/*
 * An Android screen for creating or editing one load-device schedule trigger, with weekdays and
 * either a smart mode (a run duration plus a ready-by end time) or a simple mode (a start and an
 * end time). The trigger arrives as the "device_trigger" intent extra, or a default one is built
 * when it is absent. The int fields hours and minutes hold either the duration or the start time,
 * depending on the smart toggle, while endHour and endMinute hold the end time. collectTrigger
 * writes the fields and day buttons back into the same trigger object. Apply, cancel, back and
 * delete hand the result to the calling activity through setResult and finish.
 */
package com.evnelio.homeautomation.activities;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.utils.UiUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import flavor.AppFlavor;

import core.AppContextHolder;
import compat.ContextColors;

import res.ColorRes;
import resources.DialogConstants;
import res.DrawableRes;
import core.FontRes;
import res.IdRes;
import res.LayoutRes;

import app.fonts.FontLoader;

/**
 * The activity is also the checked-change listener for the seven day toggle buttons, so it can
 * recolour them and clear the days error.
 */
public class ScheduleActivity extends HomeAutomationBaseActivity implements OnCheckedChangeListener {

    /**
     * Fragment tags for the two time pickers, used again in onCreate to find a picker that
     * survived recreation and give it a new listener.
     */
    private String TAG_START_TIME_PICKER = "startPicker";
    private String TAG_END_TIME_PICKER = "endPicker";
    /**
     * In smart mode hours and minutes are a duration; in simple mode they are the start time of
     * day. endHour and endMinute are always the end time. position is only passed back to the
     * caller.
     */
    private int hours, endHour, endMinute, minutes, position;
    /**
     * True when an existing trigger is being edited, which shows the delete button and selects the
     * edit analytics event names.
     */
    private Boolean isEditing;
    private Button cancelButton, applyButton, deleteButton, smartInfoButton;
    private TextView smartTitle, durationLabel, readyByLabel, nextDayLabel, errorText, durationText, endTimeText;
    /**
     * Holds one button per weekday, starting from the locale's first day of the week. Each
     * button's tag is the upper-case US English day name.
     */
    private ToggleButton[] dayButtons = new ToggleButton[7];
    private SimpleDateFormat timeFormat;
    private LoadDeviceTrigger trigger;
    private ToggleButton smartToggle;
    private Locale locale;
    private FirebaseAnalytics analytics;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked only when the running package is the homeowner app: portrait
        // on phones, free on large tablets.
        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        isEditing = true;
        locale = LocaleProvider.getInstance().getLocale(this);
        tracker = AnalyticsProvider.getInstance().getTracker();
        analytics = FirebaseAnalytics.getInstance(this);

        // On recreation the trigger comes from the bundle written by onSaveInstanceState. That
        // trigger already reflects the toggle, times and days that were on screen, so the setup
        // below rebuilds the UI from it.
        if (savedInstanceState != null) {
            trigger = (LoadDeviceTrigger) savedInstanceState.getSerializable("device_trigger");
            isEditing = savedInstanceState.getBoolean("is_editing", true);

            // Reattach the listener of a time picker that survived recreation
            Fragment fr = getSupportFragmentManager().findFragmentByTag(TAG_END_TIME_PICKER);

            // The end picker is looked up first, so only one picker gets a listener back if both
            // tags were somehow present.
            if (fr == null) {
                fr = getSupportFragmentManager().findFragmentByTag(TAG_START_TIME_PICKER);
            }

            if (fr != null && fr instanceof TimePickerDialog) {
                TimePickerDialog picker = (TimePickerDialog) fr;
                // These listeners do the same work as the ones in setupTimePickers. They reference
                // durationText, endTimeText and timeFormat, which are not assigned yet. This works
                // because a picker can only call back after onCreate has finished.
                if (picker.getTag().equals(TAG_START_TIME_PICKER)) {
                    picker.setOnTimeSetListener(new OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            hours = hourOfDay;
                            minutes = minute;

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, hours);
                            cal.set(Calendar.MINUTE, minute);
                            durationText.setText(timeFormat.format(cal.getTime()));

                            updateNextDayVisibility();
                        }
                    });
                } else {
                    picker.setOnTimeSetListener(new OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            endHour = hourOfDay;
                            endMinute = minute;

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, endHour);
                            cal.set(Calendar.MINUTE, endMinute);
                            endTimeText.setText(timeFormat.format(cal.getTime()));

                            updateNextDayVisibility();
                        }
                    });
                }
            }

        } else {
            trigger = (LoadDeviceTrigger) getIntent().getSerializableExtra("device_trigger");
        }

        // position defaults to 0 when the caller gives none.
        position = getIntent().getIntExtra("position", 0);

        // A missing trigger means a new schedule. It defaults to smart mode on every day with a
        // one-hour minimum and a 1440-minute maximum duration.
        if (trigger == null) {
            isEditing = false;
            trigger = new LoadDeviceTrigger();

            Calendar cal = Calendar.getInstance();

            // The start is the next whole hour, held at 23 during the 23rd hour. The end is one
            // hour later, wrapping to 0. At 14:20 this gives start 15 and end 16; at 22:10 or
            // 23:10 it gives start 23 and end 0.
            int startHour = cal.get(Calendar.HOUR_OF_DAY) != 23 ? cal.get(Calendar.HOUR_OF_DAY) + 1 : cal.get(Calendar.HOUR_OF_DAY);
            int endHour = startHour != 23 ? startHour + 1 : 0;

            // Times are stored as minutes since midnight, so 15:00 is 900.
            trigger.setStartTime(startHour * 60);
            trigger.setEndTime(endHour * 60);

            trigger.setMinOnDuration(60);
            trigger.setMaxOnDuration(1440);
            trigger.setSmartSaver(true);
            trigger.setEnable(true);
            ArrayList<String> defaultDays = new ArrayList<String>(Arrays.asList(
                    "SUNDAY",
                    "MONDAY",
                    "TUESDAY",
                    "WEDNESDAY",
                    "THURSDAY",
                    "FRIDAY",
                    "SATURDAY"));
            trigger.setScheduledDays(defaultDays);
        }

        setContentView(LayoutRes.activitySchedule);
        setupToolbar();
        // errorText must be assigned before setupDayButtons, because that method calls
        // onCheckedChanged, which clears its error.
        errorText = (TextView) findViewById(IdRes.daysTitle);
        setupDayButtons();

        durationText = (TextView) findViewById(IdRes.durationValue);
        endTimeText = (TextView) findViewById(IdRes.endTimeValue);

        smartToggle = (ToggleButton) findViewById(IdRes.smartToggle);
        smartTitle = (TextView) findViewById(IdRes.smartTitle);
        // Integer division runs before the multiply, so a 1080-pixel screen gives 1080 / 5 * 3 =
        // 648.
        smartTitle.setMaxWidth(UiUtils.getScreenWidth(this) / 5 * 3);
        smartInfoButton = (Button) findViewById(IdRes.smartInfoButton);
        smartInfoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tracker.send(
                        new HitBuilders.EventBuilder("Home Automation", "Smart Info Clicked").build());

                Bundle params = new Bundle();
                analytics.logEvent("HA_Smart_Info_Clicked", params);

                // Tooltip with id 101 under the info button. It closes on a touch inside or
                // outside it, or after 15000 ms, and is at most 300 dp wide.
                Tooltip.make(ScheduleActivity.this, new Tooltip.Builder(101)
                        .anchor(smartInfoButton, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 15000L)
                        .text(TranslationManager.getInstance().translate("API_LoadControl_SmartSaver_Description"))
                        .fitToScreen(true)
                        .maxWidth((int) UiUtils.dpToPx(300.0F, ScheduleActivity.this))
                        .withArrow(true)
                        .withStyleId(DialogConstants.tooltipStyle)
                        .floatingAnimation(null)
                        .build())
                        .show();

            }
        });

        durationLabel = (TextView) findViewById(IdRes.durationLabel);
        readyByLabel = (TextView) findViewById(IdRes.readyByLabel);
        nextDayLabel = (TextView) findViewById(IdRes.nextDayLabel);

        setupTimePickers();

        // The initial mode is applied before the listener is attached. That way setupTimePickers'
        // values for hours and minutes are not converted again at startup.
        updateSmartMode(trigger.getSmartSaver());
        smartToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateSmartMode calls setChecked with the value that is already set, so the
                // listener does not fire again.
                updateSmartMode(isChecked);
                // Switching modes converts the shared hours and minutes. Turning smart on turns
                // the start time into a duration up to the end time. Turning it off turns the
                // duration back into a start time before the end time.
                if (isChecked) {
                    updateDuration();
                } else {
                    updateStartTime();
                }
            }
        });

        cancelButton = (Button) findViewById(IdRes.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel returns only the position, with RESULT_CANCELED.
                Intent intent = new Intent();
                intent.putExtra("position", position);
                ScheduleActivity.this.setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        applyButton = (Button) findViewById(IdRes.applyButton);
        applyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Day validation runs before the connectivity check, so the missing-days error
                // shows even when offline.
                if (!validateDaysSelected()) {
                    return;
                }

                if (UiUtils.checkNoInternet())
                    return;

                // collectTrigger changes the trigger field in place, so t is that same object.
                LoadDeviceTrigger t = collectTrigger();

                String action = "Add Schedule";
                if (isEditing)
                    action = "Edit Schedule";

                tracker.send(
                        new HitBuilders.EventBuilder("Home Automation", action)
                                .setLabel((t.getSmartSaver()) ? "SMART" : "SIMPLE").build());

                Bundle params = new Bundle();
                params.putString("action", (!t.getSmartSaver()) ? "SIMPLE" : "SMART");
                analytics.logEvent((isEditing) ? "HA_Edit_Schedule" : "HA_Add_Schedule", params);

                Intent intent = new Intent();
                intent.putExtra("device_trigger", t);
                intent.putExtra("position", position);
                ScheduleActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });

        deleteButton = (Button) findViewById(IdRes.deleteButton);
        // Delete is offered only when an existing trigger was passed in or restored as editing.
        deleteButton.setVisibility((isEditing) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (UiUtils.checkNoInternet())
                    return;

                // The trigger is collected here only to label the analytics event. The event is
                // logged when the button is pressed, before the user confirms.
                LoadDeviceTrigger t = collectTrigger();

                tracker.send(
                        new HitBuilders.EventBuilder("Home Automation", "Delete Schedule")
                                .setLabel((t.getSmartSaver()) ? "SMART" : "SIMPLE").build());

                Bundle params = new Bundle();
                params.putString("action", (!t.getSmartSaver()) ? "SIMPLE" : "SMART");
                analytics.logEvent("HA_Delete_Schedule", params);

                AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
                builder.setMessage(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Delete_Confirmation"))
                        .setPositiveButton(TranslationManager.getInstance().translate("API_Delete"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.putExtra("device_trigger", trigger);
                                // Deletion uses the custom result code 43 and returns the trigger
                                // without a position extra. The dialog's Cancel button just
                                // dismisses.
                                ScheduleActivity.this.setResult(43, intent);
                                finish();
                            }
                        })
                        .setNegativeButton(TranslationManager.getInstance().translate("API_Cancel"), null);

                builder.create().show();
            }
        });

        setLabels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving calls collectTrigger, so the trigger field itself is updated with the current
        // screen state before it is serialised.
        outState.putSerializable("device_trigger", collectTrigger());
        outState.putBoolean("is_editing", isEditing);
    }

    // Derives the start time from the end time minus the duration
    private void updateStartTime() {
        // Only hour and minute are read back, so subtracting past midnight wraps onto the previous
        // day. For example, end 06:00 minus 8 h 30 min gives a start of 21:30.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.HOUR_OF_DAY, -hours);
        cal.add(Calendar.MINUTE, -minutes);

        hours = cal.get(Calendar.HOUR_OF_DAY);
        minutes = cal.get(Calendar.MINUTE);

        durationText.setText(timeFormat.format(cal.getTime()));
    }

    // Derives the duration from the start and end times, wrapping past midnight
    private void updateDuration() {
        // Both times are set on today's date with seconds and milliseconds cleared, so their
        // difference is a whole number of minutes.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, endHour);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hours);
        start.set(Calendar.MINUTE, minutes);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // An end earlier than the start is moved to the next day. Start 22:00 and end 06:00 give 8
        // h 0 min; equal times give 0 h 0 min.
        if (end.before(start))
            end.add(Calendar.DATE, 1);

        long duration = (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;

        // duration is in seconds. For example, 30600 s gives 30600 / 3600 = 8 hours and (30600 %
        // 3600) / 60 = 30 minutes.
        hours = (int) duration / 3600;
        minutes = ((int) duration % 3600) / 60;

        durationText.setText(TranslationManager.getInstance()
                .format("API_LoadControl_Schedule_Duration_Time", String.valueOf(hours), String.valueOf(minutes))
                .toUpperCase());
    }

    /**
     * Returns true if at least one day button is checked. Otherwise it puts the error on the days
     * title view; checking any day clears that error in onCheckedChanged.
     */
    private boolean validateDaysSelected() {
        boolean daySelected = false;

        for (ToggleButton button : dayButtons) {
            if (button.isChecked()) {
                daySelected = true;
                break;
            }
        }

        if (!daySelected) {
            errorText.setError(TranslationManager.getInstance().translate("API_LoadControl_Schedule_No_Days_Selected"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inflates a toolbar layout picked by package into the stub, then uses it as the action bar
     * with an up arrow and no default title.
     */
    private void setupToolbar() {
        boolean isHOTheme = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

        ViewStub stub = (ViewStub) findViewById(IdRes.toolbarStub);

        if (!isHOTheme) {
            stub.setLayoutResource(LayoutRes.toolbarDefault);
        } else {
            stub.setLayoutResource(LayoutRes.toolbarHomeowner);
            // Only the homeowner layout also changes the status bar colour.
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.statusBar));
        }
        stub.inflate();

        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        String deviceName = getIntent().getStringExtra("device name");

        // With no "device name" extra the title stays null, and the translated word is not
        // appended.
        if (deviceName != null)
            deviceName += " " + TranslationManager.getInstance().translate("API_LoadControl_Schedule_Schedule");

        // Unless the flavor is viebrockhaus, the toolbar shows the device title. That flavor
        // instead gets a logo and an empty title.
        if (toolbar != null && !AppFlavor.flavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            TextView subTitle = (TextView) toolbar.findViewById(IdRes.toolbarTitle);

            // Only the application named myEvneLioApplication shows the name in the custom title
            // view. Other applications use the action bar title.
            if (subTitle != null && "myEvneLioApplication".equalsIgnoreCase(AppContextHolder.getInstance().getApplicationName())) {
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(deviceName);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(deviceName);
            }
        } else {
            getSupportActionBar().setLogo(DrawableRes.toolbarIcon);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Fills static texts from translation keys. It must run after the buttons and nextDayLabel
     * have been found.
     */
    private void setLabels() {
        ((TextView) findViewById(IdRes.hoursTitle)).setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Hours_Title"));

        ((TextView) findViewById(IdRes.daysTitle)).setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Days_Title"));

        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        deleteButton.setText(TranslationManager.getInstance().translate("API_Delete"));
        applyButton.setText(TranslationManager.getInstance().translate("API_Apply"));

        nextDayLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_End_Time_Next_Day"));
    }

    /**
     * Compares the value in hours and minutes with the end time, both in minutes. In simple mode,
     * a start of 23:00 (1380) against an end of 01:00 (60) shows the label. Equal values show it
     * too. In smart mode, a duration of 8 h (480) against an end of 06:00 (360) shows it.
     */
    private void updateNextDayVisibility() {
        int durationInMinutes = hours * 60 + minutes;
        int endTimeInMinutes = endHour * 60 + endMinute;

        if (durationInMinutes >= endTimeInMinutes) {
            nextDayLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
            nextDayLabel.setVisibility(View.INVISIBLE);
        }
    }

    private void setupDayButtons() {
        // The calendar is moved to the locale's first weekday, so the button order follows the
        // locale. For example, it starts on Sunday for US English and on Monday for many European
        // locales.
        Calendar cal = Calendar.getInstance(locale);
        SimpleDateFormat shortFmt = new SimpleDateFormat("EEE", locale);
        // Full day names are formatted in US English so they match stored values such as "MONDAY"
        // whatever the display language.
        SimpleDateFormat fullFmt = new SimpleDateFormat("EEEE", Locale.US);

        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        dayButtons[0] = (ToggleButton) findViewById(IdRes.firstDayButton);
        dayButtons[1] = (ToggleButton) findViewById(IdRes.secondDayButton);
        dayButtons[2] = (ToggleButton) findViewById(IdRes.thirdDayButton);
        dayButtons[3] = (ToggleButton) findViewById(IdRes.fourthDayButton);
        dayButtons[4] = (ToggleButton) findViewById(IdRes.fifthDayButton);
        dayButtons[5] = (ToggleButton) findViewById(IdRes.sixthDayButton);
        dayButtons[6] = (ToggleButton) findViewById(IdRes.seventhDayButton);

        for (ToggleButton button : dayButtons) {

            String day = shortFmt.format(cal.getTime()).toUpperCase();
            button.setTypeface(FontLoader.getFont(this, FontRes.dayButtonFont));
            button.setTextOff(day);
            button.setTextOn(day);
            // The checked state is set before the listener is attached. onCheckedChanged is then
            // called directly to apply the colour without going through the listener.
            button.setChecked(trigger.getScheduledDays().contains(fullFmt.format(cal.getTime()).toUpperCase(Locale.US)));
            onCheckedChanged(button, button.isChecked());
            button.setOnCheckedChangeListener(this);
            button.setTag(fullFmt.format(cal.getTime()).toUpperCase(Locale.US));

            // Adding to DAY_OF_WEEK moves the date forward one day, so seven steps cover the week
            // once.
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    /**
     * Sets the toggle and relabels the two time fields. Smart mode shows "Duration" and "Ready
     * By"; simple mode shows "Start Time" and "End Time" over the same views.
     */
    private void updateSmartMode(Boolean isSmart) {
        smartToggle.setChecked(isSmart);
        if (isSmart) {
            smartTitle.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Smart_On"));
            smartTitle.setTextColor(getResources().getColor(ColorRes.textDefault));
            durationLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Duration"));
            readyByLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Ready_By"));
        } else {
            smartTitle.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Turn_Smart_Off"));
            smartTitle.setTextColor(getResources().getColor(ColorRes.smartOffText));
            durationLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Start_Time"));
            readyByLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_End_Time"));
        }
    }

    /**
     * Loads the shared time fields from the trigger and wires the two value views to their
     * pickers. timeFormat is created here, so no time can be formatted before this runs.
     */
    private void setupTimePickers() {
        final Calendar calendar = Calendar.getInstance();

        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            timeFormat = new SimpleDateFormat("HH:mm", locale);
        } else {
            timeFormat = new SimpleDateFormat("hh:mm aa", locale);
        }

        // In smart mode the duration comes from minOnDuration, so 90 gives 1 h 30 min. In simple
        // mode the start comes from startTime, so 1290 gives 21:30.
        if (trigger.getSmartSaver()) {
            hours = trigger.getMinOnDuration() / 60;
            minutes = trigger.getMinOnDuration() % 60;
            durationText.setText(TranslationManager.getInstance()
                    .format("API_LoadControl_Schedule_Duration_Time", String.valueOf(hours), String.valueOf(minutes))
                    .toUpperCase());
        } else {
            hours = trigger.getStartTime() / 60;
            minutes = trigger.getStartTime() % 60;
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            durationText.setText(timeFormat.format(calendar.getTime()));
        }
        durationText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is checked at click time. Smart mode opens DurationPickerActivity,
                // whose answer arrives in onActivityResult. Simple mode opens a start-time dialog.
                if (smartToggle.isChecked()) {
                    Intent intent = new Intent(ScheduleActivity.this, DurationPickerActivity.class);
                    intent.putExtra("Hour", hours);
                    intent.putExtra("Minute", minutes);
                    startActivityForResult(intent, 0);
                } else {
                    // Launch Time Picker Dialog
                    final Calendar c = Calendar.getInstance();
                    final TimePickerDialog dialog = TimePickerDialog.newInstance(new OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            hours = hourOfDay;
                            minutes = minute;

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, hours);
                            cal.set(Calendar.MINUTE, minute);
                            durationText.setText(timeFormat.format(cal.getTime()));

                            updateNextDayVisibility();
                        }
                    }, hours, minutes, DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext()));
                    dialog.setTitle(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Set_Start_Time_Title"));
                    dialog.show(ScheduleActivity.this.getSupportFragmentManager(), TAG_START_TIME_PICKER);
                }
            }
        });

        // The end time is decoded the same way in both modes, so 360 becomes 06:00.
        endHour = trigger.getEndTime() / 60;
        endMinute = trigger.getEndTime() % 60;
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        endTimeText.setText(timeFormat.format(calendar.getTime()));
        endTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch Time Picker Dialog
                final Calendar c = Calendar.getInstance();
                final TimePickerDialog dialog = TimePickerDialog.newInstance(new OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        endHour = hourOfDay;
                        endMinute = minute;

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, endHour);
                        cal.set(Calendar.MINUTE, endMinute);
                        endTimeText.setText(timeFormat.format(cal.getTime()));

                        updateNextDayVisibility();
                    }

                }, endHour, endMinute, DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext()));
                dialog.setTitle(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Set_End_Time_Title"));
                dialog.show(ScheduleActivity.this.getSupportFragmentManager(), TAG_END_TIME_PICKER);
            }
        });

        // Sets the next-day label for the initial values. The label is also refreshed from each
        // picker callback.
        updateNextDayVisibility();
    }

    /**
     * Copies the screen state into the trigger field and returns it. Smart mode sets both the
     * minimum and maximum duration to the chosen duration and clears the start time. Simple mode
     * sets the start time and clears both durations.
     */
    private LoadDeviceTrigger collectTrigger() {
        trigger.setSmartSaver(smartToggle.isChecked());

        trigger.setEndTime(endHour * 60 + endMinute);

        if (smartToggle.isChecked()) {
            trigger.setMinOnDuration(hours * 60 + minutes);
            trigger.setMaxOnDuration(hours * 60 + minutes);
            trigger.setStartTime(null);
        } else {
            trigger.setStartTime(hours * 60 + minutes);
            trigger.setMinOnDuration(null);
            trigger.setMaxOnDuration(null);
        }

        // Days are collected from the button tags in on-screen order. With no day checked the list
        // is empty.
        ArrayList<String> days = new ArrayList<>();
        for (ToggleButton button : dayButtons) {
            if (button.isChecked()) {
                days.add((String) button.getTag());
            }
        }
        trigger.setScheduledDays(days);

        return trigger;
    }

    /**
     * Back and the toolbar up arrow both end the screen as a cancel carrying the position.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        ScheduleActivity.this.setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            // Checking any day clears the "no days selected" error on the days title.
            errorText.setError(null);
            button.setTextColor(getResources().getColor(ColorRes.dayChecked));
        } else {
            button.setTextColor(getResources().getColor(ColorRes.textDefault));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow is routed to onBackPressed so it returns the same cancel result.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the duration picker is started for a result, so requestCode is not checked. Missing
        // extras fall back to 0 hours and 0 minutes.
        if (resultCode == RESULT_OK) {
            hours = intent.getIntExtra("Hour", 0);
            minutes = intent.getIntExtra("Minute", 0);

            durationText.setText(TranslationManager.getInstance()
                    .format("API_LoadControl_Schedule_Duration_Time", String.valueOf(hours), String.valueOf(minutes))
                    .toUpperCase());
        }
    }
}
