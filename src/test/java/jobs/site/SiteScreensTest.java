package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.models.WeatherForecast;
import com.evnelio.monitor.ui.BillingCycleActivity;
import com.evnelio.monitor.ui.ChartsActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteDetailFragment;
import com.evnelio.monitor.ui.WeatherForecastActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Screens opened from the dashboard of Berg Residence (2001): weather forecast (J13), full-screen charts (J16), billing cycle (J17). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteScreensTest {

    private static final long SITE = 2001;

    @After
    public void tearDown() {
        systemClock();
    }

    /** J13: a tap on the header's weather opens the forecast, filled from the weather API. */
    @Test
    public void weatherTapOpensTheForecast() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        View weather = dashboard(site).getView().findViewById(R.id.details_weather_wrapper);
        waitUntil("live weather", () -> ((TextView) weather.findViewById(R.id.detail_weather_temp)).getText().length() > 0, 10000);
        weather.performClick();
        Intent intent = shadowOf(site).getNextStartedActivity();
        assertEquals(WeatherForecastActivity.class.getName(), intent.getComponent().getClassName());

        Activity forecast = Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
        List<WeatherForecast> days = MainApiClient.getInstance().getWeatherService().getWeatherForecast(SITE).execute().body().getForecastList();
        WeatherForecast tomorrow = days.get(0);
        SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
        weekday.setTimeZone(tomorrow.getDate().getTimeZone());
        String day = "  " + weekday.format(tomorrow.getDate().getTime());
        String max = String.valueOf(Math.round(tomorrow.getMaxTemperature()));
        String min = Math.round(tomorrow.getMinTemperature()) + " - ";
        waitUntil("forecast " + day + " " + max + " / " + min, () -> {
            List<String> t = texts(forecast.getWindow().getDecorView());
            int i = t.indexOf(day);
            return i >= 0 && t.subList(i, t.size()).indexOf(max) == 1 && t.subList(i, t.size()).indexOf(min) == 2;
        }, 10000);
    }

    /** J16: a tap on the dashboard chart opens it full screen with the same period's data. */
    @Test
    public void chartTapOpensTheFullScreenChart() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(site);
        waitUntil("day chart", () -> dashboard.getSitePresenter().getCurrentGraph() != null
                && texts(dashboard.getSitePresenter().getCurrentGraph().getView()).contains("System Production: "), 10000);
        List<String> shown = texts(dashboard.getSitePresenter().getCurrentGraph().getView());
        View chart = shownChart(dashboard.getSitePresenter().getCurrentGraph().getView());
        assertNotNull("a chart on the page", chart);
        chart.performClick();
        Intent intent = shadowOf(site).getNextStartedActivity();
        assertNotNull("no full-screen chart started", intent);
        assertEquals(ChartsActivity.class.getName(), intent.getComponent().getClassName());

        String production = shown.get(shown.indexOf("System Production: ") + 1);
        ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class, intent).setup().get();
        assertEquals("Berg Residence", charts.getSupportActionBar().getTitle().toString());
        waitUntil("full-screen day chart with " + production, () -> {
            List<String> t = texts(charts.getWindow().getDecorView());
            int i = t.indexOf("System Production: ");
            return i >= 0 && t.get(i + 1).equals(production);
        }, 10000);
    }

    /** J17: the billing-cycle tab opens BillingCycleActivity; saving rolling days POSTs billingPeriod to the server. */
    @Test
    public void billingCycleIsSavedOnTheServer() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(site);
        waitUntil("day chart", () -> dashboard.getSitePresenter().getCurrentGraph() != null, 10000);
        dashboard.getTabLayout().getTabAt(4).select();
        Intent intent = waitFor(() -> shadowOf(site).getNextStartedActivity(), 5000);
        assertNotNull("billing cycle screen not started", intent);
        assertEquals(BillingCycleActivity.class.getName(), intent.getComponent().getClassName());

        BillingCycleActivity billing = Robolectric.buildActivity(BillingCycleActivity.class, intent).setup().get();
        billing.findViewById(R.id.billing_cycle_options_three_wrapper).performClick();
        billing.findViewById(R.id.save_billing_cycle).performClick();
        waitUntil("saved and closed", billing::isFinishing, 10000);

        BillingPeriodFieldOverview saved = MainApiClient.getInstance().getSiteJsonDataService().getFieldOverview(SITE).execute().body()
                .getFieldOverviewData().getFieldOverviewData().getBillingPeriod();
        assertNotNull("no billing period on the server", saved);
        assertEquals("rollingDays", saved.getBillingCycle());
        assertEquals(30, saved.getDuration());
        assertNotNull(shadowOf(billing).getResultIntent().getParcelableExtra("billing_cycle_data"));
    }
}
