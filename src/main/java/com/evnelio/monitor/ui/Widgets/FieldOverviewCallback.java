/*
 * Handles the field overview reply for one widget. On a usable reply it reads current power and
 * last-day energy and creates a fresh current-power layout. It then asks WeatherRepository for the
 * site's weather and passes everything to a WeatherDataListener, so nothing is drawn until that
 * weather request answers. The context, manager, field and widget id are kept as fields so the
 * listener can reach them later.
 */
package com.evnelio.monitor.ui.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.FieldOverviewResponse;
import com.evnelio.common.utils.FileLogger;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.TranslationManager;
import app.site.WeatherRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FieldOverviewCallback implements Callback<FieldOverviewResponse> {
    final Context context;
    final AppWidgetManager manager;
    final SolarField field;
    final int appWidgetId;

    FieldOverviewCallback(Context context, SolarField solarField, AppWidgetManager appWidgetManager, int appWidgetId) {
        this.context = context;
        this.field = solarField;
        this.manager = appWidgetManager;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void onResponse(Call<FieldOverviewResponse> call, Response<FieldOverviewResponse> response) {
        // An unsuccessful reply, an empty body or a body without a solar field leaves the widget
        // unchanged, as does onFailure.
        if (response.isSuccessful() && response.body() != null && response.body().getSolarField() != null) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.current_power_widget_layout);
            float power = response.body().getCurrentPower();
            // Negative readings are shown as zero, so -0.3 becomes 0.
            if (power < 0)
                power = 0;
            FileLogger.logDebug("curPow= " + TranslationManager.getInstance().getString("API_Dashboard_CurrentPower"));
            FileLogger.logDebug("today= " + TranslationManager.getInstance().getString("API_Dashboard_Today"));
            float dayEnergy = response.body().getLastDayEnergy();

            WeatherRepository.getInstance().loadWidgetWeather(field.getSiteId(), new WeatherDataListener(this, widgetView, power, dayEnergy));
        }
    }

    @Override
    public void onFailure(Call<FieldOverviewResponse> call, Throwable t) {
    }
}
