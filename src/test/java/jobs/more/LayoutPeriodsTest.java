/*
 * Tests the site Layout tab's period and zone pickers through SiteSession, which logs in, opens a
 * site's SiteDetailActivity and returns its SiteLayoutFragment. find walks the view tree for shown
 * views of a type, and waitFor polls a condition with main-looper idles. Each step therefore waits
 * until panel groups, inverter nodes, spinner entries or images are drawn. The period test
 * compares the figures shown after picking Week with what the layout service returns for the same
 * inverter. The zone test waits for the site map before picking a zone and counting roof groups.
 * tearDown calls SiteSession.systemClock after every test.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import app.layout.items.InverterView;
import app.layout.items.PanelGroupLayout;
import app.webview.SiteLayoutFragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.LayoutEnergyRequest;
import com.evnelio.layout.views.LogicalLayoutView;
import com.evnelio.layout.views.PhysicalLayoutView;
import com.evnelio.layout.views.SiteLayoutView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jobs.site.SiteSession;

/**
 * The Layout tab's period picker (Week shows the week's sums), on the seed site with a
 * layout (Berg Residence, 2001), and zone picker (a zone's layout is loaded and drawn), on the zoned
 * seed site (Berg Barn Roof), each opened as the site list opens a site.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutPeriodsTest {

    /**
     * Unlike HomeScreenWidgetsTest.waitFor this one asserts. After up to 200 tries of idle plus a
     * 50 ms sleep, it idles once more and the condition must then hold, so a timeout fails the
     * test here.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Adds every view of the type that isShown (it and all its ancestors visible) to out,
     * depth-first. Children of a non-matching group are still walked.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root) && root.isShown()) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        return find(root, type, new ArrayList<>());
    }

    /** Logs in as anna and opens the site's Layout tab through SiteDetailActivity, as the site list does; returns its layout view. */
    static SiteLayoutView openLayoutTab(String siteName) throws Exception {
        SiteSession.logIn(SiteSession.ANNA, SiteSession.ANNA_PASSWORD);
        SiteLayoutFragment tab = SiteSession.tab(SiteSession.openSite(SiteSession.site(siteName)), SiteLayoutFragment.class);
        // The layout view appears only after the tab has loaded, so the search waits before taking
        // the first match.
        waitFor(() -> !find(tab.getView(), SiteLayoutView.class).isEmpty());
        return find(tab.getView(), SiteLayoutView.class).get(0);
    }

    @After
    public void tearDown() {
        SiteSession.systemClock();
    }

    @Test
    public void pickingWeekShowsTheWeeksSums() throws Exception {
        SiteLayoutView layoutView = openLayoutTab("Berg Residence");
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        // Two or more panel groups show the physical layout has been drawn before the view is
        // switched.
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 2);
        ((Spinner) layoutView.findViewById(core.ViewIds.layoutSpinner)).setSelection(1);
        // After position 1 of the layout spinner is selected, the test waits for inverter nodes in
        // the logical view.
        LogicalLayoutView logical = (LogicalLayoutView) layoutView.findViewById(core.ViewIds.logicalLayoutView);
        waitFor(() -> find(logical, InverterView.class).size() >= 2);

        InverterView inverter = null;
        InverterView root = null;
        // A node whose inverter has children counts as the inverter, and any other node as the
        // root; if several qualify, the last one seen wins.
        for (InverterView v : find(logical, InverterView.class)) {
            if (v.getInverter() != null && v.getInverter().getNumChildren() > 0) {
                inverter = v;
            } else {
                root = v;
            }
        }
        assertNotNull(inverter);
        assertNotNull(root);
        ComponentEnergy dayEnergy = inverter.getInverter().getComponentEnergy();
        // Energy and units are joined so that a change in either counts, e.g. "12.4 kWh" to "86.0
        // kWh".
        String dayFigure = dayEnergy.getEnergy() + " " + dayEnergy.getUnits();
        String rootDay = root.getInverter().getComponentEnergy().getEnergy() + " " + root.getInverter().getComponentEnergy().getUnits();

        // Pick "Week" (position 1) in the period picker, as the user does.
        ((Spinner) layoutView.findViewById(core.ViewIds.periodSpinner)).setSelection(1);
        // Copied into an effectively final local so the lambda can use it.
        InverterView inv = inverter;
        // Waits until the inverter's figure differs from its day figure, meaning the week data
        // have arrived.
        waitFor(() -> !dayFigure.equals(inv.getInverter().getComponentEnergy().getEnergy() + " " + inv.getInverter().getComponentEnergy().getUnits()));

        long id = inverter.getInverter().getId();
        // The same WEEK request for this inverter id is sent straight to the layout service; its
        // answer is the expected value.
        Map<Long, ComponentEnergy> week = MainApiClient.getInstance().getLayoutJsonService()
                .getEnergy("2001", "WEEK", new LayoutEnergyRequest(new ArrayList<>(Collections.singletonList(id))))
                .execute().body();
        ComponentEnergy shown = inverter.getInverter().getComponentEnergy();
        assertEquals(week.get(id).getUnits(), shown.getUnits());
        // Floats are compared with a 0.001 tolerance; the root below allows 0.01.
        assertEquals(week.get(id).getEnergy(), shown.getEnergy(), 0.001f);
        // The root node's total follows: the site has one inverter.
        ComponentEnergy rootShown = root.getInverter().getComponentEnergy();
        assertNotEquals(rootDay, rootShown.getEnergy() + " " + rootShown.getUnits());
        assertEquals(week.get(id).getUnits(), rootShown.getUnits());
        assertEquals(week.get(id).getEnergy(), rootShown.getEnergy(), 0.01f);
    }

    @Test
    public void pickingAZoneLoadsAndDrawsItsLayout() throws Exception {
        // Berg Barn Roof's field overview lists its zone, which SiteDetailActivity passes to the tab.
        SiteLayoutView layoutView = openLayoutTab("Berg Barn Roof");
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        Spinner zoneSpinner = (Spinner) layoutView.findViewById(core.ViewIds.zoneSpinner);
        // An adapter count of 2 shows the zone list has loaded; position 1 is picked below.
        waitFor(() -> zoneSpinner.getAdapter() != null && zoneSpinner.getAdapter().getCount() == 2);
        // With zones, the tab waits on the site map, the site's picture, for a zone to be picked.
        assertEquals(0, find(physical, PanelGroupLayout.class).size());
        ImageView siteMap = (ImageView) layoutView.findViewById(core.ViewIds.siteImage);
        // Picasso hands its decoded picture on after a delay of the host's clock, which runs when the main looper idles for a while.
        waitFor(() -> {
            // The timed idle advances the looper clock by 200 ms per try, so delayed posts come
            // due and run.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return siteMap.getDrawable() != null;
        });

        zoneSpinner.setSelection(1);
        // One roof group per string of the zone's physical.json: three inverters of two strings each.
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 6);
        // The wait stops at six or more groups, so this check rules out extra groups.
        assertEquals(6, find(physical, PanelGroupLayout.class).size());
    }
}
