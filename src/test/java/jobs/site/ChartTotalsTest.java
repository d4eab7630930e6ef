/*
 * Checks the site dashboard's period totals against its own chart data, and what a site without
 * measurements shows. Both tests log in and open a site through the SiteSession helpers. For the
 * month and year tabs, productionBarsWh sums the chart's solarProduction data set and kwh parses
 * the shown total, and the two are compared. The chart is reached through the fragment's
 * presenter. The empty-data test first clears DashboardChartsCache, a static cache shared across
 * tests.
 */
package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.dashboard.charts3.DashboardChartsCache;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteDetailFragment;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** Period totals that match the seed, and the empty state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTotalsTest {

    @After
    public void tearDown() {
        systemClock();
    }

    /** On the month and year tabs the production total shown equals the sum of the chart's production bars (Wh). */
    @Test
    public void monthAndYearTotalsMatchTheirBars() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailFragment dashboard = dashboard(openSite(site("Berg Residence")));
        waitUntil("day chart", () -> production(dashboard) != null, 10000);
        // The date label is captured before each tab switch and must differ afterwards, so the
        // total read belongs to the new tab and not the one before.
        for (int tab : new int[]{2, 3}) {
            String before = dashboard.getDateLabel().getText().toString();
            dashboard.getTabLayout().getTabAt(tab).select();
            waitUntil("tab " + tab + " chart", () -> !before.equals(dashboard.getDateLabel().getText().toString())
                    && production(dashboard) != null && productionBarsWh(dashboard) != null, 10000);
            // Bars are in Wh and are divided by 1000. For example, bars summing 123,456 Wh give
            // 123.456 kWh, and a shown total of 123.46 kWh is within 0.0151.
            double bars = productionBarsWh(dashboard) / 1000;
            String shown = production(dashboard);
            // A total shown in MWh keeps fewer kWh digits, so it gets about 5 kWh of slack.
            // Otherwise the gap may be at most 0.0151 kWh, and bars > 0 keeps an all-zero chart
            // from passing.
            double tolerance = shown.endsWith("MWh") ? 5.01 : 0.0151;
            assertTrue("tab " + tab + ": shown " + shown + ", bars " + bars + " kWh", bars > 0 && Math.abs(kwh(shown) - bars) <= tolerance);
        }
    }

    /** A site without measurements (Lakeside Cabin): its chart gets no data, so it shows the app's no-data text, and no total. */
    @Test
    public void periodWithoutDataShowsTheEmptyChart() throws Exception {
        DashboardChartsCache.getInstance().clearAll(); // static: may hold another test's site
        logIn(ANNA, ANNA_PASSWORD);
        SiteDetailFragment dashboard = dashboard(openSite(site("Lakeside Cabin")));
        // Cached charts appearing for the current pager position and index 0 show the server has
        // answered, even when the answer holds no data.
        waitUntil("the day's answer", () -> DashboardChartsCache.getInstance().getCharts(dashboard.getSitePresenter().getPagerPosition(), 0) != null, 10000);
        // An extra half second lets the chart be built from that answer before it is inspected.
        waitFor(() -> null, 500);
        Chart<?> chart = shownChart(dashboard.getSitePresenter().getCurrentGraph().getView());
        assertNotNull("no chart shown: " + texts(dashboard.getView()), chart);
        assertTrue("chart has data", chart.isEmpty());
        // The no-data text is read by reflection from the chart's private mNoDataText field.
        Field noData = Chart.class.getDeclaredField("mNoDataText");
        noData.setAccessible(true);
        assertEquals(TranslationManager.getInstance().translate("API_Charts_No_Data"), noData.get(chart));
        // With no data there is no total, so production returns null.
        assertEquals(null, production(dashboard));
    }

    /** Sum of the shown chart's production bars, or null before the chart has them. */
    private static Double productionBarsWh(SiteDetailFragment dashboard) {
        if (dashboard.getSitePresenter().getCurrentGraph() == null || dashboard.getSitePresenter().getCurrentGraph().getView() == null) {
            return null;
        }
        Chart<?> chart = shownChart(dashboard.getSitePresenter().getCurrentGraph().getView());
        if (chart == null || chart.getData() == null) {
            return null;
        }
        // Only the set labelled solarProduction is summed and any other set is ignored. A chart
        // without that set gives null.
        for (Object set : chart.getData().getDataSets()) {
            IDataSet<?> s = (IDataSet<?>) set;
            if ("solarProduction".equals(s.getLabel())) {
                double sum = 0;
                for (int i = 0; i < s.getEntryCount(); i++) {
                    sum += ((Entry) s.getEntryForIndex(i)).getY();
                }
                return sum;
            }
        }
        return null;
    }
}
