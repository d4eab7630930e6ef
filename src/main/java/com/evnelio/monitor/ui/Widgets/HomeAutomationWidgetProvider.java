/*
 * Sets what a tap on each home automation widget opens. Each widget keeps its settings in its own
 * SharedPreferences file, named by its widget id. If a site was stored there, updateWidget checks
 * for saved session cookies. With none, a tap leads to login; otherwise it leads to the home
 * automation screen for the stored site. onUpdate is the only override that draws; the others just
 * pass through to the base class.
 */
package com.evnelio.monitor.ui.Widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.evnelio.common.models.SolarField;
import com.solaregde.apps.monitoring.R;

import com.google.gson.Gson;

import app.dashboard.charts3.SessionCookieStore;

import widgets.WidgetIntents;

public class HomeAutomationWidgetProvider extends AppWidgetProvider {
    /**
     * This is static, so every widget of this type shares it, and it keeps the flag of whichever
     * widget was updated last.
     */
    private static boolean singleSite = true;


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(appWidgetManager, appWidgetId, context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    public static void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        // The preference file name is the widget id as text, for example "42" for widget 42, so
        // each widget's settings stay separate.
        SharedPreferences sharedPrefs = context.getSharedPreferences(Integer.toString(appWidgetId), 0);
        long siteId = sharedPrefs.getLong("site_id", 0);
        singleSite = sharedPrefs.getBoolean("single site", false);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home_automation);
        // A site id of 0 is the default when nothing was stored, so a widget that was never
        // configured is left as it is.
        if (siteId != 0) {
            if (SessionCookieStore.getInstance().loadCookies(context).size() == 0) {
                views.setOnClickPendingIntent(R.id.chart_widget_wrapper, WidgetIntents.createLoginPendingIntent(appWidgetId, context));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else {
                // The site was stored as a JSON string and is rebuilt into a SolarField here to go
                // into the intent.
                views.setOnClickPendingIntent(R.id.widget, WidgetIntents.createHomeAutomationPendingIntent(appWidgetId, context, new Gson().fromJson(sharedPrefs.getString("site", ""), SolarField.class), singleSite, true));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
