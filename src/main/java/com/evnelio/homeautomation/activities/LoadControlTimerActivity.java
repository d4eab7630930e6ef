/*
 * Presents a dialog-style picker for a load control timer: no timer, 30, 60, 90 or 120 minutes, or
 * a custom hours-and-minutes value. The choice goes back to the calling screen as an activity
 * result. The last choice for each reporter id is kept in shared preferences as a Gson-encoded
 * map. onCreate loads it, and onStart highlights it and, for no timer or a preset, starts a
 * 10-second countdown on that row's progress bar. If the countdown finishes while the screen is
 * visible and no row has been tapped, it clicks the remembered row itself and logs an AUTO event
 * instead of a MANUAL one.
 */
package com.evnelio.homeautomation.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.ui.ViewFonts.TextViewFonts.OpenSansBoldTextView;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.R;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import com.google.gson.reflect.TypeToken;

public class LoadControlTimerActivity extends AppCompatActivity implements View.OnClickListener{

    private OpenSansBoldTextView backButton;
    private OpenSansBoldTextView setTimerButton;
    private OpenSansBoldTextView cancelText;
    private TextView titleText;
    private TextView noTimerLabel, label30, label60, label90 ,label120,customTimerLabel;
    private ImageView noTimerIcon, timer30Icon, timer60Icon, timer90Icon, timer120Icon, customTimerIcon;
    private NumberPicker hourPicker, minutePicker;
    private LinearLayout timerContainer;
    private LinearLayout expandedHeader,expandedFooter;
    private LinearLayout customPickerContainer;
    private LinearLayout noTimerRow, row30,row60,row90,row120,customRow;
    /**
     * Set when the custom row is tapped; a finishing countdown then skips its automatic selection.
     */
    boolean customTimerActive = false;
    /**
     * Set by any row tap and cleared in onCreate; while true, the countdown's onFinish selects
     * nothing.
     */
    boolean selectionInProgress = false;
    private Tracker tracker;
    /**
     * Static, so shared by every instance of this activity; true from onStart until onPause or
     * onStop, and checked before an automatic selection.
     */
    public static boolean isScreenVisible;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Milliseconds left on the countdown. It starts at 10000 and is lowered by each tick. It is
     * reset to 10000 after handled clicks, just before an automatic click and on a stop that is
     * not a configuration change. onClick skips the MANUAL analytics event whenever it finds
     * exactly 10000.
     */
    private Integer progressTimer;
    /**
     * One countdown runs at a time: startProgressTimer cancels the previous one before replacing
     * it, and onPause, onStop and onBackPressed cancel it too.
     */
    public CountDownTimer countDownTimer;
    /**
     * siteId is sent as the analytics value and label, and reporterId keys the saved timer map;
     * both are 0 when the intent extra is absent.
     */
    private Long siteId, reporterId;
    /**
     * Minutes of the current choice, with -1 meaning no timer; restored on start and carried
     * across configuration changes.
     */
    private Integer selectedTimer;
    /**
     * Read from the intent (-1 if absent) and echoed back unchanged in every result intent,
     * whether a choice was made or not.
     */
    private int position;


    /// Start helpers ///
    private Integer getSelectedMinutes() {
        // Hours times 60 plus minutes, e.g. 1 and 35 give 95; the picker ranges cap the result at
        // 23 * 60 + 59 = 1439.
        return (hourPicker.getValue() * 60) + minutePicker.getValue();
    }

    private void initViews() {
        position = getIntent().getIntExtra("position",-1);
        siteId = getIntent().getLongExtra("site_id",0);
        reporterId = getIntent().getLongExtra("reporter_id",0);

        timerContainer = findViewById(R.id.timer_container);

        ViewGroup.LayoutParams params = timerContainer.getLayoutParams();

        // The timer card is the screen width less 200 px in portrait, or less 600 px in landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            params.width = UiUtils.getScreenWidth(this)-200;
        }else{
            params.width = UiUtils.getScreenWidth(this)-600;

        }
        noTimerIcon = findViewById(R.id.no_timer_icon);
        timer30Icon = findViewById(R.id.timer_30_icon);
        timer60Icon = findViewById(R.id.timer_60_icon);
        timer90Icon = findViewById(R.id.timer_90_icon);
        timer120Icon = findViewById(R.id.timer_120_icon);
        customTimerIcon = findViewById(R.id.custom_timer_icon);

        noTimerLabel = findViewById(R.id.no_timer_label);
        label30 = findViewById(R.id.timer_30_label);
        label60 = findViewById(R.id.timer_60_label);
        label90 = findViewById(R.id.timer_90_label);
        label120 = findViewById(R.id.timer_120_label);
        customTimerLabel = findViewById(R.id.custom_timer_label);

        backButton = findViewById(R.id.back_button);
        setTimerButton = findViewById(R.id.set_timer_button);
        setTimerButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        setTimerButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Timer_Set_Timer"));
        cancelText = findViewById(R.id.cancel_text);
        cancelText.setText(TranslationManager.getInstance().translate("API_Cancel"));
        expandedHeader = findViewById(R.id.expanded_header);
        expandedFooter = findViewById(R.id.expanded_footer);
        customPickerContainer = findViewById(R.id.custom_picker_container);
        titleText = findViewById(R.id.title_text);

        noTimerRow = findViewById(R.id.no_timer_row);
        row30 = findViewById(R.id.row_30);
        row60 = findViewById(R.id.row_60);
        row90 = findViewById(R.id.row_90);
        row120 = findViewById(R.id.row_120);
        customRow = findViewById(R.id.custom_row);

        hourPicker = findViewById(R.id.hour_picker);
        // Hours run 0 to 23 and minutes 0 to 59, both wrap around and both are shown with two
        // digits, so 5 reads as 05.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        minutePicker = findViewById(R.id.minute_picker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });


        // Runs last because setLabels writes into the label and title views looked up above.
        setLabels();
    }

    /**
     * Parses the JSON map stored under key "timer;" in the SavedSelectedTimer preferences and
     * takes this reporter's entry. selectedTimer stays -1 when the string is empty, the entry is
     * missing or parsing throws, because the exception is swallowed.
     */
    private void loadSavedTimer() {
        selectedTimer = -1;
        SharedPreferences timerPrefs = getSharedPreferences("SavedSelectedTimer", 0);
        Map<Long, Integer> savedSelectedTimer;
        Gson converter = new Gson();
        String savedTimerJson = timerPrefs.getString("timer" + ";","");

        try {
            if (!TextUtils.isEmpty(savedTimerJson)) {
                savedSelectedTimer = converter.fromJson(savedTimerJson, new TypeToken<Map<Long, Integer>>() {
                }.getType());

                if ((savedSelectedTimer != null || !savedTimerJson.equalsIgnoreCase(""))
                        && savedSelectedTimer.get(reporterId) != null) {
                    selectedTimer = savedSelectedTimer.get(reporterId);
                }
            }
        } catch (Exception e) {
        }

    }


    /**
     * All four preset labels use one format key with the minute count as its argument, so only the
     * number differs between the 30, 60, 90 and 120 rows.
     */
    private void setLabels(){
        titleText.setText(TranslationManager.getInstance().translate("API_LoadControl_Timer_Set_Timer"));
        noTimerLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Timer_No_Timer"));
        label30.setText(TranslationManager.getInstance().format("API_LoadControl_Timer_MINUTES_DURATION",Integer.toString(30)));
        label60.setText(TranslationManager.getInstance().format("API_LoadControl_Timer_MINUTES_DURATION",Integer.toString(60)));
        label90.setText(TranslationManager.getInstance().format("API_LoadControl_Timer_MINUTES_DURATION",Integer.toString(90)));
        label120.setText(TranslationManager.getInstance().format("API_LoadControl_Timer_MINUTES_DURATION",Integer.toString(120)));
        customTimerLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Timer_Custom_Timer"));
    }

    /**
     * Read-modify-write of the shared map: the stored JSON is parsed, only this reporter's entry
     * is replaced, and the whole map is written back with a synchronous commit. Example: a map
     * holding reporter 7 at 60, followed by saveTimer(90) for reporter 8, ends with both entries.
     * A parse or write failure is swallowed and leaves the preference unchanged, though
     * selectedTimer is already updated.
     */
    private synchronized void saveTimer(Integer timer) {
        selectedTimer = timer;
        SharedPreferences timerPrefs = getSharedPreferences("SavedSelectedTimer", 0);
        SharedPreferences.Editor editor = timerPrefs.edit();
        Gson converter = new Gson();
        Map<Long, Integer> savedSelectedTimer = new HashMap<>();
        String savedTimerJson = timerPrefs.getString("timer" + ";","");


        try{
            if (!TextUtils.isEmpty(savedTimerJson)) {
                savedSelectedTimer = converter.fromJson(savedTimerJson, new TypeToken<Map<Long, Integer>>() {
                }.getType());
                // Gson returns null for a JSON null literal, so an empty map takes its place
                // before the put below.
                if (savedSelectedTimer == null) {
                    savedSelectedTimer = new HashMap<>();
                }

            }

            savedSelectedTimer.put(reporterId, timer);
            editor.putString("timer" + ";", converter.toJson(savedSelectedTimer));
            editor.commit();
        }catch (Exception e){}

    }


    /**
     * Returns the no-timer and four preset rows to plain icons and black text, and hides their
     * progress bars. The custom row's icon and label are not touched, so the custom click can
     * style them before calling this without losing that styling.
     */
    private void resetIcons() {
        // No Timer
        noTimerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_timer_icon));
        noTimerLabel.setTextColor(getResources().getColor(R.color.black_color));

        // 30 Minutes
        timer30Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_30_min_icon));
        label30.setTextColor(getResources().getColor(R.color.black_color));

        // 60 Minutes
        timer60Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_60_min_icon));
        label60.setTextColor(getResources().getColor(R.color.black_color));

        // 90 Minutes
        timer90Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_90_min_icon));
        label90.setTextColor(getResources().getColor(R.color.black_color));

        // 120 Minutes
        timer120Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_120_min_icon));
        label120.setTextColor(getResources().getColor(R.color.black_color));

        findViewById(R.id.progress_timer_no_timer).setVisibility(View.GONE);
        findViewById(R.id.progress_timer_30).setVisibility(View.GONE);
        findViewById(R.id.progress_timer_60).setVisibility(View.GONE);
        findViewById(R.id.progress_timer_90).setVisibility(View.GONE);
        findViewById(R.id.progress_timer_120).setVisibility(View.GONE);

    }

    /**
     * Highlights the row for a minute value and, for -1 or a preset, starts that row's countdown.
     * Any other value opens the custom picker and splits into hours and minutes, e.g. 95 gives 1
     * and 35, with no countdown started. A custom value equal to a preset, such as 1 hour 0
     * minutes saved as 60, comes back as the 60-minute row.
     */
    private void restoreSelection(Integer timer) {
        if (timer != -1) {
            switch (timer) {
                case 30:
                    timer30Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_30_minutes_frame));
                    label30.setTextColor(getResources().getColor(R.color.colorPrimary));
                    startProgressTimer(R.id.progress_timer_30, timer);
                    break;

                case 60:
                    timer60Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_60_minutes_frame));
                    label60.setTextColor(getResources().getColor(R.color.colorPrimary));
                    startProgressTimer(R.id.progress_timer_60, timer);

                    break;

                case 90:
                    timer90Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_90_minutes_frame));
                    label90.setTextColor(getResources().getColor(R.color.colorPrimary));
                    startProgressTimer(R.id.progress_timer_90, timer);
                    break;

                case 120:
                    timer120Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_120_minutes_frame));
                    label120.setTextColor(getResources().getColor(R.color.colorPrimary));
                    startProgressTimer(R.id.progress_timer_120, timer);
                    break;

                default:
                    expandNumberPicker(customPickerContainer);
                    customTimerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_custom_icon));
                    customTimerLabel.setTextColor(getResources().getColor(R.color.colorPrimary));

                    hourPicker.setValue(timer / 60);
                    minutePicker.setValue(timer % 60);
                    break;
            }
        } else {
            noTimerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_timer_frame));
            noTimerLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
            startProgressTimer(R.id.progress_timer_no_timer, timer);
        }
    }

    /**
     * Result code 2 marks a made choice, as against 0 from onBackPressed; for no timer the timer
     * extra is left out, and only the position is sent.
     */
    private void returnResult(Integer timerMinutes) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", position);

        if (timerMinutes != null)
            returnIntent.putExtra("timer", timerMinutes);

        setResult(2, returnIntent);
        finish();
    }

    /**
     * Shows the given progress bar full and counts down progressTimer milliseconds in 100 ms
     * ticks, so a recreated screen resumes from the time left rather than from 10 seconds.
     */
    private void startProgressTimer(Integer id, final Integer selectedMinutes) {
        final ProgressBar progressBar = findViewById(id);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1000);
        progressBar.setMax(1000);
        progressBar.setIndeterminate(false);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(progressTimer, 100) {

            public void onFinish() {
                // Using runOnUiThread to ensure the code runs on the main UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!customTimerActive && !selectionInProgress && isScreenVisible) { // Auto-select only if the user has not interacted and the screen is visible
                            tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("AUTO").setValue(siteId).build());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "AUTO");
                            bundle.putString("label", siteId + "");
                            firebaseAnalytics.logEvent("HA_Set_Timer",bundle);

                            // Resetting to 10000 before calling onClick makes the row handler skip
                            // its MANUAL event, so only the AUTO event above is logged.
                            progressTimer = 10000;

                            // There is no custom case here because restoreSelection starts a
                            // countdown only for -1, 30, 60, 90 and 120.
                            switch (selectedMinutes) {
                                case -1:
                                    onClick(noTimerRow);
                                    break;
                                case 30:
                                    onClick(row30);
                                    break;
                                case 60:
                                    onClick(row60);
                                    break;
                                case 90:
                                    onClick(row90);
                                    break;
                                case 120:
                                    onClick(row120);
                                    break;
                            }
                        }
                }});
            }

            public void onTick(long millisUntilFinished) {
                // Maps the time left onto the 0 to 1000 bar, e.g. 4500 ms left gives 450 and 10000
                // ms gives a full bar.
                progressTimer = (int)millisUntilFinished;
                progressBar.setProgress(Math.round(progressTimer/10));
            }

        }.start();
    }

    /**
     * Animates the view's height over 100 ms by writing the animated value into its layout params
     * on every frame.
     */
    private ValueAnimator createHeightAnimator(int startHeight, int endHeight, View view) {
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
    public void expandNumberPicker(View v){
        // Grows from the current height to 150 dp; when the animation starts, the cancel text is
        // hidden and the header and footer holding the set button are shown.
        ValueAnimator animator = createHeightAnimator(v.getHeight(), (int) UiUtils.dpToPx(150, getBaseContext()), v);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cancelText.setVisibility(View.GONE);
                expandedHeader.setVisibility(View.VISIBLE);
                expandedFooter.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the window arrive here because onCreate sets FLAG_NOT_TOUCH_MODAL and
        // FLAG_WATCH_OUTSIDE_TOUCH; they close the screen just as back does.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            onBackPressed();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Cancelled first so no pending onFinish can select a row while the screen closes.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", position);
        // Result code 0 with only the position tells the caller no timer was chosen.
        setResult(0, returnIntent);
        finish();
    }

    /// End helpers ///

    @Override
    public void onClick(View v) {
        // Back and cancel skip the double-click check so they always close the screen. Every other
        // view, including clicks made by the countdown, is ignored when UiUtils.isDoubleClick
        // returns true.
        if (v.getId() != R.id.back_button && v.getId() != R.id.cancel_text)
            if (UiUtils.isDoubleClick()) {
                return;
            }

        if (v.getId() == R.id.no_timer_row) {
            // While the countdown is running, progressTimer holds a smaller value, so a user tap
            // logs MANUAL; the automatic path has set 10000 and logs nothing here.
            if (progressTimer != 10000) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("MANUAL").setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action","MANUAL");
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Timer",bundle);
            }

            // Blocks any later automatic selection. finish inside returnResult does not end this
            // method, so saveTimer still stores the choice afterwards.
            selectionInProgress = true;
            returnResult(null);
            saveTimer(-1);
            customTimerActive = false;

        } else if (v.getId() == R.id.row_30) {
            if (progressTimer != 10000) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("MANUAL").setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action","MANUAL");
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Timer",bundle);
            }
            selectionInProgress = true;
            returnResult(30);
            saveTimer(30);
            customTimerActive = false;
        } else if (v.getId() == R.id.row_60) {
            if (progressTimer != 10000) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("MANUAL").setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action","MANUAL");
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Timer",bundle);
            }
            selectionInProgress = true;
            returnResult(60);
            saveTimer(60);
            customTimerActive = false;
        } else if (v.getId() == R.id.row_90) {
            if (progressTimer != 10000) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("MANUAL").setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action","MANUAL");
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Timer",bundle);
            }
            selectionInProgress = true;
            returnResult(90);
            saveTimer(90);
            customTimerActive = false;
        } else if (v.getId() == R.id.row_120) {
            if (progressTimer != 10000) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Timer").setLabel("MANUAL").setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action","MANUAL");
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Timer",bundle);
            }
            selectionInProgress = true;
            returnResult(120);
            saveTimer(120);
            customTimerActive = false;
        } else if (v.getId() == R.id.custom_row) {
            // Opening the custom picker neither returns a result nor saves anything. Both flags
            // stop the countdown from auto-selecting, and selectedTimer takes the pickers' current
            // value until the set button confirms it.
            selectionInProgress = true;
            customTimerActive = true;
            customTimerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_custom_icon));
            customTimerLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
            resetIcons();
            expandNumberPicker(customPickerContainer);
            selectedTimer = getSelectedMinutes();

        } else if (v.getId() == R.id.set_timer_button) {
            cancelText.setVisibility(View.GONE);
            selectedTimer = getSelectedMinutes();
            // A custom time of 00:00 is rejected with a toast, and the early return also skips the
            // progressTimer reset at the end.
            if (selectedTimer == 0) {
                FileLogger.showShortToast(this, "Timer must be greater than zero");
                return;
            } else {
                returnResult(selectedTimer);
                saveTimer(selectedTimer);
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Set Custom Timer").setLabel(selectedTimer.toString()).setValue(siteId).build());
                Bundle bundle = new Bundle();
                bundle.putString("action",selectedTimer.toString());
                bundle.putString("label",siteId+"");
                firebaseAnalytics.logEvent("HA_Set_Custom_Timer",bundle);
            }
        } else if (v.getId() == R.id.back_button) {
            onBackPressed();
        } else if (v.getId() == R.id.cancel_text) {
            onBackPressed();
        }

        // Runs after every handled click except a rejected zero custom timer.
        progressTimer = 10000;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown stops while the screen is hidden; onStart starts it again from
        // progressTimer.
        isScreenVisible=false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isScreenVisible=true; // Set screen visibility flag
        // Runs on every start, so coming back to the screen highlights the choice again and
        // restarts its countdown.
        if (selectedTimer != null)
            restoreSelection(selectedTimer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The time left and the choice survive recreation, so onCreate can resume the countdown
        // instead of restarting it at 10 seconds.
        outState.putInt("progressTimer",progressTimer);
        outState.putInt("selected_timer",selectedTimer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_load_control_timer);
        // Together these flags let touches outside this window reach the windows behind it and be
        // reported here as ACTION_OUTSIDE, which onTouchEvent treats as back.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Must run before the listeners below, since it looks up the rows and buttons they attach
        // to.
        initViews();
        selectionInProgress = false; // Reset the flag here


        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        noTimerRow.setOnClickListener(this);
        row30.setOnClickListener(this);
        row60.setOnClickListener(this);
        row90.setOnClickListener(this);
        row120.setOnClickListener(this);
        customRow.setOnClickListener(this);
        backButton.setOnClickListener(this);
        setTimerButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        // After recreation both values come from the saved state; on a fresh start the countdown
        // gets a full 10000 ms and the choice is read from preferences.
        if(savedInstanceState != null){
            progressTimer = savedInstanceState.getInt("progressTimer");
            selectedTimer = savedInstanceState.getInt("selected_timer",-1);
        }else{
            progressTimer = 10000;
            loadSavedTimer();

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        isScreenVisible = false; // Set screen visibility flag
        if (countDownTimer != null)
            countDownTimer.cancel();

        // A configuration change keeps the time left for the recreated instance; any other stop
        // resets it, so the next start counts a full 10 seconds.
        if(!this.isChangingConfigurations()) {
            progressTimer = 10000;
        }
    }
}
