/*
 * Fetches dashboard chart data for the stored site, turns the JSON reply into DashboardCharts
 * objects and hands them to listeners. It also loads the site's energy span and a single day's
 * totals. A shared singleton holds the site id read from preferences and an in-memory map of
 * parsed charts. fetchCharts picks an endpoint from the time period, runs the call synchronously
 * on the calling thread and routes the result through ChartCallback, which parses, caches and
 * posts to the main thread. A later request with the same start, end and period is served from the
 * map, and loadDailyTotals builds a one-day span, runs this path on a new thread and reduces the
 * result with maxSeriesValue.
 */
package chart;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;
import com.evnelio.common.models.UtilizationElement;
import com.evnelio.common.models.response.EnergySpanResponse;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.common.utils.FileLogger;

import app.cache.Cacheable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;

public class ChartRepository {
    /**
     * Read by ChartCallback: when it equals CONSUMPTION, ignoring case, the production utilization
     * entry is dropped.
     */
    String chartType;
    /**
     * Parsed charts, filled by ChartCallback through Cacheable.CacheUtils and looked up by
     * fetchCharts; it is a plain HashMap with no lock, and nothing in this class removes entries.
     */
    HashMap<String, DashboardCharts> cache = new HashMap<>();

    /**
     * Used by loadEnergySpan, which hands it to the next listener once and then clears it.
     */
    private Response<EnergySpanResponse> energySpanResponse;
    /**
     * Site id from preferences, 0 when none was saved; every endpoint call in this class passes
     * it.
     */
    private long siteId;
    private boolean loading;
    private Boolean mscMode;
    private static ChartRepository instance = null;

    /**
     * Returns the largest point value in the solar or consumption series, or -1 when the charts,
     * the category or its points are missing or the name is neither. The name check ignores case,
     * but the map lookups use the exact keys, and solarProduction falls back to systemProduction
     * when absent. Example: values 2.5, 7.0, 3.1 give 7.0; points stored as -1 for a null value
     * never beat a real non-negative reading.
     */
    private float maxSeriesValue(DashboardCharts dashboardCharts, String name) {
        float maxValue = -1;
        PowerEnergyCategory powerEnergyCategory = null;
        if (dashboardCharts != null) {
            if (name.equalsIgnoreCase("solarProduction")) {
                powerEnergyCategory = dashboardCharts.getPowerEnergyIntervals().get("solarProduction");
                if (powerEnergyCategory == null) {
                    powerEnergyCategory = dashboardCharts.getPowerEnergyIntervals().get("systemProduction");
                }
            } else if (name.equalsIgnoreCase("consumption")) {
                powerEnergyCategory = dashboardCharts.getPowerEnergyIntervals().get("consumption");
            }
            if (powerEnergyCategory != null) {
                for (DateSeries ds : powerEnergyCategory.getDateSeries()) {
                    if (maxValue < ds.getValue()) {
                        maxValue = ds.getValue();
                    }
                }

            }
        }
        return maxValue;
    }

    /**
     * Lazily creates the single shared repository and reads its site id once; synchronized so two
     * threads cannot both create one. Later changes to the saved site id are not picked up by the
     * existing instance, since loadSiteId is only called here.
     */
    public static synchronized ChartRepository getInstance() {
        if (instance == null) {
            instance = new ChartRepository();
            instance.loadSiteId();
        }
        return instance;
    }

    /**
     * Reads from a private preferences file named after this class plus _SP.
     */
    private void loadSiteId() {
        siteId = AppContextHolder.getInstance().getContext().getSharedPreferences(ChartRepository.class.getName() + "_SP", Context.MODE_PRIVATE)
                .getLong("site_id", 0);
    }

    /**
     * Callbacks for fetchCharts: onFailure3 runs on the main thread, and onCharts does too after a
     * network fetch, but on a cache hit onCharts runs on the caller's thread.
     */
    public interface ChartListener {
        public void onFailure3();

        public void onCharts(Cacheable dashboardCharts);
    }

    /**
     * Same as fetchCharts with the normal timeout. It blocks on the network, so it must not be
     * called on the main thread; loadDailyTotals calls it from its own thread.
     */
    public void loadCharts(final EnergySpanInfo info, final BillingCycleData currentBillingCycle, final ChartListener listener) {
        fetchCharts(info, currentBillingCycle, listener, false);
    }

    /**
     * Serves from the cache when possible; otherwise maps the period code to a time unit and
     * endpoint, runs the request with execute on the calling thread and passes the outcome to
     * ChartCallback. shortTimeout only selects the WithShortTimeout variant of each endpoint.
     */
    public void fetchCharts(final EnergySpanInfo info, final BillingCycleData currentBillingCycle, final ChartListener listener, boolean shortTimeout) {
        final long start = info.getPeriodStartDate().getTimeInMillis();
        final long end = info.getPeriodEndDate().getTimeInMillis();
        // Cached charts are keyed by start_end_timePeriod
        if (cache.containsKey(start + "_" + end + "_" + info.getTimePeriod())) {
            Log.d("ChartsRepo", "get from cache. ID:" + start + "_" + end + "_" + info.getTimePeriod() + "\n" + new Date(start).toString());
            if (listener != null) {
                listener.onCharts(cache.get(start + "_" + end + "_" + info.getTimePeriod()));
            }
            return;
        }
        String timeUnit = null;
        boolean isLive = false;
        boolean isCustom = false;
        // Period codes: 0 is a live day on the power endpoint, 1 to 3 are week, month and year,
        // and 4 is a custom span using the billing cycle's unit, or MONTH when there is none. Any
        // other code leaves timeUnit null and falls through to the plain energy endpoint.
        switch (info.getTimePeriod()) {
            case 0:
                isLive = true;
                timeUnit = "DAY";
                break;
            case 1:
                timeUnit = "WEEK";
                break;
            case 2:
                timeUnit = "MONTH";
                break;
            case 3:
                timeUnit = "YEAR";
                break;
            case 4:
                isCustom = true;
                timeUnit = currentBillingCycle != null ? currentBillingCycle.getTimeUnit() : "MONTH";
                break;
        }

        // Both bounds are copied into GMT calendars; ChartCallback casts them to GregorianCalendar
        // when building the DashboardCharts.
        final Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        final Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        startTime.setTimeInMillis(start);
        endTime.setTimeInMillis(end);

        final ChartCallback callback = new ChartCallback(this, startTime, endTime, info, listener);
        try {
            Log.d("ChartsRepo", "get from server. ID:" + start + "_" + end + "_" + info.getTimePeriod() + "\n" + new Date(start).toString());
        } catch (AssertionError e) {
            // logging failures are ignored
        }

        Call<JsonObject> call = null;
        // Daily charts come from the power endpoint, custom periods from the custom energy endpoint
        if (isLive) {
            if (shortTimeout) {
                // The live and period endpoints get only the end instant, as epoch milliseconds in
                // a string; the start is not sent.
                call = MainApiClient.getInstance().getSiteJsonDataService().getDashboardPowerChartDataWithShortTimeout(siteId, timeUnit, Long.toString(end));
            } else {
                call = MainApiClient.getInstance().getSiteJsonDataService().getDashboardPowerChartData(siteId, timeUnit, Long.toString(end));
            }
            final Call<JsonObject> finalCall = call;
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful()) {
                    callback.onResponse(finalCall, response);
                } else {
                    // An HTTP error becomes a failure carrying the status message, so the listener
                    // sees onFailure3 both for error replies and for I/O errors.
                    callback.onFailure(finalCall, new Throwable(response.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(finalCall, new Throwable(e.getMessage()));
            }
        } else if (isCustom) {
            // The custom endpoint instead takes both bounds as text, formatted with the pattern
            // and GMT zone passed here.
            String startDate = DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(), startTime, "yyyy-MM-dd HH:mm:ss", "GMT");
            String endDate = DateUtils2.formatDateWithTimeZone(AppContextHolder.getInstance().getContext(), endTime, "yyyy-MM-dd HH:mm:ss", "GMT");
            if (shortTimeout) {
                call = MainApiClient.getInstance().getSiteJsonDataService().getCustomDashboardEnergyChartWithShortTimeout(siteId, timeUnit, false, startDate, endDate);
            } else {
                call = MainApiClient.getInstance().getSiteJsonDataService().getCustomDashboardEnergyChart(siteId, timeUnit, false, startDate, endDate);
            }
            final Call<JsonObject> finalCall = call;
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful()) {
                    callback.onResponse(finalCall, response);
                } else {
                    callback.onFailure(finalCall, new Throwable(response.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(finalCall, new Throwable(e.getMessage()));
            }
        } else {
            if (shortTimeout) {
                call = MainApiClient.getInstance().getSiteJsonDataService().getDashboardEnergyChartDataWithShortTimeout(siteId, timeUnit, Long.toString(end));
            } else {
                call = MainApiClient.getInstance().getSiteJsonDataService().getDashboardEnergyChartData(siteId, timeUnit, Long.toString(end));
            }
            final Call<JsonObject> finalCall = call;
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful()) {
                    callback.onResponse(finalCall, response);
                } else {
                    callback.onFailure(finalCall, new Throwable(response.message()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(finalCall, new Throwable(e.getMessage()));
            }
        }
    }

    /**
     * Implements Retrofit's Callback but is invoked directly by fetchCharts after a synchronous
     * execute. It keeps the requested bounds, period and listener so a reply is built into a
     * DashboardCharts for exactly that request.
     */
    class ChartCallback implements Callback<JsonObject> {
        final ChartRepository repository;
        final Calendar start;
        final Calendar end;
        final EnergySpanInfo info;
        final ChartListener listener;

        ChartCallback(ChartRepository repository, Calendar startTime, Calendar endTime, EnergySpanInfo info, ChartListener listener) {
            this.repository = repository;
            this.start = startTime;
            this.end = endTime;
            this.info = info;
            this.listener = listener;
        }

        /**
         * Logs the failure and prints the stack trace unless the call was canceled. It then posts
         * onFailure3 to the main looper, so listeners can touch the UI.
         */
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            FileLogger.logDebug("dashboard chart call failed");
            if (!call.isCanceled()) {
                t.printStackTrace();
            }
            if (listener != null) {
                new Handler(AppContextHolder.getInstance().getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure3();
                    }
                });
            }
        }

        /**
         * Walks the top-level keys of the body: the known keys fill metadata and utilization, and
         * every other key is taken as a series category. Only a successful reply with a body does
         * anything; otherwise neither listener method is called.
         */
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            Gson jsonConverter = new Gson();
            if (res.isSuccessful() && res.body() != null) {
                final DashboardCharts dashboardCharts = new DashboardCharts((GregorianCalendar) start, (GregorianCalendar) end, info.getTimePeriod());
                JsonObject chartResponse = res.body();

                Map<String, PowerEnergyCategory> intervals = new HashMap<>();

                boolean hasSolarDataPoints = false;
                for (Map.Entry<String, JsonElement> entry : chartResponse.entrySet()) {
                    switch (entry.getKey()) {
                        case "measurementUnit":
                            dashboardCharts.setMeasurementUnit(entry.getValue().getAsString());
                            break;
                        case "dataStartDate":
                            // JSON null dates are skipped, leaving that field as the
                            // DashboardCharts constructor set it.
                            if (!JsonNull.INSTANCE.equals(entry.getValue())) {
                                dashboardCharts.setDataStartDate(DateUtils2.parseTimestamp(entry.getValue().getAsString()));
                            }
                            break;
                        case "dataEndDate":
                            if (!JsonNull.INSTANCE.equals(entry.getValue())) {
                                dashboardCharts.setDataEndDate(DateUtils2.parseTimestamp(entry.getValue().getAsString()));
                            }
                            break;
                        case "fieldStartDate":
                            if (!JsonNull.INSTANCE.equals(entry.getValue())) {
                                dashboardCharts.setFieldStartDate(DateUtils2.parseTimestamp(entry.getValue().getAsString()));
                            }
                            break;
                        case "fieldEndDate":
                            if (!JsonNull.INSTANCE.equals(entry.getValue())) {
                                dashboardCharts.setFieldEndDate(DateUtils2.parseTimestamp(entry.getValue().getAsString()));
                            }
                            break;
                        case "isMSCMode":
                            dashboardCharts.setMSCMode(entry.getValue().getAsBoolean());
                            break;
                        case "utilizationMeasures":
                            Map<String, UtilizationElement> utilizationMap = new HashMap<>();
                            for (Map.Entry<String, JsonElement> entry1 : entry.getValue().getAsJsonObject().entrySet()) {
                                // The two unknown-percentage keys hold a bare number, with null
                                // becoming -1. Every other utilization key holds an object with
                                // value, unit and percentage, and a null object is left out of the
                                // map.
                                if (entry1.getKey().equals("unknownProductionPercentage") || entry1.getKey().equals("unknownConsumptionPercentage")) {
                                    UtilizationElement utilizationElement = new UtilizationElement(entry1.getValue() != null && !entry1.getValue().isJsonNull() ? entry1.getValue().getAsFloat() : -1);
                                    utilizationMap.put(entry1.getKey(), utilizationElement);
                                } else {
                                    JsonObject obj = entry1.getValue().isJsonNull() ? null : entry1.getValue().getAsJsonObject();
                                    if (obj != null) {
                                        Float value = jsonConverter.fromJson(obj.get("value"), Float.class);
                                        String unit = jsonConverter.fromJson(obj.get("unit"), String.class);
                                        Float percentage = jsonConverter.fromJson(obj.get("percentage"), Float.class);
                                        // A missing percentage is stored as -1, while value and
                                        // unit may stay null.
                                        UtilizationElement utilizationElement = new UtilizationElement(value, unit, percentage != null ? percentage : -1);
                                        utilizationMap.put(entry1.getKey(), utilizationElement);
                                    }
                                }
                            }
                            // In consumption charts the production entry is removed before the map
                            // is stored.
                            if ("CONSUMPTION".equalsIgnoreCase(repository.chartType)) {
                                utilizationMap.remove("production");
                            }
                            dashboardCharts.setUtilizationElementMap(utilizationMap);
                            break;
                        default:
                            // Any other key is a category whose inner keys each map to an array of
                            // date/value points. setDateSeries runs once per inner key, so when
                            // there are several, the category keeps the list of the last one
                            // iterated.
                            PowerEnergyCategory powerEnergyCategory = new PowerEnergyCategory();
                            powerEnergyCategory.setMeasurementName(entry.getKey());
                            for (Map.Entry<String, JsonElement> entry1 : entry.getValue().getAsJsonObject().entrySet()) {
                                int total = entry1.getValue().getAsJsonArray().size();
                                List<DateSeries> dateSeries = new ArrayList<>();
                                for (int i = 0; i < total; i++) {
                                    String date = jsonConverter.fromJson(entry1.getValue().getAsJsonArray().get(i).getAsJsonObject().get("date"), String.class);
                                    Float value = jsonConverter.fromJson(entry1.getValue().getAsJsonArray().get(i).getAsJsonObject().get("value"), Float.class);
                                    GregorianCalendar gregorianCalendar = DateUtils2.parseDate(date);
                                    // Null values become -1; for example, points with values 1.2
                                    // and null give a series of 1.2 and -1.
                                    dateSeries.add(new DateSeries(gregorianCalendar, value != null ? value : -1));
                                    // hasSolarDataPoints turns true at the first non-null
                                    // solarProduction value and then stays true; for example,
                                    // values null, null, 4.2 set it on the third point.
                                    if ("solarProduction".equalsIgnoreCase(entry.getKey())) {
                                        if (!hasSolarDataPoints) {
                                            if (value != null) {
                                                hasSolarDataPoints = true;
                                            } else {
                                                hasSolarDataPoints = false;
                                            }
                                        }
                                    }
                                }
                                powerEnergyCategory.setDateSeries(dateSeries);
                            }
                            intervals.put(entry.getKey(), powerEnergyCategory);
                            break;
                    }
                }
                // Prefer solar production over system production when it has data points
                if (intervals.containsKey("solarProduction") && intervals.containsKey("systemProduction")) {
                    if (hasSolarDataPoints) {
                        intervals.remove("systemProduction");
                    }
                }
                dashboardCharts.setPowerEnergyIntervals(intervals);
                Log.d("ChartsRepo", "add to cache. ID:" + dashboardCharts.getObjectId() + "\n" + dashboardCharts.getDataStartDate().getTime().toString());
                // The chart is stored before the listener runs, and the posted task reads it back
                // from the cache by its object id rather than using the local object.
                Cacheable.CacheUtils.putInto(dashboardCharts, repository.cache);
                if (listener != null) {
                    new Handler(AppContextHolder.getInstance().getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCharts(repository.cache.get(dashboardCharts.getObjectId()));
                        }
                    });
                }
            }
        }
    }

    /**
     * Callbacks for loadEnergySpan; onFailure4 covers transport failures only.
     */
    public interface EnergySpanListener {
        public void onFailure4();

        public void onResponse2(Response<EnergySpanResponse> energySpan);
    }

    /**
     * Hands any stored response to the listener first and clears it, then always starts a fresh
     * request with Retrofit's enqueue. A listener can therefore be called twice: once with the
     * stored reply and once with the new one. Without a listener the stored reply is kept.
     */
    public void loadEnergySpan(final EnergySpanListener listener) {
        if (energySpanResponse != null) {
            if (listener != null) {
                listener.onResponse2(energySpanResponse);
                energySpanResponse = null;
            }
        }
        MainApiClient.getInstance().getSiteDataService()
                .getEnergySpan(siteId)
                .enqueue(new Callback<EnergySpanResponse>() {
                    // Every reply reaches onResponse2, including HTTP errors, so the listener must
                    // check isSuccessful itself.
                    @Override
                    public void onResponse(Call<EnergySpanResponse> call, Response<EnergySpanResponse> response) {
                        if (listener != null) {
                            listener.onResponse2(response);
                        }
                    }

                    // Only transport failures and cancellations land here; the stack trace is
                    // skipped for a canceled call.
                    @Override
                    public void onFailure(Call<EnergySpanResponse> call, Throwable t) {
                        if (!call.isCanceled()) {
                            t.printStackTrace();
                        }
                        if (listener != null) {
                            listener.onFailure4();
                        }
                    }

                });
    }

    /**
     * onTotals receives the values from maxSeriesValue, which is -1 for a series that is absent.
     */
    public interface TotalsListener {
        public void onFailure2();

        public void onTotals(float totalProduction, float totalConsumption);
    }

    /**
     * Builds a GMT span for today's date as seen in timeZone, or the day before when previousCycle
     * is set, running from 00:00:00.000 to 23:59:59.000, and fetches it as a live day chart on a
     * new thread. Example: at 01:00 on 10 March in timeZone while GMT is still on 9 March, the
     * span is 10 March 00:00 to 23:59:59 GMT.
     */
    public void loadDailyTotals(final boolean previousCycle, TimeZone timeZone, final TotalsListener listener) {
        final EnergySpanInfo info = new EnergySpanInfo();
        info.setTimePeriod(0);
        info.setDisplayedTimePeriod(0);

        // Only the calendar date is taken from this; the time of day comes from the fixed fields
        // set below.
        Calendar startTime = Calendar.getInstance(timeZone);

        final Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCal.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
        startCal.set(Calendar.YEAR, startTime.get(Calendar.YEAR));

        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        // Subtracting a day after the fields are set lets Calendar roll over months and years, so
        // 1 March becomes the last day of February.
        if (previousCycle) {
            startCal.add(Calendar.DATE, -1);
        }

        info.setPeriodStartDate(startCal.getTimeInMillis());

        final Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endCal.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
        endCal.set(Calendar.YEAR, startTime.get(Calendar.YEAR));

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);

        if (previousCycle) {
            endCal.add(Calendar.DATE, -1);
        }

        info.setPeriodEndDate(endCal.getTimeInMillis());

        // loadCharts blocks on the network, hence the new thread. Results arrive through
        // ChartCallback's main-thread post, or on this thread on a cache hit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChartRepository.this.loadCharts(info, null, new ChartListener() {
                    @Override
                    public void onFailure3() {
                        if (listener != null) {
                            listener.onFailure2();
                        }
                    }

                    @Override
                    public void onCharts(Cacheable c) {
                        // Any other Cacheable type produces no callback.
                        if (c instanceof DashboardCharts) {
                            float totalProduction = maxSeriesValue((DashboardCharts) c, "solarProduction");
                            float totalConsumption = maxSeriesValue((DashboardCharts) c, "consumption");
                            if (listener != null) {
                                listener.onTotals(totalProduction, totalConsumption);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the loading flag, which starts false; no method in this class sets it.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * A null flag reads as false.
     */
    public boolean isMscMode() {
        return mscMode != null ? mscMode : false;
    }
}
