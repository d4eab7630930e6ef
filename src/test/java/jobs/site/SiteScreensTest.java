/*
 * Robolectric tests for the screens reached from a site's dashboard: the weather forecast, the
 * full-screen chart pager and the billing cycle editor. Each test logs in, opens the site through
 * SiteSession, clicks a dashboard element, takes the intent it started from Robolectric's queue
 * with started, and builds the target activity from that intent. Where the screen returns
 * something, its result is handed back with receiveResult so the dashboard's reaction can be
 * checked. Expected values come from the same API services the app calls, and tearDown releases
 * the server clock that logIn fixes.
 */
package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;


import app.dashboard.EnergyChartFragment;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.EnergyChartPagerAdapter;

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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jobs.home.Home;

/** Screens opened from the dashboard of Berg Residence (2001): weather forecast, full-screen charts, billing cycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteScreensTest {

    /**
     * The id savedBillingPeriod reads the field overview of; it must match the site the billing
     * tests open.
     */
    private static final long SITE = 2001;

    @After
    public void tearDown() {
        systemClock();
    }

    /**
     * A tap on the header's weather opens the forecast, filled from the weather API: a row for each seeded
     * day from today reads its minimum, " - ", its maximum and the unit; Harbor Workshop's third day has no
     * minimum (-999) and shows its maximum alone.
     */
    @Test
    public void weatherTapOpensTheForecast() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        Activity forecast = forecast("Harbor Workshop");
        waitUntil("wind in km/h", () -> "km/h".equals(windUnit(forecast)), 10000);
        // Reads the forecast of site 2007 straight from the weather service. Three days are
        // asserted first, the third with no minimum, so the row checks below cover both row
        // shapes.
        List<WeatherForecast> days = MainApiClient.getInstance().getWeatherService().getWeatherForecast(2007).execute().body().getForecastList();
        assertEquals(3, days.size());
        assertEquals(-999, Math.round(days.get(2).getMinTemperature()));
        for (WeatherForecast f : days) {
            // The weekday is formatted in US English, in the forecast date's own time zone, and
            // prefixed with two spaces, because the day label is compared with that exact text.
            SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
            weekday.setTimeZone(f.getDate().getTimeZone());
            String day = "  " + weekday.format(f.getDate().getTime());
            List<String> row = new ArrayList<>();
            // Only values above -500 count as a minimum: a day with minimum 12.4 and maximum 20.6
            // expects ["12 - ", "21", "C"], while a day whose minimum is -999 expects only its
            // rounded maximum and "C".
            if (f.getMinTemperature() > -500) {
                row.add(Math.round(f.getMinTemperature()) + " - ");
            }
            row.add(String.valueOf(Math.round(f.getMaxTemperature())));
            row.add("C");
            // The row is matched by position in the window's visible texts: the texts right after
            // the day label must equal the expected list in order, and the size check keeps
            // subList inside the list.
            waitUntil("forecast " + day + " " + row, () -> {
                List<String> t = texts(forecast.getWindow().getDecorView());
                int i = t.indexOf(day);
                return i >= 0 && t.size() > i + row.size() && t.subList(i + 1, i + 1 + row.size()).equals(row);
            }, 10000);
        }
    }

    /** Units: an Imperial user (Tom Riley) reads the forecast's wind speed in mph. */
    @Test
    public void imperialUserReadsTheWindInMph() throws Exception {
        logIn("tom.riley@example.com", "Riley#77");
        Activity forecast = forecast("Riley Home");
        // Only the wind unit label is checked for this second account; windUnit returns null until
        // the speed is filled, so the wait cannot pass early.
        waitUntil("wind in mph", () -> "mph".equals(windUnit(forecast)), 10000);
    }

    /** Taps the weather in the site's dashboard header and runs the forecast screen the tap starts. */
    private static Activity forecast(String siteName) throws Exception {
        SiteDetailActivity site = openSite(site(siteName));
        View weather = dashboard(site).getView().findViewById(R.id.details_weather_wrapper);
        // The click comes only once the header temperature text is non-empty, that is after the
        // live weather answer has been applied to the view.
        waitUntil("live weather", () -> ((TextView) weather.findViewById(R.id.detail_weather_temp)).getText().length() > 0, 10000);
        weather.performClick();
        // A wait of 0 only looks at what the click has already queued.
        Intent intent = started(site, WeatherForecastActivity.class, 0);
        assertNotNull("forecast not started", intent);
        return Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
    }

    /** The unit shown after the forecast's wind speed, once the speed is shown. */
    private static String windUnit(Activity forecast) {
        // Returns null while the speed text is empty, so a unit label shown before the speed
        // arrives is not taken as the answer.
        boolean speed = ((TextView) forecast.findViewById(R.id.weather_wind)).getText().length() > 0;
        return speed ? ((TextView) forecast.findViewById(R.id.weather_wind_unit)).getText().toString() : null;
    }

    /**
     * A tap on the dashboard chart opens it full screen with the same period's data; the period chosen
     * there (week) comes back to the dashboard.
     */
    @Test
    public void chartTapOpensTheFullScreenChartAndBringsItsPeriodBack() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(site);
        waitUntil("day chart", () -> production(dashboard) != null, 10000);
        // The day chart's production text is kept as the value the full-screen chart must match on
        // its first page.
        String day = production(dashboard);
        // shownChart finds the first visible Chart in the current graph page, and the click goes
        // to that chart view itself.
        View chart = shownChart(dashboard.getSitePresenter().getCurrentGraph().getView());
        assertNotNull("a chart on the page", chart);
        chart.performClick();
        Intent intent = started(site, ChartsActivity.class, 0);
        assertNotNull("no full-screen chart started", intent);

        ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class, intent).setup().get();
        // The action bar title must be the site's name.
        assertEquals("Berg Residence", charts.getSupportActionBar().getTitle().toString());
        waitUntil("full-screen day chart with " + day, () -> day.equals(production(currentPage(charts))), 10000);
        charts.getTabLayout().getTabAt(1).select();
        // The wait needs a production value that is non-null and differs from the day value, so a
        // page that has not yet changed does not pass.
        waitUntil("full-screen week chart", () -> production(currentPage(charts)) != null
                && !day.equals(production(currentPage(charts))), 10000);
        String week = production(currentPage(charts));
        charts.onBackPressed();

        // The back press set the chart screen's result; once it is handed to the site screen, the
        // dashboard must move to tab 1 and show the same week production.
        shadowOf(site).receiveResult(intent, shadowOf(charts).getResultCode(), shadowOf(charts).getResultIntent());
        waitUntil("dashboard back on week with " + week, () -> dashboard.getTabLayout().getSelectedTabPosition() == 1
                && week.equals(production(dashboard)), 10000);
    }

    /** The page the full-screen chart's pager stands on (its neighbours are laid out beside it), or null before it is made. */
    private static View currentPage(ChartsActivity charts) {
        // Adapter and fragment may both be missing right after setup, hence the null checks; the
        // fragment is picked by the pager's current item and not by order, since neighbouring
        // pages exist too.
        EnergyChartPagerAdapter pages = (EnergyChartPagerAdapter) charts.getPager().getAdapter();
        EnergyChartFragment page = pages == null ? null : pages.getFragmentAt(charts.getPager().getCurrentItem());
        return page == null ? null : page.getView();
    }

    /**
     * The billing-cycle tab opens BillingCycleActivity; saving 30 rolling days POSTs billingPeriod to the
     * server, and the dashboard then shows that cycle.
     */
    @Test
    public void billingCycleIsSavedAndShownOnTheDashboard() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(site);
        Intent intent = openBillingCycle(site);
        BillingCycleActivity billing = Robolectric.buildActivity(BillingCycleActivity.class, intent).setup().get();
        Home.showsWords(billing.getWindow().getDecorView());
        // The third option wrapper is the 30 rolling days choice, as the asserted rollingDays and
        // 30 below bear out.
        billing.findViewById(R.id.billing_cycle_options_three_wrapper).performClick();
        billing.findViewById(R.id.save_billing_cycle).performClick();
        // isFinishing turning true means the save answered and the screen closed itself.
        waitUntil("saved and closed", billing::isFinishing, 10000);

        // The saved cycle is read back from the field overview, not from the screen, so the check
        // covers what the server stored.
        BillingPeriodFieldOverview saved = savedBillingPeriod();
        assertNotNull("no billing period on the server", saved);
        assertEquals("rollingDays", saved.getBillingCycle());
        assertEquals(30, saved.getDuration());

        shadowOf(site).receiveResult(intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The label runs from the start date to start plus 29 days, both as MM/dd/yyyy in GMT, so
        // the 30 days count the start day itself; a cycle starting on day 1 of a month ends on day
        // 30.
        String cycle = date.format(new Date(saved.getStartDate())) + " - " + date.format(new Date(saved.getStartDate() + 29 * 86400000L));
        waitUntil("dashboard shows " + cycle + ", not " + dashboard.getDateLabel().getText(),
                () -> cycle.equals(dashboard.getDateLabel().getText().toString()), 10000);
    }

    /** Rule: rolling months may not start on the 29th-31st (refused with a message, nothing sent); the 28th is saved. */
    @Test
    public void rollingMonthsRefuseStartDaysAfterThe28th() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity site = openSite(site("Berg Residence"));
        // The period before the attempt is kept so the refused save can be shown to change
        // nothing, including when the site had none and this is null.
        BillingPeriodFieldOverview before = savedBillingPeriod();
        BillingCycleActivity billing = Robolectric.buildActivity(BillingCycleActivity.class, openBillingCycle(site)).setup().get();
        billing.findViewById(R.id.billing_cycle_options_two_wrapper).performClick();
        DatePicker starts = billing.findViewById(R.id.starts_date_picker);
        LocalDate lastMonth = LocalDate.now(ZoneOffset.UTC).minusMonths(1);
        // Day 30 of the previous UTC month is one of the refused days 29 to 31; the month value is
        // shifted down by one because DatePicker months start at 0.
        starts.updateDate(lastMonth.getYear(), lastMonth.getMonthValue() - 1, 30);
        billing.findViewById(R.id.save_billing_cycle).performClick();
        // The supplier never returns a value, so this always waits the full second, which lets a
        // toast or a save call happen before the checks.
        waitFor(() -> null, 1000);
        assertEquals(TranslationManager.getInstance().translate("API_BillingCycle_Invalid_Day_Picker_Selection"), ShadowToast.getTextOfLatestToast());
        assertTrue(!billing.isFinishing());
        // The cycle names are compared as strings, so null before and null after count as equal.
        assertEquals(String.valueOf(before == null ? null : before.getBillingCycle()), String.valueOf(savedBillingPeriod() == null ? null : savedBillingPeriod().getBillingCycle()));

        // Day 28, the highest day the rule allows, must save and close the screen with
        // rollingMonths stored.
        starts.updateDate(lastMonth.getYear(), lastMonth.getMonthValue() - 1, 28);
        billing.findViewById(R.id.save_billing_cycle).performClick();
        waitUntil("saved and closed", billing::isFinishing, 10000);
        assertEquals("rollingMonths", savedBillingPeriod().getBillingCycle());
    }

    /** Starts the billing cycle screen from the dashboard: the billing tab opens it while the site has no cycle, else its period picker. */
    private static Intent openBillingCycle(SiteDetailActivity site) {
        SiteDetailFragment dashboard = dashboard(site);
        // A current graph is taken as a sign that the dashboard's tabs are ready; tab 4 is then
        // selected as the billing tab.
        waitUntil("day chart", () -> dashboard.getSitePresenter().getCurrentGraph() != null, 10000);
        dashboard.getTabLayout().getTabAt(4).select();
        // The tab click starts the screen directly while the site has no cycle; if nothing starts
        // within 2 s, the picker button is clicked instead and given another 2 s.
        Intent intent = started(site, BillingCycleActivity.class, 2000);
        if (intent == null) {
            dashboard.getPickerButton().performClick();
            intent = started(site, BillingCycleActivity.class, 2000);
        }
        assertNotNull("billing cycle screen not started", intent);
        return intent;
    }

    /**
     * Walks the nested field overview body down to the billing period; the tests treat null as no
     * saved period.
     */
    private static BillingPeriodFieldOverview savedBillingPeriod() throws Exception {
        return MainApiClient.getInstance().getSiteJsonDataService().getFieldOverview(SITE).execute().body()
                .getFieldOverviewData().getFieldOverviewData().getBillingPeriod();
    }
}
