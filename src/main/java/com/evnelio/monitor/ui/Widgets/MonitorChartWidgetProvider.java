/*
 * Renders a site's daily power chart as a bitmap inside an app widget. updateWidget reads the
 * widget's own SharedPreferences and picks one of four cases: a blocking message, a login prompt,
 * a "not supported" notice, or a request for chart data. For chart data, loadChartData asks the
 * dashboard API for a DAY chart and parses the JSON into a DashboardCharts. It binds that to
 * off-screen chart and utilization views, lays them out in a LinearLayout, and hands the drawing
 * cache to setChartBitmap, which pushes the image and click targets to the widget. Updates start
 * from WorkManager (scheduled in onEnabled and onUpdate), from a per-widget refresh broadcast, and
 * from size changes. All of them go through updateWidgetOptions and then updateWidget. The static
 * fields are shared by every chart widget, and the asynchronous callback reads them later.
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
import android.view.LayoutInflater;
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
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.solaregde.apps.monitoring.R;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.ui.UtilizationCard;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.EnergyChartView;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import widgets.WidgetIntents;

import core.AppContextHolder;

public class MonitorChartWidgetProvider extends AppWidgetProvider {
	/**
	 * This is replaced with a new object on each successful response, so it holds the data of the
	 * most recently loaded widget.
	 */
	private static DashboardCharts chartData;
	/**
	 * updateWidget sets this from the widget's preferences. setChartBitmap reads it later, inside
	 * the network callback, to decide whether to hide the title.
	 */
	public static boolean singleSite;

	public MonitorChartWidgetProvider() {

	}

	/**
	 * RGB_565 uses 2 bytes per pixel and has no alpha channel. The copy is immutable and is the
	 * bitmap that gets sent to the widget.
	 */
	private static android.graphics.Bitmap toRgb565(android.graphics.Bitmap bmpOriginal) {
		return bmpOriginal.copy(android.graphics.Bitmap.Config.RGB_565, false);
	}

	/**
	 * With non-null options, the widget's minimum height decides whether the utilization panel is
	 * drawn, and the result is saved before the redraw. With null options, as when called from a
	 * refresh or from updateAllWidgets, the saved flag is reused unchanged.
	 */
	public static void updateWidgetOptions(Bundle options, int appWidgetId, Context context) {
		String id = Integer.toString(appWidgetId);
		SharedPreferences sharedPrefs = context.getSharedPreferences(id, 0);

		if (options != null) {
			// For example, a minimum height of 300 gives true and 180 gives false. Exactly 250
			// gives false.
			boolean showUtilization = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 250;

			// commit() writes the flag before updateWidget, just below, reads it back.
			sharedPrefs.edit().putBoolean("showUtilization", showUtilization).commit();
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		updateWidget(appWidgetManager, appWidgetId, context);
	}

	/**
	 * Fixes the view's size so it can be drawn off screen into a bitmap. The utilization container
	 * is measured for its own height and given a width of 350dp. Any other view gets a fixed 320dp
	 * by 200dp.
	 */
	private static LinearLayout wrapInLayout(Context context, View view) {
		LinearLayout layout = new LinearLayout(context);

		int height;
		int width;
		if (view.getId() == R.id.um_widget_layout_container) {
			view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			height = view.getMeasuredHeight();
			width = (int) UiUtils.dpToPx(350F, context);
		} else {
			height = (int) UiUtils.dpToPx(200F, context);
			width = (int) UiUtils.dpToPx(320F, context);
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

		// A view can have only one parent, so it is detached from any earlier parent before being
		// added here.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		layout.addView(view, layoutParams);
		// There is no window to lay it out, so measure and layout are run by hand to give it a
		// size before drawing.
		layout.measure(width, height);
		layout.layout(0, 0, width, height);

		// The drawing cache is turned on so that setChartBitmap can read the rendered pixels
		// through getDrawingCache.
		layout.setDrawingCacheEnabled(true);
		return layout;
	}

	/**
	 * Does nothing when no site id is stored (the default is 0). The chart request runs
	 * asynchronously, so in that case this returns before the widget is redrawn.
	 */
	public static void updateWidget(final AppWidgetManager appWidgetManager, final int appWidgetId, final Context context) {
		String id = Integer.toString(appWidgetId);

		SharedPreferences sharedPrefs = context.getSharedPreferences(id, 0);
		long siteId = sharedPrefs.getLong("site_id", 0);
		singleSite = sharedPrefs.getBoolean("single site", false);
		// This defaults to true until updateWidgetOptions has recorded a height for this widget.
		boolean showUtilization = sharedPrefs.getBoolean("showUtilization", true);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chart_widget_layout);

		if (siteId != 0) {
			String chartUserType = LocaleProvider.getInstance().getUserType(context);
			// For the "Owner" user type (case ignored), the whole widget is replaced by the
			// blocking message layout and no data is loaded.
			if ("Owner".equalsIgnoreCase(chartUserType)) {

				RemoteViews mmViews = new RemoteViews(context.getPackageName(), R.layout.blocking_widget_message);
				mmViews.setTextViewText(R.id.widget_error, TranslationManager.getInstance().translate("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Title__MAX_70"));

				appWidgetManager.updateAppWidget(appWidgetId, mmViews);
				return;
			}
			// Without a session cookie, the chart and title are hidden, a translated login message
			// is shown, and a tap opens login.
			if (!SessionCookieStore.getInstance().hasSessionCookie()) {
				views.setViewVisibility(R.id.chart_widget_image, View.GONE);
				views.setViewVisibility(R.id.chart_widget_error_message, View.VISIBLE);
				views.setViewVisibility(R.id.chart_widget_title, View.GONE);
				views.setTextViewText(R.id.chart_widget_error_message, TranslationManager.getInstance().translate("API_Widget_Login_Required"));
				views.setOnClickPendingIntent(R.id.chart_widget_wrapper, WidgetIntents.createLoginPendingIntent(appWidgetId, context));
				appWidgetManager.updateAppWidget(appWidgetId, views);

			} else {
				SolarField site = new Gson().fromJson(sharedPrefs.getString("site", ""), SolarField.class);

				// Low-cost sites get the site name and a fixed "not supported" text instead of a
				// chart request.
				if (!site.isLowCost()) {
					loadChartData(appWidgetManager, appWidgetId, context, site, showUtilization);
				} else {
					views.setViewVisibility(R.id.chart_widget_image, View.GONE);
					views.setViewVisibility(R.id.chart_widget_error_message, View.VISIBLE);
					views.setViewVisibility(R.id.chart_widget_title, View.VISIBLE);
					views.setTextViewText(R.id.chart_widget_title, site.getName());
					views.setTextViewText(R.id.chart_widget_error_message, "Chart data Not supported for this Site");
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
			}
		}
	}

	/**
	 * Redraws every placed chart widget. Translations are loaded first, so the translate calls in
	 * updateWidget and onReceive find their strings. Null options keep each widget's saved
	 * utilization flag.
	 */
	public static void updateAllWidgets(Context context) {
		FileLogger.logDebug("Updating Chart Widgets");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		TranslationManager.getInstance().ensureTranslations(context);
		ComponentName componentName = new ComponentName(context, MonitorChartWidgetProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(componentName);
		for (int id : ids) {
			updateWidgetOptions(null, id, AppContextHolder.getInstance().getContext());
		}
	}

	/**
	 * If reading or converting the drawing cache throws, the failure is reported to both analytics
	 * trackers and the widget is left unchanged. Otherwise the title, the tap target and the
	 * refresh button are set and the widget is updated.
	 */
	public static void setChartBitmap(RemoteViews views, final SolarField site, final Context context, final int appWidgetId, final AppWidgetManager appWidgetManager, LinearLayout layout) {

		android.graphics.Bitmap soFarBitmap = null;
		try {
			soFarBitmap = layout.getDrawingCache();
			soFarBitmap = toRgb565(soFarBitmap);
			views.setImageViewBitmap(R.id.chart_widget_image, soFarBitmap);
		} catch (Exception e) {
			AnalyticsProvider.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Widget", "Error Widget").setLabel("Failed to get bitmap from chart").build());
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
			Bundle bundle = new Bundle();
			bundle.putString("info", "Failed to get bitmap from chart");
			mFirebaseAnalytics.logEvent("Error_Widget", bundle);
			return;
		}
		// In single-site mode the title is hidden; otherwise it shows the site name.
		if (singleSite) {
			views.setViewVisibility(R.id.chart_widget_title, View.GONE);
		} else {
			views.setTextViewText(R.id.chart_widget_title, site.getName());
		}

		views.setOnClickPendingIntent(R.id.chart_widget_wrapper, WidgetIntents.createSitePendingIntent(appWidgetId, context, site, singleSite));

		// Re-register for click listener
		Intent intent = new Intent(context, MonitorChartWidgetProvider.class);
		// The widget id is added to the action so that each widget gets its own PendingIntent.
		// Intents that differ in action are kept apart, so FLAG_UPDATE_CURRENT cannot overwrite
		// another widget's extras even with request code 0. onReceive matches this prefix with
		// startsWith.
		intent.setAction("com.evnelio.monitor.widgets.chart.refresh" + appWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.chart_widget_refresh, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
		// Only the RGB_565 copy is recycled, and only after updateAppWidget has been called with
		// the views that hold it.
		soFarBitmap.recycle();
	}

	/**
	 * Both calendars hold the current time in GMT. The span's start and end are therefore the same
	 * instant, and the end time in milliseconds is sent as the request's date. The chart views are
	 * created before the request and captured by the callback, which does all the parsing and
	 * drawing.
	 */
	public static void loadChartData(final AppWidgetManager appWidgetManager, final int appWidgetId, final Context context, final SolarField site, final boolean showUtilization) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		EnergySpanInfo energySpan = new EnergySpanInfo();
		energySpan.setTimePeriod(0);
		energySpan.setPeriodStartDate(cal.getTimeInMillis());
		energySpan.setPeriodEndDate(endCal.getTimeInMillis());

		View chartView = LayoutInflater.from(context).inflate(R.layout.old_fragment_graph_view, null);

		final UtilizationCard utilizationCard = new UtilizationCard(context, site.getSiteId(), null);
		final EnergyChartView energyChartView = new EnergyChartView(chartView, context, false, energySpan, false);

		// The request is enqueued, so this method returns at once. On failure, or on a response
		// that is unsuccessful or has no body, only a debug line is logged and the widget keeps
		// its previous image.
		MainApiClient.getInstance().getSiteJsonDataService().getDashboardPowerChartData(site.getSiteId(), "DAY", Long.toString(endCal.getTimeInMillis())).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				Gson gson = new Gson();
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chart_widget_layout);
				views.setViewVisibility(R.id.chart_widget_image, View.VISIBLE);
				views.setViewVisibility(R.id.chart_widget_error_message, View.GONE);
				if (response.isSuccessful() && response.body() != null) {
					chartData = new DashboardCharts();
					Map<String, PowerEnergyCategory> powerEnergyIntervals = new HashMap<>();
					// Each top-level key is sorted: known keys fill the chart's dates,
					// utilization, unit and mode. Any other key is taken as a power/energy
					// measurement.
					Iterator<Map.Entry<String, JsonElement>> fields = response.body().entrySet().iterator();
					while (fields.hasNext()) {
						Map.Entry<String, JsonElement> field = fields.next();
						switch (field.getKey()) {
							case "fieldStartDate":
								chartData.setFieldStartDate(DateUtils2.parseTimestamp(field.getValue().getAsString()));
								break;
							case "fieldEndDate":
								chartData.setFieldEndDate(DateUtils2.parseTimestamp(field.getValue().getAsString()));
								break;
							case "dataEndDate":
								chartData.setDataEndDate(DateUtils2.parseTimestamp(field.getValue().getAsString()));
								break;
							case "dataStartDate":
								chartData.setDataStartDate(DateUtils2.parseTimestamp(field.getValue().getAsString()));
								break;
							case "utilizationMeasures":
								Map<String, UtilizationElement> utilizationMeasures = new HashMap<>();
								Iterator<Map.Entry<String, JsonElement>> utilizationFields = field.getValue().getAsJsonObject().entrySet().iterator();

								while (utilizationFields.hasNext()) {
									Map.Entry<String, JsonElement> utilizationField = utilizationFields.next();
									// Null entries are skipped, so they do not appear in the
									// utilization map.
									if (utilizationField.getValue().isJsonNull()) {
										continue;
									}
									// The two unknown-percentage keys hold a bare number. Every
									// other utilization key holds an object with value, unit and
									// percentage. A missing percentage becomes -1f.
									if (!utilizationField.getKey().equals("unknownProductionPercentage") &&
											!utilizationField.getKey().equals("unknownConsumptionPercentage")) {
										Float value = gson.fromJson(utilizationField.getValue().getAsJsonObject().get("value"), Float.class);
										String unit = gson.fromJson(utilizationField.getValue().getAsJsonObject().get("unit"), String.class);
										Float percentage = gson.fromJson(utilizationField.getValue().getAsJsonObject().get("percentage"), Float.class);
										UtilizationElement utilizationElement = new UtilizationElement(value, unit, percentage != null ? percentage : -1f);
										utilizationMeasures.put(utilizationField.getKey(), utilizationElement);
									} else {
										UtilizationElement utilizationElement = new UtilizationElement(utilizationField.getValue() != null && !utilizationField.getValue().isJsonNull() ? utilizationField.getValue().getAsFloat() : -1f);
										utilizationMeasures.put(utilizationField.getKey(), utilizationElement);
									}
								}
								chartData.setUtilizationElementMap(utilizationMeasures);
								break;
							case "measurementUnit":
								chartData.setMeasurementUnit(field.getValue().getAsString());
								break;
							case "isMSCMode":
								chartData.setMSCMode(field.getValue().getAsBoolean());
								break;
							default:
								PowerEnergyCategory powerEnergyCategory = new PowerEnergyCategory();
								powerEnergyCategory.setMeasurementName(field.getKey());

								// Each inner entry is an array of {date, value} objects. A null
								// value becomes -1f. For example, {"date": d, "value": null} gives
								// a DateSeries at d with -1f.
								Iterator<Map.Entry<String, JsonElement>> dateSeriesFields = field.getValue().getAsJsonObject().entrySet().iterator();
								while (dateSeriesFields.hasNext()) {
									Map.Entry<String, JsonElement> dateSeriesField = dateSeriesFields.next();
									int datesCount = dateSeriesField.getValue().getAsJsonArray().size();
									List<DateSeries> dateSeries = new ArrayList<>();
									Float value;
									String date;
									for (int i = 0; i < datesCount; i++) {
										date = gson.fromJson(dateSeriesField.getValue().getAsJsonArray().get(i).getAsJsonObject().get("date"), String.class);
										value = gson.fromJson(dateSeriesField.getValue().getAsJsonArray().get(i).getAsJsonObject().get("value"), Float.class);
										GregorianCalendar gregorianCalendar = DateUtils2.parseDate(date);
										DateSeries dateSerie = new DateSeries(gregorianCalendar, value != null ? value : -1f);
										dateSeries.add(dateSerie);
									}
									powerEnergyCategory.setDateSeries(dateSeries);
								}
								powerEnergyIntervals.put(field.getKey(), powerEnergyCategory);
								break;
						}
					}

					// When both are present, solarProduction is kept and systemProduction is
					// dropped, so only one production series is drawn.
					if (powerEnergyIntervals.containsKey("solarProduction") && powerEnergyIntervals.containsKey("systemProduction")) {
						powerEnergyIntervals.remove("systemProduction");
					}
					chartData.setPowerEnergyIntervals(powerEnergyIntervals);
					// The utilization card's expanded state follows the MSC mode flag from the
					// response. It is set before the card is bound.
					utilizationCard.setExpandedState(chartData.getMSCMode());
					energyChartView.bindChart(null, new HashMap<>());
					utilizationCard.bind(chartView, false, site.isLowCost());

					energyChartView.setDashboardCharts(chartData);
					utilizationCard.bindUtilization(chartData.getUtilizationElementMap());

					// The footer's parent is emptied so the footer and the container can be moved
					// into the new vertical layout. wrapInLayout also detaches any view that still
					// has a parent.
					View view = energyChartView.getFooter();
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeAllViews();
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layout.setLayoutParams(layoutParams);

					// The utilization footer is drawn only when the widget is tall enough, as
					// recorded by updateWidgetOptions. The chart container is always drawn.
					if (showUtilization)
						layout.addView(wrapView(context, energyChartView.getFooter()), layoutParams);
					layout.addView(wrapView(context, energyChartView.getContainer()), layoutParams);

					// A white background keeps the bitmap from being transparent, and RGB_565 has
					// no alpha channel anyway.
					int white = context.getResources().getColor(android.R.color.white);
					layout.setBackgroundColor(white);

					layout.setDrawingCacheEnabled(true);
					// The layout is measured and laid out by hand so that its drawing cache has a
					// size before setChartBitmap reads it.
					layout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
					// The refresh date shows the local time of this successful load, with seconds,
					// in the context's date-time pattern.
					views.setTextViewText(R.id.chart_widget_refresh_date, DateUtils2.formatDate(context, Calendar.getInstance(), DateUtils2.getDateTimeSecondsPattern(context)));

					setChartBitmap(views, site, context, appWidgetId, appWidgetManager, layout);

				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				FileLogger.logDebug("error chart widget callback");

			}
		});

	}

	/**
	 * This just calls wrapInLayout.
	 */
	static LinearLayout wrapView(Context context, View view) {
		return wrapInLayout(context, view);
	}

	/**
	 * Hands periodic redraws to WorkManager under a fixed tag, which runs
	 * ChartWidgetUpdateWorkerService.
	 */
	public void scheduleChartUpdate(Context context) {
		String tag = "MonitorChartWidgetProviderWork";
		WidgetIntents.scheduleWidgetWork(context, tag, ChartWidgetUpdateWorkerService.class);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chart_widget_layout);
		// The plain layout goes first, so the message that updateWidget may push at once stays.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// The new options decide the utilization flag and then start a redraw.
		updateWidgetOptions(newOptions, appWidgetId, context);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Deletion is reported to both analytics trackers.
		AnalyticsProvider.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Widget", "Delete Widget").setLabel("Chart Widget").build());
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
		Bundle bundle = new Bundle();
		bundle.putString("action", "Chart Widget");
		mFirebaseAnalytics.logEvent("Widget_Delete_Widget", bundle);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// The first placed widget schedules the periodic work.
		scheduleChartUpdate(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts. The refresh action is handled
		// only here.
		super.onReceive(context, intent);
		if (intent.getAction().startsWith("com.evnelio.monitor.widgets.chart.refresh")) {
			TranslationManager.getInstance().ensureTranslations(context);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chart_widget_layout);
			// "Updating" is shown at once, before the asynchronous reload replaces it with a date.
			views.setTextViewText(R.id.chart_widget_refresh_date, TranslationManager.getInstance().translate("API_Updating"));

			// The widget id comes from the extra that setChartBitmap puts on the refresh intent.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			appWidgetManager.updateAppWidget(widgetId, views);
			updateWidgetOptions(null, widgetId, context);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Nothing is drawn here directly; each update only makes sure the periodic work is
		// scheduled.
		scheduleChartUpdate(context);
	}

	/**
	 * Redraws all chart widgets each time the service is started. It returns null from onBind, so
	 * it cannot be bound.
	 */
	public static class ChartWidgetUpdateService extends Service {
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
	 * Redraws all chart widgets for each piece of work handed to this JobIntentService.
	 */
	public static class ChartWidgetUpdateJobService extends JobIntentService {
		@Override
		protected void onHandleWork( Intent intent) {
			updateAllWidgets(this);
		}
	}

	/**
	 * The worker behind scheduleChartUpdate.
	 */
	public static class ChartWidgetUpdateWorkerService extends ListenableWorker {
		public ChartWidgetUpdateWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
			super(context, params);
		}

		@NonNull
		@Override
		public com.google.common.util.concurrent.ListenableFuture<ListenableWorker.Result> startWork() {
			FileLogger.logDebug("ChartWidgetUpdateWorkerService onStartWork");
			androidx.work.impl.utils.futures.SettableFuture<ListenableWorker.Result> callback = androidx.work.impl.utils.futures.SettableFuture.create();
			try {
				// updateAllWidgets only enqueues the chart requests, so success is reported once
				// they are queued, not once the bitmaps are drawn. An exception thrown while
				// queuing reports failure.
				updateAllWidgets(getApplicationContext());
				callback.set(ListenableWorker.Result.success());

			} catch (Exception e) {
				callback.set(ListenableWorker.Result.failure());
			}
			return callback;
		}
	}

}
