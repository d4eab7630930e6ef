/*
 * A LinearLayout header for a site detail screen that shows a SolarField's address, peak power,
 * last update time, site photo and current weather, and that opens maps, navigation, the weather
 * forecast or an image preview when tapped. Callers first hand over the field and the analytics
 * trackers with setSiteData, then call updateSiteInfo and either updateWeather or fetchLiveWeather
 * with the hosting fragment. The click listeners read solarField and analyticsTracker, so they
 * expect setSiteData to have run. The site photo is loaded through Picasso at the view's measured
 * size and saved to a file, and the resulting Uri is kept for the preview transition and passed to
 * an optional callback. Tapping the weather area or the photo disables it until enableSiteImage or
 * enableWeatherWrapper turns it back on.
 */
package app.chart.comparison;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.CurrentWeatherData;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.ImagePreviewActivity;
import com.evnelio.monitor.ui.WeatherForecastActivity;
import com.solaregde.apps.monitoring.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.site.WeatherRepository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

public class SiteDetailHeaderView extends LinearLayout {


    private LinearLayout weatherWrapper, addressWrapper;
    private TextView lastUpdateText;
    // Weather section
    private TextView weatherTempText;
    private TextView weatherTempUnitText;
    private ImageView weatherIconView;
    private TextView addressText;
    private TextView peakPowerText;
    private TextView peakPowerLabel;
    private LinearLayout peakPowerWrapper;
    private ImageView siteImageView;
    private ImageButton addressNavigationButton;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set only after a loaded bitmap has been written to a file. When it is present, the image
     * preview receives it and opens with a shared-element transition.
     */
    private Uri siteImageUri;
    /**
     * Measured size of siteImageView, stored once both values are positive, so later photo loads
     * do not wait for another layout pass.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Null means there is no weather to show: updateWeather then hides the weather area, and
     * enableWeatherWrapper leaves that area disabled.
     */
    private WeatherData weatherData;
    private SolarField solarField;
    /**
     * Set by setSiteData. The address and navigation handlers and the weather error path send
     * their events through it.
     */
    private com.google.android.gms.analytics.Tracker analyticsTracker;


    /**
     * Optional receiver of the saved photo's Uri, set through setSiteImageLoadedCallback. When it
     * is null, nobody is notified.
     */
    private UriCallback siteImageCallback;
    /**
     * Logs the tap to both analytics systems, then opens a geo: search at 0,0 with the composed
     * address text, so the maps app searches by that text. Nothing starts when no installed app
     * can handle the intent.
     */
    private OnClickListener addressClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Ui Action", "Button Press")
                    .setLabel("Site Address").setValue(solarField.getSiteId()).build());

            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "Site Address");
                bundle.putString("label", "" + solarField.getSiteId());
                firebaseAnalytics.logEvent("Ui_Button_Press", bundle);
            }

            Uri uri;
            uri = Uri.parse(String.format("geo:0,0?q=%s", getAddressString()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (UiUtils.isIntentResolvable(intent, getContext())) {
                getContext().startActivity(intent);
            }
        }
    };
    /**
     * Logs the tap to both analytics systems, then opens navigation either by the address text or
     * by the site's coordinates.
     */
    private OnClickListener navigationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Ui Action", "Button Press")
                    .setLabel("Site Navigation").setValue(solarField.getSiteId()).build());

            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "Site Navigation");
                bundle.putString("label", "" + solarField.getSiteId());
                firebaseAnalytics.logEvent("Ui_Button_Press", bundle);
            }

            // Without usable coordinates, navigate by the address text instead
            if (solarField.getLocation() == null || solarField.getLocation().getLatitude() == 0 || solarField.getLocation().getLongitude() == 0) {
                Uri uri;
                uri = Uri.parse(String.format("google.navigation:q=%s", getAddressString()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (UiUtils.isIntentResolvable(intent, getContext())) {
                    getContext().startActivity(intent);

                }
            }else {
                // The coordinates go into the geo: query as latitude,longitude; for example, 48.1
                // and 11.5 give geo:0,0?q=48.1,11.5. Because a latitude or longitude of exactly 0
                // counts as missing in the check above, a site with either value at 0 is navigated
                // to by its address instead.
                double longitude = solarField.getLocation().getLongitude();
                double latitude = solarField.getLocation().getLatitude();
                String StringUri = "geo:0,0?q=" + latitude + "," + longitude;
                FileLogger.logDebug("getAddress + " + getAddressString());
                FileLogger.logDebug("getCoordinates" + latitude + "," + longitude);
                FileLogger.logDebug("StringUri" + StringUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUri));
                if (UiUtils.isIntentResolvable(intent, getContext())) {
                    getContext().startActivity(intent);

                }
            }
        }
    };
    /**
     * Picasso target for the site photo. It shows the bitmap, writes it to a file through the
     * named file provider authority, and only when that write yields a Uri does it store the Uri
     * and pass it to siteImageCallback. A failed write prints the stack trace and keeps the
     * previous Uri. Load failures and preparation callbacks do nothing here.
     */
    private Target imageLoadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            siteImageView.setImageBitmap(bitmap);
            Uri writtenUri = null;
            // Without a context, the method returns after showing the bitmap and does not save it.
            if (getContext() != null) {
                try {
                    writtenUri = UiUtils.writeBitmapToFile(getContext(), bitmap, "shared_element_image_site", false, "com.solaregde.apps.monitoring.provider");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
            if (writtenUri == null) return;
            siteImageUri = writtenUri;
            if (siteImageCallback != null) {
                siteImageCallback.onUriSelected(writtenUri);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public SiteDetailHeaderView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Builds the URL from the image_url format string using the base URL, the site id and the
     * URL-encoded image name. It appends size limits of this header's width and twice its height,
     * so a 400x300 header asks for maxWidth=400&maxHeight=600. If encoding throws, the raw image
     * name is loaded instead. Picasso only starts while the fragment is active, and the result
     * arrives in imageLoadCallback.
     */
    private void loadSiteImage(Fragment fragment) {
        String imageName = solarField.getImageName();
        try {
            if (getContext() == null) return;
            imageName = String.format(
                    getContext().getString(R.string.image_url),
                    MainApiClient.getInstance().baseUrl,
                    solarField.getSiteId(),
                    URLEncoder.encode(imageName, "UTF-8") + "?maxWidth=" + getWidth() + "&maxHeight=" + getHeight() * 2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (UiUtils.isFragmentActive(fragment)) {
            MainApiClient.getPicasso()
                    .load(imageName)
                    .placeholder(R.drawable.img_dashboard_placeholder)
                    .error(R.color.hint_text_gray)
                    .into(imageLoadCallback);
        }
    }

    /**
     * Joins the detailed address, city, state and country with ", " and skips null parts. The
     * state is included only when the country is "US" or "United States", ignoring case. For
     * example, "1 Main St", "Austin", "TX" and "US" give "1 Main St, Austin, TX, US". Returns an
     * empty string when no field is set.
     */
    private String getAddressString() {
        if (solarField == null) return "";
        String city = solarField.getAddressCity() != null ? solarField.getAddressCity() + ", " : "";
        String addressDetailed = solarField.getAddressDetailed() != null ? solarField.getAddressDetailed() + ", " : "";
        String addressState = solarField.getAddressCountry() != null &&
                (solarField.getAddressCountry().equalsIgnoreCase("US") ||
                        solarField.getAddressCountry().equalsIgnoreCase("United States")) ? solarField.getAddressState() + ", " : "";
        return addressDetailed + city + addressState + solarField.getAddressCountry();
    }

    /**
     * Needs solarField to be set. Without an image name it shows the placeholder drawable at once.
     * Otherwise it loads the photo at the stored size, or it waits for a layout pass when the
     * image view has no size yet.
     */
    private void loadSiteImageOrPlaceholder(Fragment fragment) {

        if (!TextUtils.isEmpty(solarField.getImageName())) {
            if (imageWidth > 0 && imageHeight > 0) {
                loadSiteImage(fragment);
            } else {
                // Wait for layout so the image can be requested at the view's size
                siteImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Keeps listening until a layout pass gives both sizes above zero, then
                        // removes itself so the load runs only once, and stores the size for later
                        // calls.
                        imageWidth = siteImageView.getWidth();
                        imageHeight = siteImageView.getHeight();
                        if (imageHeight > 0 && imageWidth > 0) {
                            // API 16 renamed the removal method, so older versions only have
                            // removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= 16) {
                                siteImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                siteImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            loadSiteImage(fragment);
                        }
                    }
                });
            }
        } else {
            if (getContext() == null) return;
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.img_dashboard_placeholder);
            siteImageView.setImageDrawable(drawable);
        }
    }

    /**
     * Runs once from the constructor. It inflates into this view, binds the children, sets the
     * fonts and wires the four click handlers.
     */
    private void initViews() {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.details_header_view_layout, this);

        // Typefaces
        Typeface mediumFont = ResourcesCompat.getFont(getContext(), R.font.roboto_medium);
        Typeface regularFont = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);
        Typeface boldFont = ResourcesCompat.getFont(getContext(), R.font.roboto_bold);

        // View binding
        lastUpdateText = view.findViewById(R.id.last_update);
        weatherTempUnitText = view.findViewById(R.id.weather_temp_unit);
        weatherTempText = view.findViewById(R.id.detail_weather_temp);
        weatherIconView = view.findViewById(R.id.detail_weather_icon);
        weatherWrapper = view.findViewById(R.id.details_weather_wrapper);
        addressText = view.findViewById(R.id.details_address);
        peakPowerLabel = view.findViewById(R.id.lbl_detail_energy_production_peakpower);
        peakPowerWrapper = view.findViewById(R.id.peak_power_wrapper);
        peakPowerText = view.findViewById(R.id.detail_energy_production_peakpower);
        addressNavigationButton = view.findViewById(R.id.address_navigation);
        siteImageView = view.findViewById(R.id.details_site_image);
        addressWrapper = view.findViewById(R.id.address_wrapper);

        // The image click handler disables this view after it starts the preview, so further taps
        // do nothing until enableSiteImage runs.
        siteImageView.setEnabled(true);

        addressText.setTypeface(regularFont);
        weatherTempUnitText.setTypeface(boldFont);
        peakPowerLabel.setTypeface(regularFont);
        peakPowerText.setTypeface(boldFont);

        weatherWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap does nothing until enableWeatherWrapper
                // runs. The forecast only starts when the context is an Activity, because the
                // scene transition needs one. With any other context the wrapper stays disabled
                // and nothing opens.
                weatherWrapper.setEnabled(false);
                Intent weatherIntent = new Intent(getContext(), WeatherForecastActivity.class);
                weatherIntent.putExtra("solar_field", solarField);
                weatherIntent.putExtra("com.evnelio.monitor.KEY_WEATHER_DATA", weatherData);
                Pair<View, String> p1 = Pair.create(weatherIconView, "shared_element_weather_image");

                if (getContext() instanceof Activity) {
                    androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getContext(), p1);
                    getContext().startActivity(weatherIntent, options.toBundle());
                }
            }
        });
        siteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setSiteData does nothing.
                if (solarField == null) return;
                Intent siteInfoIntent = new Intent(getContext(), ImagePreviewActivity.class);
                siteInfoIntent.putExtra("solar_field", solarField);
                if (siteImageUri != null) {
                    siteInfoIntent.putExtra("image_bitmap_uri", siteImageUri);
                }
                if (analyticsTracker != null) {
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Ui Action", "Button Press")
                            .setLabel("Site Image").setValue(solarField.getSiteId()).build());
                }
                if (firebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Site Image");
                    bundle.putString("label", "" + solarField.getSiteId());
                    firebaseAnalytics.logEvent("Ui_Button_Press", bundle);
                }
                Context c = getContext();
                if (c == null) return;

                // With a saved photo Uri, the preview opens with the image as a shared element
                // named "shared_element_image_site"; without one it opens with no transition. The
                // first branch casts the context to Activity.
                if (siteImageUri != null) {
                    Pair<View, String> p1 = Pair.create(siteImageView, "shared_element_image_site");
                    androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) c, p1);
                    c.startActivity(siteInfoIntent, options.toBundle());
                } else {
                    c.startActivity(siteInfoIntent);
                }

                siteImageView.setEnabled(false);
            }
        });

        addressNavigationButton.setOnClickListener(navigationClickListener);
        addressWrapper.setOnClickListener(addressClickListener);
    }

    /**
     * Picks a local drawable by the prefix of the last path segment of the icon URL, testing the
     * prefixes in order and taking the first match, so a segment starting with "Cloudy" gets the
     * cloud icon. An unknown prefix is reported to Crashlytics, and the current icon stays as it
     * is. A matching icon is tinted with the primary color through a DrawableCompat wrapper.
     */
    private void showWeatherIcon() {
        if (weatherData != null && weatherData.getCurrentConditionIcon() != null && weatherData.getCurrentConditionIcon().length() > 0) {
            Uri weatherImageUri = Uri.parse(weatherData.getCurrentConditionIcon());
            String imageString = weatherImageUri.getLastPathSegment();
            Drawable drawable = null;
            if (imageString.startsWith("Cloudy")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_cloud_old);
            } else
            if (imageString.startsWith("Dust")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_dust_old);
            } else
            if (imageString.startsWith("Fair")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_fair_old);
            } else
            if (imageString.startsWith("Fog")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_fog_old);
            } else
            if (imageString.startsWith("FrozenMix")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_frozen_mix_old);
            } else
            if (imageString.startsWith("Hurricane")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_hurricane_old);
            } else
            if (imageString.startsWith("Partly")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_partly_cloudy_old);
            } else
            if (imageString.startsWith("Showers")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_showers_old);
            } else
            if (imageString.startsWith("Snow")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_snow_old);
            } else
            if (imageString.startsWith("Sunny")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_sunny_old);
            } else
            if (imageString.startsWith("Windy")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_wind_old);
            } else
            if (imageString.startsWith("LightRain")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_weather_big_light_rain_old);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("The  weather image string is illegal - " + weatherData.getCurrentConditionIcon()));
            }
            if (drawable != null) {
                Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
                androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.primary));
                weatherIconView.setImageDrawable(wrappedDrawable);

            }
        }

    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden address keeps its space in the layout.
     */
    public void setAddressVisible(boolean visible) {
        addressText.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Fills in the address, peak power and last update from solarField, then starts the photo
     * load. Consumption sites hide the peak power block but keep its space, and its values are
     * still written. The formatter uses the app locale with at most two fraction digits, so
     * 12.3456 shows as 12.35.
     */
    public void updateSiteInfo(Fragment fragment) {

        NumberFormat formatter = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
        formatter.setMaximumFractionDigits(2);
        if (solarField == null) return;
        if (solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
            peakPowerWrapper.setVisibility(View.INVISIBLE);
        }
        addressText.setText(getAddressString());
        peakPowerText.setText(formatter.format(solarField.getPeakPower()));
        peakPowerLabel.setText(" kWp");
        // A last update time of 0 hides the line. Otherwise the text is written only while the
        // fragment is active, and the date is formatted in the site's time zone, or with an empty
        // zone id when the site has none.
        if (solarField == null || solarField.getLastUpdateTime() == 0) {
            lastUpdateText.setVisibility(GONE);
        } else {
            if (UiUtils.isFragmentActive(fragment)) {
                // Returning here also skips the photo load below.
                if (getContext() == null) return;
                String timeZone = (solarField.getLocation() != null && solarField.getLocation().getTimeZone() != null) ? solarField.getLocation().getTimeZone() : "";
                Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
                String date = DateUtils.formatDateRange(getContext(), f, solarField.getLastUpdateTime(), solarField.getLastUpdateTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME, timeZone).toString();
                String lastUpdateString = new StringBuilder(TranslationManager.getInstance().translate("API_Dashboard_LastUpdate")).append(" ").append(date).toString();
                lastUpdateText.setText(lastUpdateString);
            }
        }
        loadSiteImageOrPlaceholder(fragment);
    }

    /**
     * With weather data and an active fragment, shows the rounded temperature, the unit (only
     * while the fragment has an activity) and the icon. With no data the weather area is hidden.
     * With data but an inactive fragment nothing changes.
     */
    public void updateWeather(Fragment fragment) {
        if (weatherData != null) {
            if (UiUtils.isFragmentActive(fragment)) {
                // Math.round gives the nearest whole degree, so 21.5 becomes 22 and -0.5 becomes
                // 0.
                weatherTempText.setText(String.valueOf(Math.round(weatherData.getCurrentTemperature())));
                if (fragment.getActivity() != null) {
                    weatherTempUnitText.setText(weatherData.getCurrentTemperatureUnit());
                }
                showWeatherIcon();
                weatherWrapper.setVisibility(VISIBLE);
            }
        } else {
            weatherWrapper.setVisibility(GONE);
        }
    }

    public void setSiteImageLoadedCallback(UriCallback callback) {
        siteImageCallback = callback;
    }

    public void setWeatherData(WeatherData data) {
        this.weatherData = data;
    }

    /**
     * Asks WeatherRepository for the site's weather. Errors are reported to both analytics systems
     * with the site id, or with -1 when no field is set, and they leave the current display
     * unchanged.
     */
    public void fetchLiveWeather(final Fragment fragment, long siteId) {
        WeatherRepository.getInstance().loadWeather(siteId, new WeatherRepository.WeatherListener() {
            @Override
            public void onError(String error) {

                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("SiteDetailFragment", "getLiveWeather Not Successful")
                        .setLabel(error).setValue(solarField != null ? solarField.getSiteId() : -1L).build());

                if(firebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("info", "getLiveWeather Not Successful - " + error);
                    if(solarField != null){
                        bundle.putString("label", "" + solarField.getSiteId());
                    }
                    firebaseAnalytics.logEvent("Error_Live_Weather", bundle);
                }
            }

            @Override
            public void onSuccess(CurrentWeatherData data) {
                // Data with an empty condition and a temperature of exactly 0 counts as no
                // weather, so updateWeather hides the area. A reading of 0 degrees that comes with
                // a condition text is still shown.
                weatherData = new WeatherData(data);
                if (TextUtils.isEmpty(weatherData.getCurrentCondition()) && weatherData.getCurrentTemperature() == 0) {
                    weatherData = null;
                }
                updateWeather(fragment);
            }
        });
    }

    /**
     * Re-enables both tappable areas after a tap has disabled them. The weather area is re-enabled
     * only when weather data exists.
     */
    public void enableSiteImage() {
        enableWeatherWrapper();
        if (siteImageView != null) siteImageView.setEnabled(true);
    }

    /**
     * Must run before any tap on the address, navigation button or photo, because those handlers
     * read these fields.
     */
    public void setSiteData(SolarField solarField, com.google.android.gms.analytics.Tracker analyticsTracker, FirebaseAnalytics firebaseAnalytics) {
        this.solarField = solarField;
        this.analyticsTracker = analyticsTracker;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * The weather area is re-enabled only when there is weather data to show.
     */
    public void enableWeatherWrapper() {
        if (weatherData != null) weatherWrapper.setEnabled(true);
    }
}
