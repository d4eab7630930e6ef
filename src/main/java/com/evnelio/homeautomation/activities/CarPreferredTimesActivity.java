/*
 * Edits one charging-schedule trigger for an EV charger (start time, end time, enable switch and
 * weekdays) and hands the result back to the screen that launched it. onCreate reads the charger
 * and the trigger's index from the launching intent, seeds the four time fields from the stored
 * trigger, lets saved instance state override them, and only then calls initViews to build the
 * screen. The time pickers and day toggles write into shared fields and keep Save greyed out while
 * an edited trigger still equals the stored one, and refreshTimeAndDays redraws the times after
 * every change. Save packs everything into a new trigger and returns it with RESULT_OK, while
 * Cancel also returns RESULT_OK but sets a CANCEL flag that the caller must check.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.views.TextToggleView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;
import compat.ContextColors;
import resources.DialogConstants;
import resources.R;

public class CarPreferredTimesActivity extends HomeAutomationBaseActivity {

    /**
     * The default window runs from 23:00 to 07:00 and applies only to a new trigger; onCreate
     * overwrites these from the stored trigger or from saved state. Hours hold 0–23 and minutes
     * 0–59, the same ranges TimePickerDialog reports.
     */
    private int startHour = 23;
    private int startMinute = 0;
    private int endHour = 7;
    private int endMinute = 0;
    /**
     * Fetched in the constructor, before onCreate, and used only for the schedule-change events
     * sent on save.
     */
    private Tracker tracker;

    private TextView titleView;
    private ToggleButton enableToggle;
    private TextView startTimeLabel;
    private EditText startTimeEdit;
    private TextView endTimeLabel;
    private TextToggleView firstDayToggle;
    private TextToggleView secondDayToggle;
    private TextToggleView thirdDayToggle;
    private TextToggleView fourthDayToggle;
    private TextToggleView fifthDayToggle;
    private TextToggleView sixthDayToggle;
    private TextToggleView seventhDayToggle;
    private EditText endTimeEdit;
    private TextView nextDayLabel;
    /**
     * initViews rebuilds this list in on-screen row order. The stored-day comparisons, the
     * first-day check and the scheduled days written on save all walk it in that order.
     */
    private List<TextToggleView> dayToggles = new ArrayList<TextToggleView>();
    /**
     * existingTrigger is the stored trigger at position, or null when a new one is being created;
     * null turns off every Save-gating comparison. modifiedTrigger is built only when Save
     * succeeds.
     */
    private LoadDeviceTrigger existingTrigger, modifiedTrigger;
    /**
     * Index into the charger's device triggers. It is -1 when the intent carries no POSITION,
     * which means a new trigger, and it is returned unchanged to the caller.
     */
    private int position = 0;
    private FirebaseAnalytics analytics;
    private Locale locale;
    private LinearLayout warningLayout;
    private Button saveButton;
    private ImageButton cancelButton;
    private SelreRo selreRo;
    private LinearLayout dayContainer;
    /**
     * Guards the one-time initial day selection in refreshTimeAndDays, so later redraws never
     * re-check days the user has cleared.
     */
    private boolean daysApplied;
    /**
     * Read once in onCreate from the device setting; it controls both the text in the time fields
     * and the mode of each picker dialog.
     */
    private boolean is24HourFormat;

    public CarPreferredTimesActivity() {
        tracker = AnalyticsProvider.getInstance().getTracker();
    }

    /**
     * Returns true when every toggle's checked state equals whether its tag appears in the stored
     * days. A null stored list counts as no days, so any checked toggle gives false. Callers must
     * ensure existingTrigger is non-null.
     */
    private boolean storedDaysMatch() {
        for (TextToggleView toggle : dayToggles) {
            boolean stored = existingTrigger.getScheduledDays() != null && existingTrigger.getScheduledDays().contains(toggle.getTag());
            if (toggle.isChecked() != stored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one toggle is checked; an empty list or all-unchecked toggles give
     * false.
     */
    private boolean hasSelectedDay() {
        for (TextToggleView toggle : dayToggles) {
            if (toggle.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses reflection to reach private fields by name: the dialog's mTimePicker, then that view's
     * mDelegate, then the delegate's hour, minute and separator text views, which are set to 60dp.
     * If any field is not found, the later steps are skipped and the dialog keeps its default
     * sizes. Only IllegalAccessException is caught. Both time listeners call this before show().
     */
    private void enlargeTimePickerText(TimePickerDialog tpd) {
        Field[] pickerFields = tpd.getClass().getDeclaredFields();
        Object timePicker = null;
        Object delegate = null;
        //get the time picker view from the time picker dialog
        for (Field field : pickerFields) {
            if (field.getName().equals("mTimePicker")) {
                field.setAccessible(true);
                try {
                    timePicker = field.get(tpd);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        //get the delegate from the time picker view
        if (timePicker != null)
            for (Field field : timePicker.getClass().getDeclaredFields()) {
                if (field.getName().equals("mDelegate")) {
                    field.setAccessible(true);
                    try {
                        delegate = field.get(timePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

        if (delegate != null) {
            //enlarge the hour, minute and separator text
            for (Field field : delegate.getClass().getDeclaredFields()) {
                if (field.getName().equals("mHourView") || field.getName().equals("mMinuteView") || field.getName().equals("mSeparatorView")) {
                    field.setAccessible(true);
                    try {
                        TextView timeTextView = (TextView) field.get(delegate);
                        // Using DIP units makes the 60-unit size scale with screen density.
                        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Chooses the toolbar layout for the stub by the running app's package name; the home-owner
     * build also gets its own status-bar colour. The stub has to be inflated before the toolbar
     * and title views can be found. When an existing trigger is being edited, Save starts disabled
     * and is enabled only once something differs, while a new trigger starts with Save enabled.
     */
    private void setupToolbar() {
        boolean isHomeOwnerApp = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub tb = (ViewStub) findViewById(R.id.viewstub);
        if (isHomeOwnerApp) {
            tb.setLayoutResource(R.layout.generic_toolbar_small_bkg);
            getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.sea_green_two));
        } else {
            tb.setLayoutResource(R.layout.mobile_generic_toolbar_small_blue_bkg);
        }
        // Inflating replaces the stub in the hierarchy, so R.id.toolbar and R.id.name only resolve
        // after this call.
        tb.inflate();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(TranslationManager.getInstance().getString("API_SelreRo_Schedule"));
        titleView = (TextView) findViewById(R.id.name);
        titleView.setText(TranslationManager.getInstance().getString("API_SelreRo_Schedule"));

        saveButton = (Button) findViewById(R.id.save_button);
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        if (existingTrigger != null) {
            saveButton.setEnabled(false);
            saveButton.setAlpha(.2f);
        }

    }

    /**
     * Finds the views, sets the translated labels and wires every listener. It must run after
     * onCreate has set existingTrigger, locale and the time fields, because it reads them and ends
     * by calling refreshTimeAndDays.
     */
    private void initViews() {
        setupToolbar();
        TextView warningLabel = (TextView) findViewById(R.id.warning_label);
        enableToggle = (ToggleButton) findViewById(R.id.enable_toggle);

        startTimeLabel = (TextView) findViewById(R.id.start_time_label);
        startTimeEdit = (EditText) findViewById(R.id.start_time_edit);

        endTimeLabel = (TextView) findViewById(R.id.end_time_label);
        endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
        nextDayLabel = (TextView) findViewById(R.id.next_day_label);

        firstDayToggle = (TextToggleView) findViewById(R.id.label_sunday);
        secondDayToggle = (TextToggleView) findViewById(R.id.label_monday);
        thirdDayToggle = (TextToggleView) findViewById(R.id.label_tuesday);
        fourthDayToggle = (TextToggleView) findViewById(R.id.label_wednesday);
        fifthDayToggle = (TextToggleView) findViewById(R.id.label_thursday);
        sixthDayToggle = (TextToggleView) findViewById(R.id.label_friday);
        seventhDayToggle = (TextToggleView) findViewById(R.id.label_saturday);

        // Both the day labels and the tags follow the locale's first day of the week. A
        // Monday-first locale starts the row on Monday; any other first day gets the Sunday-first
        // order. The tags are the day strings written to and matched against
        // getScheduledDays(), so they must stay in upper-case English whatever the display
        // language is.
        Calendar cal = Calendar.getInstance(this.locale);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", this.locale);
        int day = cal.getFirstDayOfWeek();
        // Moves the calendar to the locale's first weekday, which is Monday in the Monday branch.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        if (day == Calendar.MONDAY) {
            firstDayToggle.setTag("MONDAY");
            secondDayToggle.setTag("TUESDAY");
            thirdDayToggle.setTag("WEDNESDAY");
            fourthDayToggle.setTag("THURSDAY");
            fifthDayToggle.setTag("FRIDAY");
            sixthDayToggle.setTag("SATURDAY");
            seventhDayToggle.setTag("SUNDAY");
        } else {
            // Any non-Monday first day is forced to Sunday. A Saturday-first locale therefore
            // still gets labels that start on Sunday, matching the Sunday-first tags below.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            firstDayToggle.setTag("SUNDAY");
            secondDayToggle.setTag("MONDAY");
            thirdDayToggle.setTag("TUESDAY");
            fourthDayToggle.setTag("WEDNESDAY");
            fifthDayToggle.setTag("THURSDAY");
            sixthDayToggle.setTag("FRIDAY");
            seventhDayToggle.setTag("SATURDAY");
        }
        // Replaces the field's initial empty list. The order added here is the row order the label
        // loop relies on.
        dayToggles = new ArrayList<TextToggleView>();
        dayToggles.add(firstDayToggle);
        dayToggles.add(secondDayToggle);
        dayToggles.add(thirdDayToggle);
        dayToggles.add(fourthDayToggle);
        dayToggles.add(fifthDayToggle);
        dayToggles.add(sixthDayToggle);
        dayToggles.add(seventhDayToggle);

        // The labels are filled from the calendar starting at the row's first day, one day
        // per toggle. The row order of dayToggles must therefore match the tag order set above.
        for (TextToggleView dayToggle : dayToggles) {
            // With an English Sunday-first locale, the first toggle gets "SUN" and the calendar
            // then advances one day, so the seventh gets "SAT".
            dayToggle.setText(dayFormat.format(cal.getTime()).toUpperCase());
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        dayContainer = (LinearLayout) findViewById(R.id.day_container);

        warningLayout = (LinearLayout) findViewById(R.id.warning_layout);
        warningLayout.setVisibility(View.GONE);

        warningLabel.setText(TranslationManager.getInstance().getString("API_SelreRo_Schedule_Body__MAX_150"));
        startTimeLabel.setText(TranslationManager.getInstance().getString("API_LoadControl_Schedule_Start_Time"));
        endTimeLabel.setText(TranslationManager.getInstance().getString("API_LoadControl_Schedule_End_Time"));
        nextDayLabel.setText(TranslationManager.getInstance().getString("API_LoadControl_Schedule_End_Time_Next_Day"));
        // setOnClickListener below makes these views clickable again. Taps still open the pickers,
        // but because the views never take focus, no keyboard appears.
        startTimeEdit.setFocusable(false);
        startTimeEdit.setClickable(false);

        endTimeEdit.setFocusable(false);
        endTimeEdit.setClickable(false);

        startTimeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The Calendar only carries the current start hour and minute into the picker's
                // initial position; its date is not used.
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.set(Calendar.HOUR_OF_DAY, startHour);
                mcurrentTime.set(Calendar.MINUTE, startMinute);
                TimePickerDialog mTimePicker = new TimePickerDialog(CarPreferredTimesActivity.this, DialogConstants.timePickerTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        startHour = selectedHour;
                        startMinute = selectedMinute;
                        // Redraws the field and the next-day label before Save is re-evaluated
                        // against the stored trigger.
                        refreshTimeAndDays();
                        if (existingTrigger != null) {
                            // Splits the stored minutes back into hour and minute, for example
                            // 1380 becomes 23:00. Save is greyed out again when the picked start,
                            // the end and the days all equal the stored ones.
                            if (existingTrigger.getStartTime() / 60 == startHour && existingTrigger.getStartTime() - (existingTrigger.getStartTime() / 60) * 60 == startMinute
                                    && existingTrigger.getEndTime() == endHour * 60 + endMinute && storedDaysMatch()) {
                                saveButton.setEnabled(false);
                                saveButton.setAlpha(.2f);
                            } else {
                                saveButton.setEnabled(true);
                                saveButton.setAlpha(1f);
                            }
                        }
                    }
                }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), is24HourFormat);
                enlargeTimePickerText(mTimePicker);
                mTimePicker.show();

            }
        });
        endTimeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.set(Calendar.HOUR_OF_DAY, endHour);
                mcurrentTime.set(Calendar.MINUTE, endMinute);
                TimePickerDialog mTimePicker = new TimePickerDialog(CarPreferredTimesActivity.this, DialogConstants.timePickerTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The end listener compares only the new end against the stored end to
                        // decide the Save state.
                        endHour = selectedHour;
                        endMinute = selectedMinute;
                        if (existingTrigger != null) {
                            if (existingTrigger.getEndTime() / 60 == endHour && existingTrigger.getEndTime() - (existingTrigger.getEndTime() / 60) * 60 == endMinute) {
                                saveButton.setEnabled(false);
                                saveButton.setAlpha(.2f);
                            } else {
                                saveButton.setEnabled(true);
                                saveButton.setAlpha(1f);
                            }
                        }
                        // Runs after the Save state is set, redrawing the end time and recomputing
                        // the next-day label from the new end.
                        refreshTimeAndDays();
                    }
                }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), is24HourFormat);
                enlargeTimePickerText(mTimePicker);
                mTimePicker.show();

            }
        });
        refreshTimeAndDays();

        if (existingTrigger != null) {
            // A null stored enable flag is shown as off. For a new trigger the toggle keeps its
            // layout default.
            enableToggle.setChecked(existingTrigger.getEnable() == null ? false : existingTrigger.getEnable());
        }
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only switching the toggle on can show the dialog, and only while the
                // "show_schedule_dialog" preference is missing or true.
                if (enableToggle.isChecked()) {
                    final SharedPreferences prefs = getSharedPreferences("scheduleState", Activity.MODE_PRIVATE);
                    if (prefs.getBoolean("show_schedule_dialog", true)) {
                        final Dialog dialog = new Dialog(CarPreferredTimesActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_cant_create_schedule);
                        dialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
                        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
                        TextView body = (TextView) dialog.findViewById(R.id.body_tv);
                        TextView okButton = (TextView) dialog.findViewById(R.id.ok_button);
                        final AppCompatCheckBox dontShowAgain = (AppCompatCheckBox) dialog.findViewById(R.id.dontShowAgain);
                        title.setText(TranslationManager.getInstance().getString("API_SelreRo_Schedule_Conflicting_Alert_Title"));
                        body.setText(TranslationManager.getInstance().getString("API_SelreRo_Schedule_Conflicting_Alert_Body"));
                        okButton.setText(TranslationManager.getInstance().getString("API_Dialog_OK"));
                        dontShowAgain.setText(TranslationManager.getInstance().getString("API_Dialog_Dont_Show_Again"));
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stores the inverse of the checkbox, so ticking "don't show
                                // again" writes false and later enables skip the dialog. commit()
                                // writes synchronously on the UI thread before the dialog closes.
                                editor.putBoolean("show_schedule_dialog", !dontShowAgain.isChecked());
                                editor.commit();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        // For an existing trigger, scans the toggles in row order: the first whose checked state
        // differs from the stored days enables Save and stops the scan. If none differ, the loop
        // ends with Save disabled.
        dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (existingTrigger != null) {
                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                        }
                    }
                }

            }
        });
        // Runs the same stored-day scan, with enableSave cleared for each matching toggle met
        // before any mismatch. The no-days check runs afterwards and overrides the scan: with
        // nothing checked, Save is greyed and a toast is shown. For a new trigger, enableSave
        // stays true, so checking any day re-enables Save; for example, unchecking today's only
        // day greys Save, and checking Monday enables it again.
        firstDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!firstDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the second row position.
        secondDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!secondDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the third row position.
        thirdDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!thirdDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the fourth row position.
        fourthDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!fourthDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the fifth row position.
        fifthDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!fifthDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the sixth row position.
        sixthDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {

                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!sixthDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);

                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        // Same handling as the first-row toggle, applied to the seventh row position.
        seventhDayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enableSave = true;
                if (existingTrigger != null) {
                    for (TextToggleView toggle : dayToggles) {
                        if ((toggle.isChecked() && !existingTrigger.getScheduledDays().contains(toggle.getTag())) || ((!toggle.isChecked() && existingTrigger.getScheduledDays().contains(toggle.getTag())))) {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            break;
                        } else {
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(.2f);
                            enableSave = false;
                        }
                    }
                }
                if (!seventhDayToggle.isChecked() && !hasSelectedDay()) {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.2f);
                    ToastHelper.getInstance().show(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Days_Selected"), Toast.LENGTH_LONG);
                } else if (enableSave) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When start and end are equal, this tap only moves the start one minute later and
                // redraws; for example, 07:00 to 07:00 becomes a start of 07:01. The user must tap
                // Save again to return the trigger.
                if (startHour == endHour && startMinute == endMinute) {
                    // start and end may not be equal: move the start one minute later
                    int totalMinutes = startHour * 60 + startMinute + 1;
                    startHour = totalMinutes / 60;
                    startMinute = totalMinutes - (startHour * 60);
                    refreshTimeAndDays();
                } else {
                    if (existingTrigger != null) {
                        // An edit starts from the stored trigger so that fields this screen does
                        // not touch travel with it; a new trigger starts empty.
                        modifiedTrigger = new LoadDeviceTrigger(existingTrigger);
                    } else {
                        modifiedTrigger = new LoadDeviceTrigger();
                    }
                    // Times are stored as minutes since midnight, so 23:30 is written as 23 * 60 +
                    // 30 = 1410.
                    modifiedTrigger.setStartTime((startHour * 60) + startMinute);
                    modifiedTrigger.setEndTime((endHour * 60) + endMinute);
                    modifiedTrigger.setEnable(enableToggle.isChecked());
                    // Logs to both analytics services, and only when an existing trigger's enable
                    // flag differs from the new one.
                    if (modifiedTrigger.getEnable() != null && (existingTrigger != null && !modifiedTrigger.getEnable().equals(existingTrigger.getEnable()))) {
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("EV Charger", "Schedule Change").setLabel(modifiedTrigger.getEnable() == true ? "Enable" : "Disable").build());
                        Bundle params = new Bundle();
                        params.putString("action", modifiedTrigger.getEnable() == false ? "Disable" : "Enable");
                        analytics.logEvent("EV_Schedule_Change", params);
                    }
                    if (modifiedTrigger != null && (existingTrigger != null && (modifiedTrigger.getStartTime().equals(existingTrigger.getStartTime()) || modifiedTrigger.getEndTime().equals(existingTrigger.getEndTime())))) {
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("EV Charger", "Schedule Change").setLabel("Change Period").build());
                        Bundle params = new Bundle();
                        params.putString("action", "Change Period");
                        analytics.logEvent("EV_Schedule_Change", params);
                    }
                    // The day list is rebuilt from scratch from the checked toggles' tags, in row
                    // order, so unchecked days are dropped.
                    modifiedTrigger.setScheduledDays(new ArrayList<String>());
                    for (TextToggleView toggle : dayToggles) {
                        if (toggle.isChecked()) {
                            modifiedTrigger.getScheduledDays().add((String) toggle.getTag());
                        }

                    }
                    Intent i = new Intent();
                    i.putExtra("arg_ev_charger", selreRo);
                    i.putExtra("schedule_modify", modifiedTrigger);
                    // Tells the caller whether anything changed, using LoadDeviceTrigger.equals.
                    // For a new trigger existingTrigger is null, and equals(null) is false under
                    // the Object contract, so this is true.
                    i.putExtra("shouldSaveChanges", !modifiedTrigger.equals(existingTrigger));
                    i.putExtra("POSITION", position);
                    i.putExtra("CANCEL", false);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
        // Cancel also reports RESULT_OK; the caller distinguishes it only by the CANCEL extra, and
        // no trigger is attached.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("CANCEL", true);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    /**
     * Redraws both times in the user's 12- or 24-hour format and shows whether the end falls on
     * the next day. It also applies the day toggles on its first run only, and it runs after every
     * time change as well as at start.
     */
    private void refreshTimeAndDays() {
        String startTimeValueAppandix;
        String endTimeValueAppandix;
        int startHourValue;
        int endHourValue;
        // The 24-hour text leaves the hour unpadded and pads the minute to two digits, for example
        // 7:05.
        if (is24HourFormat) {
            startHourValue = startHour;
            endHourValue = endHour;
            startTimeEdit.setText(startHourValue + ":" + String.format("%02d", startMinute));
            endTimeEdit.setText(endHourValue + ":" + String.format("%02d", endMinute));

        } else {
            startHourValue = startHour;
            endHourValue = endHour;
            // Hours 0–11 get the AM suffix and 12–23 get PM, both from translated strings.
            if ((startHourValue < 12) && (startHourValue >= 00)) {
                startTimeValueAppandix = TranslationManager.getInstance().getString("API_Am__MAX_10");
            } else {
                startTimeValueAppandix = TranslationManager.getInstance().getString("API_Pm__MAX_10");
            }

            if ((endHourValue < 12) && (endHourValue >= 00)) {
                endTimeValueAppandix = TranslationManager.getInstance().getString("API_Am__MAX_10");
            } else {
                endTimeValueAppandix = TranslationManager.getInstance().getString("API_Pm__MAX_10");
            }
            // Hour 0 shows as 12 and hours above 12 drop by 12, so 0:30 gives "12:30 AM", 12:15
            // gives "12:15 PM" and 23:00 gives "11:00 PM".
            String startHourValueString = String.valueOf(startHourValue == 0 ? 12 : (startHourValue > 12 ? startHourValue - 12 : startHourValue));
            String endHourValueString = String.valueOf(endHourValue == 0 ? 12 : (endHourValue > 12 ? endHourValue - 12 : endHourValue));
            startTimeEdit.setText(startHourValueString + ":" + String.format("%02d", startMinute) + " " + startTimeValueAppandix);
            endTimeEdit.setText(endHourValueString + ":" + String.format("%02d", endMinute) + " " + endTimeValueAppandix);

        }
        // an end time before the start time means the schedule ends on the next day
        nextDayLabel.setVisibility((startHour * 60 + startMinute <= endHour * 60 + endMinute) ? View.INVISIBLE : View.VISIBLE);

        // Every call after the first stops here, so later time changes never touch the day
        // toggles.
        if (daysApplied) {
            return;
        }
        daysApplied = true;

        if (existingTrigger != null) {
            if (existingTrigger.getScheduledDays() != null) {
                // setToggle(true) only turns days on. Every stored day is checked on the first
                // call, and days that are not stored are left as they are.
                for (String day : existingTrigger.getScheduledDays()) {
                    for (TextToggleView toggle : dayToggles) {
                        if (day.equals(toggle.getTag())) {
                            toggle.setToggle(true);
                        }
                    }
                }
            }
        } else {
            // A new trigger starts with today's day checked, using the device's default calendar
            // rather than this screen's locale. This too runs on the first refresh only.
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            String dayToToggle = "";
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    dayToToggle = "SUNDAY";
                    break;
                case Calendar.MONDAY:
                    dayToToggle = "MONDAY";
                    break;
                case Calendar.TUESDAY:
                    dayToToggle = "TUESDAY";
                    break;
                case Calendar.WEDNESDAY:
                    dayToToggle = "WEDNESDAY";
                    break;
                case Calendar.THURSDAY:
                    dayToToggle = "THURSDAY";
                    break;
                case Calendar.FRIDAY:
                    dayToToggle = "FRIDAY";
                    break;
                case Calendar.SATURDAY:
                    dayToToggle = "SATURDAY";
                    break;
            }
            // Matching is done by tag rather than row position, so today is found whichever
            // weekday the locale puts first.
            for (TextToggleView toggle : dayToggles) {
                if (dayToToggle.equals(toggle.getTag())) {
                    toggle.setToggle(true);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // On the home-owner build, phones and smaller tablets are locked to portrait, while large
        // tablets may rotate.
        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwnerApp = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHomeOwnerApp) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.car_preferred_times);

        analytics = FirebaseAnalytics.getInstance(this);
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
        locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());

        selreRo = getIntent().getParcelableExtra("arg_ev_charger");
        // A missing POSITION extra gives -1, which is treated as creating a new trigger.
        position = getIntent().getIntExtra("POSITION", -1);
        if (position != -1) {
            if (selreRo != null && selreRo.getDeviceTriggers() != null && !selreRo.getDeviceTriggers().isEmpty()) {
                // The index is used as received, with no check against the size of the trigger
                // list.
                existingTrigger = selreRo.getDeviceTriggers().get(position);
            } else {
                existingTrigger = null;
            }
        } else {
            existingTrigger = null;
        }
        if (existingTrigger != null) {
            // Splits stored minutes into hour and minute; for example, 1410 gives 23 and 30.
            startHour = existingTrigger.getStartTime() / 60;
            startMinute = existingTrigger.getStartTime() - startHour * 60;
            endHour = existingTrigger.getEndTime() / 60;
            endMinute = existingTrigger.getEndTime() - endHour * 60;
        }
        // After recreation, the saved times and position replace those taken from the stored
        // trigger. The day toggles and enable switch are rebuilt from the stored trigger by
        // initViews.
        if (savedInstanceState != null) {
            startHour = savedInstanceState.getInt("start_time_hour");
            startMinute = savedInstanceState.getInt("start_time_min");
            endHour = savedInstanceState.getInt("end_time_hour");
            endMinute = savedInstanceState.getInt("end_time_min");
            position = savedInstanceState.getInt("POSITION");
        }
        // Runs last, because the views, listeners and first refresh all read the state set above.
        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar's home button goes through onBackPressed, which does nothing.
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is consumed without finishing, so the screen closes only through Save or Cancel and
     * always returns a result.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are exactly the ones onCreate reads back when savedInstanceState is non-null.
        outState.putInt("start_time_hour", startHour);
        outState.putInt("start_time_min", startMinute);
        outState.putInt("end_time_hour", endHour);
        outState.putInt("end_time_min", endMinute);
        outState.putInt("POSITION", position);
    }
}
