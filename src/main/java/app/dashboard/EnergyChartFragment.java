/*
 * Shows one pager page of a site's energy charts: a line chart for period 0 and a bar chart for
 * the other periods, plus a utilization legend. newInstance packs the span, site, interactive
 * flag, pager position, dataset-visibility maps and billing cycle into arguments, and onCreate
 * unpacks them. After the views are built, onActivityCreated either restores a DashboardCharts
 * object from DashboardChartsCache, keyed by pager position and time period, or requests it over
 * Retrofit. The callback parses the JSON into DashboardCharts, stores it in the cache slot for the
 * current time unit, and hands it to the chart helpers and legend. refreshChart then switches the
 * view to the chart and redraws it.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.ChartDataSetVisibilityMap;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.FileLogger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import api.CallEnqueuer;
import res.LayoutRes;
import core.ViewIds;

import app.chart.RendererLineChart;
import app.dashboard.charts3.ChartsView;
import app.dashboard.charts3.DashboardChartsCache;
import app.dashboard.charts3.EnergyChartView;
import app.dashboard.charts3.EnergyGraphController;
import app.ui.UtilizationCard;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnergyChartFragment extends Fragment {
	/**
	 * These argument keys are shared by newInstance and onCreate, so both sides must change
	 * together.
	 */
	private static final String ENERGY_SPAN_INFO = "energy_span_info";
	private static final String SOLAR_FIELD = "solar_field";
	private static final String IS_INTERACTIVE = "is_interactive";
	private static final String PAGER_POSITION = "pager_position";
	private static final String VISIBLE_LINE_DATA_MAP = "visible_line_data_map";
	private static final String VISIBLE_BAR_DATA_MAP = "visible_bar_data_map";
	private static final String BILLING_CYCLE_DATA = "billing_cycle_data";

	/**
	 * Per-key dataset visibility that is passed to the chart helpers; onCreate replaces a missing
	 * map with an empty one, so these are never null afterwards.
	 */
	private Map<String, ChartDataSetVisibilityMap> visibleLineDataMap;
	private Map<String, ChartDataSetVisibilityMap> visibleBarDataMap;

	private boolean consumptionSite = false;
	private ViewSwitcher viewSwitcher;
	private DashboardCharts dashboardCharts;
	private EnergyChartView lineChartHelper;
	private ChartsView barChartHelper;
	private UtilizationCard legendHelper;
	private View toggleView;
	private RendererLineChart lineChart;
	private BarChart barChart;
	private EnergySpanInfo energySpanInfo;
	private SolarField solarField;
	private boolean interactive;
	private int pagerPosition;
	/**
	 * Set to false when a load starts and to true in refreshChart; setUserVisibleHint reads it to
	 * avoid redrawing a chart that is already shown.
	 */
	private boolean chartShown = false;

	private EnergyGraphController chartDataListener;

	private boolean hasPendingRefresh;
	/**
	 * Written by loadChartData and read by the response callback to choose the cache slot, so they
	 * always reflect the most recent request.
	 */
	private String timeUnit;
	private boolean customRange;
	private BillingCycleData billingCycleData;
	private boolean userVisible;
	private OnPositionListener positionListener;


	// region Listeners
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionListener != null) {
				// Only non-interactive pages report their pager position, and nothing happens when
				// no listener has been set.
				if (!interactive) positionListener.onPositionSelected(pagerPosition);
			}
		}
	};
	// endregion

	public static EnergyChartFragment newInstance(EnergySpanInfo energySpanInfo, SolarField solarField, boolean interactive, int position,
												  Map<String, ChartDataSetVisibilityMap> visibleLineDataMap, Map<String, ChartDataSetVisibilityMap> visibleBarDataMap, BillingCycleData billingCycleData) {
		EnergyChartFragment fragment = new EnergyChartFragment();

		Bundle args = new Bundle();
		args.putParcelable(ENERGY_SPAN_INFO, energySpanInfo);
		args.putParcelable(SOLAR_FIELD, solarField);
		args.putBoolean(IS_INTERACTIVE, interactive);
		args.putInt(PAGER_POSITION, position);
		// The maps must be a Serializable implementation such as HashMap, otherwise this cast
		// throws a ClassCastException.
		args.putSerializable(VISIBLE_LINE_DATA_MAP, (Serializable) visibleLineDataMap);
		args.putSerializable(VISIBLE_BAR_DATA_MAP, (Serializable) visibleBarDataMap);
		args.putParcelable(BILLING_CYCLE_DATA, billingCycleData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments and SolarField are dereferenced without checks, so the fragment has to be
		// created through newInstance with a non-null site.
		energySpanInfo = getArguments().getParcelable(ENERGY_SPAN_INFO);
		solarField = getArguments().getParcelable(SOLAR_FIELD);
		interactive = getArguments().getBoolean(IS_INTERACTIVE, false);
		pagerPosition = getArguments().getInt(PAGER_POSITION);
		visibleLineDataMap = (Map<String, ChartDataSetVisibilityMap>) getArguments().getSerializable(VISIBLE_LINE_DATA_MAP);
		visibleBarDataMap = (Map<String, ChartDataSetVisibilityMap>) getArguments().getSerializable(VISIBLE_BAR_DATA_MAP);
		billingCycleData = (BillingCycleData) getArguments().getParcelable(BILLING_CYCLE_DATA);

		// The card receives whatever listener is held at this moment, so setChartDataListener must
		// be called before onCreate for the card to get it.
		legendHelper = new UtilizationCard(getContext(), solarField.getSiteId(), chartDataListener);
		hasPendingRefresh = false;
		// Site types match case-insensitively; for example, "consumption" counts as a consumption
		// site.
		consumptionSite = "CONSUMPTION".equalsIgnoreCase(solarField.getSiteType());

		if (visibleLineDataMap == null) {
			visibleLineDataMap = new HashMap<>();
		}
		if (visibleBarDataMap == null) {
			visibleBarDataMap = new HashMap<>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.energy_chart_page, container, false);

		bindViews(view);

		// The helpers need the inflated view and the flags from onCreate, and setupCharts relies
		// on both helpers already existing.
		lineChartHelper = new EnergyChartView(view, getContext(), interactive, energySpanInfo, true);
		barChartHelper = new ChartsView(view, getContext(), interactive, energySpanInfo, consumptionSite);

		setupCharts(view);

		return view;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restoring runs here because both showCharts and loadChartData touch views that only
		// exist once onCreateView has finished.
		restoreCachedCharts();
	}

	private void setupCharts(View view) {
		lineChartHelper.bindChart(onClickListener, visibleLineDataMap);
		barChartHelper.setupChart(onClickListener, visibleBarDataMap);
		legendHelper.bind(view, interactive, "CONSUMPTION".equalsIgnoreCase(solarField.getSiteType()));
	}

	private void loadChartData() {
		// Child 0 stays displayed while the request runs; refreshChart is what switches to child
		// 1.
		if (viewSwitcher.getDisplayedChild() != 0) viewSwitcher.setDisplayedChild(0);

		long startDate = 0, endDate = 0;
		timeUnit = null;
		customRange = false;

		// Period codes 0 to 4 map to DAY, WEEK, MONTH, YEAR and a custom range. The custom range
		// takes its unit from the billing cycle, or MONTH when there is none. Any other value
		// leaves both dates at 0 and timeUnit null.
		switch (energySpanInfo.getTimePeriod()) {
			case 0:
				startDate = energySpanInfo.getPeriodStartDate().getTimeInMillis();
				endDate = energySpanInfo.getPeriodEndDate().getTimeInMillis();
				timeUnit = "DAY";
				break;
			case 1:
				startDate = energySpanInfo.getPeriodStartDate().getTimeInMillis();
				endDate = energySpanInfo.getPeriodEndDate().getTimeInMillis();
				timeUnit = "WEEK";
				break;
			case 2:
				startDate = energySpanInfo.getPeriodStartDate().getTimeInMillis();
				endDate = energySpanInfo.getPeriodEndDate().getTimeInMillis();
				timeUnit = "MONTH";
				break;
			case 3:
				startDate = energySpanInfo.getPeriodStartDate().getTimeInMillis();
				endDate = energySpanInfo.getPeriodEndDate().getTimeInMillis();
				timeUnit = "YEAR";
				break;
			case 4:
				customRange = true;

				startDate = energySpanInfo.getPeriodStartDate().getTimeInMillis();
				endDate = energySpanInfo.getPeriodEndDate().getTimeInMillis();
				timeUnit = billingCycleData != null ? billingCycleData.getTimeUnit() : "MONTH";
				break;
		}

		// The GMT calendars are used only to format the custom-range bounds.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		start.setTimeInMillis(startDate);
		end.setTimeInMillis(endDate);

		chartShown = false;
		// Day pages call the power endpoint, custom ranges send formatted start and end strings,
		// and all other periods call the energy endpoint. The power and energy endpoints send only
		// the end as epoch millis; for example, an endDate of 86400000 is sent as "86400000".
		if (energySpanInfo.getTimePeriod() == 0) {
			CallEnqueuer.enqueue(
					MainApiClient.getInstance()
							.getSiteJsonDataService()
							.getDashboardPowerChartData(solarField.getSiteId(), timeUnit, Long.toString(endDate)),
					dashboardChartCallback);
		}
		else if (customRange) {
			String sd = DateUtils2.formatDateWithTimeZone(getContext(), start, "yyyy-MM-dd HH:mm:ss", "GMT");
			String ed = DateUtils2.formatDateWithTimeZone(getContext(), end, "yyyy-MM-dd HH:mm:ss", "GMT");
			CallEnqueuer.enqueue(
					MainApiClient.getInstance()
							.getSiteJsonDataService()
							.getCustomDashboardEnergyChart(solarField.getSiteId(), timeUnit, false, sd, ed),
					dashboardChartCallback);
		}
		else {
			CallEnqueuer.enqueue(
					MainApiClient.getInstance()
							.getSiteJsonDataService()
							.getDashboardEnergyChartData(solarField.getSiteId(), timeUnit, Long.toString(endDate)),
					dashboardChartCallback);
		}
	}

	private Callback<JsonObject> dashboardChartCallback = new Callback<JsonObject>() {
		@Override
		public void onFailure(Call<JsonObject> call, Throwable t) {
			// A failure is only logged, so the switcher keeps showing child 0 and nothing is
			// cached.
			FileLogger.logDebug("dashboard chart call failed");

		}

		@Override
		public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
			Gson parser = new Gson();
			// An unsuccessful response or an empty body leaves the cache and the charts untouched.
			if (response.isSuccessful() && response.body() != null) {
				dashboardCharts = new DashboardCharts();

				JsonObject responseBody = response.body();
				Map<String, PowerEnergyCategory> powerMap = new HashMap<>();

				PowerEnergyCategory pec;

				boolean hasSolarDates = false;
				// Known top-level keys fill DashboardCharts fields, and every other key is treated
				// as a chart category holding date series.
				for (Map.Entry<String, JsonElement> chartRoot : responseBody.entrySet()) {
					switch (chartRoot.getKey()) {
						case "fieldStartDate":
							// The four date fields stay unset when the value equals JsonNull.INSTANCE.
							if (!JsonNull.INSTANCE.equals(chartRoot.getValue())) {
								dashboardCharts.setFieldStartDate(DateUtils2.parseTimestamp(chartRoot.getValue().getAsString()));
							}
							break;
						case "fieldEndDate":
							if (!JsonNull.INSTANCE.equals(chartRoot.getValue())) {
								dashboardCharts.setFieldEndDate(DateUtils2.parseTimestamp(chartRoot.getValue().getAsString()));
							}
							break;
						case "dataStartDate":
							if (!JsonNull.INSTANCE.equals(chartRoot.getValue())) {
								dashboardCharts.setDataStartDate(DateUtils2.parseTimestamp(chartRoot.getValue().getAsString()));
							}
							break;
						case "dataEndDate":
							if (!JsonNull.INSTANCE.equals(chartRoot.getValue())) {
								dashboardCharts.setDataEndDate(DateUtils2.parseTimestamp(chartRoot.getValue().getAsString()));
							}
							break;
						case "isMSCMode":
							// The MSC flag later decides whether the legend starts expanded.
							dashboardCharts.setMSCMode(chartRoot.getValue().getAsBoolean());
							break;
						case "measurementUnit":
							dashboardCharts.setMeasurementUnit(chartRoot.getValue().getAsString());
							break;
						case "utilizationMeasures":
							Map<String, UtilizationElement> utilizationElementMap = new HashMap<>();

							JsonObject jObj = chartRoot.getValue().getAsJsonObject();
							for (Map.Entry<String, JsonElement> element : jObj.entrySet()) {
								// These two keys hold bare numbers, and a JSON null becomes -1.
								// All other keys must be objects with value, unit and percentage
								// fields; non-objects are skipped.
								if (element.getKey().equals("unknownProductionPercentage") || element.getKey().equals("unknownConsumptionPercentage")) {
									Float percentage = element.getValue() != null && !element.getValue().isJsonNull() ? element.getValue().getAsFloat() : -1f;
									UtilizationElement value = new UtilizationElement(percentage);
									utilizationElementMap.put(element.getKey(), value);
								}
								else {
									JsonObject chartObject = element.getValue().isJsonObject() ? element.getValue().getAsJsonObject() : null;
									if (chartObject != null) {
										// Gson returns null for an absent field, so value and unit
										// may be null, while a missing percentage becomes -1.
										Float unitValue = parser.fromJson(chartObject.get("value"), Float.class);
										String unitType = parser.fromJson(chartObject.get("unit"), String.class);
										Float unitPercentage = parser.fromJson(chartObject.get("percentage"), Float.class);
										unitPercentage = (unitPercentage != null) ? unitPercentage : -1f;

										UtilizationElement value = new UtilizationElement(unitValue, unitType, unitPercentage);

										utilizationElementMap.put(element.getKey(), value);
									}
								}
							}
							// Consumption sites drop the "production" entry even when the server
							// sends it.
							if ("CONSUMPTION".equalsIgnoreCase(solarField.getSiteType())) {
								utilizationElementMap.remove("production");
							}

							dashboardCharts.setUtilizationElementMap(utilizationElementMap);
							break;
						default:
							// A category object maps names to arrays of {date, value} items, and a
							// null value becomes -1f. setDateSeries runs once per inner entry, so
							// the series from the last inner array is the one kept.
							pec = new PowerEnergyCategory();
							pec.setMeasurementName(chartRoot.getKey());

							for (Map.Entry<String, JsonElement> mainData : chartRoot.getValue().getAsJsonObject().entrySet()) {
								int listSize = mainData.getValue().getAsJsonArray().size();
								List<DateSeries> series = new ArrayList<>();

								for (int i = 0; i < listSize; i++) {
									String dateTimeStamp = parser.fromJson(mainData.getValue().getAsJsonArray().get(i).getAsJsonObject().get("date"), String.class);
									Float dateValue = parser.fromJson(mainData.getValue().getAsJsonArray().get(i).getAsJsonObject().get("value"), Float.class);
									GregorianCalendar dateTime = DateUtils2.parseDate(dateTimeStamp);
									Float seriesValue = dateValue != null ? dateValue : -1f;

									DateSeries temp = new DateSeries(dateTime, seriesValue);

									series.add(temp);
									// This becomes true at the first solarProduction point with a
									// real value and then stops checking; for example, values
									// [null, 3.5] give false and then true.
									if ("solarProduction".equalsIgnoreCase(chartRoot.getKey()) && !hasSolarDates) {
										hasSolarDates = (dateValue != null);
									}
								}

								pec.setDateSeries(series);
							}
							powerMap.put(chartRoot.getKey(), pec);
							break;
					}
				}
				// solar production with values replaces the system production series
				if (powerMap.containsKey("solarProduction") && powerMap.containsKey("systemProduction") && hasSolarDates) {
					powerMap.remove("systemProduction");
				}

				dashboardCharts.setPowerEnergyIntervals(powerMap);

				// The legend's expanded state follows the MSC mode of the fresh data.
				legendHelper.setExpandedState(dashboardCharts.getMSCMode());

				// Custom ranges go to the lifetime slot and the other units go to their own slot,
				// each under this page's pager position.
				if (customRange) {
					DashboardChartsCache.getInstance().putLifetimeCharts(dashboardCharts, pagerPosition);
				}
				else {
					switch (timeUnit) {
						case "WEEK":
							DashboardChartsCache.getInstance().putWeeklyCharts(dashboardCharts, pagerPosition);
							break;
						case "DAY":
							DashboardChartsCache.getInstance().putDailyCharts(dashboardCharts, pagerPosition);
							break;
						case "MONTH":
							DashboardChartsCache.getInstance().putMonthlyCharts(dashboardCharts, pagerPosition);
							break;
						case "YEAR":
							DashboardChartsCache.getInstance().putYearlyCharts(dashboardCharts, pagerPosition);
							break;
					}
				}

				// The response can arrive after the fragment is detached; the cache is still
				// filled, so a recreated page restores the data without a new request.
				if (isAdded()) {
					showFetchedCharts(EnergyChartFragment.this);
				}
			}
		}
	};

	private void showCharts() {
		// The same DashboardCharts object feeds the line chart, the bar chart and the legend, and
		// the bar chart also gets the period bounds in millis. The switcher is not changed here.
		lineChartHelper.setDashboardCharts(dashboardCharts);
		barChartHelper.setBillingPeriod(billingCycleData, energySpanInfo.getPeriodStartDate().getTimeInMillis(), energySpanInfo.getPeriodEndDate().getTimeInMillis());
		barChartHelper.setCharts(dashboardCharts);
		legendHelper.bindUtilization(dashboardCharts.getUtilizationElementMap());

		// requireActivity throws when the fragment is not attached to an activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			requireActivity().startPostponedEnterTransition();
		}
	}


	/**
	 * Package-level entry point that forwards to the private showCharts.
	 */
	static void showFetchedCharts(EnergyChartFragment energyChartFragment) {
		energyChartFragment.showCharts();
	}

	private void bindViews(View view) {
		viewSwitcher = view.findViewById(ViewIds.chartsSwitcher);

		toggleView = view.findViewById(ViewIds.toggle_view);

		LinearLayout lineChartContainer = view.findViewById(ViewIds.line_chart_container);

		// The toggle is hidden only on interactive pages in landscape; onConfigurationChanged
		// applies the same rule after a rotation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && interactive) {
			toggleView.setVisibility(View.GONE);
		}
		else {
			toggleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the horizontal scale of whichever chart the period uses; only an exact scale of 1
	 * counts as not zoomed.
	 */
	public boolean isNotZoomed() {
		int timeUnit = energySpanInfo.getTimePeriod();
		boolean notZoomed = true;
		if (timeUnit == 0) {
			notZoomed = lineChartHelper.getChart().getViewPortHandler().getScaleX() == 1;
		}
		else {
			notZoomed = barChartHelper.getChart().getViewPortHandler().getScaleX() == 1;
		}
		return notZoomed;
	}

	public void setChartDataListener(EnergyGraphController listener) {
		chartDataListener = listener;
	}

	public void setPositionListener(OnPositionListener positionListener) {
		this.positionListener = positionListener;
	}

	public void refreshChart(boolean animated) {
		// Marks the chart as shown so a later visibility change does not redraw it again.
		if (viewSwitcher.getDisplayedChild() != 1) viewSwitcher.setDisplayedChild(1);
		chartShown = true;
		if (energySpanInfo.getTimePeriod() == 0) {
			if (animated) {
				lineChartHelper.getChart().invalidate();
			}
			else {
				lineChartHelper.getChart().invalidate();
			}
		}
		else {
			if (animated) {
				// The animated path animates the X axis over 1000 ms and the Y axis over 1500 ms;
				// the line chart is only invalidated either way.
				barChartHelper.getChart().animateXY(1000, 1500, Easing.EaseInOutSine, Easing.EaseInOutQuart);
			}
			else {
				barChartHelper.getChart().invalidate();
			}
		}
	}

	private void restoreCachedCharts() {
		// A cache hit skips the network entirely and also sets the legend state from the cached
		// MSC flag.
		if (DashboardChartsCache.getInstance().hasCharts(pagerPosition, energySpanInfo.getTimePeriod())) {
			dashboardCharts = DashboardChartsCache.getInstance().getCharts(pagerPosition, energySpanInfo.getTimePeriod());
			legendHelper.setExpandedState(dashboardCharts.getMSCMode());
			showCharts();
		}
		else {
			loadChartData();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Configuration changes can arrive before onCreateView has bound the toggle view.
		if (toggleView == null) return;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && interactive) {
			toggleView.setVisibility(View.GONE);
		}
		else {
			toggleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A refresh happens only on a change from hidden to visible, when a refresh is pending and
		// the chart is not yet shown. userVisible is updated afterwards, so this check always sees
		// the previous state.
		if (isVisibleToUser && hasPendingRefresh && !userVisible && !chartShown) {
			refreshChart(false);
		}

		userVisible = isVisibleToUser;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!interactive) {
			// Non-interactive pages collapse the legend every time they start.
			if (legendHelper != null) legendHelper.collapse(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives the pager position given to newInstance when a non-interactive chart is clicked.
	 */
	public interface OnPositionListener {
		void onPositionSelected(int position);
	}
}
