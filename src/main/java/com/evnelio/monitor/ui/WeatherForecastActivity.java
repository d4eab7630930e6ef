/*
 * Hosts a WeatherDetailsFragment for one site, passing it the site and the weather data from the
 * launching intent. On first creation it builds and adds the fragment; after recreation it finds
 * the existing one in the container. Between onStart and onStop it listens to ConnectivityMonitor
 * and asks the fragment to reload its weather data whenever connectivity changes.
 */
package com.evnelio.monitor.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.solaregde.apps.monitoring.R;

import flavor.AppFlavor;
import app.chart.comparison.WeatherDetailsFragment;

public class WeatherForecastActivity extends AppCompatActivity implements ConnectivityListener {
    private WeatherDetailsFragment forecastFragment;
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        return toolbar;
    }


    @Override
    public void onConnectivityChanged() {
        // Skips reloading while the fragment is missing or not yet added.
        if (forecastFragment != null && forecastFragment.isAdded()) {
            forecastFragment.loadWeatherData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the enter transition waits until startPostponedEnterTransition is
            // called.
            postponeEnterTransition();
        }

        setContentView(R.layout.activity_weather_forecast);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Only on first creation; after recreation the fragment manager restores the fragment with
        // its arguments, so adding another would duplicate it.
        if(savedInstanceState == null) {
            SolarField site = getIntent().getParcelableExtra
                ("solar_field");


            // The flavor check chooses between the site name as title and, for the one flavor
            // named here, the toolbar logo with an empty title.
            if (!AppFlavor.flavor.equals(AppFlavor.Flavor.viebrockhaus)) {
                getSupportActionBar().setTitle(site.getName());
            } else {
                getSupportActionBar().setLogo(R.drawable.logo_toolbar);
                getSupportActionBar().setTitle("");
            }

            Bundle arguments = new Bundle();
            arguments.putParcelable("solar_field", site);
            arguments.putParcelable(
                "com.evnelio.monitor.KEY_WEATHER_DATA",
                getIntent().getParcelableExtra("com.evnelio.monitor.KEY_WEATHER_DATA"));

            forecastFragment = new WeatherDetailsFragment();
            forecastFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().
                                                    add(R.id.weather_forecast_container,
                                                      forecastFragment).commit();
        } else {
            forecastFragment = (WeatherDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.weather_forecast_container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up finishes with the return transition instead of navigating to a parent screen.
                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Added in onStart and removed in onStop, so reloads happen only while the activity is
        // started.
        ConnectivityMonitor.getInstance().addListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();

        ConnectivityMonitor.getInstance().removeListener(this);
    }
}
