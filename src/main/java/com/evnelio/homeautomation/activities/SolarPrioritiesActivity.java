/*
 * Shows a site's excess solar priorities as a reorderable list and sends the edited order back to
 * the server. onCreate either fetches the priorities for the intent's site id through
 * priorityCallback or rebuilds the adapter from saved instance state; both paths bind an
 * ExcessPvPrioritiesAdapter to the RecyclerView with an ItemTouchHelper for dragging. Saving posts
 * the adapter's request through savePriorities, and the reply status picks a toast, a busy popup
 * with retry, or leaving the screen. The shouldConfirmExit flag together with the adapter's
 * user-changed flag decides whether leaving shows the discard dialog. Each outcome is logged to
 * both the Google Analytics tracker and Firebase Analytics.
 */
package com.evnelio.homeautomation.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.ActivationResponse;
import com.evnelio.common.models.ExcessPvPriorities;
import com.evnelio.common.ui.PopupMessage;
import com.evnelio.common.ui.SpeedyLinearLayoutManager;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import app.adapters.ExcessPvPrioritiesAdapter;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import core.AppContextHolder;
import compat.ContextColors;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.state.ActivationAnalytics;
import touch.FadeListener;
import touch.ItemMoveCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import res.ColorRes;
import resources.DialogConstants;
import res.IdRes;
import res.LayoutRes;

/**
 * The type Solar priorities activity.
 */
public class SolarPrioritiesActivity extends HomeAutomationBaseActivity implements View.OnClickListener,
        ExcessPvPrioritiesAdapter.PriorityListener {

    /**
     * Shown while the first load runs and while a save request is in flight, and hidden again by
     * every callback.
     */
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first load returns a body or saved state is restored, so the methods
     * that use it check for null first.
     */
    private ExcessPvPrioritiesAdapter priorityAdapter;
    /**
     * Model from the last successful load or from saved state; the adapter is built from it, and
     * it does not follow later reordering.
     */
    private ExcessPvPriorities priorities;
    /**
     * Read from the "site_id" intent extra (0 when absent) or from saved state, and sent with
     * every API call and as the analytics event value.
     */
    private Long siteId;
    /**
     * Handed to the adapter and faded out by fadeListener, then set to GONE by hideTextListener.
     */
    private TextView notificationText;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Made visible only once priorities exist, and measured once after layout to get footerHeight.
     */
    private View footerView;
    /**
     * Created lazily by showProgress and reused on later calls.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays 0 until the footer reports a non-zero height; used as the bottom margin of the busy
     * popup and of the adapter.
     */
    private int footerHeight;
    // When set, leaving with unsaved changes asks the user first
    private boolean shouldConfirmExit = true;
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Dimmed to 0.5 alpha and disabled while a save runs; both save callbacks restore it.
     */
    private View bottomBar;

    /**
     * Given to every ItemMoveCallback. The int parameter is not used, and because it hides the
     * field, the field is reached through SolarPrioritiesActivity.this. The text fades from alpha
     * 1 to 0 over 500 ms, then hideTextListener sets it to GONE so it no longer takes layout
     * space.
     */
    private FadeListener fadeListener = new FadeListener() {
        @Override
        public void onFade(int notificationText) {
            ValueAnimator anim = ObjectAnimator.ofFloat(SolarPrioritiesActivity.this.notificationText, "alpha", new float[]{1.0f, 0.0f});
            anim.setDuration(500);
            anim.addListener(hideTextListener);
            anim.start();
        }
    };

    /**
     * Builds a non-cancelable, indeterminate dialog on first use. If it is already showing it is
     * dismissed and shown again, so repeated onRequestStarted calls leave a single visible dialog.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(TranslationManager.getInstance().translate("API_Updating"));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is hidden, so an unmatched
     * onRequestFinished has no effect.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Picks one of two toolbar layouts for the view stub based on the running package name, and
     * for one package also tints the status bar. It must run after setContentView, because the
     * stub is looked up in the content view.
     */
    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub stub = findViewById(IdRes.toolbarStub);

        if (isHomeowner) {
            stub.setLayoutResource(LayoutRes.homeownerToolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.homeownerStatusBar));
        } else {
            stub.setLayoutResource(LayoutRes.defaultToolbar);
        }

        // The toolbar only exists after inflation, so the findViewById below depends on this call
        // coming first.
        stub.inflate();
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) toolbar.findViewById(IdRes.toolbarTitle);

        // The custom title TextView is used only when the layout has one and the app name matches
        // the given value; otherwise the standard action bar title is turned on.
        if (toolbarTitle == null || !"myEvneLioApplication".equalsIgnoreCase(AppContextHolder.getInstance().getAppName())) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_Priority_Excess_Solar_Priorities_title"));
        } else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(TranslationManager.getInstance().translate("API_Priority_Excess_Solar_Priorities_title"));
        }
    }

    /**
     * Chooses one of four labels from two adapter flags and sends it to both trackers under the
     * same event. For example, manual mode with no pending flag gives "Customize From Auto", and
     * non-manual with the pending flag gives "Auto Reset".
     */
    private void trackSaveEvent() {
        if (priorityAdapter.getManualMode()) {
            if (!priorityAdapter.hasManualPendingFlag()) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Save Priorities")
                        .setLabel("Customize From Auto")
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", "Customize From Auto");
                firebaseAnalytics.logEvent("HA_Save_Priorities", bundle);

            } else {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Save Priorities")
                        .setLabel("Customized Save")
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", "Customized Save");
                firebaseAnalytics.logEvent("HA_Save_Priorities", bundle);
            }
        } else {
            if (priorityAdapter.hasManualPendingFlag()) {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Save Priorities")
                        .setLabel("Auto Reset")
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", "Auto Reset");
                firebaseAnalytics.logEvent("HA_Save_Priorities", bundle);

            } else {
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Save Priorities")
                        .setLabel("Auto Save")
                        .build());

                Bundle bundle = new Bundle();
                bundle.putString("action", "Auto Save");
                firebaseAnalytics.logEvent("HA_Save_Priorities", bundle);
            }
        }
    }

    /**
     * Returns the save button to full opacity and enabled, the opposite of the dimmed, disabled
     * state onCreate sets during the first load.
     */
    public void resetSaveButton() {
        saveButton.setAlpha(1);
        saveButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // The dialog appears only while shouldConfirmExit is still set and the adapter reports
        // user edits. The save and discard paths clear the flag before calling this method, so
        // they reach the else branch, log a "Cancel" event and let the base class handle back.
        if (shouldConfirmExit && priorityAdapter != null && priorityAdapter.isUserChanged()) {
            showDiscardDialog();
        } else {
            tracker.send(new HitBuilders.EventBuilder("Home Automation", "Cancel Priorities")
                    .setLabel("Cancel")
                    .build());

            Bundle bundle = new Bundle();
            bundle.putString("action", "Cancel");
            firebaseAnalytics.logEvent("HA_Cancel_Priorities", bundle);

            super.onBackPressed();
        }
    }

    /**
     * Dims and disables the footer controls, marks the adapter busy, shows the progress bar and
     * then enqueues the update. Both callbacks undo this UI state and clear shouldConfirmExit
     * before they look at the result. It is reached from the save button, the discard dialog's
     * save button and the busy popup's retry.
     */
    private void savePriorities() {
        saveButton.setEnabled(false);
        bottomBar.setAlpha(0.5f);
        revertAdapter();
        progressBar.setVisibility(View.VISIBLE);
        ActivationAnalytics.getInstance().startApiCallForDevice(this, siteId, "Update Excess PV Priorities");
        // The request body is built from the adapter when the call is made, so a retry sends the
        // list's current order rather than the one from the first attempt.
        Call<ActivationResponse> priorities = HomeAutomationApiClient.getInstance3().getApiService().updatePriorities(siteId, priorityAdapter.buildPrioritiesRequest());

        priorities.enqueue(new Callback<ActivationResponse>() {
            @Override
            public void onResponse(Call<ActivationResponse> call, Response<ActivationResponse> response) {
                // Runs on every reply, including non-2xx ones, so the adapter always leaves its
                // busy state.
                resetAdapterChanges();
                // After any reply, even a failed save, a later back press leaves the screen
                // without the discard dialog.
                shouldConfirmExit = false;
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                bottomBar.setAlpha(1);
                if (response.isSuccessful()) {
                    ActivationAnalytics.getInstance().reportApiCall();
                    ActivationResponse activationResponse = response.body();
                    // A null body becomes an empty status, which the isEmpty check skips, so
                    // nothing is shown for it.
                    String activationStatus = activationResponse != null ? activationResponse.getStatus() : "";
                    if (!TextUtils.isEmpty(activationStatus)) {
                        // A status other than these four matches no case and has no visible
                        // effect.
                        switch (activationStatus) {
                            case "BUSY":
                                showBusyError();
                                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Priorities Failure")
                                        .setLabel("Busy")
                                        .build());
                                Bundle bundleBusy = new Bundle();
                                bundleBusy.putString("action", "Busy");
                                firebaseAnalytics.logEvent("HA_Priorities_failure", bundleBusy);
                                break;
                            case "PASSED":
                                ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_SelreRo_Schedule_Saving_Toast"), Toast.LENGTH_SHORT);
                                // shouldConfirmExit was cleared above, so this onBackPressed skips
                                // the dialog (it also logs a "Cancel" event) before finish closes
                                // the screen.
                                onBackPressed();
                                finish();
                                break;
                            case "FAILED":
                                ToastHelper.getInstance().show("Error", Toast.LENGTH_SHORT);
                                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Priorities Failure")
                                        .setLabel("Failure")
                                        .build());
                                Bundle bundleFail = new Bundle();
                                bundleFail.putString("action", "Failure");
                                firebaseAnalytics.logEvent("HA_Priorities_failure", bundleFail);
                                break;
                            case "WARNING":
                                ToastHelper.getInstance().show("Waring", Toast.LENGTH_SHORT);
                                break;
                        }
                    }
                } else {
                    // For a non-2xx reply, the toast shows the HTTP code, and the events carry the
                    // response message with siteId as the value or label.
                    ToastHelper.getInstance().show("There was an error saving devices." + "\n" + "response code:  " + response.code(), Toast.LENGTH_SHORT);
                    tracker.send(new HitBuilders.EventBuilder("Error", "Update Excess PV Priorities")
                            .setLabel(response.message())
                            .setValue(siteId)
                            .build());
                    Bundle bundleError = new Bundle();
                    bundleError.putString("info", response.message());
                    bundleError.putString("label", siteId + "");
                    firebaseAnalytics.logEvent("Error_Update_Excess_PV_Priorities", bundleError);
                }
                // Re-enables the bottom bar that onClick disabled before the save.
                UiUtils.setViewEnabled(bottomBar, true);
            }

            @Override
            public void onFailure(Call<ActivationResponse> call, Throwable t) {
                resetAdapterChanges();
                shouldConfirmExit = false;
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                bottomBar.setAlpha(1);
                tracker.send(new HitBuilders.EventBuilder("Error", "Update Excess PV Priorities")
                        .setLabel(t.getMessage())
                        .setValue(siteId)
                        .build());
                Bundle bundleError = new Bundle();
                bundleError.putString("info", t.getMessage());
                bundleError.putString("label", siteId + "");
                firebaseAnalytics.logEvent("Error_Update_Excess_PV_Priorities", bundleError);

                if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
                    ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT);
                }
                UiUtils.setViewEnabled(bottomBar, true);
            }
        });
    }

    /**
     * Handles the first load. A 2xx reply with a body builds the adapter and drag support and
     * shows the footer. A 2xx reply with a null body, or any non-2xx reply, only hides the
     * progress bar and logs an error, so the list stays empty and save stays disabled.
     */
    private Callback<ExcessPvPriorities> priorityCallback = new Callback<ExcessPvPriorities>() {
        @Override
        public void onResponse(Call<ExcessPvPriorities> call, Response<ExcessPvPriorities> response) {
            if (response.isSuccessful()) {
                ActivationAnalytics.getInstance().reportApiCall();
                progressBar.setVisibility(View.GONE);
                priorities = response.body();
                if (priorities != null) {
                    // Uses the constructor without the manual and pending flags, unlike the
                    // restore path in onCreate.
                    priorityAdapter = new ExcessPvPrioritiesAdapter(priorities, notificationText, siteId, SolarPrioritiesActivity.this, SolarPrioritiesActivity.this);
                    ItemMoveCallback callback = new ItemMoveCallback(priorityAdapter, fadeListener);
                    ItemTouchHelper helper = new ItemTouchHelper(callback);
                    // The adapter receives the helper before the helper is attached, and
                    // attachment comes after setAdapter, the same order the restore path in
                    // onCreate uses.
                    priorityAdapter.setItemTouchHelper(helper);
                    recyclerView.setAdapter(priorityAdapter);
                    helper.attachToRecyclerView(recyclerView);
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    tracker.send(new HitBuilders.EventBuilder("Error", "Get Excess PV Priorities")
                            .setLabel(response.message())
                            .setValue(siteId)
                            .build());
                    Bundle bundleError = new Bundle();
                    bundleError.putString("info", response.message());
                    bundleError.putString("label", siteId + "");
                    firebaseAnalytics.logEvent("Error_Get_Excess_PV_Priorities", bundleError);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                FileLogger.showShortToast(SolarPrioritiesActivity.this, "priority error");
                tracker.send(new HitBuilders.EventBuilder("Error", "Get Excess PV Priorities")
                        .setLabel(response.message())
                        .setValue(siteId)
                        .build());
                Bundle bundleError = new Bundle();
                bundleError.putString("info", response.message());
                bundleError.putString("label", siteId + "");
                firebaseAnalytics.logEvent("Error_Get_Excess_PV_Priorities", bundleError);
            }
        }

        @Override
        public void onFailure(Call<ExcessPvPriorities> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            // Connectivity decides the message: the translated no-internet text when offline,
            // otherwise the generic "priority error" toast.
            if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
                ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT);
            } else {
                FileLogger.showShortToast(SolarPrioritiesActivity.this, "priority error");
            }
            tracker.send(new HitBuilders.EventBuilder("Error", "Get Excess PV Priorities")
                    .setLabel(t.getMessage())
                    .setValue(siteId)
                    .build());
            Bundle bundleError = new Bundle();
            bundleError.putString("info", t.getMessage());
            bundleError.putString("label", siteId + "");
            firebaseAnalytics.logEvent("Error_Get_Excess_PV_Priorities", bundleError);
        }
    };

    /**
     * Builds a title-less dialog with save and discard buttons. Save clears the flag and starts a
     * save; the screen stays open until a PASSED reply leaves it. Discard clears the flag, goes
     * back, finishes and logs a "Discard" event.
     */
    private void showDiscardDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.saveChangesDialog);
        dialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
        TextView description = (TextView) dialog.findViewById(IdRes.dialogText);
        Button discardButton = (Button) dialog.findViewById(IdRes.discardButton);
        // This local variable hides the saveButton field, so inside this method the name refers to
        // the dialog's button.
        Button saveButton = (Button) dialog.findViewById(IdRes.dialogSaveButton);
        discardButton.setText(TranslationManager.getInstance().translate("API_Priority_Discard"));
        saveButton.setText("Save priorities");
        description.setText(TranslationManager.getInstance().translate("API_Priority_Save_Changes_Dialog_text"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag first means that once the save reply arrives, back presses
                // leave without asking again.
                shouldConfirmExit = false;
                savePriorities();
                dialog.dismiss();
            }
        });
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without this, onBackPressed would still see the user's edits and reopen this
                // same dialog.
                shouldConfirmExit = false;
                onBackPressed();
                finish();
                tracker.send(new HitBuilders.EventBuilder("Home Automation", "Cancel Priorities")
                        .setLabel("Discard")
                        .build());
                Bundle bundle = new Bundle();
                bundle.putString("action", "Discard");
                firebaseAnalytics.logEvent("HA_Cancel_Priorities", bundle);
            }
        });
        dialog.show();
    }

    /**
     * Only the end of the fade hides the text; a cancelled fade leaves it visible at whatever
     * alpha it had reached.
     */
    private Animator.AnimatorListener hideTextListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            notificationText.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    /**
     * Shows a long popup anchored to the save button, raised by footerHeight, with translated text
     * and a retry. The texts are filled through the popup's view after show(). Retry calls
     * savePriorities again, which rebuilds the request from the adapter's current list.
     */
    private void showBusyError() {
        PopupMessage popupMessage = PopupMessage.make(this)
                .setLayout(LayoutRes.busyPopup)
                .setBackgroundColor(ColorRes.busyPopupBackground)
                .setDuration(PopupMessage.Duration.LONG)
                .setBottomMargin(footerHeight)
                .setAnchorView(saveButton);
        popupMessage.show();

        TextView snackText = (TextView) popupMessage.getView().findViewById(IdRes.busyText);
        TextView retry = (TextView) popupMessage.getView().findViewById(IdRes.retryButton);
        snackText.setText(TranslationManager.getInstance().translate("API_Priority_Server_Busy"));
        retry.setText(TranslationManager.getInstance().translate("API_Retry"));
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePriorities();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For one package only, phones are locked to portrait while large tablets keep an
        // unspecified orientation.
        boolean isTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The content view has to be set before setupToolbar and every findViewById below.
        setContentView(LayoutRes.activitySolarPriorities);

        // Both trackers are assigned before any request is enqueued, because every callback logs
        // through them.
        this.tracker = AnalyticsProvider.getInstance().getTracker();
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setupToolbar();
        notificationText = (TextView) findViewById(IdRes.notificationText);
        cancelButton = findViewById(IdRes.cancelButton);
        saveButton = findViewById(IdRes.saveButton);
        progressBar = findViewById(IdRes.progressBar);
        recyclerView = (RecyclerView) findViewById(IdRes.prioritiesList);
        RecyclerView.LayoutManager layoutManager = new SpeedyLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        footerView = findViewById(IdRes.footer);

        // Only below API 21 is the separate footer shadow view made visible.
        if (Build.VERSION.SDK_INT < 21) {
            View shadowView = findViewById(IdRes.footerShadow);
            shadowView.setVisibility(View.VISIBLE);
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        bottomBar = findViewById(IdRes.bottomBar);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        footerView.setOnClickListener(this);
        recyclerView.setOnClickListener(this);
        saveButton.setText("Save priorities");
        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        notificationText.setText(TranslationManager.getInstance().translate("API_Priority_Battery_Movement_Notification"));

        // On a fresh start, or when saved state lacks the priorities key, the list is fetched from
        // the network. Save stays disabled at 0.5 alpha until resetSaveButton is called.
        if (savedInstanceState == null || !savedInstanceState.containsKey("excessPvPriorities")) {
            siteId = this.getIntent().getLongExtra("site_id", 0);
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
            saveButton.setAlpha(.5f);
            ActivationAnalytics.getInstance().startApiCallForDevice(this, siteId, "Returns Excess PV Priorities");
            Call<ExcessPvPriorities> prioritiesCall = HomeAutomationApiClient.getInstance3().getApiService().getExcessPvPriorities(siteId);
            CallEnqueuer.enqueue(prioritiesCall, priorityCallback);
        } else {
            // Load saved instance
            priorities = savedInstanceState.getParcelable("excessPvPriorities");
            siteId = savedInstanceState.getLong("site_id", 0);
            boolean manual = savedInstanceState.getBoolean("priorityIsCustomized");
            boolean isSet = savedInstanceState.getBoolean("isAutomaticEmpty");
            boolean changedByUser = savedInstanceState.getBoolean("userMadeChanges");
            // The save button is enabled only when the user had unsaved edits before the state was
            // saved.
            saveButton.setEnabled(changedByUser);
            saveButton.setAlpha(changedByUser ? 1.0f : .5f);
            footerView.setVisibility(View.VISIBLE);
            priorityAdapter = new ExcessPvPrioritiesAdapter(priorities, notificationText, siteId, SolarPrioritiesActivity.this, SolarPrioritiesActivity.this, manual, isSet);
            ItemMoveCallback callback = new ItemMoveCallback(priorityAdapter, fadeListener);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            priorityAdapter.setItemTouchHelper(helper);
            recyclerView.setAdapter(priorityAdapter);
            helper.attachToRecyclerView(recyclerView);
            // Restores the edited flag so that back and up still offer the discard dialog after a
            // configuration change.
            priorityAdapter.setUserChanged(changedByUser);
        }

        // Once the footer is laid out, pass its height on to the adapter
        ViewTreeObserver vto = footerView.getViewTreeObserver();
        // Early layout passes can report a height of 0, so the listener waits for a non-zero
        // height and then removes itself so it runs only once. If the adapter does not exist yet
        // (network path), only footerHeight is stored.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (footerView.getHeight() != 0) {
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the older method name.
                    if (Build.VERSION.SDK_INT >= 16)
                        footerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        footerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    footerHeight = footerView.getHeight();
                    if (priorityAdapter != null) {
                        priorityAdapter.setBottomMargin(footerHeight);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reset adapter changes
     */
    public void resetAdapterChanges() {
        // Takes the adapter out of the busy state that revertAdapter set; the save callbacks call
        // it at the start of every reply or failure.
        if (priorityAdapter != null) {
            priorityAdapter.markIdle();
        }
    }

    /**
     * Revert adapter
     */
    public void revertAdapter() {
        // Called by savePriorities before the request is sent, and paired with resetAdapterChanges
        // in both save callbacks.
        if (priorityAdapter != null) {
            priorityAdapter.markBusy();
        }
    }

    /**
     * Set save button text
     *
     * @param customize the customize
     */
    public void setSaveButtonText(boolean customize) {
        // true shows "Save priorities"; false shows the translated reset label.
        saveButton.setText(customize ? "Save priorities" : TranslationManager.getInstance().translate("API_Priority_Reset"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the up arrow, the adapter's edited flag alone decides whether to show the discard
        // dialog; otherwise it goes through onBackPressed and then finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (priorityAdapter != null && priorityAdapter.isUserChanged()) {
                    showDiscardDialog();
                } else {
                    onBackPressed();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written until the adapter exists, so a rotation during the first load leaves
        // the key missing and onCreate fetches again. The keys match those read in the restore
        // branch of onCreate.
        if (priorityAdapter != null) {
            // Stores the adapter's current, possibly reordered list, not the priorities field from
            // the load.
            outState.putParcelable("excessPvPriorities", priorityAdapter.buildPriorities());
            outState.putBoolean("priorityIsCustomized", priorityAdapter.getManualMode());
            outState.putBoolean("isAutomaticEmpty", priorityAdapter.isManualPending());
            outState.putBoolean("userMadeChanges", priorityAdapter.isUserChanged());
            outState.putLong("site_id", siteId);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel goes through onBackPressed, so unsaved edits still raise the discard dialog. Save
        // logs its event only when the adapter exists, then disables the bottom bar, which both
        // save callbacks re-enable. A tap on the footer dismisses the adapter's snackbar.
        int id = v.getId();
        if (id == IdRes.cancelButton) {
            onBackPressed();
        } else if (id == IdRes.saveButton) {
            if (priorityAdapter != null) {
                trackSaveEvent();
            }
            UiUtils.setViewEnabled(bottomBar, false);
            savePriorities();
        } else if (id == IdRes.footer) {
            if (priorityAdapter != null) {
                priorityAdapter.dismissSnackbar();
            }
        }
    }

    @Override
    public void onRequestStarted() {
        showProgress();
    }

    @Override
    public void onRequestFinished() {
        dismissProgress();
    }
}
