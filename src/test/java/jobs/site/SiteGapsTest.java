/*
 * Robolectric tests that log in through SiteSession, open a site's detail screen and check
 * dashboard behaviour the other site tests leave out: a consumption-only site's figures, the site
 * info menu's image preview, the unit switch in settings, and a site whose weather call answers
 * 404. Each test reads its expected values from the same MainApiClient services the app calls. It
 * then polls the shown views with waitUntil or waitFor, which run the main looper so network
 * answers reach the UI. logIn fixes the StandInServer clock, so every test relies on tearDown to
 * release it.
 */
package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.EnergyConsumption;
import com.evnelio.common.models.EstimatedPVProductionModel;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.WeatherData;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.monitor.ui.ImagePreviewActivity;
import com.evnelio.monitor.ui.SettingsActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.dashboard.charts3.LocaleProvider;

/** Dashboard gaps: consumption-only site, site info from the menu, units on the dashboard, a site without weather. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteGapsTest {

    /**
     * Runs after every test, a failed one included, so the fixed clock logIn sets does not leak
     * into the next test.
     */
    @After
    public void tearDown() {
        systemClock();
    }

    /** Harbor Workshop (consumption only) shows the stand-alone consumption and estimated-PV figures instead of the production cards. */
    @Test
    public void consumptionSiteShowsConsumptionFiguresInsteadOfProductionCards() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SolarField workshop = site("Harbor Workshop");
        SiteDetailActivity activity = openSite(workshop);
        long id = workshop.getSiteId();
        // Fetches the same two stand-alone figures the dashboard loads, so the expected strings
        // follow whatever the server answers rather than numbers written into the test.
        EnergyConsumption consumption = MainApiClient.getInstance().getStandAloneDashboardService()
                .getStandAloneEnergyConsumption(id, "EnergyConsumption").execute().body().getEnergyConsumption();
        EstimatedPVProductionModel estimate = MainApiClient.getInstance().getStandAloneDashboardService()
                .getStandAloneEstimatedProduction(id, "EstimatedProduction").execute().body().getEstimatedPVProductionModel();
        // Each figure is expected as value, one space, unit; for example a total of 12.5 with unit
        // kWh must appear as the single text "12.5 kWh".
        String total = String.format("%s %s", consumption.getTotal().getValue(), consumption.getTotal().getUnit());
        String month = String.format("%s %s", consumption.getMonth().getValue(), consumption.getMonth().getUnit());
        String energy = String.format("%s %s", estimate.getEstimatedEnergy().getValue(), estimate.getEstimatedEnergy().getUnit());
        // Searches the whole widgets wrapper, so the check passes wherever the three figures sit,
        // as long as each is a visible non-empty TextView, since texts skips everything else.
        View wrapper = dashboard(activity).getView().findViewById(R.id.widgets_wrapper);
        // The message lists what was shown, so a timeout after 10 s tells which figure was
        // missing.
        waitUntil("consumption " + total + ", " + month + " and estimate " + energy + ", shown " + texts(wrapper),
                () -> texts(wrapper).containsAll(List.of(total, month, energy)), 10000);

        // With the figures in place, the benefits view must be gone, and the comparative chart
        // view must hold no visible chart: shownChart gives null for a hidden view or for one with
        // no shown Chart below it.
        assertEquals(View.GONE, dashboard(activity).getView().findViewById(R.id.environment_benefits_view).getVisibility());
        assertEquals(null, shownChart(dashboard(activity).getView().findViewById(R.id.comparative_chart_view)));
    }

    /** The site detail menu's site info opens the image preview with the site and its loaded image; the preview is made again when turned. */
    @Test
    public void siteInfoMenuOpensThePreviewOfTheSite() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        // The menu click is repeated inside the poll. Until the site image has loaded, the started
        // intent has no image_bitmap_uri, and started has already taken it off the queue, so it is
        // dropped and the loop clicks again until an intent carries the URI or 10 s pass.
        Intent preview = waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_site_info);
            Intent i = started(activity, ImagePreviewActivity.class, 0);
            return i != null && i.getParcelableExtra("image_bitmap_uri") != null ? i : null;
        }, 10000);
        assertNotNull("site info with the site image not started", preview);
        // The solar_field extra must be the opened site, whose id is 2001.
        assertEquals(2001, ((SolarField) preview.getParcelableExtra("solar_field")).getSiteId());

        // Builds the preview from the captured intent itself, so it gets exactly the extras the
        // menu put in; a BitmapDrawable on the full-screen view shows a bitmap was set.
        ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        ImageView image = screen.findViewById(R.id.image_fullscreen);
        assertTrue(String.valueOf(image.getDrawable()), image.getDrawable() instanceof BitmapDrawable);

        // Turned, the preview is made again from its saved state.
        Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().recreate();
    }

    /** Units: switching to Imperial in settings from the site menu refreshes the dashboard's weather in °F; back to Metric after. */
    @Test
    public void imperialUnitsFromSettingsShowTheWeatherInFahrenheit() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        TextView temp = dashboard(activity).getView().findViewById(R.id.detail_weather_temp);
        TextView unit = dashboard(activity).getView().findViewById(R.id.weather_temp_unit);
        // The metric reading is awaited first, so the later switch to F is seen as a change caused
        // by the settings click and not as an earlier state.
        waitUntil("metric weather, shown " + unit.getText(), () -> "C".equals(unit.getText().toString()), 10000);

        // The settings screen is built from the intent the menu started, so receiveResult below
        // can hand its result back as the answer to that very request.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent settingsIntent = started(activity, SettingsActivity.class, 0);
        assertNotNull(settingsIntent);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        TextSwitcher switcher = settings.findViewById(R.id.text_switcher);
        // One click on the text switcher toggles the unit setting; the saved value is then checked
        // through units(), not through the switcher's text.
        switcher.performClick();
        try {
            waitUntil("imperial saved", () -> "Imperial".equals(units()), 10000);
            // The back press sets the settings result, and receiveResult delivers it to the site
            // screen as the activity result; the dashboard is then expected to show its weather in
            // the new unit.
            settings.onBackPressed();
            shadowOf(activity).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

            // The weather service itself must now answer in F for site 2001; the expected text is
            // the rounded temperature, for example 71.6 becomes "72".
            WeatherData weather = MainApiClient.getInstance().getWeatherService().getLiveWeather(2001).execute().body();
            String expected = String.valueOf(Math.round(weather.getCurrentTemperature()));
            assertEquals("F", weather.getCurrentTemperatureUnit());
            waitUntil("temperature " + expected + " F, shown " + temp.getText() + " " + unit.getText(),
                    () -> expected.equals(temp.getText().toString()) && "F".equals(unit.getText().toString()), 10000);
        } finally {
            // The finally block puts the unit setting back even when an assertion above failed;
            // the same toggle clicked once more turns Imperial back to "Metrics".
            if ("Imperial".equals(units())) {
                SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, new Intent(activity, SettingsActivity.class)).setup().get();
                ((TextSwitcher) again.findViewById(R.id.text_switcher)).performClick();
                waitUntil("metric saved", () -> "Metrics".equals(units()), 10000);
            }
        }
    }

    /**
     * Reads the unit setting the app uses through LocaleProvider; the tests compare it with
     * "Imperial" and "Metrics".
     */
    private static String units() {
        return LocaleProvider.getInstance().getSystemUnits(MonitorApplication.getInstance());
    }

    /** A site the server has no weather for (404) keeps the weather section hidden. */
    @Test
    public void siteWithoutWeatherHidesTheWeather() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SolarField cabin = site("Lakeside Cabin");
        // Checks first that the weather service really answers 404 for this site, so a hidden
        // section cannot come from a site that had weather but loaded slowly.
        assertEquals(404, MainApiClient.getInstance().getWeatherService().getLiveWeather(cabin.getSiteId()).execute().code());
        SiteDetailActivity activity = openSite(cabin);
        waitFor(() -> null, 2000); // the weather calls (isWeatherWidgetEnabled, liveWeather 404) have answered
        // A fixed wait is used because the supplier never returns a value, so waitFor always runs
        // the full 2 s; the section must still be gone afterwards.
        assertEquals(View.GONE, dashboard(activity).getView().findViewById(R.id.details_weather_wrapper).getVisibility());
    }
}
