/*
 * Shows one saved load schedule as a row: an enable toggle, an icon, seven weekday labels and a
 * time summary, all held in a layout inflated into this view. The constructor builds the widgets
 * once, and bind() fills them from a LoadDeviceTrigger. bind() must run before the toggle can be
 * tapped, because the toggle handler reads the bound schedule's id. Taps on the toggle report the
 * new state to the state listener and log it to both analytics services. Taps on the other areas
 * and the edit button all go to the edit listener.
 */
package app.loadcontrol.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.LoadDeviceTrigger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import compat.ContextColors;

import core.AppContextHolder;

import res.ColorRes;
import core.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

/**
 * Layout to display an existing schedule
 * Includes an external edit button
 */
public class LoadScheduleView extends LinearLayout implements View.OnClickListener {

    private Locale locale;
    private TextView summaryText;
    private LinearLayout scheduleViewLayout;
    private LoadDeviceTrigger schedule;
    private ToggleButton toggleButton;
    /**
     * Filled by updateDayLabels; index 0 is the locale's first day of the week, not always Sunday.
     */
    private TextView[] dayLabels = new TextView[7];
    private LinearLayout toggleContainer;
    private OnClickListener editClickListener;
    private ScheduleStateListener stateListener;
    private SimpleDateFormat timeFormat;
    private ImageView iconView;
    private FirebaseAnalytics analytics;
    private ImageButton editButton;
    /**
     * Read from the first label once, so labels recolored for a scheduled day can be reset when
     * the view is bound to a different schedule.
     */
    private ColorStateList defaultDayTextColors;

    public LoadScheduleView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        analytics = FirebaseAnalytics.getInstance(getContext());
        // Inflating with this view as root and attaching returns the root, so scheduleViewLayout
        // is this LinearLayout itself.
        scheduleViewLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(LayoutRes.load_schedule_view, this);

        toggleContainer = scheduleViewLayout.findViewById(IdRes.toggle_container);
        // The toggle has its own listener, so taps on the switch are handled there and do not
        // count as edit clicks.
        toggleContainer.setOnClickListener(this);
        scheduleViewLayout.findViewById(IdRes.schedule_info).setOnClickListener(this);
        scheduleViewLayout.findViewById(IdRes.schedule_details).setOnClickListener(this);

        editButton = scheduleViewLayout.findViewById(IdRes.edit_button);
        editButton.setOnClickListener(this);

        toggleButton = new ToggleButton(getContext());
        // Dimension values are cut to whole pixels by the int cast.
        LayoutParams params = new LayoutParams((int) getResources().getDimension(DimenRes.toggle_width), (int) getResources().getDimension(DimenRes.toggle_height));
        toggleButton.setLayoutParams(params);
        // Empty on and off texts leave only the background drawable to show the state.
        toggleButton.setTextOff("");
        toggleButton.setTextOn("");
        toggleButton.setBackground(ContextColors.getDrawable(getContext(), DrawableRes.toggle_background));
        toggleButton.setGravity(Gravity.CENTER_VERTICAL);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dims the details to 30% opacity while disabled, the same rule bind applies.
                scheduleViewLayout.findViewById(IdRes.schedule_info).setAlpha(toggleButton.isChecked() ? 1 : 0.3f);
                scheduleViewLayout.findViewById(IdRes.schedule_details).setAlpha(toggleButton.isChecked() ? 1 : 0.3f);
                if (stateListener != null) {
                    stateListener.onStateChanged(schedule.getId(), toggleButton.isChecked());
                }

                //Tag Event
                AnalyticsProvider.getInstance().getTracker().send(new HitBuilders.EventBuilder("Home Automation", "Change Schedule State")  //Category, Action
                        .setLabel(toggleButton.isChecked() ? "ENABLE" : "DISABLE").build());

                //Firebase - Event
                Bundle bundle = new Bundle();
                bundle.putString("action", toggleButton.isChecked() ? "ENABLE" : "DISABLE");
                analytics.logEvent("HA_Change_Schedule_State", bundle);

            }
        });

        toggleContainer.addView(toggleButton);
        iconView = scheduleViewLayout.findViewById(IdRes.schedule_icon);
        // The locale is read once here, so day names and times use it for the life of this view.
        locale = LocaleProvider.getInstance().getLocale(getContext());
        summaryText = scheduleViewLayout.findViewById(IdRes.schedule_time_text);
    }

    private void updateDayLabels() {
        Calendar calendar = Calendar.getInstance(locale);
        // Short day names in the display locale are what the user sees.
        SimpleDateFormat mediumDateFormat = new SimpleDateFormat("EEE", locale);
        // Full US-English names are used only to match entries in getScheduledDays, compared in
        // uppercase, e.g. "MONDAY".
        SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE", Locale.US);
        // Starts at the locale's first weekday, so a US locale gives SUN to SAT across the labels.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        dayLabels[0] = findViewById(IdRes.day_label_1);
        dayLabels[1] = findViewById(IdRes.day_label_2);
        dayLabels[2] = findViewById(IdRes.day_label_3);
        dayLabels[3] = findViewById(IdRes.day_label_4);
        dayLabels[4] = findViewById(IdRes.day_label_5);
        dayLabels[5] = findViewById(IdRes.day_label_6);
        dayLabels[6] = findViewById(IdRes.day_label_7);

        if (defaultDayTextColors == null) {
            defaultDayTextColors = dayLabels[0].getTextColors();
        }

        for (TextView dayLabel : dayLabels) {
            dayLabel.setText(mediumDateFormat.format(calendar.getTime()).toUpperCase());
            if (schedule.getScheduledDays().contains(longDateFormat.format(calendar.getTime()).toUpperCase(Locale.US))) {
                dayLabel.setTextColor(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.scheduled_day_text));
                dayLabel.setTypeface(null, Typeface.BOLD);
            } else {
                dayLabel.setTextColor(defaultDayTextColors);
                dayLabel.setTypeface(null, Typeface.NORMAL);
            }
            // Adding one day past the last weekday rolls into the next week, so seven steps cover
            // each day once.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    private void updateTimeText() {
        // Follows the device's 12/24-hour setting, e.g. 13:05 shows as "13:05" or "01:05 PM".
        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            timeFormat = new SimpleDateFormat("HH:mm", locale);
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a", locale);
        }

        // Only hour and minute are set on this calendar; the date part does not reach the output.
        Calendar calendar = Calendar.getInstance();
        int ontimeHour;
        int ontimeMin;

        if (schedule.getSmartSaver()) { //Smart Saver Text
            // Minimum on-duration in minutes is split into hours and minutes, e.g. 90 gives 1 and
            // 30.
            ontimeHour = schedule.getMinOnDuration() / 60;
            ontimeMin = schedule.getMinOnDuration() % 60;

            // End time counts minutes from midnight, e.g. 1350 gives 22:30.
            int hour = (schedule.getEndTime()) / 60;
            int minute = (schedule.getEndTime()) % 60;

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            summaryText.setText(
                    TranslationManager.getInstance().format("API_LoadControl_Schedule_Smart_Saver_Time_Description",
                            Integer.toString(ontimeHour),
                            Integer.toString(ontimeMin),
                            timeFormat.format(calendar.getTime()),
                            timeFormat.format(calendar.getTime()))
            );
        } else { //Regular Text

            // Start time uses the same minutes-from-midnight encoding as the end time.
            int hour = (schedule.getStartTime()) / 60;
            int minute = (schedule.getStartTime()) % 60;

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            //Set the start text
            summaryText.setText(timeFormat.format(calendar.getTime()) + " - ");

            int hourEnd = (schedule.getEndTime()) / 60;
            int minuteEnd = (schedule.getEndTime()) % 60;

            calendar.set(Calendar.HOUR_OF_DAY, hourEnd);
            calendar.set(Calendar.MINUTE, minuteEnd);

            //Append the end text
            summaryText.setText(summaryText.getText() + timeFormat.format(calendar.getTime()));
        }
    }

    public void bind(LoadDeviceTrigger schedule, String type, boolean hideEnableSwitch) {
        this.schedule = schedule;
        // setChecked does not fire the OnClickListener, so binding neither notifies stateListener
        // nor logs analytics.
        toggleButton.setChecked(schedule.getEnable());

        // GONE also frees the switch's space, so the row lays out without it.
        toggleContainer.setVisibility(hideEnableSwitch ? View.GONE : View.VISIBLE);

        scheduleViewLayout.findViewById(IdRes.schedule_info).setAlpha(toggleButton.isChecked() ? 1 : 0.3f);
        scheduleViewLayout.findViewById(IdRes.schedule_details).setAlpha(toggleButton.isChecked() ? 1 : 0.3f);
        iconView.setImageResource(schedule.getSmartSaver() ? DrawableRes.ic_smart_saver : DrawableRes.ic_schedule);

        // These helpers read this.schedule, so they must run after it is assigned above.
        updateDayLabels();
        updateTimeText();
    }

    public LoadDeviceTrigger getSchedule() {
        return this.schedule;
    }

    /**
     * Because of how the layout was inflated, this returns this view.
     */
    public View getScheduleViewLayout() {
        return scheduleViewLayout;
    }

    public ToggleButton getToggleButtonView() {
        return toggleButton;
    }

    @Override
    public void onClick(View view) {
        if (editClickListener != null) {
            // The listener receives this whole view rather than the tapped child, so it can call
            // getSchedule to find which schedule to edit.
            editClickListener.onClick(LoadScheduleView.this);
        }
    }


    public interface ScheduleStateListener {
        void onStateChanged(int scheduleId, Boolean enable);
    }

    public void setOnEditClickedListener(OnClickListener onEditClickedListener) {
        this.editClickListener = onEditClickedListener;
    }

    public void setOnScheduleStateChangedListener(ScheduleStateListener scheduleStateListener) {
        this.stateListener = scheduleStateListener;
    }
}
