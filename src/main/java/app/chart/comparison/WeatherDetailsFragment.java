/*
 * Shows a solar field's current weather and up to three forecast days in a fragment, hiding the
 * parts that have no data. onCreate loads the fonts and locale, and onCreateView inflates the
 * layout; bindViews then finds each view and applies fonts and translated labels.
 * onActivityCreated gets the solar field, current weather and forecasts from saved state, where it
 * calls showWeather directly, or from the arguments, where loadWeatherData first rebuilds the
 * forecasts from WeatherRepository. showWeather matches forecasts to today, tomorrow and the day
 * after by calendar date and fills or hides the matching views. onSaveInstanceState writes the
 * same keys that onActivityCreated reads back, so a recreated fragment shows the same data.
 */
package app.chart.comparison;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.site.WeatherRepository;

import com.evnelio.common.models.ForecastWeatherData;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.models.WeatherForecast;
import com.evnelio.common.utils.DateUtils2;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.WeatherForecastActivity;
import com.solaregde.apps.monitoring.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import flavor.AppFlavor;
import app.fonts.FontLoader;

public class WeatherDetailsFragment extends Fragment {

    /**
     * The same key names the current weather both in the fragment arguments and in saved instance
     * state.
     */
    public static final String BUNDLE_KEY_WEATHER_DATA = "com.evnelio.monitor.KEY_WEATHER_DATA";
    public static final String BUNDLE_KEY_WEATHER_FORECAST = "com.evnelio.monitor.KEY_WEATHER_FORECAST";

    /**
     * Read once in onCreate and used to upper-case labels and dates, so case mapping follows the
     * user's language rather than the device default.
     */
    private Locale locale;
    private Typeface lightFont;
    private Typeface mediumFont;
    /**
     * Supplies the toolbar title, and its presence decides whether onSaveInstanceState writes any
     * state at all.
     */
    private SolarField solarField;
    /**
     * Current conditions for today's block; when null, today's views keep the text and icon from
     * the layout.
     */
    private WeatherData weatherData;
    /**
     * Replaced as a whole by loadWeatherData or by a restore; showWeather picks its entries by
     * date, not by position.
     */
    private ArrayList<WeatherForecast> forecasts;
    /**
     * When non-null, loadWeatherData resets its action view to the refresh layout.
     */
    private MenuItem refreshMenuItem;

    /* Views*/
    private TextView todayLabel;
    private TextView todayDate;
    private ImageView todayIcon;
    private TextView todayMaxTemp;
    private TextView todayTempUnit;
    private TextView todayDescription;

    /**
     * Hidden as a whole, label, value and unit together, when the feels-like value is NaN.
     */
    private LinearLayout feelsLikeWrapper;
    private TextView feelsLikeLabel;
    private TextView windLabel;
    private TextView humidityLabel;
    private TextView sunriseLabel;
    private TextView sunsetLabel;

    private TextView feelsLikeValue;
    private TextView windValue;
    private TextView humidityValue;
    private TextView sunriseValue;
    private TextView sunsetValue;

    private TextView feelsLikeUnit;
    private TextView windUnit;

    /**
     * Each day wrapper is hidden when no forecast matches that day's date.
     */
    private LinearLayout day1Wrapper;
    private TextView day1Date;
    private ImageView day1Icon;
    private TextView day1MaxTemp;
    private TextView day1MinTemp;
    private TextView day1Unit;
    private TextView day1Description;

    private LinearLayout day2Wrapper;
    private TextView day2Date;
    private ImageView day2Icon;
    private TextView day2MaxTemp;
    private TextView day2MinTemp;
    private TextView day2Unit;
    private TextView day2Description;

    private LinearLayout day3Wrapper;
    private TextView day3Date;
    private ImageView day3Icon;
    private TextView day3MaxTemp;
    private TextView day3MinTemp;
    private TextView day3Unit;
    private TextView day3Description;

    /**
     * Hidden only when none of the three forecast days has data.
     */
    private View footerDelimiter;
    private TextView forecastTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fonts are loaded here because bindViews applies them, and onCreate runs before
        // onCreateView in the fragment lifecycle.
        mediumFont = FontLoader.getFont(getContext(), R.font.roboto_medium);
        FontLoader.getFont(getContext(), R.font.roboto_regular);
        lightFont = FontLoader.getFont(getContext(), R.font.roboto_light);
        // The locale comes from the application instance, so it does not depend on the fragment
        // being attached.
        locale = LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Translations must be ready before bindViews calls translate for the static labels.
        TranslationManager.getInstance().ensureTranslations(MonitorApplication.getInstance());
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_weather_details, container, false);

        bindViews(v);
        return v;
    }

    /* Binding of the view elements */
    private void bindViews(View v) {
        final LinearLayout loadingWrapper = (LinearLayout)v.findViewById(R.id.weather_loading_wrapper);
        final TextView weatherErrorMessage = (TextView)v.findViewById(R.id.weather_err);
        final ProgressBar weatherProgressBar = (ProgressBar)v.findViewById(R.id.weather_progress);
        final ScrollView contentScrollView = (ScrollView)v.findViewById(R.id.weather_content_scrollview);

        todayLabel = (TextView)v.findViewById(R.id.lbl_weather_today);
        todayDate = (TextView)v.findViewById(R.id.weather_today_date);
        todayIcon = (ImageView)v.findViewById(R.id.weather_today_condition_icon);
        todayMaxTemp = (TextView)v.findViewById(R.id.weather_today_max_temp);
        todayTempUnit = (TextView)v.findViewById(R.id.weather_today_temp_unit);
        todayDescription = (TextView)v.findViewById(R.id.weather_today_description);

        feelsLikeWrapper = (LinearLayout)v.findViewById(R.id.weather_feels_like_wrapper);
        feelsLikeLabel = (TextView) v.findViewById(R.id.lbl_weather_feels_like);
        windLabel = (TextView) v.findViewById(R.id.lbl_weather_wind);
        humidityLabel = (TextView) v.findViewById(R.id.lbl_weather_humidity);
        sunriseLabel = (TextView) v.findViewById(R.id.lbl_weather_sunrise);
        sunsetLabel = (TextView) v.findViewById(R.id.lbl_weather_sunset);
        feelsLikeValue = (TextView) v.findViewById(R.id.weather_feels_like);
        windValue = (TextView) v.findViewById(R.id.weather_wind);
        humidityValue = (TextView) v.findViewById(R.id.weather_humidity);
        sunriseValue = (TextView) v.findViewById(R.id.weather_sunrise);
        sunsetValue = (TextView) v.findViewById(R.id.weather_sunset);
        feelsLikeUnit = (TextView) v.findViewById(R.id.weather_feels_like_temp_unit);
        windUnit = (TextView) v.findViewById(R.id.weather_wind_unit);

        day1Wrapper = (LinearLayout)v.findViewById(R.id.day1_wrapper);
        day1Date = (TextView)v.findViewById(R.id.weather_day1_date);
        day1Icon = (ImageView)v.findViewById(R.id.weather_day1_icon);
        day1MaxTemp = (TextView)v.findViewById(R.id.weather_day1_max_temp);
        day1MinTemp = (TextView)v.findViewById(R.id.weather_day1_min_temp);
        day1Unit = (TextView)v.findViewById(R.id.weather_day1_unit);
        day1Description = (TextView)v.findViewById(R.id.weather_day1_description);

        day2Wrapper = (LinearLayout)v.findViewById(R.id.day2_wrapper);
        day2Date = (TextView)v.findViewById(R.id.weather_day2_date);
        day2Icon = (ImageView)v.findViewById(R.id.weather_day2_icon);
        day2MaxTemp = (TextView)v.findViewById(R.id.weather_day2_max_temp);
        day2MinTemp = (TextView)v.findViewById(R.id.weather_day2_min_temp);
        day2Unit = (TextView)v.findViewById(R.id.weather_day2_unit);
        day2Description = (TextView)v.findViewById(R.id.weather_day2_description);

        day3Wrapper = (LinearLayout)v.findViewById(R.id.day3_wrapper);
        day3Date = (TextView)v.findViewById(R.id.weather_day3_date);
        day3Icon = (ImageView)v.findViewById(R.id.weather_day3_icon);
        day3MaxTemp = (TextView)v.findViewById(R.id.weather_day3_max_temp);
        day3MinTemp = (TextView)v.findViewById(R.id.weather_day3_min_temp);
        day3Unit = (TextView)v.findViewById(R.id.weather_day3_unit);
        day3Description = (TextView)v.findViewById(R.id.weather_day3_description);

        footerDelimiter = v.findViewById(R.id.weather_footer_delimiter_view);
        forecastTitle = (TextView)v.findViewById(R.id.weather_forecast_title);

        // Only the today label uses the light font; every other text view gets the medium font.
        todayLabel.setTypeface(lightFont);
        todayDate.setTypeface(mediumFont);
        todayMaxTemp.setTypeface(mediumFont);
        todayTempUnit.setTypeface(mediumFont);
        todayDescription.setTypeface(mediumFont);
        feelsLikeLabel.setTypeface(mediumFont);
        windLabel.setTypeface(mediumFont);
        humidityLabel.setTypeface(mediumFont);
        sunriseLabel.setTypeface(mediumFont);
        sunsetLabel.setTypeface(mediumFont);
        feelsLikeValue.setTypeface(mediumFont);
        humidityValue.setTypeface(mediumFont);
        windValue.setTypeface(mediumFont);
        sunriseValue.setTypeface(mediumFont);
        sunsetValue.setTypeface(mediumFont);
        feelsLikeUnit.setTypeface(mediumFont);
        windUnit.setTypeface(mediumFont);

        day1Date.setTypeface(mediumFont);
        day1MaxTemp.setTypeface(mediumFont);
        day1MinTemp.setTypeface(mediumFont);
        day1Unit.setTypeface(mediumFont);
        day1Description.setTypeface(mediumFont);

        day2Date.setTypeface(mediumFont);
        day2MaxTemp.setTypeface(mediumFont);
        day2MinTemp.setTypeface(mediumFont);
        day2Unit.setTypeface(mediumFont);
        day2Description.setTypeface(mediumFont);

        day3Date.setTypeface(mediumFont);
        day3MaxTemp.setTypeface(mediumFont);
        day3MinTemp.setTypeface(mediumFont);
        day3Unit.setTypeface(mediumFont);
        day3Description.setTypeface(mediumFont);

        forecastTitle.setTypeface(mediumFont);
        // Each label is looked up by a translation key; today, sunrise and sunset are upper-cased
        // with the stored locale.
        forecastTitle.setText(TranslationManager.getInstance().translate("API_Weather_Forecast_Title"));
        todayLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Today").toUpperCase(this.locale));
        feelsLikeLabel.setText(TranslationManager.getInstance().translate("API_Weather_FeelsLike"));
        humidityLabel.setText(TranslationManager.getInstance().translate("API_Weather_Humidity"));
        windLabel.setText(TranslationManager.getInstance().translate("API_Weather_Wind"));
        sunriseLabel.setText(TranslationManager.getInstance().translate("API_Weather_Sunrise"));
        sunsetLabel.setText(TranslationManager.getInstance().translate("API_Weather_Sunset"));
        // The upper-cased sunrise and sunset texts set here replace the texts set two lines above
        // and are what stays on screen.
        sunriseLabel.setText(TranslationManager.getInstance().translate("API_Weather_Sunrise").toUpperCase(this.locale));
        sunsetLabel.setText(TranslationManager.getInstance().translate("API_Weather_Sunset").toUpperCase(this.locale));

        getActivity();
    }

    /* Util methods */
    private Drawable scaleDrawable(Drawable imageDrawable) {
        // Requires a non-null BitmapDrawable: any other drawable type fails this cast with a
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();

        // With a factor of 1 the new size equals the source size, e.g. a 64x48 bitmap stays 64x48.
        double scaleFactor = 1;
        int newWidth = (int)(bitmap.getWidth() * scaleFactor);
        int newHeight = (int)(bitmap.getHeight() * scaleFactor);

        // The false filter flag selects nearest-neighbour sampling when the size does change.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // getResources requires an attached fragment, so this must not run after the fragment is
        // detached.
        return new BitmapDrawable(getResources(), scaledBitmap);
    }

    private void setConditionIcon(String iconName, ImageView imageView) {
        // The icon name from the weather data selects the drawable; the result is handed to
        // scaleDrawable.
        Drawable drawable = WeatherData.getWeatherDrawable(iconName);
        imageView.setImageDrawable(scaleDrawable(drawable));
    }

    private void updateToolbarTitle() {
        // Sets the title only when attached and not in one specific app flavor; assumes the host
        // is WeatherForecastActivity and that solarField is non-null.
        if (getActivity() != null && !AppFlavor.flavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            ((WeatherForecastActivity)getActivity()).getToolbar().setTitle(this.solarField.getName());
        }
    }

    private void showWeather() {
        // With a null or empty list nothing is rendered and the postponed enter transition below
        // is never started.
        if(this.forecasts != null && this.forecasts.size() > 0) {
            /* Compute current date and forecast days */
            Calendar calendar = Calendar.getInstance();
            // day1 stays on today and matches the same date as calendar; day2 and day3 move ahead
            // one and two days.
            Calendar day1 = Calendar.getInstance();
            Calendar day2 = Calendar.getInstance();
            Calendar day3 = Calendar.getInstance();

            day1.add(Calendar.DAY_OF_YEAR, 0);
            // Adding to DAY_OF_YEAR carries into month and year, e.g. 31 December plus one gives 1
            // January of the next year, so the later year, month and date checks still match.
            day2.add(Calendar.DAY_OF_YEAR, 1);
            day3.add(Calendar.DAY_OF_YEAR, 2);

            WeatherForecast today = null;
            WeatherForecast forecast1 = null;
            WeatherForecast forecast2 = null;
            WeatherForecast forecast3 = null;


            /* Set weather forecast for day1, day2 and day3  */
            for(int i = 0; i<this.forecasts.size(); i++) {
                WeatherForecast forecast = this.forecasts.get(i);

                if(forecast.getDate().get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && forecast.getDate().get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && forecast.getDate().get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                    today = this.forecasts.get(i);
                    // A forecast dated today fills the first forecast row as well as today.
                    forecast1 = this.forecasts.get(i);
                }
                else if(forecast.getDate().get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                        && forecast.getDate().get(Calendar.MONTH) == day2.get(Calendar.MONTH)
                        && forecast.getDate().get(Calendar.DATE) == day2.get(Calendar.DATE)) {
                    forecast2 = this.forecasts.get(i);
                }
                else if(forecast.getDate().get(Calendar.YEAR) == day3.get(Calendar.YEAR)
                        && forecast.getDate().get(Calendar.MONTH) == day3.get(Calendar.MONTH)
                        && forecast.getDate().get(Calendar.DATE) == day3.get(Calendar.DATE)) {
                    forecast3 = this.forecasts.get(i);
                }
            }
            /* If the activity is null just stop rendering*/
            if(getActivity() == null) {
                return;
            }
            /* Set labels and units for today, forecast1, forecast2 and forecast3 */
            todayDate.setText("  " + DateUtils2.formatDate(getActivity(), calendar, "MMMM  dd").toUpperCase(this.locale));
            // EEEE gives the full weekday name for each of the three dates.
            day1Date.setText("  " + DateUtils2.formatDate(getActivity(),day1, "EEEE"));
            day2Date.setText("  " + DateUtils2.formatDate(getActivity(),day2, "EEEE"));
            day3Date.setText("  " + DateUtils2.formatDate(getActivity(),day3, "EEEE"));
            // Units come from list positions 0, 1 and 2, not from the matched forecasts; a shorter
            // list gives an empty unit, e.g. with two entries day3Unit is empty.
            day1Unit.setText(this.forecasts.size() > 0 ? this.forecasts.get(0).getMinTemperatureUnit() : "");
            day2Unit.setText(this.forecasts.size() > 1 ? this.forecasts.get(1).getMinTemperatureUnit() : "");
            day3Unit.setText(this.forecasts.size() > 2 ? this.forecasts.get(2).getMinTemperatureUnit() : "");

            /* Set weather data for today */
            if(this.weatherData != null) {
                todayTempUnit.setText(this.weatherData.getCurrentTemperatureUnit());
                feelsLikeUnit.setText(this.weatherData.getFeelsLikeUnit());
                // The wind unit is the kilometres-per-hour symbol only when the measurement
                // setting equals "Metrics"; any other value gives miles per hour.
                windUnit.setText(getString(LocaleProvider.getInstance().getMeasurementUnits(MonitorApplication.getInstance()).equals("Metrics") ? R.string.kilometer_per_hour_symbol : R.string.miles_per_hour_symbol));

                // Math.round on a float rounds half up to an int, e.g. 21.5 becomes 22 and -2.5
                // becomes -2.
                todayMaxTemp.setText(String.valueOf(Math.round(this.weatherData.getCurrentTemperature())));

                /* Hide FeelsLike when no value is available */
                if (!Float.isNaN(this.weatherData.getFeelsLike())) {
                    feelsLikeWrapper.setVisibility(View.VISIBLE);
                    feelsLikeValue.setText(String.valueOf(Math.round(this.weatherData.getFeelsLike())));
                } else {
                    feelsLikeWrapper.setVisibility(View.GONE);
                }


                // A NaN wind speed hides the wind label and value; the views are not made visible
                // again in this method.
                if(!Float.isNaN(this.weatherData.getWindSpeed())) {
                    windValue.setText(String.valueOf(Math.round(this.weatherData.getWindSpeed())));
                }else {
                    windLabel.setVisibility(View.GONE);
                    windValue.setVisibility(View.GONE);
                }
                // A NaN humidity leaves the value view with whatever text it already had.
                if(!Float.isNaN(this.weatherData.getHumidity())) {
                    humidityValue.setText(String.valueOf(Math.round(this.weatherData.getHumidity())));
                }
                if(this.weatherData.getSunrise() != null) {
                    sunriseValue.setText(this.weatherData.getSunrise());
                }
                if(this.weatherData.getSunset() != null) {
                    sunsetValue.setText(this.weatherData.getSunset());
                }
                // The text shown is the translation of the condition's key string; the null check
                // is done on the condition itself.
                if(this.weatherData.getCurrentCondition() != null) {
                    final String currWeatherCondition = TranslationManager.getInstance().translate(
                            this.weatherData.getCurrentConditionKeyString());
                    todayDescription.setText(currWeatherCondition);
                }
                // A null icon name keeps the current icon, which avoids the cast in scaleDrawable
                // on missing data.
                if(this.weatherData.getCurrentConditionIcon() != null) {
                    setConditionIcon(this.weatherData.getCurrentConditionIcon(), todayIcon);
                }
            }

            /* Set forecast data for day1 */
            if(forecast1 != null) {
                // The maximum is always shown, rounded as for the current temperature.
                day1MaxTemp.setText(String.valueOf(Math.round(forecast1.getMaxTemperature())));

                // A minimum at or below -500 counts as missing and hides the field; otherwise it
                // precedes the maximum, e.g. -3.4 is shown as "-3 - ".
                if (forecast1.getMinTemperature() > -500.0F) {
                    day1MinTemp.setText(String.valueOf(Math.round(forecast1.getMinTemperature())) + " - ");
                } else {
                    day1MinTemp.setVisibility(View.GONE);
                }

                // Forecast descriptions are shown as given, without a translation lookup.
                day1Description.setText(forecast1.getCondition());
                setConditionIcon(forecast1.getConditionIcon(), day1Icon);
            }else {
                // No forecast for today hides the whole first day row.
                day1Wrapper.setVisibility(View.GONE);
            }

            /* Set forecast data for day2 */
            if(forecast2 != null) {
                day2MaxTemp.setText(String.valueOf(Math.round(forecast2.getMaxTemperature())));
                if (forecast2.getMinTemperature() > -500.0F) {
                    day2MinTemp.setText(String.valueOf(Math.round(forecast2.getMinTemperature())) + " - ");
                } else {
                    day2MinTemp.setVisibility(View.GONE);
                }
                day2Description.setText(forecast2.getCondition());
                setConditionIcon(forecast2.getConditionIcon(), day2Icon);
            }else {
                day2Wrapper.setVisibility(View.GONE);
            }

            /* Set forecast data for day3 */
            if(forecast3 != null) {
                day3MaxTemp.setText(String.valueOf(Math.round(forecast3.getMaxTemperature())));
                if (forecast3.getMinTemperature() > -500.0F) {
                    day3MinTemp.setText(String.valueOf(Math.round(forecast3.getMinTemperature())) + " - ");
                } else {
                    day3MinTemp.setVisibility(View.GONE);
                }
                day3Description.setText(forecast3.getCondition());
                setConditionIcon(forecast3.getConditionIcon(), day3Icon);
            }else {
                day3Wrapper.setVisibility(View.GONE);
            }

            /* Hide footer delimiter if there are no forecast days */
            footerDelimiter.setVisibility((forecast1 == null && forecast2 == null && forecast3 == null) ? View.GONE : View.VISIBLE);

            // On API 21 and later this resumes the activity's enter transition if it was
            // postponed; it is reached only when there are forecasts and the activity is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().startPostponedEnterTransition();
            }
        }
    }

    /**
     * Rebuilds the forecast list from the repository's current weather and renders it; weatherData
     * is left as it is.
     */
    public void loadWeatherData() {
        updateToolbarTitle();

        /* Reset the action view of the refresh menu item */
        if (this.refreshMenuItem != null) {
            // Restores the refresh item's layout as its action view.
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_item);
        }

        // The list becomes empty rather than null when the repository has no current weather or no
        // forecasts, so showWeather then renders nothing.
        this.forecasts = new ArrayList<>();
        if(WeatherRepository.getInstance().getCurrentWeather() != null && WeatherRepository.getInstance().getCurrentWeather().getForecastWeatherData() != null) {
            for(ForecastWeatherData forecastWeatherData : WeatherRepository.getInstance().getCurrentWeather().getForecastWeatherData()) {
                // Each repository entry is wrapped in a new WeatherForecast, keeping the
                // repository's order.
                this.forecasts.add(new WeatherForecast(forecastWeatherData));
            }
        }
        showWeather();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu selections are passed straight to the default fragment handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);
        // Saved state wins only when it contains the weather key; onSaveInstanceState writes that
        // key only when solarField is non-null, so other saved states fall through to the
        // arguments.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(BUNDLE_KEY_WEATHER_DATA)) {
            if (savedInstanceState.containsKey("solar_field")) {
                // The toolbar title is updated only when a solar field was restored, since
                // updateToolbarTitle reads it.
                this.solarField = savedInstanceState.getParcelable("solar_field");
                updateToolbarTitle();
            }

            if (savedInstanceState.containsKey(BUNDLE_KEY_WEATHER_DATA)) {
                // The restored current weather may be null, because it is saved even when null.
                this.weatherData = savedInstanceState.getParcelable(BUNDLE_KEY_WEATHER_DATA);
            }

            if (savedInstanceState.containsKey(BUNDLE_KEY_WEATHER_FORECAST)) {
                // Restored forecasts are rendered directly, without asking the repository again.
                this.forecasts = savedInstanceState.getParcelableArrayList(BUNDLE_KEY_WEATHER_FORECAST);
                showWeather();
            }
        }
        else if (this.getArguments().containsKey("solar_field")) {

            if (this.getArguments().containsKey("solar_field")) {
                this.solarField = this.getArguments().getParcelable("solar_field");
            }
            if (this.getArguments().containsKey(BUNDLE_KEY_WEATHER_DATA)) {
                this.weatherData = this.getArguments().getParcelable(BUNDLE_KEY_WEATHER_DATA);
            }
            // Called after the fields are set because it updates the toolbar from solarField and
            // renders with weatherData.
            loadWeatherData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three keys are written together and only with a solar field present, which is the
        // condition the restore in onActivityCreated relies on.
        if(this.solarField != null) {
            outState.putParcelable("solar_field", this.solarField);
            outState.putParcelable(BUNDLE_KEY_WEATHER_DATA, this.weatherData);
            outState.putParcelableArrayList(BUNDLE_KEY_WEATHER_FORECAST, this.forecasts);
        }
    }
}
