/*
 * Shows one site's screen: a toolbar above a ViewPager2 of tabs (dashboard, layout, home
 * automation and storage), where the set of tabs depends on server data. setupToolbar builds the
 * views and the TabsPagerAdapter first. loadSiteData then fetches permitted actions, and its
 * listener drives loadFieldOverview and loadAllowedDevices, whose responses add tabs and call
 * setupPages or setupTabLayout. Fields carry the state shared across these callbacks: solarField,
 * the last overview response, the device flags, needsRefresh and the chosen image Uri. Fragments
 * get their arguments through the adapter's fragment callback. Child screen results, connectivity
 * changes and "jump_to_tab" broadcasts then act on those same fragments.
 */
package com.evnelio.monitor.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evnelio.common.api.ApiRequestTracker;
import com.evnelio.common.models.AllowedDevicesResponse;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.InstallationType;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.models.response.FieldOverviewResponse;
import com.evnelio.common.utils.AccessibilityUtils;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.InAppReviewHelper;
import com.evnelio.monitor.MonitorApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import core.AccountLimitState;
import app.norvomex.NorvoMexSheet;
import app.chart.comparison.Timestamped;
import app.chart.comparison.UriCallback;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.selrero.SelreRoFragment;
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import app.selrero.StorageFragment;
import app.homeautomation.PermittedActionsCache;
import app.monitor.views.TabsPagerAdapter;
import app.site.SolarFieldCache;
import app.site.StorageRepository;
import app.webview.SiteLayoutFragment;
import api.NorvoMex;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import flavor.AppFlavor;
import events.DeviceSensorManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the dashboard fragment's callback target, a connectivity listener, the Timestamped
 * source of the site id, and the UriCallback that receives the chosen site image.
 */
public class SiteDetailActivity extends AppCompatActivity implements SiteDetailFragment.SiteDetailCallbacks, ConnectivityListener, Timestamped, UriCallback {

    /**
     * These request codes are matched in onActivityResult. REQ_SETTINGS is also reused when
     * onStart relaunches this screen.
     */
    private static final int REQ_SETTINGS = 2;
    private static final int REQ_VIEW_SITE_ENERGY_NOTIFICATIONS = 5;
    private static final int REQ_VIEW_SITE_COMPARATIVE_ANALYSIS = 6;
    /**
     * This flag is static, so it is shared by every instance. onCreate sets it and onDestroy
     * clears it.
     */
    public static boolean instanceAlive = false;
    /**
     * Comes from the settings screen's result and is handed back to the caller when the user
     * navigates up.
     */
    private boolean settingsChanged = false;
    private SolarField solarField;
    /**
     * setupPages sets this when the launch intent asks for the smart home tab.
     * setupSmartHomeFragment consumes it once and selects that tab.
     */
    private boolean pendingSmartHomeTab;
    private boolean isEvneLioUser = false;
    private Tracker analyticsTracker;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private TabsPagerAdapter pagerAdapter;
    private MenuItem settingsMenuItem;
    private MenuItem logoutMenuItem;
    private MenuItem aboutMenuItem;
    private MenuItem supportMenuItem;
    private MenuItem siteInfoMenuItem;
    /**
     * Becomes true when a load fails while offline or a refresh is requested.
     * onConnectivityChanged then forces a dashboard refresh, and a usable overview response clears
     * it.
     */
    private boolean needsRefresh = false;
    private boolean singleSiteMode = false;
    private Call<FieldOverviewResponse> fieldOverviewCall;
    private com.evnelio.common.models.fieldOverview.FieldOverviewResponse fieldOverviewResponse;
    private Toolbar toolbar;
    /**
     * loadAllowedDevices only ever sets these two flags to true. Together they decide which of the
     * two extra tabs is added.
     */
    private boolean showStorage = false;
    private boolean showHomeAutomation = false;
    private boolean siteNotFound;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Handles "jump_to_tab" broadcasts. It must be registered in onResume and unregistered in
     * onPause.
     */
    TabSwitchReceiver tabReceiver = new TabSwitchReceiver();

    /**
     * With the pivot at the top-left corner, the view swings down around its top edge. The preset
     * rotation of -90 and alpha of 0.2 are replaced as soon as the animators start from -20
     * degrees and 0.33. Both animations share one decelerating interpolator: rotation settles
     * after 1.5 s and alpha after 2 s.
     */
    public static void animateToolbarDroppingDown(View view) {
        view.setRotationX(-90);
        view.setAlpha(0.2f);

        view.setPivotX(0);
        view.setPivotY(0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.33f, 0.66f, 1.0f).setDuration(2000);
        ObjectAnimator rotX = ObjectAnimator.ofFloat(view, "rotationX", -20, -10, 0).setDuration(1500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(alpha, rotX);
        animatorSet.start();
    }

    private Uri imageUri;
    private int currentTabPosition = 0;

    /**
     * The dashboard fragment calls this because setupDashboardFragment registers the activity as
     * its site image callback. The stored Uri later goes into the layout tab's arguments and the
     * site info screen.
     */
    @Override
    public void onUriSelected(Uri imageUri){
        this.imageUri = imageUri;
    }

    /**
     * Results without a data intent are ignored. The dashboard fragment is looked up once and may
     * be null, so every branch checks it before use.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            SiteDetailFragment f = null;
            if (pagerAdapter != null && pagerAdapter.findFragment(SiteDetailFragment.class) != null) {
                f = (SiteDetailFragment) pagerAdapter.findFragment(SiteDetailFragment.class);
            }
            switch (requestCode) {
                case REQ_SETTINGS:
                    // Only a changed-settings result does any work. Menu titles are re-translated,
                    // and the dashboard and layout tabs rebuild their content if they are
                    // attached.
                    settingsChanged = data.getBooleanExtra("settingsChanged", false);
                    if(settingsChanged){
                        updateMenuTitles();

                        if (f != null && f.isAdded()) {
                            f.refreshSiteViews();
                            f.refreshData();

                        }

                        SiteLayoutFragment layoutFragment = null;
                        if (pagerAdapter != null && pagerAdapter.findFragment(SiteLayoutFragment.class) != null ){
                            layoutFragment = (SiteLayoutFragment) pagerAdapter.findFragment(SiteLayoutFragment.class);
                        }
                        if(layoutFragment != null && layoutFragment.isAdded()){
                            layoutFragment.refreshLayout();
                        }
                    }
                    break;
                case REQ_VIEW_SITE_ENERGY_NOTIFICATIONS:
                    // The presenter first switches to the tab for the returned period. With
                    // billing data it turns off the last-page jump and opens that cycle at the
                    // returned position; otherwise it only moves its pager. A missing position
                    // extra yields -1.
                    EnergySpanInfo energySpanInfo = data.getParcelableExtra("com.evnelio.monitor.ui.ARG_ENERGY_SPAN_INFO");

                    if (f != null && f.getSitePresenter() != null && energySpanInfo != null) {
                        f.getSitePresenter().selectTabForPeriod(energySpanInfo);

                        BillingCycleData billingCycleData = data.getParcelableExtra("billing_cycle_data");

                        if (billingCycleData != null) {
                            f.getSitePresenter().setShowLastPage(false);
                            f.getSitePresenter().setBillingCycle(billingCycleData, data.getIntExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", -1));
                        } else {
                            f.getSitePresenter().getViewPager().setCurrentItem(data.getIntExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", -1));
                        }
                    }

                    break;
                // The comparative chart moves to the returned position, or to 0 when the extra is
                // absent.
                case REQ_VIEW_SITE_COMPARATIVE_ANALYSIS:
                    if (f != null && f.getComparativeChart() != null) {
                        f.getComparativeChart().setPosition(data.getIntExtra("comparative_fragment_position", 0));
                    }
                    break;
                // Request code 7 opens the returned billing cycle with no position (-1). If no
                // cycle comes back, it shows the billing tooltip instead.
                case 7:
                    if (f != null && f.getSitePresenter() != null) {
                        BillingCycleData billingCycleData = data.getParcelableExtra("billing_cycle_data");

                        if (billingCycleData != null) {
                            f.getSitePresenter().setBillingCycle(billingCycleData, -1);
                        } else {
                            f.getSitePresenter().showBillingTooltip();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A configuration change delivered here does not recreate the activity or run its lifecycle
     * callbacks. The review helper is therefore handed the activity through its onResume hook.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        InAppReviewHelper.getInstance().onResume(this);
    }

    /**
     * setupToolbar must run before loadSiteData or setupPages, because it creates the adapter, tab
     * layout and pager that their callbacks use. If there is neither saved state nor a solar_field
     * extra, neither of them runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instanceAlive = true;
        setContentView(com.solaregde.apps.monitoring.R.layout.activity_site_detail);

        // Remote debugging of WebView content is turned on only for debuggable builds on API 19
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0) {
                WebView.setWebContentsDebuggingEnabled( true );
            }
        }

        // The stored user type decides whether setupToolbar adds the long press that shows the
        // site id.
        SharedPreferences userTypePrefernce = getSharedPreferences("user_type", Context.MODE_PRIVATE);
        isEvneLioUser = userTypePrefernce.getBoolean("is_evnelio_user", false);

        analyticsTracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // On restore, solarField and the mode come from onSaveInstanceState. If the request
        // tracker is not idle, a non smart_home site rebuilds its pages straight from the restored
        // field. Smart_home sites, and any site when the tracker is idle, run the full
        // loadSiteData chain.
        if (savedInstanceState != null) {
            solarField = savedInstanceState.getParcelable("solar_field");
            singleSiteMode = savedInstanceState.getBoolean("arg_single_site_mode", false);
            setupToolbar();

            if(!ApiRequestTracker.getInstance().isIdle() ){
                if(solarField.getSiteType().equals("smart_home")){
                    loadSiteData();
                }else{
                    setupPages();
                }
            }else{
                loadSiteData();
            }

        } else if (getIntent().hasExtra("solar_field")) {
            // On a fresh launch, the field from the intent is also published to the shared
            // SolarFieldCache before loading starts.
            solarField = getIntent().getParcelableExtra("solar_field");

            SolarFieldCache.getInstance().setSolarField(solarField);
            singleSiteMode = getIntent().getBooleanExtra("arg_single_site_mode", false);
            setupToolbar();

            loadSiteData();
        }

        if(solarField != null){

            // The site name is attached to crash reports as a custom key.
            FirebaseCrashlytics.getInstance().setCustomKey("Site Name", solarField.getName());

        }

        // Single site mode removes the up arrow that setupToolbar enabled and registers this
        // activity with the device sensor manager.
        if(singleSiteMode){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            DeviceSensorManager.getInstance().register(this);
        }
        firebaseAnalytics.logEvent("show_in_app_message", new Bundle());

        // An extra analytics event is logged when the user's email appears as a substring of this
        // fixed comma-separated list.
        if("first.tester@company.example,second.tester@company.example,third.tester@company.example,fourth.tester@company.example,fifth.tester@company.example,".contains(
                LocaleProvider.getInstance().getUserEmail(this))){
            firebaseAnalytics.logEvent("Test_In_App_Messaging", new Bundle());
        }

    }

    /**
     * Receives the permitted-actions outcomes routed by the listener in loadSiteData. All three
     * paths end in loadFieldOverview, so the overview loads whether the permission fetch succeeds
     * or fails.
     */
    private ApiRequestTracker.ApiCallback allowedActionsCallback = new ApiRequestTracker.ApiCallback() {

        @Override
        public void onStart() {
            // A successful permission update clears the not-found and refresh flags before the
            // overview loads.
            siteNotFound = false;
            needsRefresh = false;
            loadFieldOverview();
        }

        @Override
        public void onFailure(Throwable t) {
            analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Permitted Actions")
                    .setLabel(t.getMessage())
                    .setValue(solarField != null ? solarField.getSiteId() : -1)
                    .build());
            Bundle params = new Bundle();
            params.putString("info", t.getMessage());
            if (solarField != null) {
                params.putString("label", solarField.getSiteId() + "");
            }
            firebaseAnalytics.logEvent("Error_Permitted_Actions", params);

            // Only failures while offline mark the screen for refresh, so the next connectivity
            // change reloads the dashboard.
            if(!NetworkChecker.getInstance().isConnected(MonitorApplication.getInstance())){

                needsRefresh = true;

            }
            t.printStackTrace();
            loadFieldOverview();
        }

        @Override
        public void onSuccess(Response response) {

            if(ApiRequestTracker.getInstance().isIdle()){
                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Permitted Actions")
                        .setLabel(response.message())
                        .setValue(solarField != null ? solarField.getSiteId() : -1)
                        .build());
                Bundle params = new Bundle();
                params.putString("info", response.message());
                if (solarField != null) {
                    params.putString("label", solarField.getSiteId() + "");
                }
                firebaseAnalytics.logEvent("Error_Permitted_Actions", params);

                if(response.code() == 404){
                    siteNotFound = true;
                }
            }

            loadFieldOverview();

        }
    };

    /**
     * These static forwarders let the anonymous callbacks and lambdas below reach this instance's
     * private methods through SiteDetailActivity.this.
     */
    static void callLoadAllowedDevices(SiteDetailActivity activity) {
        activity.loadAllowedDevices();
    }

    static void callLoadSiteData(SiteDetailActivity activity) {
        activity.loadSiteData();
    }

    static void callLoadFieldOverview(SiteDetailActivity activity) {
        activity.loadFieldOverview();
    }

    static void callSetupSelreRo(SiteDetailActivity activity, SelreRoFragment selreRoFragment) {
        activity.setupSelreRoFragment(selreRoFragment);
    }

    static void callSetupSmartHome(SiteDetailActivity activity, HomeAutomationFragment smartHomeFragment) {
        activity.setupSmartHomeFragment(smartHomeFragment);
    }

    static void callSetupLayout(SiteDetailActivity activity, SiteLayoutFragment siteLayoutFragment) {
        activity.setupLayoutFragment(siteLayoutFragment);
    }

    static void callSetupDashboard(SiteDetailActivity activity, SiteDetailFragment siteDashboardFragment) {
        activity.setupDashboardFragment(siteDashboardFragment);
    }

    static void callSetupStorage(SiteDetailActivity activity, StorageFragment storageFragment) {
        activity.setupStorageFragment(storageFragment);
    }

    static boolean callIsToday(SiteDetailActivity activity, String lastUpdateTime) {
        return activity.isToday(lastUpdateTime);
    }

    static void callSetupPages(SiteDetailActivity activity) {
        activity.setupPages();
    }

    /**
     * Access counts as either the view or the manage permission in the cached permitted actions.
     */
    private boolean hasHomeAutomationAccess(){
        return PermittedActionsCache.getInstance().isPermitted("ViewHomeAutomation") || PermittedActionsCache.getInstance().isPermitted("ManageHomeAutomation");
    }

    /**
     * Scans the site's allowed device codes: 19 sets showStorage, and 20 or 21 sets
     * showHomeAutomation, so codes [19, 20] set both. Both tab methods run even after an
     * unsuccessful response, using whatever the flags already hold. The home automation tab is
     * applied first because the storage rule reads the same flags.
     */
    private void loadAllowedDevices() {

        HomeAutomationApiClient apiClient = HomeAutomationApiClient.getInstance3();
        CallEnqueuer.enqueue(apiClient.getApiService().getAllowedDevices(solarField.getSiteId()), new Callback<AllowedDevicesResponse>() {
            @Override
            public void onResponse(Call<AllowedDevicesResponse> call, Response<AllowedDevicesResponse> response) {
                if (response.isSuccessful() && response.body().getAllowedDevices() != null) {
                    int[] allowedDevices = response.body().getAllowedDevices();
                    for (int i = 0; i < allowedDevices.length; i++) {
                        if (allowedDevices[i] == 19) {
                            showStorage = true;
                        }
                        if (allowedDevices[i] == 20 || allowedDevices[i] == 21) {
                            showHomeAutomation = true;
                        }
                    }
                }
                applyHomeAutomationTab();
                applyStorageTab();
            }

            @Override
            public void onFailure(Call<AllowedDevicesResponse> call, Throwable t) {
                // A cancelled call returns silently. Any other failure shows a generic error toast
                // and adds no tabs.
                if (call.isCanceled()) {
                    return;
                }
                t.printStackTrace();
                ToastHelper.getInstance().show(getResources().getString(com.solaregde.apps.monitoring.R.string.lbl_err_general_exception), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Installs the permission listener on the shared cache and only then starts the fetch, so the
     * listener is in place before any result arrives. An update runs
     * allowedActionsCallback.onStart and then loads the allowed devices. Errors go to onFailure
     * and HTTP errors to onSuccess, and both of those load only the overview.
     */
    private void loadSiteData() {

        PermittedActionsCache.getInstance().setListener(new PermittedActionsCache.Listener() {
            @Override
            public void onPermittedActionsUpdated() {

                if(allowedActionsCallback != null){
                    allowedActionsCallback.onStart();
                }

                callLoadAllowedDevices(SiteDetailActivity.this);
            }

            @Override
            public void onError(Throwable t) {
                if(allowedActionsCallback != null){
                    allowedActionsCallback.onFailure(t);
                }
            }

            @Override
            public void onHttpError(Response response) {
                if(allowedActionsCallback != null){
                    allowedActionsCallback.onSuccess(response);
                }
            }
        });

        // getTimestamp supplies the site id here, or 0 when no field is set.
        StorageRepository.getInstance().setSiteId(getTimestamp());

        PermittedActionsCache.getInstance().fetchPermittedActions(solarField.getSiteId());
    }

    /**
     * Cancels any call still held in fieldOverviewCall, then queues a new overview request for the
     * current site id.
     */
    private void loadFieldOverview() {

        if (fieldOverviewCall != null) {
            fieldOverviewCall.cancel();
        }

        final Call<com.evnelio.common.models.fieldOverview.FieldOverviewResponse> fieldOverviewCalll =
                com.evnelio.common.api.MainApiClient.getInstance().getSiteJsonDataService().getFieldOverview(solarField.getSiteId());
        CallEnqueuer.enqueue(fieldOverviewCalll, new Callback<com.evnelio.common.models.fieldOverview.FieldOverviewResponse>() {
            @Override
            public void onResponse(Call<com.evnelio.common.models.fieldOverview.FieldOverviewResponse> call, Response<com.evnelio.common.models.fieldOverview.FieldOverviewResponse> response) {
                // Only a successful response from an uncancelled call updates state. Anything else
                // goes to the else branch, which resets the review counter and acts only on a 403.
                if (response.isSuccessful() && !call.isCanceled()) {
                    fieldOverviewResponse = response.body();

                    // An overview without a solar field has its body stored, but the site, flags
                    // and tabs are left untouched.
                    if(response.body().getFieldOverviewData().getFieldOverviewData().getSolarField() == null){
                        InAppReviewHelper.getInstance().resetSuccessCounter();
                        return;
                    }

                    needsRefresh = false;

                    // The overview is merged into the existing solarField object rather than
                    // replacing it.
                    solarField.update(fieldOverviewResponse);

                    // The review prompt is offered only when the site's last update falls on
                    // today's date, as judged by isToday. Otherwise the success counter starts
                    // over.
                    if (callIsToday(SiteDetailActivity.this, response.body().getFieldOverviewData().getFieldOverviewData().getLastUpdateTime())) {
                        InAppReviewHelper.getInstance().maybeShowReview(true, null, SiteDetailActivity.this);
                    }else{
                        InAppReviewHelper.getInstance().resetSuccessCounter();
                    }

                    // For non smart_home sites, the first overview adds the dashboard tab and
                    // builds the pages, and later overviews only push the updated field into the
                    // existing dashboard. smart_home sites go back through loadSiteData only
                    // when the permission cache has expired.
                    if(!solarField.getSiteType().equals("smart_home")){


                        if (pagerAdapter.findFragment(SiteDetailFragment.class) == null) {
                            pagerAdapter.addTab(SiteDetailFragment.class);
                            callSetupPages(SiteDetailActivity.this);
                        } else {
                            SiteDetailFragment siteDashboardFragment = (SiteDetailFragment) pagerAdapter.findFragment(SiteDetailFragment.class);
                            siteDashboardFragment.setSolarField(solarField);
                        }
                    }else if (PermittedActionsCache.getInstance().isExpired()) {
                        callLoadSiteData(SiteDetailActivity.this);
                    }

                } else {
                    InAppReviewHelper.getInstance().resetSuccessCounter();
                    // After the no-view-permission error, single site mode reports the account
                    // limit to its listener with false. In other modes the screen finishes with
                    // RESULT_OK. Other error codes only reset the counter.
                    if(response.code() == 403){
                        UiUtils.showNoViewPermissionError();
                        if(singleSiteMode){
                            AccountLimitState.getInstance().getListener().onLimitReached(false);
                        }else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<com.evnelio.common.models.fieldOverview.FieldOverviewResponse> call, Throwable t) {
                // Cancelled calls are ignored before any logging or toast. Other failures set
                // needsRefresh when offline, log to both analytics services and show a generic
                // error toast.
                if (call.isCanceled()) {
                    return;
                }
                if(!NetworkChecker.getInstance().isConnected(MonitorApplication.getInstance())){

                    needsRefresh = true;

                }
                t.printStackTrace();

                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Get Site Field Overview")
                        .setLabel(t.getMessage())
                        .setValue(solarField != null ? solarField.getSiteId() : -1)
                        .build());
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
                if (solarField != null) {
                    params.putString("label", solarField.getSiteId() + "");
                }
                firebaseAnalytics.logEvent("Error_Get_Site_Field_Overview", params);

                ToastHelper.getInstance().show(getResources().getString(com.solaregde.apps.monitoring.R.string.lbl_err_general_exception), Toast.LENGTH_LONG);
            }
        });
    }

    private boolean isSelreRoEnabled(){
        return false;
    }

    private boolean shouldShowSmartHome(){
        return solarField.isShowSmartHome();
    }

    /**
     * The EV charger fragment receives only the solar field.
     */
    private void setupSelreRoFragment(SelreRoFragment selreRoFragment) {
        Bundle args = new Bundle();
        args.putParcelable("solar_field", solarField);

        selreRoFragment.setArguments(args);

    }

    /**
     * The time zone is added only when the site has a location that has one. The launch intent's
     * remote_message is passed through, and may be null.
     */
    private void setupSmartHomeFragment(HomeAutomationFragment smartHomeFragment) {

        Bundle args = new Bundle();
        args.putParcelable("solar_field", solarField);
        args.putLong("site_id", solarField.getSiteId());
        args.putBoolean("is_show_storage", showStorage);
        if (solarField.getLocation() != null && solarField.getLocation().getTimeZone() != null) {
            args.putString("time_zone", solarField.getLocation().getTimeZone());
        }
        args.putParcelable("remote_message", getIntent().getParcelableExtra("remote_message"));

        smartHomeFragment.setArguments(args);
        // The pending request is cleared before the search, so the tab is selected at most once.
        // If no home automation page is found yet, the request is dropped.
        if (pendingSmartHomeTab) {
            pendingSmartHomeTab = false;

            for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                if (pagerAdapter.getFragmentAt(i) != null && pagerAdapter.getFragmentAt(i) instanceof HomeAutomationFragment) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Low-cost sites get no layout URL. The zones stay null until an overview has arrived, and the
     * image Uri is whatever the dashboard last reported through onUriSelected.
     */
    private void setupLayoutFragment(SiteLayoutFragment siteLayoutFragment) {

        Bundle args = new Bundle();

        if(!solarField.isLowCost()) {
            args.putString("com.evnelio.monitor.ui.webviewactivity.PARAM_URL", solarField.getLayoutUrl());
        }
        args.putParcelable("solar_field", solarField);
        args.putBoolean("ARG_IS_LOW_COST", solarField.isLowCost());
        // The SMI flag compares the enum's string form with the field's installation type.
        args.putBoolean("ARG_IS_SMI", InstallationType.SMI.toString().equals(solarField.getInstallationType()));
        args.putParcelableArray("ARG_ZONES", fieldOverviewResponse != null ? fieldOverviewResponse.getSitesZonesArray() : null);
        args.putParcelable("ARG_IMAGE_SITE", imageUri);

        siteLayoutFragment.setArguments(args);
        siteLayoutFragment.setVisibleToUser(true);

    }

    /**
     * The billing period is null until an overview response exists. Registering this activity as
     * both callbacks connects the dashboard to onRefreshRequested and onUriSelected.
     */
    private void setupDashboardFragment(SiteDetailFragment siteDetailFragment) {
        BillingPeriodFieldOverview billingPeriodFieldOverview = fieldOverviewResponse != null ?
                fieldOverviewResponse.getFieldOverviewData().getFieldOverviewData().getBillingPeriod() : null;
        Bundle args = new Bundle();
        args.putParcelable("solar_field", solarField);
        args.putParcelable("billing_cycle_data", billingPeriodFieldOverview);
        siteDetailFragment.setArguments(args);
        siteDetailFragment.setCallback(this);
        siteDetailFragment.setSiteImageCallback(this);
    }

    private void setupStorageFragment(StorageFragment storageFragment) {
        Bundle args = new Bundle();
        args.putLong("site_id", solarField.getSiteId());
        args.putParcelable("remote_message", getIntent().getParcelableExtra("remote_message"));
        storageFragment.setArguments(args);
    }

    /**
     * Both today and the input are formatted as yyyy-MM-dd in the default locale and time zone,
     * then compared as strings, so only the calendar day counts. Today's string is taken before
     * the calendar is overwritten with the parsed date. Parsing reads from the start and ignores
     * trailing text, so a date followed by a time still matches. Empty, null or unparseable input
     * returns false.
     */
    private boolean isToday(String date) {
        if (!TextUtils.isEmpty(date)) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


            Calendar calendar = Calendar.getInstance();

            try {
                String todayString = sdf.format(calendar.getTime());
                calendar.setTime(sdf.parse(date));
                String dateString = sdf.format(calendar.getTime());
                return TextUtils.equals(todayString, dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * TabLayoutMediator calls this for each tab. Tabs carry only icons here; their text comes
     * later as content descriptions.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setIcon(pagerAdapter.getTabIcon(position));
    }

    /**
     * Hides the tab strip when there is one page or none. Icons are set again only for tabs whose
     * view is missing, and then the descriptions are refreshed.
     */
    private void updateTabTitles() {

        tabLayout.setVisibility(pagerAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            if ((tabLayout.getTabAt(i) != null ? tabLayout.getTabAt(i).view : null) == null) {
                tabLayout.getTabAt(i).setIcon(pagerAdapter.getTabIcon(i));
            }
        }
        updateTabDescriptions();
    }

    private void setupPages() {

        // Pages are built only after the dashboard tab exists. A layout tab is added only when the
        // site has a layout URL, and the EV charger tab never is, because isSelreRoEnabled
        // returns false.
        if (pagerAdapter != null) {
            if (pagerAdapter.hasTab(SiteDetailFragment.class)) {

                if (!TextUtils.isEmpty(solarField.getLayoutUrl())) {
                    pagerAdapter.addTab(SiteLayoutFragment.class);
                }

                if (isSelreRoEnabled()) {
                    pagerAdapter.addTab(SelreRoFragment.class);
                    FirebaseMessaging.getInstance().subscribeToTopic("Ev_Charger");
                }

                // After any tabs are added, the pager is attached and the progress bar is swapped
                // for the pages. An expired permission cache restarts the load chain. A smart home
                // request from the intent is noted for setupSmartHomeFragment.
                setupTabLayout();

                showPages();
                // Rerunning loadSiteData here may later add home automation or storage tabs
                // through loadAllowedDevices.
                if (PermittedActionsCache.getInstance().isExpired()) {
                    loadSiteData();
                }
                if (shouldShowSmartHome() && getIntent() != null) {
                    if (getIntent().getBooleanExtra("is_show_smart_home", false)) {
                        pendingSmartHomeTab = true;
                    }
                }
            }
        }
    }

    /**
     * This runs after each change to the tab list. The first call attaches the adapter and the
     * mediator; later calls only notify the adapter. Up to four pages on each side of the current
     * one are kept alive.
     */
    private void setupTabLayout(){

        tabLayout.setVisibility(pagerAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);

        viewPager.setOffscreenPageLimit(4);

        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);

            SiteDetailActivity current = SiteDetailActivity.this;

            new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                    current.configureTab(tab, position)
            ).attach();


        } else {
            pagerAdapter.notifyDataSetChanged();
        }

        updateTabTitles();

        // Each selection records the position that onStart reads, then logs a tab-press event to
        // both analytics services. Fragment types without a label only write a debug log.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                currentTabPosition = tab.getPosition();

                Fragment f = pagerAdapter.getFragmentAt(tab.getPosition());

                if(f instanceof SiteDetailFragment){

                    analyticsTracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed")
                            .setLabel("Dashboard")
                            .build());

                    Bundle params = new Bundle();
                    params.putString("action", "Dashboard");
                    firebaseAnalytics.logEvent("Tabs_Tab_Pressed", params);

                }else if (f instanceof LoadControlFragment){

                    analyticsTracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed")
                            .setLabel("Home Automation")
                            .build());

                    Bundle params = new Bundle();
                    params.putString("action", "Home Automation");
                    firebaseAnalytics.logEvent("Tabs_Tab_Pressed", params);

                }else if(f instanceof SiteLayoutFragment){

                    analyticsTracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed")
                            .setLabel("Layouts")
                            .build());

                    Bundle params = new Bundle();
                    params.putString("action", "Layouts");
                    firebaseAnalytics.logEvent("Tabs_Tab_Pressed", params);

                }else if(f instanceof SelreRoFragment){

                    analyticsTracker.send(new HitBuilders.EventBuilder("Tabs", "Tab Pressed")
                            .setLabel("EV Charger")
                            .build());

                    Bundle params = new Bundle();
                    params.putString("action", "EV Charger");
                    firebaseAnalytics.logEvent("Tabs_Tab_Pressed", params);

                }else{

                    FileLogger.logDebug("no tab found");

                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Besides the action bar, this finds the tab layout, progress bar and pager and creates the
     * adapter, so every path that builds pages must call it first. The viebrockhaus flavor shows a
     * logo with an empty title; other flavors show the site name.
     */
    private void setupToolbar() {
        toolbar = findViewById(com.solaregde.apps.monitoring.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (solarField != null) {
            if (AppFlavor.flavor.equals(AppFlavor.Flavor.viebrockhaus)) {
                getSupportActionBar().setLogo(com.solaregde.apps.monitoring.R.drawable.logo_toolbar);
                getSupportActionBar().setTitle("");
            } else {
                getSupportActionBar().setTitle(solarField.getName());

                // For flagged users, a long press on the first TextView inside the toolbar shows
                // the site id. Returning false leaves the long click unconsumed.
                if (isEvneLioUser) {
                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        View child = toolbar.getChildAt(i);
                        if (child instanceof TextView) {
                            ((TextView) child).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ToastHelper.getInstance().show(Long.toString(solarField.getSiteId()), Toast.LENGTH_LONG);
                                    return false;
                                }
                            });

                            break;
                        }
                    }
                }
            }
        }

        CoordinatorLayout rootView = findViewById(com.solaregde.apps.monitoring.R.id.dashboard_root);
        tabLayout = findViewById(com.solaregde.apps.monitoring.R.id.pages_tabs);

        progressBar = findViewById(com.solaregde.apps.monitoring.R.id.details_progress);
        viewPager = findViewById(com.solaregde.apps.monitoring.R.id.site_pages);

        AppBarLayout appBarLayout = findViewById(com.solaregde.apps.monitoring.R.id.appbar);

        // Swiping between pages is disabled, so pages change only through the tabs or from code.
        viewPager.setUserInputEnabled(false);
        // The adapter hands fragments to this callback, which fills in each fragment type's
        // arguments through its matching setup method.
        pagerAdapter = new TabsPagerAdapter(this, fragment -> {
            if (fragment instanceof SiteDetailFragment) {
                callSetupDashboard(this, (SiteDetailFragment) fragment);
            }else if (fragment instanceof HomeAutomationFragment) {
                callSetupSmartHome(this, (HomeAutomationFragment) fragment);
            }else if (fragment instanceof StorageFragment) {
                callSetupStorage(this, (StorageFragment) fragment);
            }else if (fragment instanceof SelreRoFragment) {
                callSetupSelreRo(this, (SelreRoFragment) fragment);
            }else if (fragment instanceof SiteLayoutFragment) {
                callSetupLayout(this, (SiteLayoutFragment) fragment);
            }
        });

        ShadowCollapsingToolbarLayout collapsingToolbar = findViewById(com.solaregde.apps.monitoring.R.id.collapsing_toolbar);
        // Each offset change resets the app bar to its target elevation. The offset is zero when
        // expanded and negative while collapsing, and the layout tab receives it negated: -120
        // becomes a top offset of 120.
        collapsingToolbar.setOnOffsetChangeListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
                if (pagerAdapter != null && pagerAdapter.findFragment(SiteLayoutFragment.class) != null) {

                    ((SiteLayoutFragment) pagerAdapter.findFragment(SiteLayoutFragment.class)).setTopOffset(i * -1);

                }
            }
        });

    }

    private void showPages() {

        progressBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Re-translates each menu title that exists. Items are null before the menu is created, and
     * supportMenuItem stays null outside the viebrockhaus flavor.
     */
    private void updateMenuTitles() {
        if (settingsMenuItem != null) {
            settingsMenuItem.setTitle(TranslationManager.getInstance().translate("API_Settings"));
        }

        if (aboutMenuItem != null) {
            aboutMenuItem.setTitle(TranslationManager.getInstance().translate("API_About"));
        }

        if (logoutMenuItem != null) {
            logoutMenuItem.setTitle(TranslationManager.getInstance().translate("API_Configuration_Logout"));
        }
        if (supportMenuItem != null) {
            supportMenuItem.setTitle(TranslationManager.getInstance().translate("API_Support"));
        }
        if (siteInfoMenuItem != null) {
            siteInfoMenuItem.setTitle(TranslationManager.getInstance().translate("API_Site_Details_Menu_Title__MAX_25"));
        }
    }


    /**
     * Gives each tab, and the first child of its view, a fixed English description based on its
     * fragment class. TabSwitchReceiver finds tabs by these exact strings, so renaming "Storage"
     * or "Smart Home" here breaks tab jumping.
     */
    private void updateTabDescriptions() {
        if (pagerAdapter != null && tabLayout != null) {
            for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                Class c = pagerAdapter.getTabClass(i);
                if (SiteDetailFragment.class.equals(c)) {
                    tabLayout.getTabAt(i).setContentDescription("Dashboard");
                    if(tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0)
                        tabLayout.getTabAt(i).view.getChildAt(0)
                                .setContentDescription("Dashboard");
                }else if (HomeAutomationFragment.class.equals(c)) {
                    tabLayout.getTabAt(i).setContentDescription("Smart Home");
                    if(tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0)
                        tabLayout.getTabAt(i).view.getChildAt(0)
                                .setContentDescription("Smart Home");
                }else if (SiteLayoutFragment.class.equals(c)) {
                    tabLayout.getTabAt(i).setContentDescription("Layout");
                    if(tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0)
                        tabLayout.getTabAt(i).view.getChildAt(0)
                                .setContentDescription("Layout");
                }else if (SelreRoFragment.class.equals(c)) {
                    tabLayout.getTabAt(i).setContentDescription("EV Charger");
                    if(tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0)
                        tabLayout.getTabAt(i).view.getChildAt(0)
                                .setContentDescription("EV Charger");
                } else if (StorageFragment.class.equals(c)) {
                    tabLayout.getTabAt(i).setContentDescription("Storage");
                    if(tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0)
                        tabLayout.getTabAt(i).view.getChildAt(0)
                                .setContentDescription("Storage");
                }
            }

        }
    }

    /**
     * When a dashboard tab exists and the tracker is not idle, an attached dashboard refreshes
     * only if a refresh is pending or its data is stale, and it always restarts the power flow.
     * With no adapter, no dashboard or an idle tracker, the whole chain reruns through
     * loadSiteData. A dashboard that exists but is not attached gets nothing.
     */
    @Override
    public void onConnectivityChanged() {
        if (pagerAdapter != null && pagerAdapter.findFragment(SiteDetailFragment.class) != null && !ApiRequestTracker.getInstance().isIdle()) {
            if (pagerAdapter.findFragment(SiteDetailFragment.class).isAdded()) {
                SiteDetailFragment fragment = (SiteDetailFragment) pagerAdapter.findFragment(SiteDetailFragment.class);

                if (needsRefresh || fragment.isDataStale()) {
                    fragment.refreshData();
                }

                fragment.startPowerFlow();
            }
        } else {
            loadSiteData();
        }

    }

    @Override
    public void onDataLoading() {
    }

    /**
     * Adds the tab when the devices allow it and the user either has home automation permission or
     * is not an Owner, compared ignoring case. It then subscribes to the topic and refreshes the
     * tab layout, which runs even when nothing was added.
     */
    public void applyHomeAutomationTab() {
        if (showHomeAutomation && (hasHomeAutomationAccess() || !LocaleProvider.getInstance().getUserRole(getBaseContext()).equalsIgnoreCase("Owner"))) {
            pagerAdapter.addTab(HomeAutomationFragment.class);
            FirebaseMessaging.getInstance().subscribeToTopic("Home_Automation");
        }

        setupTabLayout();
    }

    /**
     * Storage appears only where the home automation tab did not: either no home automation
     * devices, or an Owner without access. For example, codes [19, 20] give an Owner without
     * permission the storage tab only, while any other role gets home automation only.
     */
    public void applyStorageTab() {
        if (showStorage && (!showHomeAutomation || (!hasHomeAutomationAccess() && LocaleProvider.getInstance().getUserRole(getBaseContext()).equalsIgnoreCase("Owner")))) {
            StorageRepository.getInstance().setSiteId(solarField.getSiteId());
            pagerAdapter.addTab(StorageFragment.class);
            FirebaseMessaging.getInstance().subscribeToTopic("Storage");
        }
        setupTabLayout();

    }

    /**
     * The settings item is hidden and disabled when the locale provider says settings are hidden.
     * Titles come from the translation manager, and the accessibility descriptions are fixed
     * English strings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.solaregde.apps.monitoring.R.menu.menu_site_activity_details, menu);

        settingsMenuItem = menu.findItem(com.solaregde.apps.monitoring.R.id.menu_settings);
        logoutMenuItem = menu.findItem(com.solaregde.apps.monitoring.R.id.menu_logout);
        aboutMenuItem = menu.findItem(com.solaregde.apps.monitoring.R.id.menu_about);
        siteInfoMenuItem = menu.findItem(com.solaregde.apps.monitoring.R.id.menu_site_info);

        // The support item is looked up only in the viebrockhaus flavor, so updateMenuTitles must
        // null-check it.
        if (AppFlavor.flavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            supportMenuItem = menu.findItem(com.solaregde.apps.monitoring.R.id.menu_support);
            supportMenuItem.setTitle(TranslationManager.getInstance().translate("API_Support"));
        }

        if ((LocaleProvider.getInstance().isSettingsHidden(MonitorApplication.getInstance()))) {
            settingsMenuItem.setVisible(false);
            settingsMenuItem.setEnabled(false);
        } else {

            settingsMenuItem.setVisible(true);
            settingsMenuItem.setEnabled(true);

        }
        settingsMenuItem.setTitle(TranslationManager.getInstance().translate("API_Settings"));
        logoutMenuItem.setTitle(TranslationManager.getInstance().translate("API_Configuration_Logout"));
        aboutMenuItem.setTitle(TranslationManager.getInstance().translate("API_About"));
        siteInfoMenuItem.setTitle(TranslationManager.getInstance().translate("API_Site_Details_Menu_Title__MAX_25"));

        AccessibilityUtils.setMenuItemDescription(settingsMenuItem, "Configuration");
        AccessibilityUtils.setMenuItemDescription(logoutMenuItem, "Logout");
        AccessibilityUtils.setMenuItemDescription(aboutMenuItem, "About");
        AccessibilityUtils.setMenuItemDescription(siteInfoMenuItem, "Site Details");

        return true;
    }

    /**
     * Clears the shared request tracker and permitted-actions cache, so a later instance starts
     * without this site's permissions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instanceAlive = false;
        ApiRequestTracker.getInstance().clear();
        PermittedActionsCache.getInstance().clear2();
    }

    /**
     * These hold the event times, in milliseconds, of the last volume-down and volume-up presses.
     */
    private long volumeUpTime = 0;
    private long volumeDownTime = 0;

    /**
     * This handler is active only while the NorvoMex debugger flag is set. Each volume key stores
     * its own event time; for example, down at 1000 ms and up at 1300 ms differ by 300, which is
     * within 500. Returning false after opening the sheet reports the key as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!NorvoMex.debuggerActive) {
            return super.onKeyDown(keyCode, event);
        }
        // Pressing both volume keys within 500 ms opens the API debugger sheet.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeDownTime = event.getEventTime();
            } else {
                volumeUpTime = event.getEventTime();
            }
            if (Math.abs(volumeUpTime - volumeDownTime) <= 500) {
                NorvoMexSheet.showSheet(getSupportFragmentManager());
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Up puts settingsChanged on the launch intent and returns it as the result. Settings starts
     * with REQ_SETTINGS so that onActivityResult sees its answer. Site info passes the field and
     * the current image Uri. Support opens a fixed web page in a viewer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent data = getIntent();
                data.putExtra("settingsChanged", settingsChanged);
                setResult(RESULT_OK, data);
                finish();
                return true;
            case com.solaregde.apps.monitoring.R.id.menu_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQ_SETTINGS);
                return true;
            case com.solaregde.apps.monitoring.R.id.menu_site_info:
                Intent intent = new Intent(this, ImagePreviewActivity.class);
                intent.putExtra("solar_field", solarField);
                intent.putExtra("image_bitmap_uri", imageUri);
                startActivity(intent);
                return true;
            case com.solaregde.apps.monitoring.R.id.menu_logout:
                // Before logout, the home automation and dashboard fragments are stopped directly.
                // The application then logs out and this screen finishes.
                if(pagerAdapter != null){
                    if(pagerAdapter.findFragment(HomeAutomationFragment.class) != null){
                        pagerAdapter.findFragment(HomeAutomationFragment.class).onStop();
                    }
                    if(pagerAdapter.findFragment(SiteDetailFragment.class) != null){
                        pagerAdapter.findFragment(SiteDetailFragment.class).onStop();
                    }
                }

                MonitorApplication.getInstance().logout2(this);
                finish();
                return true;
            case com.solaregde.apps.monitoring.R.id.menu_about:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
            case com.solaregde.apps.monitoring.R.id.menu_support:
                Intent intentSupport = new Intent(Intent.ACTION_VIEW);
                intentSupport.setData(Uri.parse("https://www.homebuilder.example/homemanagement-app/support.html"));
                startActivity(intentSupport);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering pairs with the registration in onResume. Unregistering a receiver that is not
     * registered throws, so the two calls must stay balanced.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(tabReceiver);
        super.onPause();
    }

    /**
     * Request code 1 acts only when the first permission is granted and the screen is not
     * finishing. An attached dashboard then shares the site.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!isFinishing()) {
                        if (pagerAdapter != null && pagerAdapter.findFragment(SiteDetailFragment.class) != null && pagerAdapter.findFragment(SiteDetailFragment.class).isAdded()) {
                            ((SiteDetailFragment) pagerAdapter.findFragment(SiteDetailFragment.class)).shareSite();
                        }
                    }

                }
            }
        }
    }

    /**
     * The receiver is registered as not exported, so broadcasts from other apps do not reach it.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jump_to_tab");
        registerReceiver(tabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    /**
     * onCreate reads these two values back when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("solar_field", solarField);
        outState.putBoolean("arg_single_site_mode", singleSiteMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * After the next layout pass, the listener removes itself and checks the current tab's
     * fragment. A dashboard that is not attached makes the activity finish and start its own
     * intent again with REQ_SETTINGS. An attached dashboard resumes its power flow, and a layout
     * tab is marked visible. Connectivity listening starts here and stops in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (pagerAdapter != null && viewPager != null) {
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Fragment f = pagerAdapter.getFragmentAt(currentTabPosition);

                    if (f != null && f instanceof HomeAutomationFragment) {

                        HomeAutomationFragment homeAutomationFragment = (HomeAutomationFragment) f;

                    } else if (f != null && f instanceof SiteDetailFragment) {

                        SiteDetailFragment siteDetailFragment = (SiteDetailFragment) f;

                        if (!siteDetailFragment.isAdded()) {
                            finish();
                            startActivityForResult(getIntent(), REQ_SETTINGS);
                        } else {
                            siteDetailFragment.startPowerFlow();
                        }
                    } else if (f != null && f instanceof SiteLayoutFragment) {
                            ((SiteLayoutFragment) f).setVisibleToUser(true);
                    }



                }
            });
        }

        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * The Timestamped value is the site id, or 0 when no field is set. loadSiteData passes it to
     * StorageRepository.
     */
    @Override
    public long getTimestamp() {
        if (solarField != null) {
            return solarField.getSiteId();
        }

        return 0L;
    }

    /**
     * Only marks a refresh as pending; the next connectivity change acts on it.
     */
    @Override
    public void onRefreshRequested() {
        needsRefresh = true;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Maps the selected_tab extra to a tab description: storage becomes "Storage", and smart_home
     * or devices becomes "Smart Home". Any other value gives an empty tag, and nothing happens
     * before the tab layout exists.
     */
    public class TabSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String selectedTab = intent.getStringExtra("selected_tab");

            if (tabLayout != null) {
                String tabTag = "";
                boolean tabFound = false;

                if (selectedTab.equals("storage")) {
                    tabTag = "Storage";
                } else if (selectedTab.equals("smart_home") || selectedTab.equals("devices")) {
                    tabTag = "Smart Home";
                }

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    if (tabLayout.getTabAt(i).getContentDescription() != null && tabTag.equals(tabLayout.getTabAt(i).getContentDescription())) {
                            tabLayout.getTabAt(i).select();
                            tabFound = true;
                        break;
                    }
                }

                // Without a storage tab, fall back to the smart home tab.
                if (!tabFound && tabTag.equals("Storage")) {
                    // The retry rewrites the extra to smart_home, so the second pass looks for
                    // "Smart Home" and cannot recurse again.
                    intent.putExtra("selected_tab", "smart_home");
                    onReceive(context, intent);
                }
            }
        }

    }

}
