/*
 * Shows a site's load devices below SelreRo header rows, keeps them current by polling the server,
 * and sends on, off, auto, schedule and excess-solar changes. The poll path runs from refresh
 * through fetchIcons and fetchDevices into deviceCallback, which merges the result into
 * deviceResponse and calls scheduleRefresh to post the next poll on the shared handler while the
 * fragment is both started and resumed. After a state change request succeeds, pendingUpdate
 * switches polling to the short refreshIntervalMs delay until no device reports an in-progress
 * remote operation or 15 polls have passed. Child screens return schedule, timer, detail and
 * excess-solar choices through onActivityResult, keyed by request code, and these feed the update
 * calls. Permission flags read from PermittedActionsCache decide view-only mode, which panels show
 * and which menu items appear.
 */
package app.selrero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.AccessLevel;
import com.evnelio.common.models.DeviceStatus;
import com.evnelio.common.models.LoadActivationStateRequestBody;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceExcessPVConfiguration;
import com.evnelio.common.models.LoadDeviceIcon;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.TriggersRequest;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.models.response.BillingAccountsResponse;
import com.evnelio.common.utils.AccessibilityUtils;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.views.CustomScrollView;
import com.evnelio.homeautomation.activities.AutoActivationDialogActivity;
import com.evnelio.homeautomation.activities.CarsActivity;
import com.evnelio.homeautomation.activities.ConfigureHomeAutomationAccessLevelActivity;
import com.evnelio.homeautomation.activities.ExcessSolarPowerActivity;
import com.evnelio.homeautomation.activities.HomeAutomationAccessLevelDialogActivity;
import com.evnelio.homeautomation.activities.LoadControlDeviceDetailsActivity;
import com.evnelio.homeautomation.activities.LoadControlTimerActivity;
import com.evnelio.homeautomation.activities.ScheduleActivity;
import com.evnelio.homeautomation.activities.SolarPrioritiesActivity;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import app.adapters.LoadControlAdapter;
import app.charger.SelreRoDialogManager;
import core.AppContextHolder;
import core.StyleRes;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;
import resources.DialogConstants;
import res.IdRes;
import res.LayoutRes;
import resources.MenuRes;
import app.state.ActivationAnalytics;
import app.state.BillingProviderCache;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Registers itself with ConnectivityMonitor in onStart and removes itself in onStop, so
 * onConnectivityChanged arrives only while the fragment is started.
 */
public class LoadControlFragment extends Fragment implements ConnectivityListener {

    /**
     * Static map from device index to whether that row's change is in flight.
     * sendActivationRequest and scheduleAutoActivation set entries to true, and the device-click
     * handler reads it before opening the details screen. Because it is static, its entries
     * outlive this fragment instance.
     */
    public static ArrayMap<Integer, Boolean> inProgressPositions = new ArrayMap<>();
    /**
     * Static map from device index to that row's expanding button. This class never adds entries,
     * so any lookup can return null; it only reads buttons to collapse them, mark them in progress
     * or query their state.
     */
    public static ArrayMap<Integer, LoadControlExpandingButton> expandingButtons = new ArrayMap<>();
    private boolean accountControlEnabled;
    private boolean evneLioManageEnabled;
    private boolean manageEnabled;
    private boolean noPermission;
    private boolean controlPermission;
    private boolean viewEnabled;

    private Dialog accessDialog;
    private AppCompatCheckBox dontShowAgainCheckBox;

    private Handler handler;
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;

    private TextView noInternetText, installerViewOnlyTitle, installerViewOnlyBody,  noPermissionTitle, noPermissionBody;
    private LinearLayout installerNoPermissionLayout, noPermissionLayout;
    private NestedScrollView scrollContent;
    private int failureCount;
    /**
     * Time of the last scheduleRefresh pass, used only by the debug log that prints the gap
     * between passes.
     */
    private long lastRefreshTime;
    private SolarField solarField;
    private boolean pendingUpdate; //timeouts after 15

    /**
     * True from sendActivationRequest until stateChangeCallback answers. While it is set,
     * deviceCallback drops poll results and onStart skips its initial refresh, so a poll cannot
     * overwrite the in-progress row during a change.
     */
    private boolean stateChangeInProgress;
    /**
     * Latest device poll, kept so that a new poll, a state change or onStop can cancel it, and so
     * deviceCallback can recognise a result that belongs to a cancelled request.
     */
    private Call<LoadDeviceResponse> deviceCall;
    private ProgressBar progressBar;
    private Call<ValidationResult> excessPvCall;
    private TimeZone timeZone;

    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CustomScrollView scrollView;
    private LoadControlAdapter adapter;
    private LoadDeviceResponse deviceResponse = null;
    View rootView;
    private String userRole;
    private long siteId;
    private boolean viewOnlyMode;

    /**
     * retryCount counts fast polls while pendingUpdate is set and returns to 0 at 15;
     * refreshIntervalMs is the fast poll delay, 200 ms unless loadRefreshDuration finds a stored
     * value.
     */
    private int retryCount = 0, refreshIntervalMs = 200;
    /**
     * Offline watchdog, created with the fragment and never replaced.
     */
    private RefreshScheduler refreshScheduler = new RefreshScheduler();
    LinearLayoutManager layoutManager;
    /**
     * Start time in milliseconds and action name of the user change being timed;
     * reportChangeCompleted or onChangeTimeout logs it once and sets it back to null.
     */
    private Pair<Long, String> pendingChange=null;
    /**
     * started and resumed (below) follow onStart/onStop and onResume/onPause, and together they
     * gate polling, the options menu and the stub dialog. timerActivityOpen blocks further button
     * presses while the timer screen for request 2 is open. hasEvChargers is recomputed from the
     * loaded response each time the menu is built.
     */
    private boolean started=false,timerActivityOpen=false,hasEvChargers=false;
    private boolean configureAccessEnabled;
    private AccessLevel accessLevel=null;
    private boolean resumed=false;

    /**
     * Tracks an offline period. requestRefresh records when connectivity was lost and arms a task;
     * when the task runs it either closes the period through cancelRefresh if the network is back,
     * or flags the adapter as having no connection. Unless forced, only the first request of a
     * period is recorded, so repeated failures do not keep pushing the check back.
     */
    private class RefreshScheduler {
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Time of the first offline request in the current period, or null when no period is open.
         */
        public Long lastRequestTime = null;
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                if (NetworkChecker.getInstance().isNetworkAvailable(AppContextHolder.getInstance().getContext())) {
                    cancelRefresh();
                } else {
                    if (adapter != null) {
                        adapter.setNoConnection(true);
                    }
                }
            }
        };

        public RefreshScheduler() {}

        public void cancelRefresh() {
            // Remove the pending refresh task if any
            if (handler != null)
            handler.removeCallbacks(refreshTask);
            // The adapter's no-connection flag is cleared only when an offline period is open, so
            // calling this on each online scheduling pass leaves the adapter alone otherwise.
            if (adapter!=null && lastRequestTime!=null) {
                adapter.setNoConnection(false);
                lastRequestTime = null;
            }
        }

        public void requestRefresh(Long time, boolean forceRefresh) {

            // A forced request, as from swipe-to-refresh while offline, runs the check at once; an
            // unforced one waits 60,000 ms. Example: two poll failures 5 s apart while offline
            // leave lastRequestTime at the first one, and the check fires 60 s after that first
            // request.
            if (lastRequestTime == null || forceRefresh) {
                lastRequestTime = time;
                if (handler != null) {
                    handler.removeCallbacks(refreshTask);
                    if (forceRefresh) {
                        handler.post(refreshTask);
                    } else {
                        handler.postDelayed(refreshTask, 60000L);
                    }
                }
            }
        }
    }


    /**
     * Handles each device poll. Each path that keeps polling ends in scheduleRefresh, which posts
     * the next poll; paths that return early post nothing, so polling then restarts only from
     * another caller such as stateChangeCallback, onStart, onResume or onConnectivityChanged.
     */
    private Callback<LoadDeviceResponse> deviceCallback = new Callback<LoadDeviceResponse>() {

        @Override
        public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {

            // Offline: queued polls are dropped and the offline watchdog takes over instead of a
            // retry.
            if (!NetworkChecker.getInstance().isNetworkAvailable(AppContextHolder.getInstance().getContext())) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (refreshScheduler != null) {
                    refreshScheduler.requestRefresh(System.currentTimeMillis(), false);
                }
                return;
            }

            tracker.send(new HitBuilders.EventBuilder("Error", "Get Load Devices").setLabel(t.getMessage()).build());
            Bundle params = new Bundle();
            params.putString("info", t.getMessage());
            firebaseAnalytics.logEvent("Error_Get_Load_Devices", params);

            // Without an active fragment or a session cookie the loop stops here, with no poll
            // rescheduled.
            if (!UiUtils.isFragmentActive(LoadControlFragment.this) || !SessionCookieStore.getInstance().hasSessionCookie()) {
                return;
            }

            if (getActivity() != null && isAdded()) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    failureCount = 0;
                }
            }
            // false selects the 15 s fallback delay for when the server has not supplied a refresh
            // rate.
            scheduleRefresh(false);
        }

        @Override
        public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
            if (!UiUtils.isFragmentActive(LoadControlFragment.this)) {
                return;
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Results are discarded while a state change is being sent, when this call or the
            // current call was cancelled, or on 401; no further poll is scheduled from this path.
            if (stateChangeInProgress || call.isCanceled() || (deviceCall != null && deviceCall.isCanceled()) || response.code()==401) {
                return;
            }

            if (response.isSuccessful()) {
                LoadDeviceResponse deviceResponse = response.body();
                // isUpdated false means nothing changed since the timestamp that fetchDevices
                // sent. The stored response is kept, and outside a pending update only the rows
                // for which isManualActive holds are re-bound.
                if (deviceResponse != null && deviceResponse.getIsUpdated() != null) {
                    if (!deviceResponse.getIsUpdated()) {
                        if (!pendingUpdate && LoadControlFragment.this.deviceResponse != null && LoadControlFragment.this.deviceResponse.getDevices() != null) {
                            for (int i = 0; i < LoadControlFragment.this.deviceResponse.getDevices().size(); i++) {
                                if (isManualActive(i)) {
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    } else {
                        // Compares the pending flag before and after this response. A full rebuild
                        // happens when there is no earlier response or the pending status flipped;
                        // when nothing is pending and the status held, applyDeviceDiff updates
                        // only the changed rows. While the update is still pending and the status
                        // did not flip, the new data is not applied yet.
                        boolean remote = pendingUpdate;
                        pendingUpdate = hasPendingRemoteOp(deviceResponse);
                        boolean statusChanged = remote != pendingUpdate;
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        if (!pendingUpdate || LoadControlFragment.this.deviceResponse == null || statusChanged) {
                            retryCount = 0;
                            if (LoadControlFragment.this.deviceResponse != null && !statusChanged) {
                                applyDeviceDiff(deviceResponse);
                                reportChangeCompleted();
                            } else {
                                LoadControlFragment.this.deviceResponse = deviceResponse;
                                reportChangeCompleted();
                                refreshList();
                            }
                        }
                    }

                    // Each poll while pending counts toward a limit of 15. With the default 200 ms
                    // delay that is 15 polls, each posted 200 ms after the previous response,
                    // before the change is treated as timed out; the latest data is adopted if the
                    // response was updated, and the list is rebuilt.
                    if (pendingUpdate) {
                        retryCount++;
                        if (retryCount >= 15) {
                            pendingUpdate = false;
                            if (deviceResponse.getIsUpdated()) {
                                LoadControlFragment.this.deviceResponse = deviceResponse;
                                onChangeTimeout();
                            }
                            refreshList();
                            retryCount = 0;
                        }
                    }
                } else {
                    FileLogger.logDebug("unSuccessful: " + response.code());
                }
                // Runs after every successful response; the stub dialog it may show appears at
                // most once per fragment instance.
                notifySelreRoStub();
            } else {
                tracker.send(new HitBuilders.EventBuilder("Error", "Get Load Devices").setLabel(response.message()).build());
                Bundle params = new Bundle();
                params.putString("info", response.message());
                firebaseAnalytics.logEvent("Error_Get_Load_Devices", params);
                FileLogger.logDebug("unSuccessful: " + response.code());
                handleAuthError(response);
            }
            // Any HTTP answer, success or error, schedules with success true, so the fallback
            // delay is 30 s; only transport failures while online use 15 s.
            failureCount = 0;
            scheduleRefresh(true);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }

            // Billing providers are cached from the first response that carries them and are not
            // replaced while the cache holds any.
            if(response.body()!=null && response.body().getBillingProviders()!=null && BillingProviderCache.getInstance().getProviders().size()==0){
                BillingProviderCache.getInstance().setProviders(response.body().getBillingProviders());
            }
        }
    };

    /**
     * Fetches the site's billing accounts on each onStart that polls, and indexes them in
     * BillingProviderCache only when the body's status equals PASSED exactly; every other outcome
     * is only logged to Firebase.
     */
    private void loadBillingAccounts() {
        //load billing accounts
        Call<BillingAccountsResponse> billingAccountsRequest = HomeAutomationApiClient.getInstance3().getApiService().getBillingAccounts(siteId);
        billingAccountsRequest.enqueue(new Callback<BillingAccountsResponse>() {
            @Override
            public void onResponse(Call<BillingAccountsResponse> call, Response<BillingAccountsResponse> response) {

                if (response.isSuccessful() && response.body() != null && response.body().getStatus().equals("PASSED")) {
                    BillingProviderCache.getInstance().indexAccounts(response.body().getBillingAccounts());
                } else {
                    Bundle params = new Bundle();
                    params.putString("info", response.message());
                    firebaseAnalytics.logEvent("Error_Get_Billing_Accounts", params);
                }
            }

            @Override
            public void onFailure(Call<BillingAccountsResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
                firebaseAnalytics.logEvent("Error_Get_Billing_Accounts", params);
            }
        });

    }
    /**
     * Looks up the views, wires swipe-to-refresh and applies the permission visibility. It runs
     * from onCreateView and again from reloadAccess, and each run reassigns the same fields and
     * listener. It needs userRole, set in onCreate, and its call to showNoInternet needs an
     * attached activity.
     */
    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(IdRes.load_control_recycler);
        scrollView = rootView.findViewById(IdRes.custom_scroll_view);
        swipeRefresh = rootView.findViewById(IdRes.swipe_refresh);
        progressBar = rootView.findViewById(IdRes.progress_load_control);
        installerViewOnlyTitle = rootView.findViewById(IdRes.installer_view_only_title);
        installerViewOnlyBody = rootView.findViewById(IdRes.installer_view_only_body);
        noPermissionTitle = rootView.findViewById(IdRes.installer_no_permission_title);
        noPermissionBody = rootView.findViewById(IdRes.installer_no_permission_body);
        installerNoPermissionLayout = rootView.findViewById(IdRes.installer_no_permission_layout);
        scrollContent = rootView.findViewById(IdRes.installer_scroll_content);
        noPermissionLayout = rootView.findViewById(IdRes.no_permission_layout);
        noInternetText = rootView.findViewById(IdRes.no_internet_text);
        showNoInternet();
        // Online, a swipe does a full reload: showLoader true makes fetchDevices send no
        // last-update timestamp. Offline, the spinner stops and the watchdog check is forced to
        // run at once.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!UiUtils.checkNoInternet()) {
                    refreshData(true);
                }else{
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    if (refreshScheduler != null) {
                        refreshScheduler.requestRefresh(System.currentTimeMillis(), true);
                    }
                    return;
                }
            }
        });

        updatePermissionViews();
        // Together with updatePermissionViews, scrollContent ends up visible only for an Installer
        // who has neither view nor manage permission; every other role has it hidden here.
        if (!this.userRole.equalsIgnoreCase("Installer")){
            scrollContent.setVisibility(View.GONE);
        }
    }

    /**
     * True when any device carries remote-operation info whose status is in_progress, ignoring
     * case; devices without that info are skipped. The result drives the fast polling in
     * deviceCallback.
     */
    private boolean hasPendingRemoteOp(LoadDeviceResponse r) {
        for (LoadControlElement e : r.getDevices()) {
            if (e.getRemoteOpInfo() != null &&
                    e.getRemoteOpInfo().getStatus().equalsIgnoreCase("in_progress")) return true;
        }
        return false;
    }

    /**
     * Reads the stored response and the static button map. True only when the device has a status
     * with a MANUAL active trigger, a level above 0 and an end time, and its button exists and is
     * collapsed; a missing button yields false.
     */
    private boolean isManualActive(int position) {
        LoadControlElement device = deviceResponse.getDevices().get(position);
        LoadControlExpandingButton expandingButton = expandingButtons.get(position);
        return device.getStatus() != null && DeviceStatus.triggerType.MANUAL.equalType(device.getStatus().getActiveTrigger()) && device.getStatus().getLevel() > 0 && device.getStatus().getEndTime() != null && (expandingButton != null && !expandingButton.isExpanded());
    }

    //used to manually change refresh rate
    private void loadRefreshDuration() {
        // An integer stored under custom_ha_refresh_duration replaces the fast poll delay; without
        // it the 200 ms default stays.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        refreshIntervalMs = prefs.getInt("custom_ha_refresh_duration", refreshIntervalMs);
    }

    /**
     * Called from onPause. Clearing resumed makes an already-posted poll runnable skip its
     * refresh, and every message on the shared handler is removed.
     */
    private void stopRefreshLoop(){
        resumed=false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called after 15 pending polls; logs a timeout for the change being timed, if there is one,
     * and clears it.
     */
    private void onChangeTimeout() {
        if (pendingChange != null) {
            tracker.send(new HitBuilders.EventBuilder("Error", "Change HA State").setLabel("Timeout").build());
            Bundle params = new Bundle();
            params.putString("action","Timeout");
            firebaseAnalytics.logEvent("HA_Change_State",params);
            pendingChange = null;
        }
    }

    private void reportChangeCompleted() {
        if (pendingChange != null) {
            // Elapsed time in whole seconds by integer division: a change started 12,700 ms
            // earlier reports 12.
            Long duration = (System.currentTimeMillis() - pendingChange.first) / 1000L;

            tracker.send(new HitBuilders.EventBuilder("Home Automation", "Change HA State").setLabel(pendingChange.second).setValue(duration).build());
            Bundle params = new Bundle();
            params.putString("action","" + pendingChange.second);
            params.putString("value","" + duration);
            firebaseAnalytics.logEvent("HA_Change_State",params);

            // Forwarded only while ActivationAnalytics has an activation open. pendingChange is
            // cleared either way, so a second call, such as the one in deviceCallback right after
            // applyDeviceDiff, logs nothing.
            if (ActivationAnalytics.getInstance().isActivationInProgress()) {
                ActivationAnalytics.getInstance().reportActivationState(pendingChange);
            }
            pendingChange = null;
        }
    }

    /**
     * Called from onResume. Polling restarts only when online and once both the view and the
     * handler exist; queued work on the shared handler is dropped first, so the immediate refresh
     * is not joined by an earlier poll.
     */
    private void startRefreshLoop() {
        resumed=true;
        if(!UiUtils.checkNoInternet()){
            if(swipeRefresh!=null){
                if(handler!=null){
                    handler.removeCallbacksAndMessages(null);
                    refresh();
                }
            }
        }
    }

    /**
     * Starts the icon-then-device fetch and stops the swipe spinner straight away, not when the
     * data arrives.
     */
    private void refreshData(boolean showLoader){
        fetchIcons(showLoader);
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Sends an activation-state body without the UI steps of sendActivationRequest; used for the
     * delayed AUTO request in scheduleAutoActivation, and its answer goes through
     * stateChangeCallback.
     */
    private void sendActivationState(LoadActivationStateRequestBody requestBody, Long siteId, Long reporterId) {
        Call<ValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateActivationState(siteId, reporterId, requestBody);
        CallEnqueuer.enqueue(call, stateChangeCallback);
    }

    /**
     * Sends a device state change. Device rows sit below one header row per SelreRo device, so
     * device 2 with 3 headers is adapter position 5, and that row is dimmed to 0.65 alpha. Polling
     * is halted and stateChangeInProgress is set so that no poll result lands mid-change. Needs
     * deviceResponse loaded and deviceIndex inside its device list.
     */
    private void sendActivationRequest(final LoadActivationStateRequestBody requestBody, final Integer deviceIndex, final Long siteId, final Long reporterId, Callback c) {
        int headers=0;
        if(deviceResponse!=null && deviceResponse.getDevicesByType()!=null && deviceResponse.getDevicesByType().getSelreRoDevices()!=null) headers=deviceResponse.getDevicesByType().getSelreRoDevices().size();
        if(layoutManager.findViewByPosition(deviceIndex + headers)!=null) layoutManager.findViewByPosition(deviceIndex + headers).setAlpha(0.65f);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (deviceCall != null) deviceCall.cancel();
        stateChangeInProgress = true;

        if (expandingButtons.get(deviceIndex) != null) {
            inProgressPositions.put(deviceIndex,true);
            expandingButtons.get(deviceIndex).collapse(LoadControlExpandingButton.State.IN_PROGRESS);
        }
        pendingUpdate = true;
        retryCount = 0;

        // Starts timing the change before the request goes out, so reportChangeCompleted measures
        // from here.
        trackAction(requestBody.getMode(),deviceResponse.getDevices().get(deviceIndex).getDeviceName());

        Call<ValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateActivationState(siteId, reporterId, requestBody);
        CallEnqueuer.enqueue(call, c);
    }

    /**
     * Uploads a device's schedule triggers; on success scheduleAutoActivation sends AUTO for the
     * device 1.5 s later. An error response collapses the button, toasts and logs only when a
     * button exists for the index. A transport failure also clears the device's stored triggers
     * before collapsing the button.
     */
    private void updateTriggers(final Long siteId, final int deviceIndex, final Long reporterId, final String deviceName, List<LoadDeviceTrigger> triggers) {
        ActivationAnalytics.getInstance().startApiCall(getContext(), siteId, deviceName, "Scheduler Trigger Change");
        Call<ValidationResult> call = HomeAutomationApiClient.getInstance3().getApiService().updateSchedulerTriggers(siteId, reporterId, new TriggersRequest(triggers));
        CallEnqueuer.enqueue(call, new Callback<ValidationResult>() {
            @Override
            public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
                if (!UiUtils.isFragmentActive(LoadControlFragment.this)) {
                    return;
                }
                if (response.isSuccessful()) {
                    ActivationAnalytics.getInstance().reportApiCall();
                    scheduleAutoActivation(siteId, reporterId, deviceIndex);
                } else {
                    if (expandingButtons.get(deviceIndex) != null) {
                        expandingButtons.get(deviceIndex).collapse(LoadControlExpandingButton.State.NONE);
                        ToastHelper.getInstance().show("failed to add schedule", Toast.LENGTH_SHORT);
                        tracker.send(new HitBuilders.EventBuilder("Error", "Update Triggers").setLabel(response.message()).setValue(siteId).build());
                        Bundle p = new Bundle();
                        p.putString("info", response.message());
                        p.putString("label", "" + siteId);
                        firebaseAnalytics.logEvent("Error_Update_Triggers", p);
                    }

                }
            }

            @Override
            public void onFailure(Call<ValidationResult> call, Throwable t) {
                tracker.send(new HitBuilders.EventBuilder("Error", "Update Triggers").setLabel(t.getMessage()).setValue(siteId).build());
                Bundle p = new Bundle();
                p.putString("info", t.getMessage());
                p.putString("label", "" + siteId);
                firebaseAnalytics.logEvent("Error_Update_Triggers", p);
                t.fillInStackTrace();
                deviceResponse.getDevices().get(deviceIndex).getDeviceTriggers().clear();
                if (expandingButtons.get(deviceIndex) != null) {
                    expandingButtons.get(deviceIndex).collapse(LoadControlExpandingButton.State.NONE);
                    ToastHelper.getInstance().show("failed to add schedule - " + t.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }

            }
        });
    }

    /**
     * Recomputes the permission flags from PermittedActionsCache. viewOnlyMode starts as the
     * inverse of ManageHomeAutomation, and onCreate and reloadAccess may then force it on.
     * accountControlEnabled needs AccountHomeAutomationControl without UserManageHomeAutomation.
     */
    private void loadAccessLevels(){
        configureAccessEnabled=isPermitted("ConfigureSiteHomeAutomationAccessLevel");

        accountControlEnabled=isPermitted("AccountHomeAutomationControl") && !isPermitted("UserManageHomeAutomation");

        evneLioManageEnabled=isPermitted("EvneLioManageHomeAutomation");
        manageEnabled=isPermitted("ManageHomeAutomation");
        viewOnlyMode=!isPermitted("ManageHomeAutomation");
        viewEnabled=isPermitted("ViewHomeAutomation");
    }


    private boolean isPermitted(String key){
        return PermittedActionsCache.getInstance().isPermitted(key);
    }

    private void trackAction(String action, String label) {
        ActivationAnalytics.getInstance().startActivationState(getContext(), siteId, action, label);
        pendingChange = new Pair<>(System.currentTimeMillis(), action);
    }

    /**
     * noPermissionLayout shows for view without manage. For an Installer with neither permission,
     * the installer no-permission layout shows and swipeRefresh hides. scrollContent is assigned
     * twice, and the second assignment decides it.
     */
    private void updatePermissionViews(){
        noPermissionLayout.setVisibility(!manageEnabled && viewEnabled? View.VISIBLE: View.GONE );
        scrollContent.setVisibility(!manageEnabled && viewEnabled? View.GONE:View.VISIBLE);

        installerViewOnlyTitle.setText(TranslationManager.getInstance().getString("API_Smart_Home_Installer_View_Only_Permission_Title__max_40"));
        installerViewOnlyBody.setText(TranslationManager.getInstance().getString("API_Smart_Home_Installer_View_Only_Permission_Body__max_80"));

        installerNoPermissionLayout.setVisibility(!viewEnabled && !manageEnabled && userRole.equalsIgnoreCase("INSTALLER")? View.VISIBLE:View.GONE);
        swipeRefresh.setVisibility(!viewEnabled && !manageEnabled && userRole.equalsIgnoreCase("INSTALLER")? View.GONE:View.VISIBLE);
        scrollContent.setVisibility((manageEnabled || viewEnabled) && userRole.equalsIgnoreCase("INSTALLER")? View.GONE:View.VISIBLE);

        noPermissionTitle.setText(TranslationManager.getInstance().getString("API_Smart_Home_Installer_No_Permission_Title__max_30"));
        noPermissionBody.setText(TranslationManager.getInstance().getString("API_Smart_Home_Installer_No_Permission_Body__max_400"));
    }

    private boolean selreRoNotified = false;
    /**
     * Shows the stub dialog for the first SelreRo device whose type is EV_CHARGER_STUB, only while
     * started and resumed, and only when the app's package name equals the literal checked below.
     * selreRoNotified is set before the dialog is shown, so later polls skip this.
     */
    private void notifySelreRoStub(){
        if(!selreRoNotified){
            if(resumed && started){
                if(getContext().getPackageName().equalsIgnoreCase("com.example.homeowner")){
                    if (deviceResponse != null && deviceResponse.getDevicesByType() != null && deviceResponse.getDevicesByType().getSelreRoDevices() != null) {
                        for(SelreRo element:deviceResponse.getDevicesByType().getSelreRoDevices()){
                            if(SelreRo.EV_CHARGER_STUB.equals(element.getType())){
                                selreRoNotified=true;
                                SelreRoDialogManager.getInstance().getDialogHandler().showStubDialog(element.getName(), getContext(), solarField, true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Offered when AUTO is chosen for a device with no schedule and no excess-PV configuration.
     * The add button opens ScheduleActivity as request 1, but does nothing while offline; cancel
     * collapses that device's button and expects the button to exist.
     */
    private void showNoSchedulesDialog(final Integer deviceIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(TranslationManager.getInstance().getString("API_LoadControl_Schedule_No_Schedules_Defined"))
                .setPositiveButton(TranslationManager.getInstance().getString("API_LoadControl_Schedule_Add_Schedule"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(UiUtils.checkNoInternet()){
                            return;
                        }
                        Intent scheduleIntent = new Intent(getContext(), ScheduleActivity.class);
                        scheduleIntent.putExtra("position", deviceIndex);
                        scheduleIntent.putExtra("device name", deviceResponse.getDevices().get(deviceIndex).getDeviceName());
                        startActivityForResult(scheduleIntent, 1);
                    }
                })
                .setNegativeButton(TranslationManager.getInstance().getString("API_Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        expandingButtons.get(deviceIndex).collapse(LoadControlExpandingButton.State.NONE);
                    }
                });

        builder.create().show();
    }

    /**
     * No branch of onActivityResult handles request code 6, so on return only the shared 100/101
     * result handling applies.
     */
    private void openAccessConfig(){
        Intent intent = new Intent(getActivity(), ConfigureHomeAutomationAccessLevelActivity.class);
        intent.putExtra("ARG_ACCESS_LEVEL",accessLevel);
        intent.putExtra("ARG_SITE_ID", siteId);
        startActivityForResult(intent,6);
    }

    /**
     * Merges a fresh response into the list. It rebuilds fully when the adapter's view-only mode
     * differs, the device list differs or the global communication status changed. Otherwise it
     * collects the positions of changed rows, updates power readings in place, hands the adapter
     * the new data without a full notify and then notifies each collected position. The earlier
     * response must be non-null.
     */
    private void applyDeviceDiff(LoadDeviceResponse newDeviceResponse) {
        if (adapter.isViewOnlyMode() != viewOnlyMode ||
                !deviceResponse.isEqualListOfDevices(newDeviceResponse.getDevices()) ||
                !deviceResponse.getGlobalCommunicationStatus().equalsStatus(newDeviceResponse.getGlobalCommunicationStatus().toString())) {
            deviceResponse = newDeviceResponse;
            refreshList();
        } else {
            // For each current header, every new header at index j is compared by serial number: a
            // match whose state differs adds j, and a different serial number also adds j. Header
            // rows come first, so j is also the adapter position.
            List<Integer> updateAdapterPositions = new ArrayList<>();

            if (deviceResponse != null &&
                    deviceResponse.getDevicesByType() != null &&
                    deviceResponse.getDevicesByType().getSelreRoDevices() != null) {
                for (SelreRo currentDevice : deviceResponse.getDevicesByType().getSelreRoDevices()) {
                    if (newDeviceResponse.getDevicesByType() != null && newDeviceResponse.getDevicesByType().getSelreRoDevices() != null) {
                        for (int j = 0; j < newDeviceResponse.getDevicesByType().getSelreRoDevices().size(); j++) {
                            SelreRo device = newDeviceResponse.getDevicesByType().getSelreRoDevices().get(j);
                            if (currentDevice.getSerialNumber().equalsIgnoreCase(device.getSerialNumber())) {
                                if(!currentDevice.isEqualState(device)){
                                    updateAdapterPositions.add(j);
                                }

                            } else {
                                //device list changed
                                updateAdapterPositions.add(j);
                            }
                        }
                    }
                }
            }

            // Load device i sits at adapter position i + headers; with 2 headers, a changed device
            // at index 1 notifies position 3.
            int headers=0;
            if (deviceResponse != null && deviceResponse.getDevicesByType() != null && deviceResponse.getDevicesByType().getSelreRoDevices() != null) headers = deviceResponse.getDevicesByType().getSelreRoDevices().size();

            for (LoadControlElement currentDevice : deviceResponse.getDevices()) {
                for (int i = 0; i < newDeviceResponse.getDevices().size(); i++) {
                    LoadControlElement device = newDeviceResponse.getDevices().get(i);
                    if (currentDevice.getSerialNumber().equalsIgnoreCase(device.getSerialNumber())) {
                        if (!currentDevice.isEqualState(device) || isManualActive(i)) {
                            //device state changed
                            updateAdapterPositions.add(i + headers);
                        } else {//stable
                            // A change in power usage alone rewrites the consumption text of a row
                            // that is on screen, without rebinding it; rows not currently laid out
                            // are left alone here.
                            if (!currentDevice.isEqualPowerUsage(device) && device.getStatus().getActivePowerMeter() != null) {//only consumption updated
                                View view = layoutManager.findViewByPosition(i + headers);
                                if (view != null) {
                                    TextView consumption = view.findViewById(IdRes.load_control_item_power);
                                    adapter.updatePowerUsage(consumption, device.getStatus().getActivePowerMeter());
                                }
                            }
                        }
                        // Stops searching after the first new device with the same serial number.
                        break;
                    }
                }
            }

            deviceResponse = newDeviceResponse;
            // false gives the adapter the new data without notifyDataSetChanged; the collected
            // positions are then redrawn one by one.
            adapter.updateData(newDeviceResponse, viewOnlyMode,false);
            for (Integer position : updateAdapterPositions) {
                adapter.notifyItemChanged(position);
            }

            reportChangeCompleted();
        }
    }

    /**
     * Uploads a device's excess-PV configuration, cancelling any earlier upload first. On success
     * it stores the configuration locally and schedules an AUTO activation for the device.
     * Otherwise it shows the server's localized error, or the translated failure text, or the
     * generic unknown error when the text is empty.
     */
    private void updateExcessPv(final long siteId, final Long reporterId, final String deviceName, final LoadDeviceExcessPVConfiguration excessPVConfiguration,  final int deviceIndex) {
        if (excessPvCall != null) excessPvCall.cancel();
        // A one-element array lets the anonymous callback replace the result; it starts with
        // status Passed.
        final ValidationResult[] validationResult = {new ValidationResult()};
        validationResult[0].setStatus("Passed");

        //excess PV analytics
        ActivationAnalytics.getInstance().startApiCall(getContext(),siteId,deviceName,"Excess PV Change");

        excessPvCall = HomeAutomationApiClient.getInstance3().getApiService().updateDeviceExcessPvConfiguration(siteId, reporterId, excessPVConfiguration);
        CallEnqueuer.enqueue(excessPvCall, new Callback<ValidationResult>() {
            @Override
            public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {

                String message = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_Configuration");
                if (response != null) {
                    if (response.isSuccessful()) {
                        ActivationAnalytics.getInstance().reportApiCall();
                    }

                    if (response.isSuccessful() && deviceResponse != null) {
                        tracker.send(new HitBuilders.EventBuilder("Home Automation", "Edit Excess PV").setLabel("").setValue(siteId).build());
                        Bundle p = new Bundle();
                        p.putString("label", ""+siteId);
                        firebaseAnalytics.logEvent("HA_Edit_Excess_PV", p);

                        deviceResponse.getDevices().get(deviceIndex).setDeviceExcessPVConfiguration(excessPVConfiguration);
                        scheduleAutoActivation(siteId, reporterId, deviceIndex);
                        return;
                    } else {
                        // A 403 also empties and refetches the permission cache before the error
                        // body is read.
                        handleAuthError(response);
                        if (response.errorBody() != null) {
                            Converter<ResponseBody, ValidationResult> errorConverter =
                                    MainApiClient.getInstance().getJsonRetrofit().responseBodyConverter(ValidationResult.class, new Annotation[0]);
                            try {
                                // The error body is parsed with the shared JSON converter; if
                                // parsing throws, the translated default message stays.
                                validationResult[0] = errorConverter.convert(response.errorBody());
                                message=validationResult[0].getLocalizedErrorDescription();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            tracker.send(new HitBuilders.EventBuilder("Error", "Excess PV").setLabel(response.message()).setValue(siteId).build());
                            Bundle p = new Bundle();
                            p.putString("info", response.message());
                            p.putString("label", ""+siteId);
                            firebaseAnalytics.logEvent("Error_Excess_PV", p);
                        }
                    }
                }
                // An empty message, such as an empty server description, falls back to
                // UiUtils.showUnknownErrorIfConnected instead of a toast.
                if(TextUtils.isEmpty(message)){
                    UiUtils.showUnknownErrorIfConnected();
                }else {
                    ToastHelper.getInstance().show(message, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<ValidationResult> call, Throwable t) {
                String message = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_Configuration");
                tracker.send(new HitBuilders.EventBuilder("Error", "Excess PV").setLabel(t.getMessage()).setValue(siteId).build());
                Bundle p = new Bundle();
                p.putString("info", t.getMessage());
                p.putString("label", ""+siteId);
                firebaseAnalytics.logEvent("Error_Excess_PV", p);
                ToastHelper.getInstance().show(message, Toast.LENGTH_LONG);
            }
        });

    }

    /**
     * Answers a state change, and every path clears stateChangeInProgress. On success
     * pendingUpdate is set and a poll starts at once, so deviceCallback polls every
     * refreshIntervalMs until no remote operation is in progress. On failure the stored timestamp
     * is set to 0 so the next poll sends 0 instead of the last update time, the pending state is
     * dropped, and a refresh runs to reload the device states.
     */
    private Callback<ValidationResult> stateChangeCallback = new Callback<ValidationResult>() {

        @Override
        public void onFailure(Call<ValidationResult> call, Throwable t) {
            final String message = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_State");
            stateChangeInProgress = false;
            // deviceResponse must be loaded here, since state changes start only from rows built
            // from it.
            deviceResponse.setFieldLastUpdateTS(0L);
            pendingUpdate = false;
            tracker.send(new HitBuilders.EventBuilder("Error", "Change HA State").setLabel(t.getMessage()).build());
            Bundle params = new Bundle();
            params.putString("info", t.getMessage());
            firebaseAnalytics.logEvent("Error_Change_HA_State", params);
            pendingChange = null;

            // State is reset even when the fragment is gone; only the toast and the refresh need
            // it active.
            if (!UiUtils.isFragmentActive(LoadControlFragment.this)) {
                return;
            }
            ToastHelper.getInstance().show(message, Toast.LENGTH_LONG);
            refresh();
        }

        @Override
        public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
            stateChangeInProgress = false;
            if (deviceCall != null){ deviceCall.cancel();}

            if (getActivity() == null || !isAdded() || response==null) {
                return;
            }
            if (response.isSuccessful()) {
                pendingUpdate = true;
                retryCount = 0;
                refresh();
                return;
            } else {
                tracker.send(new HitBuilders.EventBuilder("Error", "Change HA State").setLabel(response.message()).build());
                Bundle params = new Bundle();
                params.putString("info", response.message());
                firebaseAnalytics.logEvent("Error_Change_HA_State", params);
                pendingChange = null;
                handleAuthError(response);
            }
            String message = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_State");
            // The server's validation description, when it can be parsed, replaces the translated
            // default.
            if (response.errorBody() != null) {
                Converter<ResponseBody, ValidationResult> errorConverter = MainApiClient.getInstance().getJsonRetrofit().responseBodyConverter(ValidationResult.class, new Annotation[0]);
                try {
                    ValidationResult validationResult = errorConverter.convert(response.errorBody());
                    message = validationResult.getLocalizedErrorDescription();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            stateChangeInProgress = false;
            deviceResponse.setFieldLastUpdateTS(0L);
            pendingUpdate = false;
            refresh();
            ToastHelper.getInstance().show(message, Toast.LENGTH_LONG);
        }
    };


    /**
     * Posts the next poll. Offline, polling stops and the watchdog takes over. Online, the delay
     * is the server's updateRefreshRate in seconds times 1000, so 10 gives 10,000 ms; without one
     * it is 30 s after a response and 15 s after a failure, and a pending update replaces it with
     * refreshIntervalMs. The post happens only while started and resumed, and the runnable checks
     * both again when it fires.
     */
    private void scheduleRefresh(boolean success) {
        if (!NetworkChecker.getInstance().isNetworkAvailable(AppContextHolder.getInstance().getContext())) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (refreshScheduler != null) {
                refreshScheduler.requestRefresh(System.currentTimeMillis(), false);
            }
            return;
        }
        // Being online closes any open offline period.
        if (refreshScheduler != null) {
            refreshScheduler.cancelRefresh();
        }

        long refreshRate = deviceResponse != null && deviceResponse.getUpdateRefreshRate() != null
                ? deviceResponse.getUpdateRefreshRate() * 1000L
                : (success ? 30 * 1000 : 15 * 1000);

        if (pendingUpdate) {
            refreshRate = refreshIntervalMs;
        }

        Log.d("time_refresh", "refresh time is " + refreshRate + ", time is " + (System.currentTimeMillis() - lastRefreshTime));
        lastRefreshTime = System.currentTimeMillis();

        if (handler != null && resumed && started) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re run the api and see if the status has changed.
                    if (resumed && started) {
                        refresh();
                    }
                }
            }, refreshRate);
        }
    }

    /**
     * Full rebind through bindAdapter with notifyDataSetChanged.
     */
    private void refreshList() {
        bindAdapter(true);
    }

    /**
     * The first call creates the adapter, layout manager and listeners. Later calls only hand over
     * the data and set alpha back to 1 for the laid-out views at positions 0 up to the device
     * count, which undoes the 0.65 dimming. layoutManager is assigned here, so methods that dim
     * rows need this to have run once.
     */
    private void bindAdapter(boolean notifyDataSetChanged) {
        if (adapter != null) {

            adapter.updateData(deviceResponse, viewOnlyMode,notifyDataSetChanged);

            for (int i = 0; i < deviceResponse.getDevices().size(); i++) {
                if(layoutManager.findViewByPosition(i)!=null)
                    layoutManager.findViewByPosition(i).setAlpha(1f);
            }

        } else {
            adapter = new LoadControlAdapter(solarField,deviceResponse, scrollView, noInternetText, viewOnlyMode, getContext(), timeZone, new LoadControlAdapter.OnLoadControlClickListener() {
                @Override
                public void onDeviceClick(LoadControlElement element, Integer position, ImageView imageView, TextView textView) {
                    if(UiUtils.checkNoInternet()){
                        return;
                    }
                    // Opens details as request 5 only when the position passes the
                    // inProgressPositions check; from Lollipop on, the icon and name use
                    // shared-element transitions.
                    if (position < inProgressPositions.size() && !inProgressPositions.get(position)) {//only if not in progress
                        Intent intent = new Intent(getActivity(), LoadControlDeviceDetailsActivity.class);
                        intent.putExtra("Device_Details", element);
                        intent.putExtra("VIEW_ONLY_MODE", viewOnlyMode);
                        intent.putExtra("ExcessPVSupported", deviceResponse.getExcessPvSupported() != null ? deviceResponse.getExcessPvSupported() : false);
                        intent.putExtra("device_state", expandingButtons.get(position).getSelectedState());
                        intent.putExtra("position", position);
                        intent.putExtra("time_zone", getTimeZone());
                        intent.putExtra("site_id", siteId);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            androidx.core.util.Pair<View, String> imageTransition = androidx.core.util.Pair.create(imageView, "load_control_shared_image");
                            androidx.core.util.Pair<View, String> textTransition = androidx.core.util.Pair.create(textView, "shared_element_load_control_text");
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageTransition, textTransition);
                            startActivityForResult(intent, 5, options.toBundle());
                        } else {
                            startActivityForResult(intent, 5);
                        }

                    }
                }
            });
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // Nested scrolling is off inside the outer scroll view, so the list's height is set to
            // 140 dp per item when the adapter is created; 5 items give 700 dp.
            params.height = Math.round(UiUtils.dpToPx(140f, context) * (adapter.getItemCount()));
            recyclerView.setLayoutParams(params);
            recyclerView.setHasFixedSize(false);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setNestedScrollingEnabled(false);
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapter);

            adapter.setOnButtonStateListener(new LoadControlAdapter.OnButtonStateListener() {
                @Override
                public void onStateSelected(LoadControlExpandingButton.State value, Integer deviceIndex) {
                    // Presses are ignored while the timer screen is open, until request 2 returns.
                    if (timerActivityOpen) {
                        return;
                    }
                    switch (value) {
                        // ON only opens the timer screen; the MANUAL level 100 request is sent
                        // when it returns in onActivityResult.
                        case ON:
                            timerActivityOpen = true;
                            Intent timerActivityIntent = new Intent(getContext(), LoadControlTimerActivity.class);
                            timerActivityIntent.putExtra("position", deviceIndex);
                            timerActivityIntent.putExtra("site_id", siteId);
                            timerActivityIntent.putExtra("reporter_id", deviceResponse.getDevices().get(deviceIndex).getReporterId());
                            trackAction(LoadControlExpandingButton.State.ON.toString(),deviceResponse.getDevices().get(deviceIndex).getDeviceName());
                            startActivityForResult(timerActivityIntent, 2);
                            break;
                        // OFF sends MANUAL level 0 at once, with no timer.
                        case OFF:
                            sendActivationRequest(new LoadActivationStateRequestBody("MANUAL", 0, null), deviceIndex, siteId, deviceResponse.getDevices().get(deviceIndex).getReporterId(), stateChangeCallback);
                            trackAction(LoadControlExpandingButton.State.OFF.toString(),deviceResponse.getDevices().get(deviceIndex).getDeviceName());
                            break;
                        case AUTO_ON:
                        case AUTO_OFF:
                            trackAction(LoadControlExpandingButton.State.AUTO_ON.toString(),deviceResponse.getDevices().get(deviceIndex).getDeviceName());

                            LoadControlElement device = deviceResponse.getDevices().get(deviceIndex);
                            // AUTO needs a schedule or excess PV switched on. With neither: if an
                            // excess-PV configuration exists with its flag set, and therefore
                            // false, the auto-activation chooser opens as request 3; if the
                            // configuration or its flag is missing, the no-schedules dialog opens.
                            // Otherwise AUTO is sent directly.
                            if (device.getDeviceTriggers().size() == 0 && (device.getDeviceExcessPVConfiguration() == null || device.getDeviceExcessPVConfiguration().isUseExcessPV() == null || !device.getDeviceExcessPVConfiguration().isUseExcessPV())) {
                                if(device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null) {

                                        Intent intent = new Intent(getActivity(), AutoActivationDialogActivity.class);
                                        intent.putExtra("AUTO_ACTIVATION_DEVICE_POSITION", deviceIndex);
                                    startActivityForResult(intent, 3);

                                } else {
                                    showNoSchedulesDialog(deviceIndex);
                                }
                            } else {
                                sendActivationRequest(new LoadActivationStateRequestBody("AUTO", null, null), deviceIndex, siteId, deviceResponse.getDevices().get(deviceIndex).getReporterId(), stateChangeCallback);
                            }

                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Marks the row in progress and dims it, then sends AUTO 1.5 s later through
     * sendActivationState.
     */
    private void scheduleAutoActivation(long siteId, Long reporterId, int deviceIndex) {
        if (expandingButtons.get(deviceIndex) != null) {
            inProgressPositions.put(deviceIndex,true);
            expandingButtons.get(deviceIndex).collapse(LoadControlExpandingButton.State.IN_PROGRESS);
            if(layoutManager.findViewByPosition(deviceIndex)!=null) layoutManager.findViewByPosition(deviceIndex).setAlpha(0.65f);
        }
        // This Handler is separate from the shared one, so stopRefreshLoop and onStop, which clear
        // only the shared handler, leave the delayed send in place.
        Handler scheduleAutoActivationHandler = new Handler();
        scheduleAutoActivationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendActivationState(new LoadActivationStateRequestBody("AUTO", null, null), siteId, reporterId);
            }
        }, 1500);
    }

    /**
     * Only 403 is handled: a not-permitted message is shown, and the permission cache is emptied
     * and refetched for the site. Other codes pass through unchanged.
     */
    private void handleAuthError(Response<?> response) {

        if (response.code() == 403) {
            UiUtils.showActionNotPermittedError();
            PermittedActionsCache.getInstance().setPermittedActions(null);
            PermittedActionsCache.getInstance().fetchPermittedActions(siteId);
        }

    }

    /**
     * Does nothing before the adapter exists or when the index has no button.
     */
    private void collapseButton(Integer buttonIndex) {
        if (adapter != null) {
            if (expandingButtons.get(buttonIndex) != null) {
                expandingButtons.get(buttonIndex).collapse(LoadControlExpandingButton.State.NONE);
            }
        }
    }

    /**
     * Cancels the previous poll so that only the newest result is accepted. With a loaded response
     * and no loader requested it sends the stored last-update timestamp; otherwise it sends null
     * for a full list.
     */
    private void fetchDevices(boolean showLoader) {
        if (deviceCall != null) {
            deviceCall.cancel();
        }
        Call<LoadDeviceResponse> call = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, deviceResponse != null && !showLoader ? Long.valueOf(deviceResponse.getFieldLastUpdateTS()) : null);
        deviceCall = call;
        CallEnqueuer.enqueue(call, deviceCallback);
    }

    /**
     * Icons are held in the static LoadDeviceResponse.icons map for the whole process and are
     * requested only while that map is null. The device poll follows whether the icon request
     * succeeds or fails, and a failure leaves the map null so the next refresh tries again. When
     * the fragment is no longer active the chain stops and no device poll is sent.
     */
    private void fetchIcons(final boolean showLoader) {
        if (LoadDeviceResponse.icons == null) {
            Call<List<LoadDeviceIcon>> call = HomeAutomationApiClient.getInstance3().getApiService().getDeviceIcons("DEVICES_IMAGES");
            CallEnqueuer.enqueue(call, new Callback<List<LoadDeviceIcon>>() {
                @Override
                public void onResponse(Call<List<LoadDeviceIcon>> call, Response<List<LoadDeviceIcon>> response) {
                    if (!UiUtils.isFragmentActive(LoadControlFragment.this)) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        LoadDeviceResponse.icons = new HashMap<>();
                        for (LoadDeviceIcon icon : response.body()) {
                            LoadDeviceResponse.icons.put(icon.getName(), icon.getUrl());
                            FileLogger.logDebug(icon.getName());
                        }
                    } else {
                        tracker.send(new HitBuilders.EventBuilder("Error", "Get Load Devices Icons").setLabel(response.message()).setValue(siteId).build());
                        Bundle params = new Bundle();
                        params.putString("info", response.message());
                        params.putString("label", "" + siteId);
                        firebaseAnalytics.logEvent("Error_Get_Load_Devices_Icons", params);
                    }
                    fetchDevices(showLoader);
                }

                @Override
                public void onFailure(Call<List<LoadDeviceIcon>> call, Throwable t) {
                    if (!UiUtils.isFragmentActive(LoadControlFragment.this)) {
                        return;
                    }
                    tracker.send(new HitBuilders.EventBuilder("Error", "Get Load Devices Icons").setLabel(t.getMessage()).setValue(siteId).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    params.putString("label", "" + siteId);
                    firebaseAnalytics.logEvent("Error_Get_Load_Devices_Icons", params);
                    fetchDevices(showLoader);
                }
            });
        } else {
            fetchDevices(showLoader);
        }
    }

    /**
     * A poll without the loader, which sends the stored timestamp once a response is loaded.
     */
    protected void refresh() {
        refreshData(false);
    }

    /**
     * Re-reads the permissions and applies the forced view-only rule again. When data is already
     * loaded it re-runs bindViews and rebuilds the list so the adapter gets the new mode; the menu
     * is rebuilt in every case.
     */
    public void reloadAccess() {
        loadAccessLevels();
        if(accountControlEnabled)
            if(!PermittedActionsCache.getInstance().isAccessGranted())
                viewOnlyMode=true;//force view only

        if (deviceResponse != null) {
            bindViews(rootView);
            refreshList();
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Shows the owner access notice for the levels none, view or control, compared ignoring case.
     * It returns at once when don't show again was ticked, and otherwise shows at most once per 7
     * days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int. The shown time is
     * stored before the dialog is built.
     */
    public void showOwnerAccessDialog(String level, Context context) {
        boolean view;
        view = level.equalsIgnoreCase("view");
        noPermission = level.equalsIgnoreCase("none");
        controlPermission = level.equalsIgnoreCase("control");
        SharedPreferences sharedPreferences = AppContextHolder.getInstance().getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Boolean isDisplayed = sharedPreferences.getBoolean(("dont_show_again"), false);
        if (isDisplayed) {
            return;
        }

        // A dialog still on screen is dismissed before the 7-day check, even when no new one is
        // built afterwards.
        if (accessDialog != null) {
            if (accessDialog.isShowing()) {
                accessDialog.dismiss();
            }
        }

        if (context == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long lastTime = sharedPreferences.getLong("displayedTime", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isDisplayed", true).commit();

        if (lastTime < (currentTime - (7 * 24 * 60 * 60 * 1000))) {
            editor.putBoolean("isDisplayed", false).commit();
            sharedPreferences.edit().putLong("displayedTime", currentTime).commit();

            // Create the dialog with new style
            accessDialog = new Dialog(context, StyleRes.dialog_theme);
            accessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            accessDialog.setContentView(LayoutRes.dialog_owner_access);
            accessDialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialog_animation;

            // Get the dialog elements
            TextView title = accessDialog.findViewById(IdRes.access_dialog_title);
            TextView body = accessDialog.findViewById(IdRes.access_dialog_body);
            dontShowAgainCheckBox = accessDialog.findViewById(IdRes.access_dialog_dont_show_again);
            LinearLayout linearLayout = accessDialog.findViewById(IdRes.access_dialog_buttons);
            TextView configureAccess = accessDialog.findViewById(IdRes.access_dialog_configure_access);
            TextView gotIt = accessDialog.findViewById(IdRes.access_dialog_got_it);

            // Set the dialog text
            title.setText(TranslationManager.getInstance().getString("API_Smart_Home_Owner_Access_Pop_Up_Title__max_30"));
            // Level none gets the no-permission body, control gets the view-and-control body, and
            // any other level, view included, gets the view body.
            if (!noPermission) {
                if(controlPermission){
                    body.setText(TranslationManager.getInstance().getString("API_Smart_Home_Owner_Access_Pop_Up_Body_View_Control__max_150"));
                }else {
                    body.setText(TranslationManager.getInstance().getString("API_Smart_Home_Owner_Access_Pop_Up_Body_View__max_150"));
                }
            } else {
                body.setText(TranslationManager.getInstance().getString("API_Smart_Home_Owner_Access_Pop_Up_Body_No_Permission__max_150"));
            }
            dontShowAgainCheckBox.setText(TranslationManager.getInstance().getString("API_Dialog_Dont_Show_Again"));
            configureAccess.setText(TranslationManager.getInstance().getString("API_Smart_Home_Owner_Access_Pop_Up_Button_Configure_Access__max_30"));
            gotIt.setText(TranslationManager.getInstance().getString("API_Got_It_Thanks__max_30"));

            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accessDialog.dismiss();
                }
            });

            // The preference is written on every tap, so unticking before closing clears it again.
            dontShowAgainCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean dontShowAgain = Boolean.FALSE;
                    dontShowAgain = dontShowAgainCheckBox.isChecked() ? Boolean.TRUE : Boolean.FALSE;
                    SharedPreferences sharedPreferences = AppContextHolder.getInstance().getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    e.putBoolean("dont_show_again", dontShowAgain);
                    e.commit();
                }
            });

            configureAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accessDialog.dismiss();
                    openAccessConfig();
                }
            });

            // Stack the buttons vertically when their text does not fit side by side
            linearLayout.post(new Runnable() {
                @Override
                public void run() {
                    TextView configureAccess = accessDialog.findViewById(IdRes.access_dialog_configure_access);
                    TextView gotIt = accessDialog.findViewById(IdRes.access_dialog_got_it);

                    // Check if the text is too long
                    Rect configureAccessBounds = new Rect();
                    Rect gotItBounds = new Rect();
                    configureAccess.getPaint().getTextBounds(configureAccess.getText().toString(), 0, configureAccess.getText().length(), configureAccessBounds);
                    gotIt.getPaint().getTextBounds(gotIt.getText().toString(), 0, gotIt.getText().length(), gotItBounds);

                    // Text width available inside the configure button, read inside post so that
                    // the view has already been measured.
                    float containerSize = configureAccess.getWidth() - (configureAccess.getPaddingLeft() + configureAccess.getPaddingRight());

                    // If either label is wider than that space, the buttons stack vertically at
                    // full width with Got it on top; otherwise they sit side by side with a width
                    // of 0. Re-adding a button at index 2 needs at least one other child left in
                    // the layout.
                    if (configureAccessBounds.width() > containerSize || gotItBounds.width() > containerSize) {
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        configureAccess.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        gotIt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        linearLayout.removeView(configureAccess);
                        linearLayout.removeView(gotIt);
                        linearLayout.addView(gotIt, 0);
                        linearLayout.addView(configureAccess, 2);
                    } else {
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        configureAccess.getLayoutParams().width = 0;
                        gotIt.getLayoutParams().width = 0;
                        linearLayout.removeView(configureAccess);
                        linearLayout.removeView(gotIt);
                        linearLayout.addView(configureAccess, 0);
                        linearLayout.addView(gotIt, 2);
                    }

                    configureAccess.requestLayout();
                    gotIt.requestLayout();
                }
            });

            // Show the dialog
            if (!accessDialog.isShowing()) {
                accessDialog.show();
            }
        }
    }

    /**
     * Sets the offline text that was passed to the adapter and rebuilds the menu; getActivity must
     * be non-null, as it is when called from onCreateView.
     */
    public void showNoInternet() {
        noInternetText.setText(TranslationManager.getInstance().getString("API_List_No_Internet_Connection"));
        getActivity().invalidateOptionsMenu();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reschedules only while started and resumed; scheduleRefresh then chooses between polling and
     * the offline watchdog.
     */
    @Override
    public void onConnectivityChanged() {
        if(resumed && started){
           scheduleRefresh(false);
        }
    }

    /**
     * Shows the spinner and starts the first load, then creates the shared handler. onStart and
     * scheduleRefresh use the handler only when it is non-null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressBar.setVisibility(View.VISIBLE);
        fetchIcons(false);
        handler = new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 100 and 101 from any child screen show the not-permitted and
        // no-view-permission errors, and handling ends before the request code is checked.
        if(resultCode==100 || resultCode==101){
            if(resultCode==100){
                UiUtils.showActionNotPermittedError();
            }else {
                UiUtils.showNoViewPermissionError();
            }
            return;
        }
        // The device index comes back in the position extra, and stays -1 when the extra or the
        // data is absent.
        Integer position = -1;
        if (data != null) {
            position = data.getIntExtra("position", -1);
        }
        // Schedule screen: the device's triggers are replaced by a one-element list holding the
        // returned trigger. When that trigger is non-null and the index is valid, the addition is
        // logged as SMART or SIMPLE and uploaded through updateTriggers. A cancelled result resets
        // the button to NONE.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && deviceResponse != null && adapter != null) {

                List<LoadDeviceTrigger> triggers = new ArrayList<>();
                LoadDeviceTrigger trigger = (LoadDeviceTrigger) data.getSerializableExtra("device_trigger");

                triggers.add(trigger);
                deviceResponse.getDevices().get(position).setDeviceTriggers(triggers);
                if (triggers.get(0) != null) {
                    if (position >= 0) {
                        tracker.send(new HitBuilders.EventBuilder("Home Automation", "Add Schedule").setLabel(trigger.getSmartSaver() ? "SMART" : "SIMPLE").setValue(siteId).build());
                        Bundle params = new Bundle();
                        params.putString("action", trigger.getSmartSaver() ? "SMART" : "SIMPLE");
                        params.putString("label", ""+siteId);
                        firebaseAnalytics.logEvent("HA_Add_Schedule", params);

                        updateTriggers(siteId, position, deviceResponse.getDevices().get(position).getReporterId(), deviceResponse.getDevices().get(position).getDeviceName(), triggers);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (adapter != null) {
                    if (expandingButtons.size() > position && expandingButtons.get(position) != null) {
                        expandingButtons.get(position).setSelectedButton(LoadControlExpandingButton.State.NONE,viewOnlyMode);
                    }
                }
            }
        } else if (requestCode == 5) {
            // Details screen: the returned element replaces the device for an immediate redraw,
            // and a refresh 4 s later reloads from the server. That refresh runs on its own
            // Handler, so stopRefreshLoop does not remove it.
            if (deviceResponse != null && data != null && position >= 0) {
                LoadControlElement element = (LoadControlElement) data.getSerializableExtra("Device_Details");
                if (element != null) {
                    deviceResponse.getDevices().set(position, element);
                    refreshList();
                }
            }
            // Refresh to account for any changes that were made.
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    refresh();
                }
            }, 4000);
        } else if (requestCode == 2) {
            // Timer screen: the lock set in onStateSelected is released first. Unless the result
            // is cancelled, MANUAL level 100 is sent with the chosen minutes, or with null when
            // the timer extra is -1 or missing.
            timerActivityOpen = false;
            if (resultCode == Activity.RESULT_CANCELED) {
                collapseButton(position);
            } else {
                if (deviceResponse != null) {
                    // See if the timerMinutes are selected.
                    Integer time = -1;
                    if (data != null) {
                        time = data.getIntExtra("timer", -1);
                    }
                    sendActivationRequest(new LoadActivationStateRequestBody("MANUAL", 100, time == -1 ? null : time), position, siteId, deviceResponse.getDevices().get(position).getReporterId(), stateChangeCallback);
                    expandingButtons.get(position).setSelectedState(LoadControlExpandingButton.State.IN_PROGRESS);
                }
            }
        } else if (requestCode == 3) {
            // Auto-activation chooser: the schedule option opens ScheduleActivity as request 1,
            // and the free-power option opens ExcessSolarPowerActivity as request 4 with the
            // current active days; both use the device index the chooser sends back. Any other
            // result collapses the button at position.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("AUTO_ACTIVATION_OPTION_SELECTED") && deviceResponse != null) {
                    if ("AUTO_ACTIVATION_OPTION_SET_SCHEDULED".equals(data.getStringExtra("AUTO_ACTIVATION_OPTION_SELECTED"))) {
                        int devicePosition = data.getIntExtra("AUTO_ACTIVATION_DEVICE_POSITION", -1);
                        if (devicePosition >= 0) {
                            Intent scheduleIntent = new Intent(getContext(), ScheduleActivity.class);
                            scheduleIntent.putExtra("position", devicePosition);
                            scheduleIntent.putExtra("device name", deviceResponse.getDevices().get(devicePosition).getDeviceName());
                            startActivityForResult(scheduleIntent, 1);
                        }
                    } else if ("AUTO_ACTIVATION_OPTION_FREE_POWER".equals(data.getStringExtra("AUTO_ACTIVATION_OPTION_SELECTED"))) {
                        int devicePosition = data.getIntExtra("AUTO_ACTIVATION_DEVICE_POSITION", -1);
                        if (devicePosition >= 0) {
                            Intent scheduleIntent = new Intent(getContext(), ExcessSolarPowerActivity.class);

                            LoadControlElement loadControlElement = deviceResponse.getDevices().get(devicePosition);
                            scheduleIntent.putExtra("position", devicePosition);
                            scheduleIntent.putExtra("device name", loadControlElement.getDeviceName());
                            scheduleIntent.putStringArrayListExtra("ARG_SCHEDULED_DAYS", (ArrayList<String>) deviceResponse.getDevices().get(devicePosition).getDeviceExcessPVConfiguration().getExcessPVActiveDays());
                            startActivityForResult(scheduleIntent, 4);
                        }
                    }
                }
            } else {
                collapseButton(position);

            }
        } else if (requestCode == 4) {
            // Excess solar screen: a copy of the existing configuration gets excess PV switched on
            // and the returned active days, then goes to updateExcessPv. position and
            // devicePosition both come from the same position extra.
            if (resultCode == Activity.RESULT_OK && deviceResponse != null) {
                ArrayList<String> activeDays = data.getStringArrayListExtra("ARG_SCHEDULED_DAYS");
                int devicePosition = data.getIntExtra("position", -1);
                if (devicePosition >= 0) {
                    LoadDeviceExcessPVConfiguration excessPVConfiguration = new LoadDeviceExcessPVConfiguration(deviceResponse.getDevices().get(devicePosition).getDeviceExcessPVConfiguration());
                    excessPVConfiguration.setUseExcessPV(true);
                    excessPVConfiguration.setExcessPVActiveDays(activeDays);
                    updateExcessPv(siteId, deviceResponse.getDevices().get(position).getReporterId(), deviceResponse.getDevices().get(position).getDeviceName(), excessPVConfiguration, devicePosition);
                }
            }
        }else if (requestCode == 7) {
            // Access level dialog: only an OK result with ARG_ACCESS_GRANTED set goes on to the
            // configuration screen.
            if(data!=null && resultCode == Activity.RESULT_OK && data.getBooleanExtra("ARG_ACCESS_GRANTED",false)){
                openAccessConfig();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change every button collapses, unless the timer screen is visible.
        if (!LoadControlTimerActivity.isScreenVisible) {
            for (LoadControlExpandingButton expandingButton : expandingButtons.values()) {
                expandingButton.collapse(LoadControlExpandingButton.State.NONE);
            }
        }
    }

    /**
     * Requires arguments holding solar_field, which supplies the site id. The time zone falls back
     * to the device default when the argument is empty or missing. A saved VIEW_ONLY_MODE replaces
     * the value derived from permissions, and then account control without granted access forces
     * view-only on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivationAnalytics.getInstance().clearActivationEvent();
        loadRefreshDuration();
        solarField = getArguments().getParcelable("solar_field");
        userRole=LocaleProvider.getInstance().getUserType(AppContextHolder.getInstance().getContext());
        siteId = solarField.getSiteId();
        userRole=LocaleProvider.getInstance().getUserType(AppContextHolder.getInstance().getContext());
        String zone = getArguments().getString("time_zone");
        if (!TextUtils.isEmpty(zone)) {
            timeZone = TimeZone.getTimeZone(zone);
        } else {
            timeZone = TimeZone.getDefault();
        }
        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        loadAccessLevels();
        if(savedInstanceState!=null){
            viewOnlyMode=savedInstanceState.getBoolean("VIEW_ONLY_MODE",false);
        }
        //overwrite if needed
        if(accountControlEnabled)
            if(!PermittedActionsCache.getInstance().isAccessGranted())
                viewOnlyMode=true;//force view only
    }





    /**
     * Inflates nothing until the fragment is started and resumed; the invalidateOptionsMenu calls
     * made after each poll build it later. Configure access follows its permission, excess solar
     * priorities need edit mode and server support, and Cars shows when the loaded response lists
     * SelreRo devices.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(resumed && started) {
            inflater.inflate(MenuRes.load_control_menu, menu);
            MenuItem menuItem = menu.findItem(IdRes.menu_configure_access);
            if (menuItem != null) {
                menuItem.setVisible(configureAccessEnabled);
                menuItem.setTitle(TranslationManager.getInstance().getString(TranslationManager.accessLevelMenuTitle));
                AccessibilityUtils.setMenuItemDescription(menuItem,"Configure Access");

            }
            menuItem = menu.findItem(IdRes.menu_excess_solar_priorities);
            if (menuItem != null) {
                if (getActivity() != null) {
                    menuItem.setVisible(!viewOnlyMode && deviceResponse != null && deviceResponse.getExcessPvSupported() != null && deviceResponse.getExcessPvSupported());
                    menuItem.setTitle(TranslationManager.getInstance().getString("API_Priority_Excess_Solar_Priorities_title"));
                    AccessibilityUtils.setMenuItemDescription(menuItem,"Excess Solar Priorities");

                }
            }
            MenuItem carsMenuitem = menu.findItem(IdRes.menu_cars);
            if (deviceResponse != null) {
                hasEvChargers = deviceResponse.getDevicesByType() != null && deviceResponse.getDevicesByType().getSelreRoDevices() != null;
            }
            carsMenuitem.setVisible(false);
            if (getActivity() != null) {

                if (hasEvChargers) {
                    carsMenuitem.setVisible(true);
                    carsMenuitem.setTitle(TranslationManager.getInstance().getString("API_Cars_List__MAX_15"));
                    AccessibilityUtils.setMenuItemDescription(carsMenuitem,"Cars");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(LayoutRes.fragment_load_control, container, false);
        context=getContext();
        bindViews(rootView);
        return rootView;
    }




    /**
     * Configure access first goes through the access level dialog as request 7 when
     * evneLioManageEnabled is set, and otherwise straight to the configuration screen. The other
     * two items start their screens and then return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        if (menuId == IdRes.menu_configure_access) {
            if(UiUtils.checkNoInternet()){
                return true;
            }
            if(evneLioManageEnabled){
                startActivityForResult(new Intent(getActivity(), HomeAutomationAccessLevelDialogActivity.class), 7);
            }else {
                openAccessConfig();
            }
            return true;
        } else if (menuId == IdRes.menu_excess_solar_priorities) {
            Intent intent = new Intent(getActivity(), SolarPrioritiesActivity.class);
            intent.putExtra("site_id", siteId);
            tracker.send(new HitBuilders.EventBuilder("Home Automation", "Open Priorities").setLabel("Home").build());
            Bundle params = new Bundle();
            params.putString("action","Home");
            firebaseAnalytics.logEvent("HA_Open_Priorities",params);
            startActivity(intent);
        } else if (menuId == IdRes.menu_cars) {
            Intent intent = new Intent(getActivity(), CarsActivity.class);
            intent.putExtra("site_id", siteId);
            intent.putExtra("site_country", solarField.getAddressCountry());
            intent.putExtra("VIEW_ONLY_MODE", viewOnlyMode);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Polling stops while the fragment is out of the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRefreshLoop();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshLoop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("VIEW_ONLY_MODE",viewOnlyMode);
    }

    /**
     * Loads billing accounts and polls only when the handler exists, that is after
     * onActivityCreated, and no state change is in flight; the connectivity listener is registered
     * either way.
     */
    @Override
    public void onStart() {
        super.onStart();
        started=true;
        if (handler != null && !stateChangeInProgress) {
            handler.removeCallbacksAndMessages(null);
            loadBillingAccounts();
            refresh();
        }
        ConnectivityMonitor.getInstance().addListener(this);
    }

    /**
     * Cancels the in-flight poll and all queued work on the shared handler, stops connectivity
     * updates and collapses every expanded button before the superclass call.
     */
    @Override
    public void onStop() {
        started=false;
        if (handler != null) {
            if (deviceCall != null) {
                deviceCall.cancel();
            }
            handler.removeCallbacksAndMessages(null);
        }
        ConnectivityMonitor.getInstance().removeListener(this);


        for (LoadControlExpandingButton expandingButton : expandingButtons.values()) {
            if (expandingButton.isExpanded()) {
                expandingButton.collapse(LoadControlExpandingButton.State.NONE, 0);
            }
        }
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // solar_field is replaced only when the saved state holds that key; onSaveInstanceState
        // here writes only VIEW_ONLY_MODE.
        if (savedInstanceState != null && savedInstanceState.containsKey("solar_field")) {
            solarField = savedInstanceState.getParcelable("solar_field");
        }
    }

    /**
     * Time zone handed to the details screen, taken from the arguments or the device default.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
