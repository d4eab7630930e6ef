/*
 * Shows one load-control device of a site and lets the user edit its schedules, device properties
 * and excess-solar (PV) setting. onCreate loads the device from the saved state or from the
 * launching intent, binds the views, and fills in the status, power, temperature, excess PV and
 * schedule sections. Child screens report back through onActivityResult by request code: 12 adds a
 * schedule, 13 edits or deletes one, 14 changes device properties, 15 sets excess PV days and 16
 * returns from the priorities screen. Before a schedule change is sent, the device is serialized
 * into the "backup" shared preferences; triggersCallback restores that snapshot when the save
 * fails. Excess PV changes are built on a pending copy that reaches the device only when the
 * server accepts it. A 403 from any of the three update callbacks ends the screen with result 100.
 */
package com.evnelio.homeautomation.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.DevicePriority;
import com.evnelio.common.models.DeviceStatus;
import com.evnelio.common.models.ExcessPvPriorities;
import com.evnelio.common.models.LoadActivationStateRequestBody;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceExcessPVConfiguration;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.TriggersRequest;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.ui.ViewFonts.TextViewFonts.OpenSansBoldTextView;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.SerializationUtils;
import com.evnelio.homeautomation.R;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.adapters.LoadControlAdapter;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import core.AppContextHolder;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import okhttp3.ResponseBody;
import app.state.ActivationAnalytics;
import store.DeviceStore;
import app.loadcontrol.ui.LoadScheduleView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class LoadControlDeviceDetailsActivity extends HomeAutomationBaseActivity {

    /**
     * The device being shown. Its trigger list is edited in place and sent whole to the server,
     * and the device is handed back to the caller in onBackPressed.
     */
    private LoadControlElement device;
    /**
     * Caller's list position for this device, passed back unchanged; -1 when the intent has none.
     */
    private Integer position;
    /**
     * On/off state supplied by the caller. It is never changed here and is only compared with OFF
     * to decide whether an AUTO activation request follows a save.
     */
    private LoadControlExpandingButton.State deviceState;
    private Long siteId;
    /**
     * Site time zone used to format schedule start and end times in updateStatusDisplay.
     */
    private TimeZone timeZone;

    private TextView deviceNameText;
    private OpenSansBoldTextView remainingTimeText;
    private OpenSansBoldTextView statusText;
    private LinearLayout statusContainer;
    private LinearLayout powerUsageContainer;
    private TextView powerUsageText;
    private LinearLayout scheduleContainer;
    private ImageView deviceIcon;
    private ImageButton editButton;
    private ImageView statusIcon;
    private View temperatureContainer;
    private TextView temperatureLabel;
    private TextView temperatureValue;
    private TextView temperatureUnit;
    private Locale locale;
    /**
     * Modal spinner shown while an excess PV toggle update is in flight. onPause sets it to null,
     * and showUpdatingDialog builds a new one on the next use.
     */
    private ProgressDialog excessProgressDialog;

    private View addScheduleEmptyView;
    private Button addScheduleButton;

    private LinearLayout excessPvLayout;
    private TextView excessPvHeader;
    private ToggleButton excessPvToggle;
    private TextView excessPvDescription;
    private TextView excessPvStatusText;
    /**
     * The latest excess PV request. Each new change cancels it first, and a cancelled call returns
     * early in excessPvCallback.onFailure without touching the UI.
     */
    private Call<ValidationResult> excessPvCall;
    /**
     * Controls whether the excess PV section is shown at all.
     */
    private boolean excessPvSupported;
    /**
     * True when the device opened with no schedules or a schedule was just added. It is cleared
     * after a trigger save passes, so the AUTO activation it allows is sent once.
     */
    private Boolean needsAutoActivation = false;
    /**
     * Copy of the excess PV configuration holding the requested change. excessPvCallback writes it
     * into the device only on a successful response and then clears it.
     */
    private LoadDeviceExcessPVConfiguration pendingExcessPvConfig = null;
    /**
     * Set while applyExcessPvConfig changes the toggle in code, so the toggle listener can tell
     * that change apart from a user tap and sends no request.
     */
    private boolean applyingExcessPvConfig = false;
    /**
     * Hides or disables every editing control; the screen then only shows values.
     */
    private boolean viewOnlyMode;
    private LinearLayout scheduleList;
    private TextView excessPvNote;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;
    /**
     * Spinner shown by saveTriggers while the trigger list is being saved.
     */
    private ProgressDialog triggerProgressDialog;


    /**
     * Forces a right-to-left layout on the whole window whatever the locale. It is skipped below
     * API 17, where View.setLayoutDirection does not exist.
     */
    private void setRtlLayoutDirection() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    }

    /**
     * Current time in epoch milliseconds, used as the reference point for the on-for and time-left
     * timers.
     */
    private long now(){
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }


    /**
     * Binds the excess PV views and sets their visibility. The toggle listener and the clickable
     * priorities link are attached only when the device has a configuration with a non-null
     * useExcessPV value; otherwise the method returns early and the toggle has no listener.
     */
    private void setupExcessPvSection() {
        excessPvHeader = findViewById(R.id.excess_pv_header);
        excessPvHeader.setText(TranslationManager.getInstance().translate("API_LoadControl_Excess_Header"));
        excessPvLayout = findViewById(R.id.excess_pv_layout);
        excessPvToggle = findViewById(R.id.excess_pv_toggle);

        LinearLayout excessPvInfo = findViewById(R.id.excess_pv_info_layout);
        excessPvDescription = findViewById(R.id.excess_pv_description);
        excessPvStatusText = findViewById(R.id.excess_pv_status_text);

        // Called before the early return so the view-only status text is set even when no
        // configuration exists; the method checks for null itself.
        updateExcessPvViews();

        boolean excessPvConfigExists = device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null;
        // Visibility depends only on the supported flag, so a supported device with no
        // configuration shows the section without a working toggle.
        excessPvLayout.setVisibility(excessPvSupported ? View.VISIBLE : View.GONE);

        if (!excessPvConfigExists)
            return;

        // Sets the toggle from the stored configuration before the listener is attached, so the
        // initial state sends no request.
        applyExcessPvConfig();

        excessPvToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes made in code by applyExcessPvConfig.
                if (applyingExcessPvConfig) return;
                // The toggle stays disabled until excessPvCallback enables it again in onResponse
                // or in a non-cancelled onFailure.
                excessPvToggle.setEnabled(false);
                showUpdatingDialog();
                // Only the newest request should drive the UI, so any request still in flight is
                // cancelled.
                if (excessPvCall != null) {
                    excessPvCall.cancel();
                }

                // The change goes on a copy so the device keeps its old value until the server
                // accepts; on failure applyExcessPvConfig moves the toggle back to that old value.
                pendingExcessPvConfig = new LoadDeviceExcessPVConfiguration(device.getDeviceExcessPVConfiguration());
                pendingExcessPvConfig.setUseExcessPV(isChecked);
                ValidationResult expectedValidation = new ValidationResult();
                expectedValidation.setStatus("Passed");
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Change Excess PV State")
                        .setLabel(pendingExcessPvConfig.isUseExcessPV() ? "ENABLE" : "DISABLE")
                        .setValue(siteId)
                        .build());
                Bundle bundle1 = new Bundle();
                bundle1.putString("action", !pendingExcessPvConfig.isUseExcessPV() ? "DISABLE" : "ENABLE");
                bundle1.putString("label", siteId + "");
                firebaseAnalytics.logEvent("HA_Change_Excess_PV_State", bundle1);
                // Starts timing for the activation analytics; excessPvCallback calls reportApiCall
                // on success.
                ActivationAnalytics.getInstance().startApiCall(LoadControlDeviceDetailsActivity.this, siteId, device.getDeviceName(), "Excess PV Change");

                excessPvCall = HomeAutomationApiClient.getInstance3().getApiService().updateDeviceExcessPvConfiguration(siteId, device.getReporterId(), pendingExcessPvConfig);
                CallEnqueuer.enqueue(excessPvCall, excessPvCallback);
            }
        });

        // Only the last word of the translated text becomes the link. For "Set priorities here"
        // the last space is at index 14, so the span covers indexes 15 to 19, the word "here".
        // With no space, lastIndexOf returns -1 and the whole text becomes the link.
        String excessSolarPriorities = TranslationManager.getInstance().translate(TranslationManager.excessSolarPowerPriorityText);
        SpannableString clickableText = new SpannableString(excessSolarPriorities);
        // the last word of the text opens the solar priorities screen
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent settingsIntent = new Intent(LoadControlDeviceDetailsActivity.this, SolarPrioritiesActivity.class);
                settingsIntent.putExtra("site_id", siteId);
                // Request code 16 makes onActivityResult fetch the priorities again whatever
                // result the screen returns.
                startActivityForResult(settingsIntent, 16);
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Open Priorities")
                        .setLabel("Device")
                        .build());
                Bundle bundle1 = new Bundle();
                bundle1.putString("action", "Device");
                firebaseAnalytics.logEvent("HA_Open_Priorities", bundle1);
            }
        };
        clickableText.setSpan(clickableSpan, excessSolarPriorities.lastIndexOf(' ') + 1, excessSolarPriorities.length(), 0);
        // Gives the same character range a white color so the link stands out.
        clickableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.white)), excessSolarPriorities.lastIndexOf(' ') + 1, excessSolarPriorities.length(), 0);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        excessPvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        excessPvDescription.setText(clickableText);


    }

    /**
     * Shows the power reading only when the device is on (level above 0) and a meter value is
     * present; in every other case the row is hidden.
     */
    private void setupPowerUsage() {
        powerUsageContainer = findViewById(R.id.power_usage_layout);
        powerUsageText = findViewById(R.id.power_usage);

        if (device.getStatus() != null && device.getStatus().getLevel() > 0 && device.getStatus().getActivePowerMeter() != null) {
            powerUsageContainer.setVisibility(View.VISIBLE);
            powerUsageText.setText(TranslationManager.getInstance().format("API_LoadControl_Power_Usage", String.valueOf(device.getStatus().getActivePowerMeter())));
        } else
            powerUsageContainer.setVisibility(View.GONE);
    }

    /**
     * Swaps the toolbar title for a custom inflated layout and hides the default home icon and
     * title, keeping only the up arrow.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        toolbar.setBackgroundColor(getResources().getColor(R.color.configText));
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.layout_load_control_device_title, null));
        actionBar.setDisplayShowCustomEnabled(true);
        // The cast assumes the toolbar sits in a LinearLayout. The height is set to WRAP_CONTENT
        // so the toolbar grows to fit the custom title view.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        toolbar.setLayoutParams(layoutParams);
    }

    /**
     * Refreshes the empty-list hint and the add button label for the current schedule count. A
     * device holds at most 4 schedules: below 4 the button offers "add" in green, and at 4 or more
     * it shows the maximum-reached text in grey.
     */
    private void updateScheduleEmptyState() {
        TextView emptyText = findViewById(R.id.txt_schedule_empty_details);
        // In view-only mode the hint says no schedule is set; otherwise it invites a tap to add
        // one.
        emptyText.setText(viewOnlyMode ? TranslationManager.getInstance().translate("API_LoadControl_Schedule_No_Schedule_Set") : TranslationManager.getInstance().translate("API_LoadControl_Schedule_Tap_To_Add"));
        emptyText.setTextColor(viewOnlyMode ? getResources().getColor(R.color.couchFadedGrey) : getResources().getColor(R.color.couchGrey));

        if (device.getDeviceTriggers().size() < 4) {
            addScheduleButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Add_Schedule"));
            addScheduleButton.setTextColor(getResources().getColor(R.color.greenRollover));
        } else {
            addScheduleButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Max_Schedules_Set"));
            addScheduleButton.setTextColor(getResources().getColor(R.color.couchFadedGrey));
        }
    }

    // Puts back the triggers saved before the last change and reports the failure
    private void restoreBackupTriggers(){
        // Reads the hex snapshot written before the last change. The default is a serialized empty
        // element, and if deserializing throws, restored stays the new empty element; either way
        // its trigger list replaces the current one.
        SharedPreferences settings = getSharedPreferences("backup", 0);

        LoadControlElement restored = new LoadControlElement();
        try {
            restored = (LoadControlElement)SerializationUtils.deserializeFromHex(settings.getString("backup", SerializationUtils.serializeToHex(new LoadControlElement())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Replaces the optimistic local edit with the snapshot, then rebuilds the schedule views
        // to match.
        this.device.setDeviceTriggers(restored.getDeviceTriggers());
        refreshScheduleList();

        String message = null;
        message = TranslationManager.getInstance().translate("API_LoadControl_Schedule_Failed_to_Update_Error");
        // When offline, the lowercased no-internet text is appended after a dash, for example
        // "Failed to update - no internet connection".
        message = !NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext()) ? String.format("%s - %s", message, TranslationManager.getInstance().translate("API_List_No_Internet_Connection").toLowerCase()) : message;
        ToastHelper.getInstance().show(message, Toast.LENGTH_LONG);

    }

    /**
     * Handles the reply to saveTriggers. The spinner is removed first, then a failed or not-passed
     * save rolls back to the snapshot, and a passed save may set off a delayed AUTO activation.
     */
    private final Callback<ValidationResult> triggersCallback = new Callback<ValidationResult>() {
        @Override
        public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
            try {
                // Dismissing can throw once the window is gone, so it is wrapped in a try and the
                // field is cleared in finally either way.
                if (triggerProgressDialog != null && triggerProgressDialog.isShowing()) {
                    triggerProgressDialog.dismiss();
                }
            } catch (Exception ignored) {
            } finally {
                triggerProgressDialog = null;
            }
            if (response != null) {
                if (!response.isSuccessful()) {
                    // Clears the store's pending marker so the failed change is not kept as
                    // pending.
                    DeviceStore.getInstance().clearPending(null);
                    String errorMessage = TranslationManager.getInstance().translate("API_LoadControl_Schedule_Failed_to_Update_Error");
                    // On a 403 the screen closes with result 100 and skips the rollback and error
                    // toast; the caller acts on that code.
                    if (response.code() == 403) {
                        LoadControlDeviceDetailsActivity.this.setResult(100);
                        LoadControlDeviceDetailsActivity.this.finish();

                        return;
                    }

                    if (response.errorBody() != null) {

                        // Parses the error body as a ValidationResult with the JSON converter,
                        // keeping the default message when the server sends no localized
                        // description.
                        Converter<ResponseBody, ValidationResult> converter =
                                MainApiClient.getInstance().getJsonRetrofit()
                                        .responseBodyConverter(ValidationResult.class, new Annotation[0]);
                        try {
                            ValidationResult error = converter.convert(response.errorBody());
                            if (!TextUtils.isEmpty(error.getLocalizedErrorDescription()))
                                errorMessage = error.getLocalizedErrorDescription();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every other HTTP error rolls back to the snapshot, which also shows the
                    // failure toast.
                    restoreBackupTriggers();
                } else {
                    // Pairs with the startApiCall made in saveTriggers.
                    ActivationAnalytics.getInstance().reportApiCall();
                    // A body with no status counts as passed; otherwise only "Passed", in any
                    // letter case, does. A successful HTTP reply with another status rolls back
                    // the same way an HTTP error does.
                    boolean triggersPassed = response.body().getStatus() == null || response.body().getStatus().equalsIgnoreCase("Passed");
                    // Auto activation follows a passed trigger save only when the device had no schedules
                    // when opened or one was just added, and its state is OFF.
                    if (triggersPassed && needsAutoActivation && deviceState == LoadControlExpandingButton.State.OFF) {
                        // The AUTO request is sent 3 seconds later through activateAfterDelay.
                        activateAfterDelay(new LoadActivationStateRequestBody("AUTO", null, null), siteId, device.getReporterId());
                    }
                    if (triggersPassed) {
                        // Cleared so later saves on this screen do not send another AUTO request.
                        needsAutoActivation = false;
                    }
                    if (!triggersPassed) {
                        restoreBackupTriggers();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ValidationResult> call, Throwable t) {
            t.fillInStackTrace();
            // A network failure removes the spinner, rolls back to the snapshot and logs the
            // throwable's message to both analytics services.
            if (triggerProgressDialog != null && triggerProgressDialog.isShowing()) {
                triggerProgressDialog.dismiss();
            }
            restoreBackupTriggers();
            tracker.send(new HitBuilders.EventBuilder("Error", "Update Triggers")
                    .setLabel(t.getMessage())
                    .build());
            Bundle bundle1 = new Bundle();
            bundle1.putString("info", t.getMessage());
            firebaseAnalytics.logEvent("Error_Update_Triggers", bundle1);
        }
    };

    /**
     * Posts one activation request 3000 ms later on a Handler bound to the calling thread's looper
     * (the main thread here). The reply goes to haStateCallback.
     */
    private void activateAfterDelay(final LoadActivationStateRequestBody body, final Long siteId, final Long schedulerId) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Call<ValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateActivationState(siteId, schedulerId, body);
                CallEnqueuer.enqueue(call, haStateCallback);

            }
        }, 3000);

    }

    /**
     * Handles the reply to the delayed activation request. Success clears the pending marker.
     * Failure logs the HTTP message, closes the screen with 100 on a 403, and otherwise toasts the
     * server's localized description or the default change-state message.
     */
    private final Callback<ValidationResult> haStateCallback = new Callback<ValidationResult>() {
        @Override
        public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
            if (response != null) {
                if (response.isSuccessful()) {
                    DeviceStore.getInstance().clearPending(null);
                } else {
                    tracker.send(new HitBuilders.EventBuilder("Error", "Update Triggers")
                            .setLabel(response.message())
                            .build());
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("info", response.message());
                    firebaseAnalytics.logEvent("Error_Update_Triggers", bundle1);
                    if (response.code() == 403) {
                        LoadControlDeviceDetailsActivity.this.setResult(100);
                        LoadControlDeviceDetailsActivity.this.finish();

                        return;
                    }
                    String errorMessage = TranslationManager.getInstance().translate("API_LoadControl_Activate_Failed_to_Change_State");

                    if (response.errorBody() != null) {

                        Converter<ResponseBody, ValidationResult> converter =
                                MainApiClient.getInstance().getJsonRetrofit()
                                        .responseBodyConverter(ValidationResult.class, new Annotation[0]);
                        try {
                            ValidationResult error = converter.convert(response.errorBody());
                            // When the error body parses, its localized description replaces the
                            // default message.
                            errorMessage = error.getLocalizedErrorDescription();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (LoadControlDeviceDetailsActivity.this != null)
                        FileLogger.showShortToast(LoadControlDeviceDetailsActivity.this, errorMessage);
                }
            }
        }

        @Override
        public void onFailure(Call<ValidationResult> call, Throwable t) {
            // A network failure here is only logged; no toast or rollback follows.
            tracker.send(new HitBuilders.EventBuilder("Error", "Change HA State")
                    .setLabel(t.getMessage())
                    .build());
            Bundle bundle1 = new Bundle();
            bundle1.putString("info", t.getMessage());
            firebaseAnalytics.logEvent("Error_Change_HA_State", bundle1);
        }
    };

    /**
     * Handles the reply to an excess PV update from the toggle or from request 15. Success commits
     * the pending copy into the device; an error leaves the device unchanged. Both then re-sync
     * the toggle with the device.
     */
    private final Callback<ValidationResult> excessPvCallback = new Callback<ValidationResult>() {
        @Override
        public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
            // Dismissed before the finishing check so the spinner is removed even when the screen
            // is closing.
            if (excessProgressDialog != null && excessProgressDialog.isShowing()) {
                excessProgressDialog.dismiss();
            }
            // After finish() nothing else is updated, so the toggle state and the pending copy are
            // left as they are.
            if (isFinishing()) return;
            // Enables the toggle again after the listener disabled it.
            excessPvToggle.setEnabled(true);
            if (response != null) {
                if (response.isSuccessful()) {
                    DeviceStore.getInstance().clearPending(null);
                    ActivationAnalytics.getInstance().reportApiCall();
                    // The server accepted the change, so the pending copy becomes the device's
                    // configuration and the toggle is set from it without firing the listener.
                    if (device != null && pendingExcessPvConfig != null) {
                        device.setDeviceExcessPVConfiguration(pendingExcessPvConfig);
                        applyExcessPvConfig();
                        // Sends AUTO after 3 s only when all of these hold: the device has no
                        // schedules, its active trigger is MANUAL, its state is OFF, and the new
                        // configuration turns excess PV on. For example, enabling excess PV on a
                        // manually switched-off device with no schedules puts it under automatic
                        // control.
                        if (device.getDeviceTriggers() != null && device.getDeviceTriggers().size() == 0 && device.getStatus() != null && "MANUAL".equalsIgnoreCase(device.getStatus().getActiveTrigger()) && deviceState == LoadControlExpandingButton.State.OFF && pendingExcessPvConfig.isUseExcessPV()) {
                                LoadActivationStateRequestBody state = new LoadActivationStateRequestBody("AUTO", null, null);
                                activateAfterDelay(state, siteId, device.getReporterId());
                            }
                    }


                } else {
                    // Default text for a rejected configuration change, replaced by the server's
                    // description when the error body parses.
                    String errorMessage = TranslationManager.getInstance().translate("API_LoadControl_Activate_Failed_to_Change_Configuration");
                    FileLogger.logDebug("unSuccessful: " + response.code());
                    // A 403 closes the screen with result 100 before any toast is shown.
                    if (response.code() == 403) {
                        LoadControlDeviceDetailsActivity.this.setResult(100);
                        LoadControlDeviceDetailsActivity.this.finish();
                        return;
                    }
                    // With an error body, the change is logged and either the parsed message or,
                    // when it is empty, the generic unknown-error message is shown; without a body
                    // only the generic message is shown.
                    if (response.errorBody() != null) {

                        Converter<ResponseBody, ValidationResult> converter =
                                MainApiClient.getInstance().getJsonRetrofit()
                                        .responseBodyConverter(ValidationResult.class, new Annotation[0]);
                        try {
                            ValidationResult error = converter.convert(response.errorBody());
                            errorMessage = error.getLocalizedErrorDescription();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        tracker.send(new HitBuilders.EventBuilder("Error", "Excess PV")
                                .setLabel(response.message())
                                .setValue(siteId)
                                .build());
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("info", response.message());
                        bundle1.putString("label", siteId + "");
                        firebaseAnalytics.logEvent("Error_Excess_PV", bundle1);
                        if (TextUtils.isEmpty(errorMessage))
                            UiUtils.showUnknownErrorIfConnected();
                        else
                            ToastHelper.getInstance().show(errorMessage, Toast.LENGTH_LONG);
                    } else
                        UiUtils.showUnknownErrorIfConnected();
                }
                // After success this reapplies the new value; after an error the device still has
                // the old value, so the toggle flips back to it.
                applyExcessPvConfig();
                pendingExcessPvConfig = null;
            } else {
                FileLogger.logDebug("unSuccessful: " + "response was null");
                tracker.send(new HitBuilders.EventBuilder("Error", "Excess PV")
                        .setLabel("Response was null")
                        .setValue(siteId)
                        .build());
                Bundle bundle1 = new Bundle();
                bundle1.putString("info", "Response was null");
                bundle1.putString("label", siteId + "");
                firebaseAnalytics.logEvent("Error_Excess_PV", bundle1);
            }
        }

        @Override
        public void onFailure(Call<ValidationResult> call, Throwable t) {
            // A newer request cancelled this one and now owns the spinner and the toggle, so
            // nothing is changed here.
            if (call.isCanceled()) return;

            if (excessProgressDialog != null && excessProgressDialog.isShowing()) {
                excessProgressDialog.dismiss();
            }
            if (isFinishing()) return;
            excessPvToggle.setEnabled(true);
            t.printStackTrace();
            String excessPriorityErrorPV = TranslationManager.getInstance().translate("API_LoadControl_Schedule_Failed_to_Update_Error");
            // Appends the lowercased no-internet text after a dash when the device is offline.
            excessPriorityErrorPV = !NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext()) ? String.format("%s - %s", excessPriorityErrorPV, TranslationManager.getInstance().translate("API_List_No_Internet_Connection").toLowerCase()) : excessPriorityErrorPV;
            tracker.send(new HitBuilders.EventBuilder("Error", "Excess PV")
                    .setLabel(String.format("%s, %s", excessPriorityErrorPV, t.getMessage()))
                    .setValue(siteId)
                    .build());
            Bundle bundle1 = new Bundle();
            bundle1.putString("info", String.format("%s, %s", excessPriorityErrorPV, t.getMessage()));
            bundle1.putString("label", siteId + "");
            firebaseAnalytics.logEvent("Error_Excess_PV", bundle1);
            ToastHelper.getInstance().show(excessPriorityErrorPV, Toast.LENGTH_LONG);
            // Moves the toggle back to the unchanged stored value, then drops the pending copy.
            applyExcessPvConfig();
            pendingExcessPvConfig = null;
        }
    };

    /**
     * Sends the device's full trigger list to the server and shows a fresh spinner, dismissing any
     * earlier one. Every caller first writes the "backup" snapshot so triggersCallback can roll
     * back.
     */
    private void saveTriggers() {

        Call<ValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateSchedulerTriggers(siteId, device.getReporterId(), new TriggersRequest(device.getDeviceTriggers()));
        if (triggerProgressDialog != null) {
            triggerProgressDialog.dismiss();
        }
        triggerProgressDialog = ProgressDialog.show(LoadControlDeviceDetailsActivity.this, "", TranslationManager.getInstance().translate("API_Updating"), true);
        // Starts analytics timing that triggersCallback closes with reportApiCall on a successful
        // response.
        ActivationAnalytics.getInstance().startApiCall(LoadControlDeviceDetailsActivity.this, siteId, device.getDeviceName(), "Scheduler Trigger Change");
        CallEnqueuer.enqueue(call, triggersCallback);
    }

    /**
     * Fills the status row from device.getStatus(); a null status leaves the row unchanged. Manual
     * on with no end time shows only the on-for timer; manual on with an end time adds the time
     * left in brackets; manual off shows OFF on a grey background. A non-manual trigger that is on
     * shows a simple schedule's start-end range, the excess-solar label, or for other types a
     * smart "ready by" end time; when off it shows smart-off on grey.
     */
    private void updateStatusDisplay() {
        java.util.Locale locale = LocaleProvider.getInstance().getLocale(this);
        SimpleDateFormat hourDateFormat;
        // Follows the system clock setting: 14:30 is shown as "14:30" in 24-hour mode and as
        // "02:30 PM" otherwise.
        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            hourDateFormat = new SimpleDateFormat("HH:mm", locale);
        } else {
            hourDateFormat = new SimpleDateFormat("hh:mm aa", locale);
        }
        // Times are formatted in the site's time zone, not the phone's.
        hourDateFormat.setTimeZone(timeZone);
        DeviceStatus status = device.getStatus();

        if (status != null) {
            if (DeviceStatus.triggerType.MANUAL.equalType(status.getActiveTrigger())) {
                if (status.getLevel() > 0 && status.getEndTime() == null) {
                    // calculateRemainingTimer takes the later instant first: (now, start) gives
                    // elapsed on-time, and (end, now) below gives the time left.
                    remainingTimeText.setText(LoadControlExpandingButton.calculateRemainingTimer(now(), device.getStatus().getStartTime(), LoadControlAdapter.TimerDisplayMode.ON_FOR));
                    statusIcon.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                } else if (status.getLevel() > 0) { //Manual with timer
                    statusIcon.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    // The opening bracket here is closed by the status text, so the two views read
                    // as one line, such as "On for 1h (" followed by "20m left )".
                    remainingTimeText.setText(LoadControlExpandingButton.calculateRemainingTimer(now(), device.getStatus().getStartTime(), LoadControlAdapter.TimerDisplayMode.ON_FOR).concat(" ("));
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduled));
                    statusText.setText(LoadControlExpandingButton.calculateRemainingTimer(device.getStatus().getEndTime(), now(), LoadControlAdapter.TimerDisplayMode.ON_FOR_LEFT).concat(" )"));
                } else {
                    remainingTimeText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));
                    statusContainer.setBackground(getResources().getDrawable(R.color.couchFadedGrey));
                    statusIcon.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }
            } else { // non-manual trigger
                remainingTimeText.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);

                if (status.getLevel() > 0) {

                    // A missing start or end time becomes an empty string, so a schedule with only
                    // an end shows " - 18:00 )".
                    String startTime = status.getStartTime() != null ? hourDateFormat.format(new Date(status.getStartTime().longValue())) : "";
                    String endTime = (status.getEndTime() != null) ? hourDateFormat.format(new Date(status.getEndTime().longValue())) : "";
                    if (DeviceStatus.ScheduleType.SIMPLE.equalType(status.getScheduleType())) {
                        remainingTimeText.setText(LoadControlExpandingButton.calculateRemainingTimer(now(), device.getStatus().getStartTime(), LoadControlAdapter.TimerDisplayMode.ON_FOR).concat(" ( "));
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_schedule));
                        statusText.setText(startTime + " - " + endTime + " )");
                    } else if (DeviceStatus.ScheduleType.EXCESS_PV.equalType(status.getScheduleType())) {
                        remainingTimeText.setText(String.format("%s (", TranslationManager.getInstance().translate("API_LoadControl_Status_ON")));
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_device_pv));
                        statusText.setText(String.format("%s )", TranslationManager.getInstance().translate("API_LoadControl_Device_Excess_Solar_Power_Text")));
                    } else {
                        remainingTimeText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_Smart_On").concat(" ("));
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_smart));
                        statusText.setText(TranslationManager.getInstance().format("API_LoadControl_Schedule_Schedule_Ready_By_Time", endTime).concat(" )"));
                    }


                } else {
                    remainingTimeText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_Smart_Off"));
                    statusContainer.setBackground(getResources().getDrawable(R.color.couchFadedGrey));
                    statusIcon.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * In view-only mode the toggle is hidden and a read-only enabled/disabled label takes its
     * place. The description becomes INVISIBLE rather than GONE so it keeps its space in the
     * layout.
     */
    private void updateExcessPvViews() {
        excessPvDescription.setVisibility(viewOnlyMode || !excessPvSupported ? View.INVISIBLE : View.VISIBLE);
        excessPvToggle.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
        excessPvStatusText.setVisibility(viewOnlyMode ? View.VISIBLE : View.GONE);
        if (device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null) {
            excessPvStatusText.setText(device.getDeviceExcessPVConfiguration().isUseExcessPV() ? TranslationManager.getInstance().translate(TranslationManager.excessSolarPowerEnable) : TranslationManager.getInstance().translate(TranslationManager.excessSolarPowerDisable));
            // The label is dimmed to half opacity when excess PV is off.
            excessPvStatusText.setAlpha(device.getDeviceExcessPVConfiguration().isUseExcessPV() ? 1.0f : 0.5f);
        }
    }

    private void setExcessPvDays(List<String> days) {
        Calendar cal = Calendar.getInstance(locale);
        SimpleDateFormat shortFormat = new SimpleDateFormat("EEE", locale);
        SimpleDateFormat longFormat = new SimpleDateFormat("EEEE", Locale.US);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

    }

    /**
     * Result codes 100 and 101 from any child screen are passed on to this screen's caller and
     * close it. RESULT_OK, and 43 (returned when a schedule is deleted), go to the per-request
     * handling below. Request 16 is handled after that for any result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 100 || resultCode == 101) {
            setResult(resultCode);
            finish();
            return;
        } else if (resultCode == RESULT_OK || resultCode == 43) {
            // The trigger extra is only used by requests 12 and 13; other requests do not need it.
            LoadDeviceTrigger trigger = (LoadDeviceTrigger) data.getSerializableExtra("device_trigger");

            // Takes the snapshot for every handled request, before the change is made, so a failed
            // trigger save rolls back to the state before this edit.
            SharedPreferences settings = getSharedPreferences("backup", 0);

            SharedPreferences.Editor editor = settings.edit();
            try {
                editor.putString("backup", SerializationUtils.serializeToHex(device));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // commit() writes synchronously, so the snapshot is stored before the save request is
            // sent.
            editor.commit();


            switch (requestCode) {
                // New schedule: appended, flagged for a possible AUTO activation, saved, and the
                // list and add button refreshed.
                case 12:
                    device.getDeviceTriggers().add(trigger);
                    needsAutoActivation = true;
                    saveTriggers();
                    refreshScheduleList();
                    updateScheduleEmptyState();
                    break;
                case 13:

                    // A trigger's id is its list position, set in refreshScheduleList. Result 43
                    // removes that schedule; otherwise the edited trigger replaces the one at its
                    // id.
                    if (resultCode == 43) {
                        device.getDeviceTriggers().remove(trigger.getId());
                        updateScheduleEmptyState();
                    } else {
                        device.getDeviceTriggers().set(trigger.getId(), trigger);
                    }
                    saveTriggers();
                    refreshScheduleList();
                    break;
                case 14:
                    // Property edits are copied field by field into the device's config, and
                    // updateConfigToModel then applies the config to the model.
                    LoadControlElement editedDevice = (LoadControlElement) data.getSerializableExtra("Device_Details");
                    deviceNameText.setText(editedDevice.getConfig().getDeviceName());
                    // The base URL loses its last "/" before the icon path from
                    // LoadDeviceResponse.icons is appended, so the two do not produce a double
                    // slash.
                    String iconUrl = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + LoadDeviceResponse.icons.get(editedDevice.getConfig().getIconName());
                    MainApiClient.getPicasso().load(iconUrl).fit().centerInside().placeholder(R.drawable.default_load_device).into(deviceIcon);
                    device.getConfig().setDeviceName(deviceNameText.getText().toString());
                    device.getConfig().setIconName(editedDevice.getConfig().getIconName());
                    device.getConfig().setRatedPower(editedDevice.getConfig().getRatedPower());
                    device.getConfig().setMinOnTime(editedDevice.getConfig().getMinOnTime());
                    device.updateConfigToModel();
                    break;
                // Saving active days also turns excess PV on. Unlike the toggle path, no spinner
                // is shown and the toggle stays enabled while the request runs.
                case 15:
                    ArrayList<String> activeDays = data.getStringArrayListExtra("ARG_SCHEDULED_DAYS");
                    pendingExcessPvConfig = new LoadDeviceExcessPVConfiguration(device.getDeviceExcessPVConfiguration());
                    pendingExcessPvConfig.setExcessPVActiveDays(activeDays);
                    pendingExcessPvConfig.setUseExcessPV(true);
                    // Cancels any excess PV request still in flight so only this one updates the
                    // UI.
                    if (excessPvCall != null) {
                        excessPvCall.cancel();
                    }
                    ValidationResult expectedValidation1 = new ValidationResult();
                    expectedValidation1.setStatus("Passed");

                    tracker.send(new HitBuilders.EventBuilder("Home Automation", "Edit Excess PV")
                            .setLabel("")
                            .setValue(siteId)
                            .build());
                    Bundle bundle = new Bundle();
                    bundle.putString("label", siteId + "");
                    firebaseAnalytics.logEvent("HA_Edit_Excess_PV", bundle);
                    ActivationAnalytics.getInstance().startApiCall(LoadControlDeviceDetailsActivity.this, siteId, device.getDeviceName(), "Excess PV Change");
                    excessPvCall = HomeAutomationApiClient.getInstance3().getApiService().updateDeviceExcessPvConfiguration(siteId, device.getReporterId(), pendingExcessPvConfig);

                    CallEnqueuer.enqueue(excessPvCall, excessPvCallback);
                    break;
                default:
                    break;
            }
        }

        // Re-reads the priorities after the priorities screen closes, because the user may have
        // switched excess PV for this device there.
        if (requestCode == 16) {
            HomeAutomationApiClient.getInstance3().getApiService().getExcessPvPriorities(siteId).enqueue(new Callback<ExcessPvPriorities>() {
                @Override
                public void onResponse(Call<ExcessPvPriorities> call, Response<ExcessPvPriorities> response) {
                    if (response.isSuccessful() && response.body().getDevices() != null) {
                        for (DevicePriority priorities : response.body().getDevices()) {
                            // This setChecked is not guarded by applyingExcessPvConfig. When the
                            // value changes and the listener is attached, the listener sends the
                            // new state through the normal update path.
                            if (priorities.getDeviceId() == device.getReporterId().longValue())
                                excessPvToggle.setChecked(priorities.getExcessPVEnabled());
                        }
                    }

                }

                @Override
                public void onFailure(Call<ExcessPvPriorities> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Rebuilds every schedule view from the trigger list and renumbers each trigger's id to its
     * index. Requests 13 and the enable listener below rely on those ids as list positions.
     */
    private void refreshScheduleList() {
        scheduleList.removeAllViews();
        // With no schedules, the add-schedule placeholder replaces the list and the schedule note
        // is hidden.
        if (device.getDeviceTriggers().size() == 0) {
            addScheduleEmptyView.setVisibility(View.VISIBLE);
            scheduleContainer.setVisibility(View.GONE);
            excessPvNote.setVisibility(View.GONE);
        } else {
            addScheduleEmptyView.setVisibility(View.GONE);
            scheduleContainer.setVisibility(View.VISIBLE);
            // The schedule note only appears when the device has an excess PV configuration with a
            // set value.
            excessPvNote.setVisibility((device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null) ? View.VISIBLE : View.GONE);


            for (int i = 0; i < device.getDeviceTriggers().size(); i++) {
                LoadDeviceTrigger trigger = device.getDeviceTriggers().get(i);
                trigger.setId(i);
                final LoadScheduleView scheduleView = new LoadScheduleView(this);
                scheduleList.addView(scheduleView);
                // Titles are numbered from 1, for example "Schedule - 1" for index 0.
                scheduleView.bind(trigger, TranslationManager.getInstance().translate("API_LoadControl_Schedule_Schedule") + " - " + (i + 1), viewOnlyMode);

                scheduleView.setOnEditClickedListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the editor needs edit rights and the schedule's own switch on;
                        // taps on a disabled schedule do nothing.
                        if (!viewOnlyMode && scheduleView.getToggleButtonView().isChecked()) {

                            Intent settingsIntent = new Intent(LoadControlDeviceDetailsActivity.this, ScheduleActivity.class);
                            // The listener expects v to be the LoadScheduleView itself, so it can
                            // read back the bound schedule.
                            LoadScheduleView view = (LoadScheduleView) v;
                            settingsIntent.putExtra("device_trigger", view.getSchedule());
                            settingsIntent.putExtra("device name", device.getDeviceName());
                            startActivityForResult(settingsIntent, 13);

                        }
                    }
                });

                scheduleView.setOnScheduleStateChangedListener(new LoadScheduleView.ScheduleStateListener() {
                    @Override
                    public void onStateChanged(int id, Boolean state) {
                        // Snapshot taken before the flag changes, so a failed save restores the
                        // previous enable state.
                        SharedPreferences settings = getSharedPreferences("backup", 0);

                        SharedPreferences.Editor editor = settings.edit();
                        try {
                            editor.putString("backup", SerializationUtils.serializeToHex(device));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        editor.commit();

                        // id is the list index set while building the views above.
                        device.getDeviceTriggers().get(id).setEnable(state);
                        saveTriggers();
                    }
                });


            }
        }

    }

    /**
     * Builds the non-cancelable spinner once and reuses it. If it is already showing, it is
     * dismissed and shown again.
     */
    private void showUpdatingDialog() {

        if (excessProgressDialog == null) {
            excessProgressDialog = new ProgressDialog(LoadControlDeviceDetailsActivity.this);
            excessProgressDialog.setMessage(TranslationManager.getInstance().translate("API_Updating"));
            excessProgressDialog.setIndeterminate(true);
            excessProgressDialog.setCancelable(false);
        } else if (excessProgressDialog != null && excessProgressDialog.isShowing())
            excessProgressDialog.dismiss();
        excessProgressDialog.show();

    }

    /**
     * The guard is cleared in finally so one exception cannot leave the listener muted for good.
     * The Boolean useExcessPV is unboxed, so the device must have a configuration whose value is
     * non-null.
     */
    private void applyExcessPvConfig() {
        applyingExcessPvConfig = true;
        try {
            excessPvToggle.setChecked(device.getDeviceExcessPVConfiguration().isUseExcessPV());
        } finally {
            applyingExcessPvConfig = false;
        }
        setExcessPvDays(device.getDeviceExcessPVConfiguration().getExcessPVActiveDays());
    }

    /**
     * Returns the possibly edited device and its position to the caller with RESULT_OK. On API 21+
     * finishAfterTransition plays the shared-element return animation.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Device_Details", device);
        resultIntent.putExtra("position", position);
        if (device != null)
            resultIntent.putExtra("Device_Details", device);
        setResult(RESULT_OK, resultIntent);
        if (Build.VERSION.SDK_INT >= 21)
            finishAfterTransition();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked only inside the homeowner package: large tablets rotate freely and
        // phones stay in portrait.
        boolean deviceIsTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHopeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHopeowner) {
            if (deviceIsTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The enter transition waits for the device icon. Each icon path below, success, error or
        // default icon, starts it so the screen does not stay postponed.
        if (Build.VERSION.SDK_INT >= 21)
            postponeEnterTransition();
        setContentView(R.layout.layout_load_control_device_details);

        setRtlLayoutDirection();

        this.locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Saved state takes priority over the intent. The intent is only read when it carries
        // site_id; otherwise nothing is loaded and the device stays null.
        if (savedInstanceState != null) {
            this.viewOnlyMode = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
            this.excessPvSupported = savedInstanceState.getBoolean("ExcessPVSupported", false);
            this.device = (LoadControlElement) savedInstanceState.getSerializable("Device_Details");
            this.position = savedInstanceState.getInt("position", -1);
            this.deviceState = (LoadControlExpandingButton.State) savedInstanceState.getSerializable("device_state");
            this.siteId = savedInstanceState.getLong("site_id", 0);
            this.timeZone = (TimeZone) savedInstanceState.getSerializable("time_zone");

        } else if (getIntent() != null && getIntent().hasExtra("site_id")) {
            this.viewOnlyMode = getIntent().getBooleanExtra("VIEW_ONLY_MODE", false);
            this.excessPvSupported = getIntent().getBooleanExtra("ExcessPVSupported", false);
            // The device comes either serialized in the intent or, when only an ID is passed, from
            // DeviceStore.
            if (getIntent().hasExtra("Device_Details"))
                this.device = (LoadControlElement) getIntent().getSerializableExtra("Device_Details");
            else {
                String id = getIntent().getStringExtra("Device_Details_ID");
                device = DeviceStore.getInstance().getDeviceById(id);
            }
            this.position = getIntent().getIntExtra("position", -1);
            this.deviceState = (LoadControlExpandingButton.State) getIntent().getSerializableExtra("device_state");
            this.siteId = getIntent().getLongExtra("site_id", 0);
            this.timeZone = (TimeZone) getIntent().getSerializableExtra("time_zone");
        } else {
            FileLogger.logDebug("nothing exist");
        }



        addScheduleEmptyView = findViewById(R.id.view_add_schedule_empty_details);
        // In view-only mode the empty placeholder ignores taps.
        addScheduleEmptyView.setEnabled(!viewOnlyMode);

        addScheduleEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(LoadControlDeviceDetailsActivity.this, ScheduleActivity.class);
                settingsIntent.putExtra("device name", device.getDeviceName());
                startActivityForResult(settingsIntent, 12);

            }
        });
        this.remainingTimeText = findViewById(R.id.remaining_time_detail_text);
        this.statusText = findViewById(R.id.status_detail_text);
        this.statusIcon = findViewById(R.id.status_icon_detail);
        this.statusContainer = findViewById(R.id.status_container_detail);
        this.scheduleContainer = findViewById(R.id.schedule_container);
        scheduleList = findViewById(R.id.schedule_list);
        excessPvNote = findViewById(R.id.excess_pv_note);
        excessPvNote.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Header").toUpperCase());

        // Both setup calls read the device, so they run after it has been loaded.
        setupPowerUsage();
        setupExcessPvSection();

        addScheduleButton = findViewById(R.id.add_schedule_detail_btn);
        addScheduleButton.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);

        addScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same limit of 4 schedules applied in updateScheduleEmptyState.
                if (device.getDeviceTriggers().size() < 4) {
                    Intent settingsIntent = new Intent(LoadControlDeviceDetailsActivity.this, ScheduleActivity.class);
                    settingsIntent.putExtra("device name", device.getDeviceName());
                    startActivityForResult(settingsIntent, 12);
                }

            }
        });

        // A device opened with no schedules may be switched to AUTO after its first passed save.
        this.needsAutoActivation = device.getDeviceTriggers().size() == 0;

        setupToolbar();

        // Uses the status views bound above; the name and icon views are bound afterwards because
        // this method does not use them.
        updateStatusDisplay();

        deviceNameText = findViewById(R.id.device_name_detail_text);
        deviceIcon = findViewById(R.id.device_image_detail);
        temperatureContainer = findViewById(R.id.temperature_details_container);
        temperatureLabel = findViewById(R.id.temperature_label);
        temperatureValue = findViewById(R.id.temperature_value);
        temperatureUnit = findViewById((R.id.temperature_unit));

        // These names match the shared elements of the screen that opened this one, so the icon
        // and name animate in.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            deviceIcon.setTransitionName("load_control_shared_image");
            deviceNameText.setTransitionName("shared_element_load_control_text");
        }

        String iconName = device.getConfig().getIconName();
        // A remote icon is loaded only for a known icon name; any other name shows the default
        // drawable at once.
        if (!TextUtils.isEmpty(iconName) && LoadDeviceResponse.icons != null && LoadDeviceResponse.icons.containsKey(iconName)) {
            final String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + LoadDeviceResponse.icons.get(iconName);
            MainApiClient.getPicasso().load(url).placeholder(R.drawable.default_load_device).fit().centerInside().into(deviceIcon, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        startPostponedEnterTransition();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        startPostponedEnterTransition();
                    }
                }
            });
        } else {
            deviceIcon.setImageResource(R.drawable.default_load_device);
            if (Build.VERSION.SDK_INT >= 21) {
                startPostponedEnterTransition();
            }
        }


        editButton = findViewById(R.id.device_name_detail_image);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent settingsIntent = new Intent(LoadControlDeviceDetailsActivity.this, LoadControlDevicePropertyActivity.class);
                // For the store's selected site only the ID is passed and the property screen
                // reads the device from DeviceStore; for any other site the whole device is
                // serialized into the intent.
                if (siteId.equals(DeviceStore.getInstance().getSelectedSiteId())) {
                    settingsIntent.putExtra("Device_Details_ID", device.getObjectId());
                } else {
                    settingsIntent.putExtra("Device_Details", device);
                }
                settingsIntent.putExtra("VIEW_ONLY_MODE", viewOnlyMode);

                settingsIntent.putExtra("position", position);
                settingsIntent.putExtra("site_id", siteId);
                // The icon takes a different transition name for the edit animation; onStart puts
                // the original name back.
                if (Build.VERSION.SDK_INT >= 21) {
                    deviceIcon.setTransitionName("shared_element_load_control_image_edit");

                    Pair<View, String>[] pairs = new Pair[1];

                    pairs[0] = Pair.create((View) deviceIcon, "shared_element_load_control_image_edit");

                    androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(LoadControlDeviceDetailsActivity.this, pairs);
                    startActivityForResult(settingsIntent, 14, options.toBundle());
                } else
                    startActivityForResult(settingsIntent, 14);
            }
        });


        // Sets the add label only when the count is not 4; updateScheduleEmptyState at the end of
        // onCreate sets the label for every count anyway.
        if (device.getDeviceTriggers().size() != 4) {
            addScheduleButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Add_Schedule"));
            addScheduleButton.setTextColor(getResources().getColor(R.color.greenRollover));
        }

        deviceNameText.setText(device.getConfig().getDeviceName());
        if (device.getStatus() != null && device.getStatus().getMeasuredTemperature() != null) {
            temperatureContainer.setVisibility(View.VISIBLE);
            // The reading is truncated to an int before being converted to the user's temperature
            // unit.
            int temp = UiUtils.convertTemperature(device.getStatus().getMeasuredTemperature().intValue());
            temperatureLabel.setText(TranslationManager.getInstance().translate("API_LoadControl_Device_Temperature_Text") + " ");
            temperatureValue.setText(Integer.toString(temp));
            temperatureUnit.setText(LocaleProvider.getInstance().getTemperatureUnitLabel(getApplicationContext()));
        } else
            temperatureContainer.setVisibility(View.GONE);

        // The list is built first so the trigger ids are in place before the add button state is
        // set.
        refreshScheduleList();
        updateScheduleEmptyState();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog is dismissed and dropped so it does not outlive the paused window;
     * showUpdatingDialog builds a new one later.
     */
    @Override
    protected void onPause() {
        try {
            if (excessProgressDialog != null && excessProgressDialog.isShowing())
                excessProgressDialog.dismiss();
        } finally {
            excessProgressDialog = null;
        }
        super.onPause();

    }

    /**
     * Saves the same keys onCreate reads back. position is unboxed by putInt, so it must be
     * non-null here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
        outState.putBoolean("ExcessPVSupported", excessPvSupported);
        outState.putSerializable("Device_Details", device);
        outState.putInt("position", position);
        outState.putSerializable("device_state", deviceState);
        outState.putLong("site_id", siteId);
        outState.putSerializable("time_zone", timeZone);
    }

    /**
     * 100 ms after each start, the icon gets its original shared-element name back, replacing the
     * edit-screen name set before opening the property screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 21) {
                    deviceIcon.setTransitionName("load_control_shared_image");
                }
            }
        }, 100);

    }
}
