/*
 * Draws a power-flow picture of one site into each home-screen widget and refreshes it on schedule
 * or on tap. updateAllWidgets calls updateWidget for every widget of this provider; updateWidget
 * reads that widget's saved site and, once the account, login and site checks pass, gets the load
 * type (cached or fetched) and then checkPowerFlowEnabled. That check picks one of two power-flow
 * endpoints, whose callbacks may also fetch storage data before drawPowerFlow renders a bitmap and
 * bindWidgetViews pushes it to the widget. The static loadTypes map and singleSite flag are shared
 * across widgets and read later from the asynchronous callbacks.
 */
package com.evnelio.monitor.ui.Widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.CurrentPowerFlow;
import com.evnelio.common.models.CurrentPowerFlowResponse;
import com.evnelio.common.models.FeatureEnableResponse;
import com.evnelio.common.models.LoadTypeResponse;
import com.evnelio.common.models.PowerFlowData;
import com.evnelio.common.models.SiteCurrentPowerFlow;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.Storage;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.FileLogger;
import com.solaregde.apps.monitoring.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.TranslationManager;
import app.powerflow.PowerFlowView;
import core.AppContextHolder;
import com.google.gson.Gson;
import widgets.WidgetIntents;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MonitorPowerFlowWidgetProvider extends AppWidgetProvider {
    /**
     * Load type per appWidgetId, written by updateWidget and fetchLoadType and read by
     * buildPowerFlowWidget, which falls back to Residential when a widget has no entry. onDeleted
     * removes entries for deleted widgets.
     */
    private static Map<Integer, SiteCurrentPowerFlow.LoadType> loadTypes = new HashMap<>();
    /**
     * Overwritten by each updateWidget call from that widget's preferences, and read by
     * bindWidgetViews only when a response later arrives. After updateAllWidgets loops over
     * several widgets, it holds the value of the last widget in the loop.
     */
    public static boolean singleSite = false;

    /**
     * Plain started service that refreshes every power-flow widget when started.
     */
    public static class PowerFlowWidgetUpdateService extends Service {
        @Override
        public IBinder onBind(Intent arg0) {
            // Returning null means clients cannot bind to this service; it only works through
            // start commands.
            return null;
        }

        /**
         * Runs the whole refresh on the service's main thread, then returns the base class's
         * default start mode.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            updateAllWidgets(this);
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * JobIntentService entry point; onHandleWork runs on a background thread and performs the same
     * refresh as the other two entry points.
     */
    public static class PowerFlowWidgetUpdateJobService extends JobIntentService {

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            updateAllWidgets(this);
        }
    }

    /**
     * WorkManager entry point; this is the class scheduleUpdate passes to
     * WidgetIntents.scheduleWidgetWork.
     */
    public static class PowerFlowWidgetUpdateWorkService extends ListenableWorker {

        public PowerFlowWidgetUpdateWorkService(
                @NonNull Context context,
                @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public com.google.common.util.concurrent.ListenableFuture<Result> startWork() {
            FileLogger.logDebug("PowerFlowWidgetUpdateWorkService onStartWork");
            // A settable future lets startWork return a result computed synchronously without
            // extra threading.
            androidx.work.impl.utils.futures.SettableFuture<Result> future = androidx.work.impl.utils.futures.SettableFuture.create();

            // The result is set as soon as updateAllWidgets returns. The requests it starts with
            // enqueue complete later, so success means the refresh was started, not that any
            // widget was drawn.
            try {
                updateAllWidgets(getApplicationContext());

                future.set(Result.success());

            } catch (Exception exception) {
                // Only exceptions thrown synchronously while starting the refresh reach this
                // catch; errors inside later callbacks are logged by those callbacks instead.
                future.set(Result.failure());
            }

            return future;
        }
    }

    /**
     * Handles the power-flow response from the services API for one widget, keeping the widget,
     * site and context so the drawing step can run when the response arrives.
     */
    private static class PowerFlowCallback implements Callback<CurrentPowerFlow> {
        final SolarField field;
        final AppWidgetManager manager;
        final int appWidgetId;
        final Context context;

        PowerFlowCallback(SolarField field, AppWidgetManager manager, int appWidgetId, Context context) {
            this.field = field;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.context = context;
        }

        /**
         * A network failure is only reported to analytics with the site id as label; the widget is
         * not redrawn and keeps its previous content.
         */
        @Override
        public void onFailure(Call<CurrentPowerFlow> call, Throwable t) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

            Bundle bundle = new Bundle();
            bundle.putString("info", t.getMessage());
            bundle.putString("label", "" + field.getSiteId());
            firebaseAnalytics.logEvent("Error_Services_Power_Flow", bundle);
        }

        @Override
        public void onResponse(Call<CurrentPowerFlow> call, Response<CurrentPowerFlow> response) {

            // Both a body and a 2xx status are required; anything else goes to the analytics
            // branch below.
            if (response.body() != null && response.isSuccessful()) {
                // Wraps the services API model in SiteCurrentPowerFlow so both endpoints feed the
                // same drawing code.
                SiteCurrentPowerFlow powerFlowData = new SiteCurrentPowerFlow(response.body());

                // When the flow has a storage element, drawing waits for a second request for
                // storage details; StorageCallback draws with or without them.
                if (response.body().getStorageElement() != null) {
                    CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getStorage(this.field.getSiteId()),
                            new StorageCallback(this, powerFlowData));
                } else {
                    //Draw Power Flow
                    drawPowerFlow(this.manager, this.appWidgetId, this.context, this.field, powerFlowData, null);
                }
            } else {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                Bundle bundle = new Bundle();

                // Reading the error body can throw IOException; it is caught so the event is still
                // logged, just without the info entry.
                try {
                    bundle.putString("info", response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bundle.putString("label", "" + this.field.getSiteId());
                firebaseAnalytics.logEvent("Error_Services_Power_Flow", bundle);

            }
        }
    }

    /**
     * Handles the main API's current power-flow response; it does the same job as
     * PowerFlowCallback and is the route used when the feature check does not lead to the services
     * endpoint.
     */
    private static class CurrentPowerFlowCallback implements Callback<CurrentPowerFlowResponse> {
        final SolarField field;
        final AppWidgetManager manager;
        final int appWidgetId;
        final Context context;

        CurrentPowerFlowCallback(SolarField field, AppWidgetManager manager, int appWidgetId, Context context) {
            this.field = field;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.context = context;
        }

        /**
         * Failure is logged under its own analytics event name so the two endpoints can be told
         * apart; the widget is left unchanged.
         */
        @Override
        public void onFailure(Call<CurrentPowerFlowResponse> call, Throwable t) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

            Bundle bundle = new Bundle();
            bundle.putString("info", t.getMessage());
            bundle.putString("label", "" + field.getSiteId());
            firebaseAnalytics.logEvent("Error_Widget_Get_Power_Flow", bundle);
        }

        @Override
        public void onResponse(Call<CurrentPowerFlowResponse> call, Response<CurrentPowerFlowResponse> response) {
            // Besides a successful body, the nested SiteCurrentPowerFlow must be present, because
            // it is used directly for drawing without conversion.
            if (response.body() != null && response.isSuccessful() && response.body().getSiteCurrentPowerFlow() != null) {
                if (response.body().getSiteCurrentPowerFlow().getStorageElement() != null) {
                    // The whole Response is handed on, not just the flow, and
                    // StorageResponseCallback takes the flow out of its body when storage returns.
                    CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getStorage(this.field.getSiteId()),
                            new StorageResponseCallback(this, response));
                } else {
                    drawPowerFlow(this.manager, this.appWidgetId, this.context, this.field, response.body().getSiteCurrentPowerFlow(), null);
                }
            } else {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                Bundle bundle = new Bundle();
                try {
                    bundle.putString("info", response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bundle.putString("label", "" + this.field.getSiteId());
                firebaseAnalytics.logEvent("Error_Widget_Get_Power_Flow", bundle);
            }
        }
    }

    /**
     * Thin entry point to the services API route, called by checkPowerFlowEnabled when the feature
     * is enabled.
     */
    static void fetchPowerFlow(AppWidgetManager manager, int appWidgetId, Context context, SolarField field) {
        requestPowerFlow(manager, appWidgetId, context, field);
    }

    /**
     * Thin entry point to the main API route, the fallback used whenever the feature check is not
     * a clear yes.
     */
    static void fetchCurrentPowerFlow(AppWidgetManager manager, int appWidgetId, Context context, SolarField field) {
        requestCurrentPowerFlow(manager, appWidgetId, context, field);
    }

    private static void requestPowerFlow(AppWidgetManager manager, int appWidgetId, Context context, SolarField field) {
        ServicesApiClient.getInstance().getPowerFlowService()
                .getPowerFlow(field.getSiteId())
                .enqueue(new PowerFlowCallback(field, manager, appWidgetId, context));
    }

    private static void requestCurrentPowerFlow(AppWidgetManager manager, int appWidgetId, Context context, SolarField field) {
        MainApiClient.getInstance()
                .getSiteJsonDataService()
                .getCurrentPowerFlow(field.getSiteId(), false)
                .enqueue(new CurrentPowerFlowCallback(field, manager, appWidgetId, context));
    }

    /**
     * Renders the flow off-screen into a bitmap, because RemoteViews cannot host a custom view,
     * and then hands the RemoteViews to bindWidgetViews for the final update.
     */
    private static void buildPowerFlowWidget(AppWidgetManager manager, int appWidgetId, Context context, SolarField field, SiteCurrentPowerFlow powerFlowData, Storage storage) {
        // With no flow data the method returns without updating, so the widget keeps whatever it
        // last showed.
        if (powerFlowData == null) {
            return;
        }

        // A fresh RemoteViews is built each time and later replaces the whole widget layout, so
        // the visibility settings below also clear an earlier error message.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.powerflow_widget_layout);

        rv.setViewVisibility(R.id.powerflow_widget_image, View.VISIBLE);
        rv.setViewVisibility(R.id.powerflow_widget_error_message, View.GONE);

        PowerFlowView powerFlowView = new PowerFlowView();
        // The load type for this widget comes from the map; when updateWidget or fetchLoadType
        // stored none, Residential is used.
        powerFlowView.setPowerFlowData(powerFlowData, storage == null ? null : storage, loadTypes != null && loadTypes.get(appWidgetId) != null ? loadTypes.get(appWidgetId) : SiteCurrentPowerFlow.LoadType.Residential);

        LinearLayout viewWrapper = new LinearLayout(context);
        // Height depends on content: a flow with storage or a charger gets 220 dp, a flow with
        // neither gets 130 dp. Width is always 350 dp, so a storage site is drawn at 350 by 220
        // dp.
        int height = powerFlowView.getPowerFlow().getStorageElement() != null || powerFlowView.getPowerFlow().getPowerFlowCharger() != null ? (int) UiUtils.dpToPx(220f, context) : (int) UiUtils.dpToPx(130f, context);
        viewWrapper.setLayoutParams(new ViewGroup.LayoutParams((int) UiUtils.dpToPx(350f, context), height));

        viewWrapper.addView(powerFlowView.createView(context, true, field.getSiteId()), new ViewGroup.LayoutParams((int) UiUtils.dpToPx(350f, context), height));
        // The wrapper is never attached to a window, so it must be measured and laid out by hand
        // before its drawing cache can hold a bitmap of the right size.
        viewWrapper.measure((int) UiUtils.dpToPx(350f, context), height);
        viewWrapper.layout(0, 0, (int) UiUtils.dpToPx(350f, context), height);

        viewWrapper.setDrawingCacheEnabled(true);

        // If producing or setting the bitmap throws, the failure is tracked and the method returns
        // without updating the widget, leaving its last image in place.
        try {
            rv.setImageViewBitmap(R.id.powerflow_widget_image, viewWrapper.getDrawingCache());
        } catch (Exception e) {
            AnalyticsProvider.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Widget", "Error Widget").setLabel("Failed to get bitmap power flow widget").build());
            return;
        }

        // The refresh label shows the local time at which drawing finished, with seconds, which
        // replaces the Updating text set by onReceive.
        rv.setTextViewText(R.id.power_flow_widget_refresh_date, DateUtils2.formatDate(context, Calendar.getInstance(), DateUtils2.getDateTimeSecondsPattern(context)));

        // Title, click targets and the actual updateAppWidget call are all done in
        // bindWidgetViews.
        bindWidgetViews(rv, field, context, appWidgetId, manager);
    }

    /**
     * Second step after PowerFlowCallback for sites with storage; it reuses the parent's widget
     * id, manager, context and site so no state is copied.
     */
    private static class StorageCallback implements Callback<Storage> {
        final PowerFlowCallback parent;
        final SiteCurrentPowerFlow powerFlowData;

        StorageCallback(PowerFlowCallback parent, SiteCurrentPowerFlow powerFlowData) {
            this.parent = parent;

            this.powerFlowData = powerFlowData;
        }

        /**
         * Storage is optional: on network failure the flow is still drawn, just without storage
         * details.
         */
        @Override
        public void onFailure(Call<Storage> call, Throwable t) {
            drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field, this.powerFlowData, null);
        }

        @Override
        public void onResponse(Call<Storage> call, Response<Storage> response) {
            // A non-2xx storage reply also falls back to drawing without storage; a 2xx reply
            // passes its body through even if it is null.
            if (response.isSuccessful()) {
                drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field, this.powerFlowData, response.body());
            } else {
                drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field, this.powerFlowData, null);
            }
        }
    }

    /**
     * Storage step for the main API route; it keeps the raw parent Response and casts its body
     * when drawing.
     */
    private static class StorageResponseCallback implements Callback<Storage> {
        final CurrentPowerFlowCallback parent;
        /**
         * The body of this Response was checked non-null in CurrentPowerFlowCallback before this
         * callback was created, which the casts below rely on.
         */
        final Response currentResponse;

        StorageResponseCallback(CurrentPowerFlowCallback parent, Response currentResponse) {
            this.parent = parent;
            this.currentResponse = currentResponse;
        }

        /**
         * As with StorageCallback, a failed storage request still draws the flow without storage.
         */
        @Override
        public void onFailure(Call<Storage> call, Throwable t) {
            drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field,
                    ((CurrentPowerFlowResponse) this.currentResponse.body()).getSiteCurrentPowerFlow(), null);
        }

        @Override
        public void onResponse(Call<Storage> call, Response<Storage> response) {
            if (response.isSuccessful()) {
                drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field,
                        ((CurrentPowerFlowResponse) this.currentResponse.body()).getSiteCurrentPowerFlow(), response.body());
            } else {
                drawPowerFlow(this.parent.manager, this.parent.appWidgetId, this.parent.context, this.parent.field,
                        ((CurrentPowerFlowResponse) this.currentResponse.body()).getSiteCurrentPowerFlow(), null);
            }
        }
    }

    /**
     * Single drawing entry used by all four response callbacks.
     */
    static void drawPowerFlow(AppWidgetManager manager, int appWidgetId, Context context, SolarField field, SiteCurrentPowerFlow powerFlowData, Storage storage) {
        buildPowerFlowWidget(manager, appWidgetId, context, field, powerFlowData, storage);
    }

    /**
     * Asks the services API whether the power-flow feature is on for the site and picks the
     * endpoint from the answer; every outcome ends in one of the two fetch methods, so the widget
     * is always attempted.
     */
    public static void checkPowerFlowEnabled(AppWidgetManager manager, int appWidgetId, Context context, SolarField field) {
        ServicesApiClient.getInstance().getPowerFlowService()
                .isPowerFlowFeatureEnabled(field.getSiteId())
                .enqueue(new Callback<FeatureEnableResponse>() {
                    @Override
                    public void onResponse(Call<FeatureEnableResponse> call, Response<FeatureEnableResponse> response) {
                        // Only a successful reply whose body says enabled uses the services
                        // endpoint; a reply saying disabled, an error status or a missing body all
                        // fall back.
                        if (response.isSuccessful() && response.body() != null && response.body().getFeatureEnable()) {
                            fetchPowerFlow(manager, appWidgetId, context, field);
                        } else {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                            Bundle bundle = new Bundle();
                            try {
                                // For a successful reply that says disabled, Retrofit gives no
                                // error body, so the event is logged with info "Unknown error"
                                // before falling back.
                                bundle.putString("info", response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bundle.putString("label", "" + field.getSiteId());
                            firebaseAnalytics.logEvent("Error_Power_Flow_Enabled", bundle);

                            fetchCurrentPowerFlow(manager, appWidgetId, context, field);
                        }
                    }

                    // A network failure is logged and also falls back to the main API route.
                    @Override
                    public void onFailure(Call<FeatureEnableResponse> call, Throwable t) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                        Bundle bundle = new Bundle();
                        bundle.putString("info", t.getMessage());
                        bundle.putString("label", "" + field.getSiteId());
                        firebaseAnalytics.logEvent("Error_Power_Flow_Enabled", bundle);

                        fetchCurrentPowerFlow(manager, appWidgetId, context, field);
                    }
                });
    }

    /**
     * Fetches the site's load type, caches it, records it for this widget and then continues to
     * checkPowerFlowEnabled, which runs on every outcome.
     */
    public static void fetchLoadType(Long siteId, AppWidgetManager appWidgetManager, int appWidgetId, Context context, SolarField field) {
        CallEnqueuer.enqueue(ServicesApiClient.getInstance()
                .getPowerFlowService()
                .getLoadType(siteId),
                new Callback<LoadTypeResponse>() {
                    @Override
                    public void onResponse(Call<LoadTypeResponse> call, Response<LoadTypeResponse> response) {
                        // A successful reply still needs a non-null load type string before
                        // anything is cached.
                        if (response.isSuccessful() && response.body() != null && response.body().getLoadType() != null) {
                            String loadType = response.body().getLoadType();
                            // commit writes synchronously, so the key exists before the next
                            // updateWidget, which then skips this request for the site.
                            AppContextHolder.getInstance().getContext().getSharedPreferences("Load_type", Context.MODE_PRIVATE).edit().putString("Load_type" + siteId, loadType).commit();

                            // Only a string equal to the Commercial name selects Commercial; any
                            // other value, including an unknown one, maps to Residential.
                            if (loadType.equals(PowerFlowData.LoadType.Commercial.toString())) {
                                loadTypes.put(appWidgetId, SiteCurrentPowerFlow.LoadType.Commercial);
                            } else {
                                loadTypes.put(appWidgetId, SiteCurrentPowerFlow.LoadType.Residential);
                            }

                            checkPowerFlowEnabled(appWidgetManager, appWidgetId, context, field);

                        } else {
                            // On error nothing is cached and no map entry is written, so
                            // buildPowerFlowWidget uses its Residential default and the next
                            // update requests the load type again.
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                            Bundle bundle = new Bundle();

                            try {
                                bundle.putString("info", response.errorBody() != null ? response.errorBody().string() : "Unknown error");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bundle.putString("label", "" + siteId);
                            firebaseAnalytics.logEvent("Error_Services_Load_Type", bundle);

                            //Something went wrong, display residential
                            checkPowerFlowEnabled(appWidgetManager, appWidgetId, context, field);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoadTypeResponse> call, Throwable t) {
                        // Stack traces are printed only for failures of calls that were not
                        // cancelled; analytics is logged either way.
                        if (!call.isCanceled()) {
                            t.printStackTrace();
                        }

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

                        Bundle bundle = new Bundle();
                        bundle.putString("info", t.getMessage());
                        bundle.putString("label", "" + siteId);
                        firebaseAnalytics.logEvent("Error_Services_Load_Type", bundle);

                        //Something went wrong, display residential
                        checkPowerFlowEnabled(appWidgetManager, appWidgetId, context, field);
                    }
                });
    }

    /**
     * Decides what one widget shows from its saved settings: nothing if no site is set, a blocking
     * message for Owner accounts, a login prompt without a session, a not-supported message for
     * sites without power flow, or else starts the asynchronous load-type and power-flow chain.
     */
    public static void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        // Each widget's settings live in a preferences file named after its widget id.
        SharedPreferences preferences = context.getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE);

        // A site id of 0 means the widget has no site configured; the method then does nothing and
        // the widget keeps its current content.
        long siteId = preferences.getLong("site_id", 0);
        singleSite = preferences.getBoolean("single site", false);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.powerflow_widget_layout);

        if (siteId != 0) {
            // Owner accounts get a separate layout with the blocking message, and no data is
            // requested.
            if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getAccountType(context))) {
                RemoteViews message = new RemoteViews(context.getPackageName(), R.layout.blocking_widget_message);
                message.setTextViewText(R.id.widget_error, TranslationManager.getInstance().getString("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Title__MAX_70"));
                appWidgetManager.updateAppWidget(appWidgetId, message);
                return;
            }

            // Without a session cookie the API calls cannot run, so the widget shows a login
            // message and tapping it opens the login intent for this widget.
            if (!SessionCookieStore.getInstance().hasSessionCookie()) {
                rv.setViewVisibility(R.id.powerflow_widget_image, View.GONE);

                rv.setViewVisibility(R.id.powerflow_widget_error_message, View.VISIBLE);
                rv.setTextViewText(R.id.powerflow_widget_error_message, TranslationManager.getInstance().getString("API_Widget_Login_Required"));

                rv.setViewVisibility(R.id.powerflow_widget_title, View.GONE);
                rv.setOnClickPendingIntent(R.id.powerflow_widget_wrapper, WidgetIntents.createLoginPendingIntent(appWidgetId, context));

                appWidgetManager.updateAppWidget(appWidgetId, rv);
            } else {
                Gson converter = new Gson();

                // The site is stored as JSON under "site" and parsed with Gson on each update.
                SolarField field = converter.fromJson(preferences.getString("site", ""), SolarField.class);

                // A site with an empty power-flow URL or marked low cost has no flow to draw, so
                // only its name and a not-supported message are shown.
                if (TextUtils.isEmpty(field.getPowerFlowUrl()) || field.isLowCost()) {
                    rv.setViewVisibility(R.id.powerflow_widget_image, View.GONE);

                    rv.setViewVisibility(R.id.powerflow_widget_error_message, View.VISIBLE);
                    rv.setViewVisibility(R.id.powerflow_widget_title, View.VISIBLE);
                    rv.setTextViewText(R.id.powerflow_widget_title, field.getName());
                    rv.setTextViewText(R.id.powerflow_widget_error_message, TranslationManager.getInstance().getString("API_Widget_Power_Flow_Not_Supported"));
                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                } else {
                    // Load types are cached per site, not per widget, in a shared preferences
                    // file, so widgets showing the same site reuse one cached value.
                    SharedPreferences sharedPrefLoadType = AppContextHolder.getInstance().getContext().getSharedPreferences("Load_type", Context.MODE_PRIVATE);

                    // On a cache miss the flow continues from fetchLoadType's callback; returning
                    // here prevents a second chain from starting.
                    if (!sharedPrefLoadType.contains("Load_type" + siteId)) {
                        fetchLoadType(siteId, appWidgetManager, appWidgetId, context, field);
                        return;
                    }

                    // The contains() check above guarantees the key exists. Only an exact match
                    // with the Commercial name selects Commercial; any other string is Residential.
                    String loadType = sharedPrefLoadType.getString("Load_type" + siteId, null);

                    if (PowerFlowData.LoadType.Commercial.toString().equals(loadType)) {
                        loadTypes.put(appWidgetId, SiteCurrentPowerFlow.LoadType.Commercial);
                    } else {
                        loadTypes.put(appWidgetId, SiteCurrentPowerFlow.LoadType.Residential);
                    }

                    // On a cache hit the load-type request is skipped and the chain goes straight
                    // to the feature check.
                    checkPowerFlowEnabled(appWidgetManager, appWidgetId, context, field);
                }
            }
        }
    }

    /**
     * Refreshes every widget of this provider; called by all three background entry points.
     */
    public static void updateAllWidgets(Context context) {
        FileLogger.logDebug("Updating PowerFlow Widgets");
        // Translations are loaded first because updateWidget and the callbacks look up message
        // text through TranslationManager.
        TranslationManager.getInstance().loadTranslations(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName = new ComponentName(context, MonitorPowerFlowWidgetProvider.class);
        // Only widgets registered for this provider class are returned; an empty array means the
        // loop does nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);

        for (int widgetId : appWidgetIds) {
            // Each widget is updated with the context from AppContextHolder rather than the
            // caller's, and that context is what the callbacks keep until responses arrive.
            updateWidget(appWidgetManager, widgetId, AppContextHolder.getInstance().getContext());
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removes the cached load type of each deleted widget; the per-widget and per-site
        // preferences are left as they are.
        for (int widget : appWidgetIds) {
            loadTypes.remove(widget);
        }
        AnalyticsProvider.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Widget", "Delete Widget").setLabel("Power Flow Widget").build());
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

        Bundle bundle = new Bundle();
        bundle.putString("action", "Power Flow Widget");
        firebaseAnalytics.logEvent("Widget_Delete_Widget", bundle);
    }

    /**
     * When the first widget is added, the periodic work is scheduled.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        scheduleUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call runs first so standard widget broadcasts still reach onUpdate, onDeleted
        // and onEnabled.
        super.onReceive(context, intent);
        // The refresh action carries the widget id as a suffix, so a prefix match accepts every
        // widget's refresh button.
        if (intent.getAction().startsWith("com.evnelio.monitor.widgets.powerflow.refresh")) {
            TranslationManager.getInstance().loadTranslations(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.powerflow_widget_layout);

            // partiallyUpdateAppWidget changes only the refresh label to Updating and leaves the
            // current image in place until the full redraw arrives.
            remote.setTextViewText(R.id.power_flow_widget_refresh_date, TranslationManager.getInstance().getString("API_Updating"));
            // The literal key matches AppWidgetManager.EXTRA_APPWIDGET_ID used in bindWidgetViews;
            // a missing extra gives id 0.
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remote);

            updateWidget(appWidgetManager, appWidgetId, context);
        }
    }

    /**
     * Final step of every successful draw: sets the title, attaches the open-site and refresh
     * click intents, then replaces the widget's layout with the finished RemoteViews.
     */
    public static void bindWidgetViews(RemoteViews rv, SolarField field, Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        // The title is hidden when singleSite is set; note that singleSite is the shared static
        // value, not one read for this widget.
        if (singleSite) {
            rv.setViewVisibility(R.id.powerflow_widget_title, View.GONE);
        } else {
            rv.setTextViewText(R.id.powerflow_widget_title, field.getName());
        }

        rv.setOnClickPendingIntent(R.id.powerflow_widget_wrapper, WidgetIntents.createSitePendingIntent(appWidgetId, context, field, singleSite));


        Intent intent = new Intent(context, MonitorPowerFlowWidgetProvider.class);
        // Putting the widget id in the action makes each widget's intent distinct; with the same
        // request code 0, intents differing only in extras would match one PendingIntent and
        // FLAG_UPDATE_CURRENT would overwrite the id.
        intent.setAction("com.evnelio.monitor.widgets.powerflow.refresh" + appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);


        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing the intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same action is reused.
        rv.setOnClickPendingIntent(R.id.power_flow_widget_refresh,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * System update requests only schedule the background work; the widgets are redrawn when that
     * work runs, not here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        scheduleUpdate(context);
    }

    /**
     * Hands the worker class to WidgetIntents.scheduleWidgetWork under a fixed work name, which
     * onEnabled and onUpdate both pass.
     */
    public void scheduleUpdate(Context context) {
        WidgetIntents.scheduleWidgetWork(context, "MonitorPowerFlowWidgetProviderWork", PowerFlowWidgetUpdateWorkService.class);
    }
}
