/*
 * Drives the current-power home screen widget. Lifecycle callbacks size each widget and schedule
 * background work, and that work calls updateAllWidgets, which runs updateWidget for every widget
 * id. updateWidget reads the per-widget preferences file named after the widget id and picks one
 * of three results: a blocking message for owner accounts, a login prompt when no session cookie
 * exists, or an asynchronous field overview request. That request ends in WeatherDataListener,
 * which calls back into updateWidgetAndSetListener to set the title and click handlers. The
 * refresh button sends a broadcast with a per-widget action, which onReceive turns into another
 * updateWidget call.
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
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.FileLogger;
import com.solaregde.apps.monitoring.R;

import core.AppContextHolder;
import com.google.gson.Gson;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.TranslationManager;
import widgets.WidgetIntents;

/**
 * Implementation of App Widget functionality.
 */
public class MonitorCurrentPowerWidgetProvider extends AppWidgetProvider {

    /**
     * Set by updateWidget from the preferences of the widget it is processing.
     * updateWidgetAndSetListener reads the flag from preferences itself rather than from this
     * field.
     */
    public static boolean singleSite = false;

    /**
     * Both wrappers are made visible first, so a widget that grows back regains them. The width
     * thresholds then hide sections: minWidth 300 keeps both, 200 hides weather only, and 120
     * hides weather and today.
     */
    public static void setupWidgetToFitSize(Bundle newOptions, RemoteViews views, int appWidgetId, Context context) {
        FileLogger.logDebug("MonitorCurrentPowerWidgetProvider setupWidgetToFitSize");

        views.setViewVisibility(R.id.current_power_widget_weather_wrapper, View.VISIBLE);
        views.setViewVisibility(R.id.current_power_widget_today_wrapper, View.VISIBLE);

        SharedPreferences prefs = context.getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE);
        int minWidth;
        // When options are given, the new width is saved synchronously so later calls without
        // options, such as the one from updateWidget, reuse it. If nothing has been stored, the
        // default of 700 keeps both sections visible.
        if (newOptions != null) {
            minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            prefs.edit().putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth).commit();
        } else {
            minWidth = prefs.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 700);
        }

        int smallWidgetSize = 250;
        int verySmallWidgetSize = 150;

        if (minWidth <= smallWidgetSize) {
            views.setViewVisibility(R.id.current_power_widget_weather_wrapper, View.GONE);
        }

        if (minWidth <= verySmallWidgetSize) {
            views.setViewVisibility(R.id.current_power_widget_today_wrapper, View.GONE);
        }
    }

    public static void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE);
        long siteId = prefs.getLong("site_id", 0);
        singleSite = prefs.getBoolean("single site", false);
        // A widget with no stored site id (0) is left untouched.
        if (siteId == 0) {
            return;
        }

        // Owner accounts get a blocking message instead of the widget content
        if ("Owner".equalsIgnoreCase(LocaleProvider.getInstance().getUserType(context))) {
            // The whole widget is replaced by a single translated message, and no data is loaded.
            RemoteViews blocker = new RemoteViews(context.getPackageName(), R.layout.blocking_widget_message);
            blocker.setTextViewText(R.id.widget_error, TranslationManager.getInstance().getString("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Title__MAX_70"));
            appWidgetManager.updateAppWidget(appWidgetId, blocker);
        } else if (!SessionCookieStore.getInstance().hasSessionCookie()) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);

            widgetView.setViewVisibility(R.id.current_power_widget_content, View.GONE);
            widgetView.setViewVisibility(R.id.current_power_widget_error, View.VISIBLE);
            widgetView.setViewVisibility(R.id.current_power_widget_refresh, View.GONE);
            widgetView.setTextColor(R.id.current_power_widget_error, context.getResources().getColor(R.color.accent));
            widgetView.setTextViewText(R.id.current_power_widget_error, TranslationManager.getInstance().getString("API_Widget_Login_Required"));
            widgetView.setOnClickPendingIntent(R.id.current_power_widget_wrapper, WidgetIntents.createLoginPendingIntent(appWidgetId, context));

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        } else {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);
            // Passing null makes the size check use the width stored by onAppWidgetOptionsChanged
            // or onUpdate.
            setupWidgetToFitSize(null, widgetView, appWidgetId, context);
            widgetView.setViewVisibility(R.id.current_power_widget_content, View.VISIBLE);
            widgetView.setViewVisibility(R.id.current_power_widget_error, View.GONE);
            widgetView.setViewVisibility(R.id.current_power_widget_refresh, View.VISIBLE);

            Gson jsonConverter = new Gson();
            // The site is stored as JSON under "site" in the same per-widget preferences.
            SolarField solarField = jsonConverter.fromJson(prefs.getString("site", ""), SolarField.class);
            // The content is drawn later, asynchronously, by FieldOverviewCallback and then
            // WeatherDataListener.
            loadFieldOverview(appWidgetManager, appWidgetId, context, solarField);
        }

    }

    public static void updateAllWidgets(Context context) {
        FileLogger.logDebug("Updating Current Power Widgets");
        // Translations are loaded before any update so the labels set later during the
        // asynchronous drawing can be resolved.
        TranslationManager.getInstance().loadTranslations(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only widgets belonging to this provider are listed, and each is updated with the
        // application context from AppContextHolder rather than the context passed in.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonitorCurrentPowerWidgetProvider.class));
        for (int appWidgetId : ids) {
            Context appContext = AppContextHolder.getInstance().getContext();
            updateWidget(appWidgetManager, appWidgetId, appContext);
        }
    }


    /**
     * Called from WeatherDataListener.populateViews after the data has been written. It sets the
     * title, or hides it for a single-site widget, and wires the content tap to the site screen
     * and the refresh button to a broadcast, then pushes the views again.
     */
    public static void updateWidgetAndSetListener(RemoteViews widgetView, SolarField solarField, Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        FileLogger.logDebug("updateWidgetAndSetListener : " + appWidgetId);
        boolean singleSite = context.getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE).getBoolean("single site", false);
        if (singleSite) {
            widgetView.setViewVisibility(R.id.current_power_widget_title, View.GONE);
        } else {
            widgetView.setTextViewText(R.id.current_power_widget_title, solarField.getName());
        }

        widgetView.setOnClickPendingIntent(R.id.current_power_widget_content,
                WidgetIntents.createSitePendingIntent(appWidgetId, context, solarField, singleSite));

        Intent intent = new Intent(context, MonitorCurrentPowerWidgetProvider.class);
        // Appending the widget id gives each widget a distinct action. Pending intents are matched
        // by action but not by extras, so with request code 0 for all widgets, one shared action
        // would let FLAG_UPDATE_CURRENT overwrite the widget id extra. onReceive matches these
        // actions by prefix.
        intent.setAction("com.evnelio.monitor.widgets.currentpower.refresh" + appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        widgetView.setOnClickPendingIntent(R.id.current_power_widget_refresh, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    /**
     * The Retrofit call is queued asynchronously, so this returns at once and the reply is handled
     * by FieldOverviewCallback on its callback thread.
     */
    private static void loadFieldOverview(final AppWidgetManager appWidgetManager, final int appWidgetId, Context context, final SolarField solarField) {
        MainApiClient.getInstance().getSiteDataService().getFieldOverview(solarField.getSiteId()).enqueue(new FieldOverviewCallback(context, solarField, appWidgetManager, appWidgetId));
    }

    /**
     * Delegates to WidgetIntents under a fixed work name, with
     * CurrentPowerWidgetUpdateWorkerService as the worker. It runs from both onEnabled and
     * onUpdate.
     */
    public void scheduleUpdateWork(Context context) {
        FileLogger.logDebug("MonitorCurrentPowerWidgetProvider runService");
        WidgetIntents.scheduleWidgetWork(context, "MonitorCurrentPowerWidgetProviderWork", CurrentPowerWidgetUpdateWorkerService.class);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);
        setupWidgetToFitSize(newOptions, widgetView, appWidgetId, context);

        // A partial update merges only the visibility changes into the current views, so the power
        // values already shown are kept rather than replaced by an empty layout.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetView);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Reports the deletion to Google Analytics and to Firebase Analytics.
        super.onDeleted(context, appWidgetIds);
        // GA
        AnalyticsProvider.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Widget", "Delete Widget").setLabel("Current Power Widget").build());

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
        Bundle bundle = new Bundle();
        bundle.putString("action", "Current Power Widget");
        firebaseAnalytics.logEvent("Widget_Delete_Widget", bundle);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        FileLogger.logDebug("MonitorCurrentPowerWidgetProvider onEnabled");

        // The first widget instance starts the background refresh.
        scheduleUpdateWork(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts first; only the refresh action
        // is handled below.
        super.onReceive(context, intent);

        if (intent.getAction().startsWith("com.evnelio.monitor.widgets.currentpower.refresh")) {
            TranslationManager.getInstance().loadTranslations(context);
            FileLogger.logDebug("MonitorCurrentPowerWidgetProvider onReceive");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);
            // Shows the translated "updating" text immediately, before updateWidget applies its
            // result for the widget id carried in the intent.
            widgetView.setTextViewText(R.id.current_power_widget_refresh_date, TranslationManager.getInstance().getString("API_Updating"));

            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            updateWidget(appWidgetManager, appWidgetId, context);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        FileLogger.logDebug("MonitorCurrentPowerWidgetProvider onUpdate");
        // Each widget gets a layout sized to its current options and is pushed at once. Loading
        // its data is left to the scheduled work.
        for (int appWidgetId : appWidgetIds) {
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);
            setupWidgetToFitSize(widgetOptions, widgetView, appWidgetId, context);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }

        scheduleUpdateWork(context);
    }

    /**
     * Refreshes every widget on each start command. Binding is not supported, since onBind returns
     * null.
     */
    public static class CurrentPowerWidgetUpdateService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            updateAllWidgets(this);
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Job-based variant that also refreshes every widget for each piece of queued work.
     */
    public static class CurrentPowerWidgetUpdateJobService extends JobIntentService {
        @Override
        protected void onHandleWork(Intent intent) {
            FileLogger.logDebug("CurrentPowerWidgetUpdateJobService onHandleWork");
            updateAllWidgets(this);
        }
    }

    /**
     * WorkManager entry point named in scheduleUpdateWork.
     */
    public static class CurrentPowerWidgetUpdateWorkerService extends ListenableWorker {

        public CurrentPowerWidgetUpdateWorkerService(Context appContext, WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @Override
        public ListenableFuture<ListenableWorker.Result> startWork() {
            FileLogger.logDebug("CurrentPowerWidgetUpdateWorkerService onStartWork");
            final SettableFuture<ListenableWorker.Result> future =
                    SettableFuture.create();
            try {
                // updateAllWidgets only queues network requests, so the future is set before it
                // returns. Success therefore means the requests were started, not that the widgets
                // were redrawn.
                updateAllWidgets(getApplicationContext());
                future.set(ListenableWorker.Result.success());
            } catch (Exception e) {
                future.set(ListenableWorker.Result.failure());
            }
            return future;
        }

    }
}
