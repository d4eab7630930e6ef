/*
 * Receives the weather result for one widget and completes the drawing begun by
 * FieldOverviewCallback. On success it adds the temperature and condition icon and then fills in
 * the rest; on error it fills in the same power and energy views without weather. populateViews
 * writes the labels, the formatted values and a refresh timestamp, pushes the views, then hands
 * them to updateWidgetAndSetListener, which adds the title and click handlers and pushes them
 * again.
 */
package com.evnelio.monitor.ui.Widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.evnelio.common.models.CurrentWidgetWeatherData;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.EnergyFormatter;
import com.solaregde.apps.monitoring.R;

import java.text.NumberFormat;
import java.util.Calendar;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.site.WeatherRepository;

class WeatherDataListener implements WeatherRepository.WidgetWeatherListener {
    final RemoteViews views;
    final float power;
    final float dayEnergy;
    final FieldOverviewCallback callback;

    WeatherDataListener(FieldOverviewCallback callback, RemoteViews views, float power, float dayEnergy) {
        this.callback = callback;
        this.views = views;
        this.power = power;
        this.dayEnergy = dayEnergy;
    }

    @Override
    public void onSuccess(CurrentWidgetWeatherData result, boolean fromCache) {

        float currentTemp = result.getCurrentTemperature();
        int imageId = WeatherData.getWeatherResource(result.getCurrentConditionIcon());

        // The temperature is rounded to a whole number and followed by a degree sign, so 21.6
        // becomes "22°", before the locale's unit is appended.
        String temp = ((String.valueOf(Math.round(currentTemp)) + '\u00B0'));
        String tempWithScale = temp + LocaleProvider.getInstance().getTemperatureUnit(callback.context);

        views.setImageViewResource(R.id.current_weather_image_widget, imageId);
        views.setTextViewText(R.id.current_temp_widget, tempWithScale);

        populateViews(views);
    }

    @Override
    public void onError(String error) {
        // Without weather data the weather views keep whatever the layout defines, and the power
        // data is still shown.
        populateViews(views);
    }

    public void populateViews(RemoteViews widgetViews) {
        Context context = callback.context;
        widgetViews.setTextViewText(R.id.current_power_widget_current_power_label, TranslationManager.getInstance().getString("API_Dashboard_CurrentPower"));
        widgetViews.setTextViewText(R.id.current_power_widget_today_label, TranslationManager.getInstance().getString("API_Dashboard_Today"));
        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(context));
        format.setMaximumFractionDigits(2);
        // Power is divided by a scale factor chosen for its size and printed with at most two
        // fraction digits in the user's locale. The explicit index in %2$s selects the unit symbol
        // as the second argument.
        widgetViews.setTextViewText(R.id.current_power_widget_power, String.format("%s %2$s",
                format.format(power / EnergyFormatter.getScaleFactor(power, true)),
                EnergyFormatter.getUnitSymbol(power, true)));
        widgetViews.setTextViewText(R.id.today_energy_widget, EnergyFormatter.formatWithUnit(dayEnergy, false));

        widgetViews.setViewVisibility(R.id.current_power_widget_content, View.VISIBLE);
        widgetViews.setViewVisibility(R.id.current_power_widget_refresh, View.VISIBLE);
        widgetViews.setViewVisibility(R.id.current_power_widget_error, View.GONE);
        // The timestamp is the current device time at the moment of drawing, not a time taken from
        // the server reply.
        widgetViews.setTextViewText(R.id.current_power_widget_refresh_date, DateUtils2.formatDate(context, Calendar.getInstance(), DateUtils2.getDateTimeSecondsPattern(context)));
        callback.manager.updateAppWidget(callback.appWidgetId, widgetViews);

        // The second push adds the title and the tap and refresh intents to the same views.
        MonitorCurrentPowerWidgetProvider.updateWidgetAndSetListener(widgetViews, callback.field, context, callback.appWidgetId, callback.manager);
    }
}
