/*
 * Loads weather for a site from remote services and keeps the last combined result. loadWeather
 * first resolves a shared widgetEnabled flag through isWeatherWidgetEnabled("Monitoring") and then
 * calls itself again. When the flag is true it fetches live weather and the forecast in parallel
 * and joins them through a two-slot Boolean array in onPartDone; when it is false it fetches the
 * weather-widget response instead. loadWidgetWeather asks the same question on every call without
 * using the flag, picks widget or live weather, and reports which one through the now argument.
 * Only loadWeather updates currentWeather.
 */
package app.site;

import android.util.Log;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.CurrentWeatherData;
import com.evnelio.common.models.CurrentWidgetWeatherData;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.models.response.WeatherForecastResponse;
import com.evnelio.common.models.response.WeatherWidgetResponse;

import api.CallEnqueuer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherRepository {
    /**
     * Replaced only when a load fully succeeds, either by the widget branch of loadWeather or by
     * onPartDone; it stays null until then.
     */
    private CurrentWeatherData currentWeather;
    /**
     * Static and shared by every caller; null means the server has not been asked yet, true
     * selects the live-plus-forecast path and false selects the widget path.
     */
    private static Boolean widgetEnabled;

    private static WeatherRepository instance;
    public static synchronized WeatherRepository getInstance() {
        if (instance == null) {
            instance = new WeatherRepository();
        }
        return instance;
    }

    public interface WeatherListener {
        void onSuccess(CurrentWeatherData weatherData);
        void onError(String error);
    }

    public interface WidgetWeatherListener {
        void onSuccess(CurrentWidgetWeatherData weatherData, boolean now);
        void onError(String error);
    }

    public CurrentWeatherData getCurrentWeather() {
        return currentWeather;
    }

    /**
     * An unresolved flag counts as true, the same default loadWeather uses when the server query
     * fails.
     */
    public boolean isWidgetEnabled() {
        return widgetEnabled != null ? widgetEnabled : true;
    }

    public void loadWeather(long siteId, WeatherListener listener) {
        // Every outcome of the query below sets the flag, and setWidgetEnabled takes a primitive
        // boolean, so the recursive call always takes one of the other two branches and never asks
        // again.
        if (widgetEnabled == null) {
            ServicesApiClient.getInstance().getWeatherService().isWeatherWidgetEnabled("Monitoring").enqueue(new Callback<Boolean>() {
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    Log.d("WeatherRepo", "Can't get isWeatherWidgetEnabled. reason: " + (t.getMessage() != null ? t.getMessage() : "Unknown error"));
                    // A network failure falls back to true, which selects the live-plus-forecast
                    // path.
                    widgetEnabled = true;
                    loadWeather(siteId, listener);
                }

                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The flag stores the negation of the server's answer: a server true gives
                        // false, which selects the widget branch.
                        widgetEnabled = !response.body();
                    }
                    else {
                        widgetEnabled = true;
                    }

                    loadWeather(siteId, listener);
                }
            });
        }
        else if (widgetEnabled == true) {
            // Slot 0 belongs to the current-weather call and slot 1 to the forecast call; null
            // means pending, true loaded and false failed. Both calls fill the same weatherData.
            Boolean[] loadedTasks = new Boolean[]{null, null};
            CurrentWeatherData weatherData = new CurrentWeatherData();

            fetchCurrentWeather(siteId, weatherData, loadedTasks, 0, listener);
            fetchWeatherForecast(siteId, weatherData, loadedTasks, 1, listener);
        }
        else {
            // A successful response with a body updates currentWeather before the listener is
            // notified; a null body or a non-2xx status is reported as an error.
            ServicesApiClient.getInstance().getWeatherService().getWeatherWidget(siteId).enqueue(new Callback<WeatherWidgetResponse>() {
                @Override
                public void onFailure(Call<WeatherWidgetResponse> call, Throwable t) {
                    if (listener != null) {
                        listener.onError("onFailure: " + t.getMessage());
                    }
                }

                @Override
                public void onResponse(Call<WeatherWidgetResponse> call, Response<WeatherWidgetResponse> response) {
                    if (response.isSuccessful()) {
                        CurrentWeatherData data = new CurrentWeatherData();
                        WeatherWidgetResponse body = response.body();
                        if (body != null) {
                            data.setData(body);
                            currentWeather = data;
                            if (listener != null) {
                                listener.onSuccess(data);
                            }
                        }
                        else {
                            if (listener != null) {
                                listener.onError("no data from server");
                            }
                        }

                    } else {
                        if (listener != null) {
                            listener.onError("response not successful");
                        }
                    }
                }
            });
        }
    }

    /**
     * Here the server's answer is used without negation: true leads to the widget response with
     * now=false, while any other answer, including a network failure, leads to live weather with
     * now=true. Neither path touches widgetEnabled or currentWeather.
     */
    public void loadWidgetWeather(Long siteId, final WidgetWeatherListener listener) {
        ServicesApiClient.getInstance().getWeatherService().isWeatherWidgetEnabled("Monitoring").enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (response.isSuccessful() && response.body() != null && response.body()) {
                    fetchWeatherWidget(siteId, listener);
                } else {
                    fetchLiveWeather(siteId, listener);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                fetchLiveWeather(siteId, listener);
            }
        });
    }

    /**
     * Converts a widget response into CurrentWidgetWeatherData; a null body, a non-2xx status and
     * a network failure each reach onError with their own message.
     */
    private void fetchWeatherWidget(Long siteId, final WidgetWeatherListener listener) {
        ServicesApiClient.getInstance().getWeatherService().getWeatherWidget(siteId).enqueue(new Callback<WeatherWidgetResponse>() {
            @Override
            public void onResponse(Call<WeatherWidgetResponse> call, Response<WeatherWidgetResponse> response) {
                if (response.isSuccessful()) {
                    CurrentWidgetWeatherData data = new CurrentWidgetWeatherData();
                    WeatherWidgetResponse body = response.body();
                    if (body != null) {
                        data.setData(body);
                        if (listener != null) {
                            listener.onSuccess(data, false);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("no data from server");
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onError("response not successful");
                    }
                }
            }

            @Override
            public void onFailure(Call<WeatherWidgetResponse> call, Throwable t) {
                if (listener != null) {
                    listener.onError("onFailure: " + t.getMessage());
                }
            }
        });
    }

    /**
     * A non-2xx status, a null body and a network failure all give the same error text, so the
     * listener cannot tell them apart.
     */
    private void fetchLiveWeather(Long siteId, final WidgetWeatherListener listener) {
        MainApiClient.getInstance().getWeatherService().getLiveWeather(siteId).enqueue(new Callback<WeatherData>() {
           @Override
           public void onResponse(Call<WeatherData> call, Response<WeatherData> response) {
               if (response.body() != null && response.isSuccessful()) {
                   CurrentWidgetWeatherData data = new CurrentWidgetWeatherData();
                   data.setData(response.body());

                   if (listener != null) {
                       listener.onSuccess(data, true);
                   }
               } else {
                   if (listener != null) {
                       listener.onError("response not successful");
                   }
               }
           }
           @Override
           public void onFailure(Call<WeatherData> call, Throwable t) {
               if (listener != null) {
                   listener.onError("response not successful");
               }
           }
       });

    }

    /**
     * The slot is set to true first and set back to false if the body is null; every path ends in
     * exactly one onPartDone call.
     */
    private void fetchWeatherForecast(long siteId, CurrentWeatherData data, Boolean[] loaded, int index, WeatherListener listener) {
        MainApiClient.getInstance().getWeatherService().getWeatherForecast(siteId).enqueue(new Callback<WeatherForecastResponse>() {
            @Override
            public void onResponse(Call<WeatherForecastResponse> call, Response<WeatherForecastResponse> response) {
                if (response.isSuccessful()) {
                    loaded[index] = true;
                    WeatherForecastResponse body = response.body();
                    if (body != null) {
                        data.setForecastWeatherData(body);
                    }
                    else {
                        loaded[index] = false;
                    }
                }
                else {
                    loaded[index] = false;
                }

                onPartDone(data, loaded, listener);
            }

            @Override
            public void onFailure(Call<WeatherForecastResponse> call, Throwable t) {
                loaded[index] = false;
                t.printStackTrace();
                onPartDone(data, loaded, listener);
            }
        });
    }

    /**
     * Follows the same slot rules as fetchWeatherForecast, but the call is queued through
     * CallEnqueuer instead of directly.
     */
    private void fetchCurrentWeather(long siteId, CurrentWeatherData data, Boolean[] loaded, int index, WeatherListener listener) {
        CallEnqueuer.enqueue(MainApiClient.getInstance().getWeatherService().getLiveWeather(siteId), new Callback<WeatherData>() {
            @Override
            public void onResponse(Call<WeatherData> call, Response<WeatherData> response) {
                if (response.isSuccessful()) {
                    loaded[index] = true;
                    WeatherData body = response.body();
                    if (body != null) {
                        data.setCurrentWeatherData(body);
                    }
                    else {
                        loaded[index] = false;
                    }
                }
                else {
                    loaded[index] = false;
                }

                onPartDone(data, loaded, listener);
            }

            @Override
            public void onFailure(Call<WeatherData> call, Throwable t) {
                loaded[index] = false;
                t.printStackTrace();
                onPartDone(data, loaded, listener);
            }
        });
    }

    /**
     * Runs once after each of the two calls finishes. Slots are checked in index order, so the
     * first null stops the scan and the first false reports an error. Success is reported only
     * when both slots are true; for example, with the forecast finished (slot 1 true) and slot 0
     * still null, it returns, and when slot 0 becomes true it reports success.
     */
    private void onPartDone(CurrentWeatherData data, Boolean[] loadedTasks, WeatherListener listener) {
        for (int i = 0; i < loadedTasks.length; i++) {
            Boolean isTaskLoaded = loadedTasks[i];
            if (isTaskLoaded == null) {
                // waiting for all calls to be done
                return;
            }
            else if (isTaskLoaded == false) {
                // error
                if (listener != null) {
                    listener.onError("fail to get power flow data");
                }

                return;
            }
        }

        // success
        if (listener != null) {
            // currentWeather is replaced only inside this null check, so a load run without a
            // listener leaves the stored value unchanged.
            currentWeather = data;
            listener.onSuccess(data);
        }
    }

    /**
     * Skips the server query in later loadWeather calls and applies to all callers;
     * loadWidgetWeather ignores it.
     */
    public static void setWidgetEnabled(boolean b) {
        widgetEnabled = b;
    }
}
