/*
 * Shows the user's sites through SiteListFragment and routes a chosen site either to a detail
 * screen or, when the activity was opened to configure a home screen widget, into that widget's
 * own preferences. The appWidgetId field decides the mode: onCreate and onNewIntent read it from
 * the launching intent, and any value other than AppWidgetManager.INVALID_APPWIDGET_ID sends
 * selections through addSiteToWidget, which fetches the site overview, saves it and returns the
 * widget id as the activity result. Users of type Owner get a non-cancelable dialog instead of the
 * widget or site flow. Child screens report back through onActivityResult with request codes 1
 * (settings), 2 (site detail) and 3 (search). Event bus and connectivity listener registration are
 * paired in onStart and onStop.
 */
package com.evnelio.monitor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evnelio.common.api.ApiRequestTracker;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.GlobalPropertiesApps;
import com.evnelio.common.models.GlobalPropertiesMonitoring;
import com.evnelio.common.models.GlobalPropertiesResponse;
import com.evnelio.common.models.IsShowSmartHomeResponse;
import com.evnelio.common.models.LowCostSingleton;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.FieldOverviewResponse;
import com.evnelio.common.utils.AccessibilityUtils;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.InAppReviewHelper;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.Widgets.HomeAutomationWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorChartWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorCurrentPowerWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorPowerFlowWidgetProvider;
import com.solaregde.apps.monitoring.R;

import api.NorvoMex;
import api.HomeAutomationApiClient;
import app.norvomex.NorvoMexSheet;
import de.greenrobot.event.EventBus;
import app.notice.Notice;
import flavor.AppFlavor;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import app.selrero.HomeAutomationFragment;
import com.google.gson.Gson;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import app.layout.builder.LayoutManager;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.TranslationManager;
import optimizer.OptimizerStore;
import app.dashboard.charts3.ToastHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives site selections from the list fragment through SiteListFragment.Callbacks, and
 * connectivity changes from ConnectivityMonitor, which registers it in onStart.
 */
public class SiteListActivity extends AppCompatActivity implements SiteListFragment.Callbacks, ConnectivityListener {

    private Toolbar mToolbar;
    private MenuItem settingsMenuItem;
    private MenuItem logoutMenuItem;
    private MenuItem aboutMenuItem;
    /**
     * Found by id in onCreate, and then used by the connectivity, result and menu refresh paths.
     */
    private SiteListFragment siteListFragment;
    /**
     * Kept in a field so that a second call to showMigrateDialog can dismiss the dialog already on
     * screen before building a new one.
     */
    private Dialog blockingDialog;
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * When true, onSiteSelected puts a SiteDetailFragment into R.id.site_detail_container instead
     * of starting SiteDetailActivity.
     */
    private boolean useDetailContainer = false;
    /**
     * AppWidgetManager.INVALID_APPWIDGET_ID is 0, so the default value means the list is not being
     * used for widget setup.
     */
    private int appWidgetId = 0;
    /**
     * Event times of the latest volume down and volume up presses, in the KeyEvent uptime base.
     * onKeyDown compares them to detect a near-simultaneous press of both keys.
     */
    private long volumeUpTime = 0;
    private long volumeDownTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_list);
        final Intent intent = getIntent();

        intent.getExtras();

        //init ui view
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTracker = AnalyticsProvider.getInstance().getTracker();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // configure toolbar
        if (AppFlavor.current.equals(AppFlavor.Flavor.viebrockhaus)) {
            getSupportActionBar().setLogo(R.drawable.logo_toolbar);
        } else {
            getSupportActionBar().setLogo(R.drawable.img_ab_logo);
        }
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Has to run after mToolbar is assigned, because it looks up the title view inside the
        // toolbar.
        updateWidgetTitle(intent);

        siteListFragment = (SiteListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_site_list);
        // Loads translations before handleSiteIntent, which may build the translated migrate
        // dialog.
        TranslationManager.getInstance().ensureTranslations(MonitorApplication.getInstance());
        // Without a session cookie the user is logged out and this screen closes. A site passed in
        // the intent is only handled when a session exists.
        if (SessionCookieStore.getInstance().hasSessionCookie()) {
            handleSiteIntent(intent);
        } else {
            MonitorApplication.getInstance().logout2(this);
            finish();
        }

        // Both fetches run asynchronously. Their callbacks only write to shared singletons and
        // static fields, not to this activity's views.
        fetchRemoteConfig();
        fetchGlobalProperties();
    }

    /**
     * Sets the widget-mode flag and the toolbar title. When the intent has no extras, appWidgetId
     * keeps its previous value. When there are extras without a widget id, it falls back to
     * INVALID_APPWIDGET_ID.
     */
    private void updateWidgetTitle(Intent intent) {
        if (intent.getExtras() != null) {
            appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        TextView title = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Owners in widget mode get the blocking dialog, and the title is left untouched.
            if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getUserType(SiteListActivity.this))) {
                showMigrateDialog();
                return;
            }

            getSupportActionBar().setDisplayUseLogoEnabled(false);
            if (!SessionCookieStore.getInstance().hasSessionCookie()) {
                ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_Widget_Login_Required_Before_Adding_Widget"),
                        Toast.LENGTH_LONG);
                finish();
            }
            // The provider info tells which widget type is being configured, and initialLayout is
            // used as the type marker.
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(appWidgetId);

            if (info != null && info.initialLayout == R.layout.widget_home_automation) {
                String smartEnergyWidgetStr = TranslationManager.getInstance().translate("API_Smart_Energy_Widget_Site_List_Title__MAX_25");
                // A result equal to the key without its API_ prefix is treated as a missing
                // translation, and the English text is used instead.
                if (smartEnergyWidgetStr.equals("Smart_Energy_Widget_Site_List_Title__MAX_25")) {
                    smartEnergyWidgetStr = "Select smart energy site";
                }
                title.setText(smartEnergyWidgetStr);
                title.setVisibility(View.VISIBLE);
            } else {
                TranslationManager.getInstance().ensureTranslations(this);
                title.setText(TranslationManager.getInstance().translate("API_Widget_Select_Site"));
                title.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside widget mode the custom title is hidden and the toolbar shows only the logo.
            title.setVisibility(View.GONE);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Resets the shared LayoutManager state. onActivityResult calls it first for every returning
     * screen.
     */
    private void refreshState() {
        LayoutManager.getInstance().reset();
    }

    @Override
    public void onConnectivityChanged() {
        // Reloads only when the fragment is attached and its list is empty, so a list that is
        // already populated is not fetched again when the network comes back.
        if (siteListFragment != null && siteListFragment.isAdded() && siteListFragment.isListEmpty()) {
            siteListFragment.loadSites(true);
        }
    }

    private void fetchGlobalProperties() {

        // Asynchronous Retrofit call. Its only effect on the app is to pause or resume in-app
        // review prompts.
        MainApiClient.getInstance().getSiteJsonDataService().getGlobalProperties().enqueue(new Callback<GlobalPropertiesResponse>() {
            @Override
            public void onFailure(Call<GlobalPropertiesResponse> call, Throwable t) {
                // Calls cancelled on purpose are not logged as failures.
                if (!call.isCanceled()) {
                    FileLogger.logDebug("getGlobalProperties onFailure: " + t.getMessage());
                }
            }

            @Override
            public void onResponse(Call<GlobalPropertiesResponse> call, Response<GlobalPropertiesResponse> response) {

                GlobalPropertiesResponse data = null;
                String msg;

                // A missing body is logged with the HTTP code and message. A body with a non-2xx
                // status is logged separately.
                if (response.body() != null) {
                    if (response.isSuccessful()) {
                        data = response.body();
                        GlobalPropertiesApps apps = data.getApps();
                        if (apps != null) {
                            GlobalPropertiesMonitoring monProps = apps.getMonitoring();
                            if (monProps != null) {
                                // Every level of apps and monitoring is null-checked, so a partial
                                // response leaves the review state as it was.
                                InAppReviewHelper.getInstance().setPaused(monProps.isDisableInAppReview());
                            }
                        }
                    } else {
                        FileLogger.logDebug("getGlobalProperties Not successful: " + response.code() + " ," + response.message());
                    }
                } else {
                    msg = "Message: " + response.message() + ", Code: " + response.code();
                    FileLogger.logDebug("getGlobalProperties Invalid Response From Server. " + msg);
                }
                FileLogger.logDebug("getGlobalProperties didn't receive a valid response");
            }
        });
    }

    private void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // 60 * 60 = 3600 seconds, so fetchAndActivate within an hour of the last fetch uses cached
        // values rather than the network.
        FirebaseRemoteConfigSettings fetchSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 60).build();
        remoteConfig.setConfigSettingsAsync(fetchSettings);

        // The listener is registered with this activity, so the Tasks API drops it when the
        // activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    task.getResult();
                    // Only two keys are applied from all active config values, and any other key
                    // is ignored.
                    for (String key : remoteConfig.getAll().keySet()) {
                        if (key.equals("advantEdgeBaseColor")){
                            OptimizerStore.setBaseColor(remoteConfig.getAll().get(key).asString());
                        } else if(key.equals("displayInstallerAccessDialog")){
                            // Writes a static field that HomeAutomationFragment shares, so the
                            // value reaches every instance of that fragment.
                            HomeAutomationFragment.sAccessVerified = remoteConfig.getAll().get(key).asBoolean();
                        }
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * Called from onCreate and onNewIntent, and acts only when the intent carries a "site" extra.
     */
    public void handleSiteIntent(Intent intent) {
        if (intent.hasExtra("site")) {
            if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getUserType(SiteListActivity.this))) {
                showMigrateDialog();
                return;
            }

            // Resets to INVALID_APPWIDGET_ID (0), so onSiteSelected opens the site detail instead
            // of treating the choice as widget setup.
            appWidgetId = 0;
            final SolarField field = intent.getParcelableExtra("site");
            // The "single site" extra defaults to false and is passed on to the detail launch,
            // where true also finishes this activity.
            boolean singleSite = intent.getBooleanExtra("single site", false);
            onSiteSelected(field.getSiteId(), field, singleSite);
        }
    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside touch. It leaves only the
     * download action or closing the app.
     */
    private void showMigrateDialog() {
        if (blockingDialog != null && blockingDialog.isShowing()) {
            blockingDialog.dismiss();
        }
        blockingDialog = new Dialog(this);

        blockingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blockingDialog.setContentView(R.layout.dialog_base_view);
        blockingDialog.setCancelable(false);
        blockingDialog.setCanceledOnTouchOutside(false);

        TextView dialogTitle = (TextView) blockingDialog.findViewById(R.id.dialog_title);
        TextView dialogBody = (TextView) blockingDialog.findViewById(R.id.dialog_body);
        TextView btnViewEvneLio = (TextView) blockingDialog.findViewById(R.id.download_myEvneLio_now);
        TextView btnCloseApp = (TextView) blockingDialog.findViewById(R.id.close_this_app);
        TextView btnLearnMore = (TextView) blockingDialog.findViewById(R.id.learn_more_about_this_app);
        ImageView closeImage = (ImageView) blockingDialog.findViewById(R.id.dialog_close_image);

        // The close icon is hidden so the dialog cannot be closed from the corner.
        closeImage.setVisibility(View.GONE);

        dialogTitle.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Title__MAX_70"));
        // The body text is a format string filled with the stored user name.
        dialogBody.setText(TranslationManager.getInstance().format("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Body__MAX_300", LocaleProvider.getInstance().getUserName(SiteListActivity.this)));
        btnLearnMore.setText(TranslationManager.getInstance().translate("API_Learn_More"));
        btnViewEvneLio.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Button__MAX_30"));
        btnCloseApp.setText(TranslationManager.getInstance().translate("API_Close_This_App__MAX_30"));

        // A weight of 1 lets the close button fill the space left after the learn-more button is
        // hidden below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        btnCloseApp.setLayoutParams(params);

        btnLearnMore.setVisibility(View.GONE);

        btnViewEvneLio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store app's market URI first. If no activity handles it,
                    // ActivityNotFoundException switches to the web store page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evnelio.homeowner")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evnelio.homeowner")));
                }
                Bundle bundle = new Bundle();
                bundle.putString("label", "Blocking");
                // The download event is logged after either launch attempt succeeds.
                mFirebaseAnalytics.logEvent("myEvneLio_Dialog_Download", bundle);
            }
        });
        btnCloseApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockingDialog.dismiss();
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity, not only the dialog.
                finishAffinity();
            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent linkintent = new Intent(Intent.ACTION_VIEW);
                linkintent.setData(Uri.parse("API_Monitoring_Dialog_Download_MyEvneLio_Learn_More_Link"));
                try {
                    startActivity(linkintent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here skips the analytics event when no activity could open the
                    // link.
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("label", "Blocking");
                mFirebaseAnalytics.logEvent("myEvneLio_Dialog_Learn_More", bundle);
            }
        });

        // Shows the dialog only if it is not already showing.
        if (!blockingDialog.isShowing()) {
            blockingDialog.show();
        }
    }

    /**
     * Opens the detail screen with single-site, restart and smart-home all false.
     */
    public static void openSiteDetail(Activity context, SolarField field) {
        startSiteDetailActivity(context, field, false, false, false);
    }

    public static void launchSiteDetail(Activity context, SolarField field, boolean singleSite, boolean restart) {
        startSiteDetailActivity(context, field, singleSite, restart, false);
    }

    /**
     * Starts SiteDetailActivity with request code 2, which onActivityResult handles.
     */
    public static void startSiteDetailActivity(Activity context, SolarField site,
                                               boolean singleSite, boolean restart,
                                               boolean isShowSmartHome) {
        Intent intent = new Intent(context, SiteDetailActivity.class);
        intent.putExtra("solar_field", site);
        intent.putExtra("arg_single_site_mode", singleSite);
        intent.putExtra("is_show_smart_home", isShowSmartHome);
        // Copies the caller's "remote_message" extra onto the detail intent, so a value carried by
        // the list's launch intent reaches the detail screen. It may be absent.
        intent.putExtra("remote_message", (android.os.Parcelable) context.getIntent().getParcelableExtra("remote_message"));
        if(restart) {
            // With restart, NEW_TASK plus CLEAR_TASK starts the detail screen as the root of a
            // fresh task, removing the existing activities.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivityForResult(intent, 2);
        // In single-site mode the caller finishes, so no site list stays behind the detail screen.
        if (singleSite) {
            context.finish();
        }
    }

    /**
     * The order matters. State is reset first. A search result (code 3) is handled and returned
     * early, which also skips the list reload and the singleton cleanup at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshState();
        if (requestCode == 3) {
            if (data != null) {
                // A search that returns without a site leaves the screen unchanged.
                SolarField solarField = data.getParcelableExtra("solar_field");
                if (solarField != null) {
                    onSiteSelected(solarField.getSiteId(), solarField, false);
                }
            }
            return;
        }

        // After any other returning screen, an empty list is reloaded, but only while connected.
        if (NetworkChecker.getInstance().isConnected(MonitorApplication.getInstance()) && siteListFragment != null &&
                siteListFragment.isAdded() && siteListFragment.isListEmpty()) {
            siteListFragment.loadSites(true);
        }

        // Settings (code 1) returning OK may have changed the language, so the menu titles are
        // translated again.
        if (resultCode == RESULT_OK && requestCode == 1) {
            refreshMenuTitles();
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("settingsChanged", false)) {
                    refreshMenuTitles();
                }
            } else if (resultCode == 100 || resultCode == 101) {
                if (data != null) {
                    SolarField site = data.getParcelableExtra("solar_field");
                    launchSiteDetail(this, site, true, false);
                }
            }
        }
        // Runs for request codes 1, 2 and any other code except 3. It clears the shared singleton
        // and the request tracker after a child screen closes.
        LowCostSingleton.getInstance().init(null);
        ApiRequestTracker.getInstance().clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fields_list, menu);
        // The three items are kept so that refreshMenuTitles can retranslate them later without
        // rebuilding the menu.
        settingsMenuItem = menu.findItem(R.id.menu_settings);
        logoutMenuItem = menu.findItem(R.id.menu_logout);
        aboutMenuItem = menu.findItem(R.id.menu_about);

        settingsMenuItem.setTitle(TranslationManager.getInstance().translate("API_Settings"));
        logoutMenuItem.setTitle(TranslationManager.getInstance().translate("API_Configuration_Logout"));
        aboutMenuItem.setTitle(TranslationManager.getInstance().translate("API_About"));
        // Accessibility descriptions are fixed English strings, set separately from the translated
        // titles.
        AccessibilityUtils.setMenuItemDescription(settingsMenuItem, "Configuration");
        AccessibilityUtils.setMenuItemDescription(logoutMenuItem, "Logout");
        AccessibilityUtils.setMenuItemDescription(aboutMenuItem, "About");

        // Settings is hidden and disabled together, so it can't be triggered while out of view.
        if (LocaleProvider.getInstance().shouldHideSettings(MonitorApplication.getInstance())){
            settingsMenuItem.setVisible(false);
            settingsMenuItem.setEnabled(false);
        } else {
            settingsMenuItem.setVisible(true);
            settingsMenuItem.setEnabled(true);
        }

        return true;
    }

    /**
     * The null checks cover calls that arrive before onCreateOptionsMenu has run. The list
     * fragment's adapter is then refreshed as well.
     */
    private void refreshMenuTitles() {
        if (settingsMenuItem != null) {
            settingsMenuItem.setTitle(TranslationManager.getInstance().translate("API_Settings"));
        }
        if (logoutMenuItem != null) {
            logoutMenuItem.setTitle(TranslationManager.getInstance().translate("API_Configuration_Logout"));
        }
        if (aboutMenuItem != null) {
            aboutMenuItem.setTitle(TranslationManager.getInstance().translate("API_About"));
        }
        siteListFragment.refreshAdapter();
    }

    /**
     * EventBus delivers Notice events here by the onEvent naming convention while the activity is
     * registered. The sticky copy is removed so the same notice is not replayed at the next
     * registration in onStart.
     */
    public void onEvent(Notice message) {
        EventBus.getDefault().removeStickyEvent(message);
        if (message.getEnabled()) {
            refreshMenuTitles();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless the debugger flag is set, key handling is left entirely to the default.
        if (!NorvoMex.debuggerActive) return super.onKeyDown(keyCode, event);
        // Pressing both volume keys within 500 ms opens the API debugger sheet
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeDownTime = event.getEventTime();
            } else {
                volumeUpTime = event.getEventTime();
            }
            // Example: volume down at uptime 10000 ms and volume up at 10300 ms give a delta of
            // 300, which is within the 500 ms window, so the sheet opens. Both times start at 0,
            // so the first press alone gives a large delta.
            long pressDelta = Math.abs(volumeUpTime - volumeDownTime);
            if (pressDelta <= 500) {
                NorvoMexSheet.showSheet(getSupportFragmentManager());
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The order matters. handleSiteIntent resets appWidgetId before selecting the site, and then
     * updateWidgetTitle reads the widget id again from the new extras. setIntent is not called, so
     * getIntent() still returns the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleSiteIntent(intent);
        super.onNewIntent(intent);
        updateWidgetTitle(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_support:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the support page in whatever app handles the URL.
                intent.setData(Uri.parse("https://support.example/homemanagement-app/support.html"));
                startActivity(intent);
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_logout:
                // Ends the session and closes the list.
                MonitorApplication.getInstance().logout2(this);
                finish();
                return true;
            case R.id.menu_settings:
                // Request code 1 ties the settings result to the menu title refresh in
                // onActivityResult.
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                return true;
            case R.id.menu_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                // In widget mode owners get no search at all. Other users get a search flagged as
                // a widget selection.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getUserType(SiteListActivity.this))) {
                        return true;
                    }
                    searchIntent.putExtra("is widget selection", true);
                }
                // The search returns its pick as a solar_field extra under request code 3.
                startActivityForResult(searchIntent, 3);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check keeps this subscriber from being registered twice. The priority
        // of -5 puts it after default-priority subscribers for the same event.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, -5);
        }
        ConnectivityMonitor.getInstance().addListener(this);
    }

    /**
     * Loading state from the list fragment is not used by this activity.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Checks run in order: a null site, no internet, and an owner in widget mode each drop the
     * selection silently. After that the mode picks widget setup, the embedded detail fragment, or
     * a new detail activity.
     */
    @Override
    public void onSiteSelected(long siteId, final SolarField field, boolean singleSite) {
        if (field == null) {
            return;
        }
        if (UiUtils.checkNoInternet()) {
            return;
        }
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getUserType(SiteListActivity.this))) {
                return;
            }
            addSiteToWidget(field, singleSite);

        } else if (useDetailContainer) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("solar_field", field);
            Fragment fragment = new SiteDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.site_detail_container, fragment).commit();
        } else {
            // Read from the original launch intent. That stays so after onNewIntent too, because
            // setIntent is never called.
            boolean isShowSmartHome = getIntent().getBooleanExtra("is_show_smart_home", false);
            startSiteDetailActivity(this, field, singleSite, false, isShowSmartHome);
        }
    }

    /**
     * Completes widget setup for one site. It fetches the overview, stores the site under a
     * SharedPreferences file named after the widget id, refreshes the widget, and finishes with
     * RESULT_OK carrying that id.
     */
    public void addSiteToWidget(final SolarField field, final boolean selectedSingleFromSearch) {
        MainApiClient.getInstance().getSiteDataService().getFieldOverview(field.getSiteId()).enqueue(new Callback<FieldOverviewResponse>() {
            @Override
            public void onResponse(Call<FieldOverviewResponse> call, Response<FieldOverviewResponse> response) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                AppWidgetProviderInfo appInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

                // If the provider info is gone or the request fails, no RESULT_OK is set and the
                // activity just finishes below.
                if (appInfo != null && response != null && response.isSuccessful()) {
                    field.update(response.body());

                    // Each widget gets its own preferences file named by its id. For example,
                    // widget 42 uses the file "42", with keys site_id, site (the site as Gson
                    // JSON) and single site. apply() writes asynchronously.
                    SharedPreferences.Editor preferences = getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE).edit();
                    preferences.putLong("site_id", field.getSiteId());
                    preferences.putString("site", new Gson().toJson(field));
                    preferences.putBoolean("single site", selectedSingleFromSearch);
                    preferences.apply();

                    // Do some initial widget updating
                    switch (appInfo.initialLayout) {
                        case R.layout.chart_widget_layout:
                            mTracker.send(new EventBuilder("Widget", "Add Widget").setLabel("Chart Widget").build());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Chart Widget");
                            mFirebaseAnalytics.logEvent("Widget_Add_Widget", bundle);
                            MonitorChartWidgetProvider.updateWidgetOptions(null, appWidgetId, getApplicationContext());
                            break;
                        case R.layout.current_power_widget_layout:
                            mTracker.send(new EventBuilder("Widget", "Add Widget").setLabel("Current Power Widget").build());
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("action", "Current Power Widget");
                            mFirebaseAnalytics.logEvent("Widget_Add_Widget", bundle2);
                            MonitorCurrentPowerWidgetProvider.updateWidget(AppWidgetManager.getInstance(getApplicationContext()), appWidgetId, getApplicationContext());
                            break;
                        case R.layout.powerflow_widget_layout:
                            mTracker.send(new EventBuilder("Widget", "Add Widget").setLabel("Power Flow Widget").build());
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("action", "Power Flow Widget");
                            mFirebaseAnalytics.logEvent("Widget_Add_Widget", bundle3);
                            MonitorPowerFlowWidgetProvider.updateWidget(AppWidgetManager.getInstance(getApplicationContext()), appWidgetId, getApplicationContext());
                            break;
                        case R.layout.widget_home_automation:
                            // Smart energy widgets need one more check that the site has smart
                            // home data. The preferences above are already written at this point.
                            HomeAutomationApiClient.getInstance3().getApiService().getIsShowSmartHome(field.getSiteId()).enqueue(new Callback<IsShowSmartHomeResponse>() {
                                @Override
                                public void onResponse(Call<IsShowSmartHomeResponse> call, Response<IsShowSmartHomeResponse> response) {
                                    if (response.isSuccessful() && response.body().getShowSmartHome()) {
                                        mTracker.send(new EventBuilder("Widget", "Add Widget").setLabel("Smart Energy Widget").build());
                                        Bundle bundle = new Bundle();
                                        bundle.putString("action", "Smart Energy Widget");
                                        mFirebaseAnalytics.logEvent("Widget_Add_Widget", bundle);

                                        HomeAutomationWidgetProvider.updateWidget(AppWidgetManager.getInstance(getApplicationContext()), appWidgetId, getApplicationContext());

                                        Intent intent = new Intent();
                                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        // The result and finish happen inside this inner callback
                                        // because the outer path returns before its own finish().
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // On a negative answer the activity stays open with a
                                        // toast, so the user can pick another site for the same
                                        // widget.
                                        String errorMessage = TranslationManager.getInstance().translate("API_Smart_Energy_Widget_Select_Error__MAX_50");
                                        if (errorMessage.equals("Smart_Energy_Widget_Select_Error__MAX_50")) {
                                            errorMessage = "No smart energy detected in this site";
                                        }
                                        ToastHelper.getInstance().show(errorMessage, Toast.LENGTH_SHORT);
                                    }
                                }

                                @Override
                                public void onFailure(Call<IsShowSmartHomeResponse> call, Throwable t) {
                                    String errorMessage = TranslationManager.getInstance().translate("API_Smart_Energy_Widget_Select_Error__MAX_50");
                                    if (errorMessage.equals("Smart_Energy_Widget_Select_Error__MAX_50")) {
                                        errorMessage = "No smart energy detected in this site";
                                    }
                                    ToastHelper.getInstance().show(errorMessage, Toast.LENGTH_SHORT);
                                }
                            });
                            // Returning skips the outer setResult and finish(), leaving both to
                            // the asynchronous smart-home check.
                            return;
                        default:
                            break;
                    }
                    // For the chart, current power, power flow and unknown layouts, success is
                    // reported with the widget id as AppWidgetManager expects.
                    Intent intent = new Intent();
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }

            @Override
            public void onFailure(Call<FieldOverviewResponse> call, Throwable t) {
                // A network failure closes the activity without setting RESULT_OK.
                finish();
            }
        });
    }

    @Override
    public void onStop() {
        // Mirrors onStart, so no events or connectivity callbacks arrive while the activity is
        // stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ConnectivityMonitor.getInstance().removeListener(this);
        super.onStop();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
