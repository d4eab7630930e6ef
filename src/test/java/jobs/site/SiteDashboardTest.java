/*
 * Exercises the dashboard of site 2001 end to end against StandInServer, using the SiteSession
 * helpers to log in, open a site and read its views. Most tests fetch the same figures directly
 * through MainApiClient or ServicesApiClient and format them as the card does. They then wait
 * until the dashboard shows those figures, so expected values follow the server's seed instead of
 * being fixed here. The power-flow test moves StandInServer's clock to get new figures and
 * advances Robolectric's main looper to trigger polls. Error paths cover a forbidden site, an
 * unreachable server and a limited account.
 */
package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.monitor.MonitorApplication;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.CurrentPowerFlow;
import com.evnelio.common.models.EnvironmentBenefits_GasEmissionSaved;
import com.evnelio.common.models.WeatherData;
import com.evnelio.monitor.ui.ComparativeChartActivity;
import com.evnelio.monitor.ui.ImagePreviewActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteDetailFragment;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.text.SimpleDateFormat;

import server.StandInServer;

/** The site dashboard: Berg Residence (2001) of anna.berg, opened as the site list opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteDashboardTest {

    /**
     * Site id used for the direct API calls below. It must be the id of the site the tests open by
     * name.
     */
    private static final long SITE = 2001;

    @After
    public void tearDown() {
        systemClock();
    }

    /** Tabs from v3/sites (layout URL) and allowed devices; toolbar and dashboard from the site. */
    @Test
    public void openingASiteFillsItsTabsAndDashboard() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        // The tab count reaches 3 only once the site's tabs are filled. The title and header are
        // read after that.
        waitUntil("dashboard, smart home and layout tabs", () -> activity.getTabLayout().getTabCount() == 3, 10000);

        assertEquals("Berg Residence", activity.getSupportActionBar().getTitle().toString());
        SiteDetailFragment dashboard = dashboard(activity);
        // The header is the first child of the widgets wrapper. Its texts must include 9.8 and a
        // line starting with the site's street address.
        List<String> header = texts(((ViewGroup) dashboard.getView().findViewById(R.id.widgets_wrapper)).getChildAt(0));
        assertTrue(header.toString(), header.contains("9.8") && header.stream().anyMatch(t -> t.startsWith("Lindenstrasse 12")));
    }

    /**
     * The flow card (Berg Residence: PV, meter and battery) shows the services API's powers and
     * polls them at the answer's updateRefreshRate (3 s), also from the first answer, which a flow
     * with storage draws only after its storage call; a resume right after a poll (whose reload
     * comes within 500 ms of it and is dropped) keeps the polling going.
     */
    @Test
    public void powerFlowShowsAndFollowsTheServicesApi() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        // Today at 11:00 UTC, fixed on the server's clock so that PV is not zero, as checked
        // below.
        Instant noon = LocalDate.now(ZoneOffset.UTC).atTime(11, 0).toInstant(ZoneOffset.UTC);
        StandInServer.setClock(Clock.fixed(noon, ZoneOffset.UTC));
        // The controller is kept so the activity can go through a pause and resume later in the
        // test.
        ActivityController<SiteDetailActivity> controller = openSiteController(site("Berg Residence"));
        SiteDetailActivity activity = controller.get();
        String[] expected = flow();
        waitUntil("power flow " + String.join(" / ", expected) + ", shown " + Arrays.toString(shownFlow(activity)),
                () -> Arrays.equals(expected, shownFlow(activity)), 15000);
        // A PV text starting with "0 " would mean no production; this hour must give some.
        assertTrue("PV at noon", !expected[0].startsWith("0 "));

        // Three hours later the server's figures differ, so the card changing shows that a poll
        // happened.
        String[] later = pollAt(activity, noon.plusSeconds(3 * 3600));
        assertTrue(!Arrays.equals(later, expected));
        // A full pause, stop, restart and resume cycle. The next poll must still update the card.
        controller.pause().stop().restart().resume();
        String[] last = pollAt(activity, noon.plusSeconds(4 * 3600));
        assertTrue(!Arrays.equals(last, later));
    }

    /** Moves the stand-in's clock, lets one refresh period (3 s) pass and waits for the card to show the new figures. */
    private static String[] pollAt(SiteDetailActivity activity, Instant time) throws Exception {
        // The clock is moved before the expected figures are fetched, so they come from the new
        // time.
        StandInServer.setClock(Clock.fixed(time, ZoneOffset.UTC));
        String[] now = flow();
        waitFor(() -> null, 600); // the view drops a load within 500 ms (real time) of the last one
        // Advancing the main looper by 4 s, more than the 3 s refresh period, lets a scheduled
        // poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil("polled power flow " + String.join(" / ", now) + ", shown " + Arrays.toString(shownFlow(activity)),
                () -> Arrays.equals(now, shownFlow(activity)), 15000);
        return now;
    }

    /** PV and load power the flow card shows. */
    private static String[] shownFlow(SiteDetailActivity activity) {
        TextView pv = dashboard(activity).getView().findViewById(R.id.pv_power);
        TextView load = dashboard(activity).getView().findViewById(R.id.load_power);
        // Null until the card is inflated, which makes the waits' equality check false instead of
        // throwing.
        return pv == null || load == null ? null : new String[]{pv.getText().toString(), load.getText().toString()};
    }

    /** PV and load power of Berg Residence as the services API answers them, formatted as the card does. */
    private static String[] flow() throws Exception {
        // execute() calls the services API synchronously on the test thread for the same answer
        // the card receives.
        CurrentPowerFlow f = ServicesApiClient.getInstance().getPowerFlowService().getPowerFlow(SITE).execute().body();
        // US locale with at most two fraction digits, so 3.456 becomes "3.46" and 2.0 becomes "2".
        // A space and the answer's unit follow.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        return new String[]{nf.format(f.getPvElement().getCurrentPower()) + " " + f.getUnit(),
                nf.format(f.getLoadElement().getCurrentPower()) + " " + f.getUnit()};
    }

    /** The header shows the live weather and the site; its image opens the preview. */
    @Test
    public void headerShowsLiveWeatherAndOpensTheSiteImage() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        WeatherData weather = MainApiClient.getInstance().getWeatherService().getLiveWeather(SITE).execute().body();
        TextView temp = dashboard(activity).getView().findViewById(R.id.detail_weather_temp);
        // The header shows the temperature rounded to a whole number; for example, 21.6 gives
        // "22".
        String expected = String.valueOf(Math.round(weather.getCurrentTemperature()));
        waitUntil("temperature " + expected + ", shown " + temp.getText(), () -> expected.equals(temp.getText().toString()), 10000);

        dashboard(activity).getView().findViewById(R.id.details_site_image).performClick();
        assertNotNull("image preview not started", started(activity, ImagePreviewActivity.class, 0));
    }

    /** The benefits card shows the CO2 saved that envBenefits.json answers. */
    @Test
    public void benefitsCardShowsTheServersCo2Saved() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        EnvironmentBenefits_GasEmissionSaved co2 = MainApiClient.getInstance().getSiteJsonDataService()
                .getEnvironmentBenefits(SITE).execute().body().getEnvBenefits().getGasEmissionSaved();
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        // Same formatting as the flow card: at most two fraction digits in the US locale, then a
        // space and the units.
        String expected = nf.format(co2.getCo2()) + " " + co2.getUnits();
        waitUntil("CO2 " + expected, () -> texts(activity, R.id.environment_benefits_view).contains(expected), 10000);
    }

    /** The comparative card shows the site's years and a tap opens the full comparative chart. */
    @Test
    public void comparativeCardShowsYearsAndOpensTheFullChart() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        List<String> years = new ArrayList<>();
        MainApiClient.getInstance().getSiteJsonDataService().getComparativeChartData(SITE).execute().body()
                .getAsJsonObject("energyCompare").getAsJsonObject("year").getAsJsonArray("xAxis").forEach(y -> years.add(y.getAsString()));
        // Throws if the axis has fewer than five years. The first year must be absent from the
        // card, which holds only when there are more than five.
        List<String> lastFive = years.subList(years.size() - 5, years.size());
        waitUntil("the last five years " + lastFive, () -> texts(activity, R.id.comparative_chart_view).containsAll(lastFive), 10000);
        assertTrue(texts(activity, R.id.comparative_chart_view).toString(), !texts(activity, R.id.comparative_chart_view).contains(years.get(0)));

        View comparison = activity.findViewById(R.id.comparative_chart_view);
        // The tap goes to the chart inside the card, not to the card itself.
        View chart = shownChart(comparison);
        assertNotNull(chart);
        chart.performClick();
        Intent full = started(activity, ComparativeChartActivity.class, 0);
        assertNotNull("comparative chart screen not started", full);
        // Built from the started intent so the full screen loads the same site's data.
        ComparativeChartActivity screen = Robolectric.buildActivity(ComparativeChartActivity.class, full).setup().get();
        waitUntil("full comparative chart with " + lastFive, () -> texts(screen.getWindow().getDecorView()).containsAll(lastFive), 10000);
    }

    /** Switching the dashboard chart from day to week loads the week's data. */
    @Test
    public void switchingDayToWeekChangesTheChart() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(activity);
        // Waits for the day total first so the week total can be compared with it.
        waitUntil("day chart", () -> production(dashboard) != null, 10000);
        String day = production(dashboard);
        String dayLabel = dashboard.getDateLabel().getText().toString();

        dashboard.getTabLayout().getTabAt(1).select();
        waitUntil("week chart", () -> production(dashboard) != null && !production(dashboard).equals(day), 10000);
        String week = production(dashboard);
        // A week's label is a range containing " - ", unlike the day's single date.
        assertTrue(dashboard.getDateLabel().getText() + " after " + dayLabel, dashboard.getDateLabel().getText().toString().contains(" - "));
        // kwh turns both shown totals into numbers so their sizes can be compared.
        assertTrue(week + " > " + day, kwh(week) > kwh(day));
    }

    /** The previous-period arrow steps the day chart back to yesterday, with yesterday's data. */
    @Test
    public void previousArrowShowsYesterday() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailActivity activity = openSite(site("Berg Residence"));
        SiteDetailFragment dashboard = dashboard(activity);
        waitUntil("day chart", () -> production(dashboard) != null, 10000);
        String today = production(dashboard);
        // Month/day/year with leading zeros in the US locale, which must match the day chart's
        // label for today.
        SimpleDateFormat label = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        assertEquals(label.format(new Date()), dashboard.getDateLabel().getText().toString());

        dashboard.getPrevButton().performClick();
        // Yesterday is now minus 86,400,000 ms (24 h), formatted the same way.
        String yesterday = label.format(new Date(System.currentTimeMillis() - 86400000L));
        waitUntil("yesterday's chart, shown " + dashboard.getDateLabel().getText(), () -> yesterday.equals(dashboard.getDateLabel().getText().toString())
                && production(dashboard) != null && !production(dashboard).equals(today), 10000);
    }

    /** Error path: a site the user may not see (403) shows the permission message and none of its data. */
    @Test
    public void siteWithoutAccessShowsThePermissionMessageAndNoData() throws Exception {
        // The forbidden site is fetched while logged in as its owner. The session is then ended so
        // the second login opens it as a user without access.
        logIn("tom.riley@example.com", "Riley#77");
        SolarField tomsSite = site("Riley Home");
        MonitorApplication.getInstance().logout2(MonitorApplication.getInstance());
        logIn(ANNA, ANNA_PASSWORD);
        // Opened without waiting, since this site never loads its dashboard.
        SiteDetailActivity activity = openSiteWithoutWaiting(tomsSite);
        String message = TranslationManager.getInstance().translate("API_LoadControl_No_Permission_To_View");
        waitUntil("permission message", () -> message.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // An extra second so a late dashboard would have been attached before the null check.
        waitFor(() -> null, 1000);
        assertEquals(null, dashboard(activity));
    }

    /** Error path: a site whose load fails (the server can't be reached) says so in its toast, in words. */
    @Test
    public void siteWhoseLoadFailsSaysSoInAToast() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SolarField field = site("Berg Residence");
        // Stopping the server makes the site load fail. The finally block restarts it so later
        // tests have a server.
        StandInServer.stop();
        try {
            openSiteWithoutWaiting(field);
            waitUntil("failure toast", () -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.start();
        }
    }

    /**
     * A limited account's site list shows the limitation card (registrationState.json), and its one site
     * is listed but not opened (as a one-site account's would be).
     */
    @Test
    public void limitedAccountSeesTheLimitationCard() throws Exception {
        // Here logIn returns the site-list intent, and the test builds the list from it itself.
        Intent siteList = logIn("lena.vogt@example.com", "Vogt!2025");
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, siteList).setup().get();
        String message = TranslationManager.getInstance().translate("API_LMS_Limited_Account_Message");
        waitUntil("limited-account message", () -> texts(list.findViewById(R.id.limitation_view)).contains(message), 10000);
        waitUntil("the site listed", () -> texts(list.getWindow().getDecorView()).contains("Berg Barn Roof"), 10000);
        // A one-second pause gives a delayed automatic opening time to happen, so the null check
        // below means something.
        waitFor(() -> null, 1000);
        assertEquals(null, started(list, SiteDetailActivity.class, 0));
    }
}
