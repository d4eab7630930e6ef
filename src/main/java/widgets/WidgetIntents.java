/*
 * Static helpers shared by the widget providers. updateWidgets redraws every placed widget using
 * the application context from AppContextHolder. The create methods build PendingIntents that
 * launch LoginActivity or SiteListActivity, and scheduleWidgetWork registers a unique periodic
 * WorkManager job. The intents are immutable and use FLAG_UPDATE_CURRENT, so a later call for the
 * same widget id and target activity replaces the extras of the earlier one.
 */
package widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.evnelio.monitor.ui.Widgets.HomeAutomationWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorChartWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorCurrentPowerWidgetProvider;
import com.evnelio.monitor.ui.Widgets.MonitorPowerFlowWidgetProvider;

import java.util.concurrent.TimeUnit;

import core.AppContextHolder;

/**
 * What the home-screen widgets start: the log-in screen (its launch with "update Widgets" only
 * redraws the widgets once logged in), the site list opening the widget's site ("site",
 * "single site", "is_show_smart_home" are read by SiteListActivity), and the periodic work that
 * redraws them. Each widget's pending intents use its id as request code, so widgets don't share
 * them.
 */
public class WidgetIntents {

    /**
     * WorkManager raises any shorter periodic interval to 15 minutes, so lowering this value would
     * not make updates more frequent.
     */
    private static final long UPDATE_INTERVAL_MINUTES = 15;

    private WidgetIntents() {
    }

    /** Redraws every placed widget of the four providers. */
    public static void updateWidgets() {
        Context context = AppContextHolder.getInstance().getContext();
        MonitorChartWidgetProvider.updateAllWidgets(context);
        MonitorCurrentPowerWidgetProvider.updateAllWidgets(context);
        MonitorPowerFlowWidgetProvider.updateAllWidgets(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Home-automation widgets are redrawn one id at a time through updateWidget, while each of
        // the other three providers updates all of its own instances.
        for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, HomeAutomationWidgetProvider.class))) {
            HomeAutomationWidgetProvider.updateWidget(manager, appWidgetId, context);
        }
    }

    public static PendingIntent createLoginPendingIntent(int appWidgetId, Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("update Widgets", true);
        // CLEAR_TASK together with NEW_TASK drops every activity in the app's task, so log-in
        // starts on a fresh back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android 12 and later require a mutability flag; with FLAG_IMMUTABLE, the extras can't be
        // changed by whoever fires the intent.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createSitePendingIntent(int appWidgetId, Context context, SolarField field, boolean singleSite) {
        // Both this and the home-automation intent target SiteListActivity with the widget id as
        // request code. For one widget, whichever is created later therefore replaces the other's
        // extras.
        return createHomeAutomationPendingIntent(appWidgetId, context, field, singleSite, false);
    }

    public static PendingIntent createHomeAutomationPendingIntent(int appWidgetId, Context context, SolarField field, boolean singleSite, boolean showSmartHome) {
        Intent intent = new Intent(context, SiteListActivity.class);
        intent.putExtra("site", field);
        intent.putExtra("single site", singleSite);
        intent.putExtra("is_show_smart_home", showSmartHome);
        // CLEAR_TOP closes any activities above an existing SiteListActivity. Without SINGLE_TOP,
        // that instance is itself recreated to receive the new extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs the worker now and then every 15 minutes (WorkManager's shortest period). The tag names
     * the unique work, so scheduling again keeps the work already there.
     */
    public static void scheduleWidgetWork(Context context, String tag, Class<? extends ListenableWorker> workerClass) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(workerClass, UPDATE_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .addTag(tag)
                .build();
        // With KEEP, a new request is ignored while work under this tag is enqueued or running, so
        // a changed worker class or interval takes effect only after that work is cancelled.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
