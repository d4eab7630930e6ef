package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import app.layout.items.InverterView;
import app.layout.items.PanelGroupLayout;
import app.webview.SiteLayoutFragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.InstallationType;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.LayoutEnergyRequest;
import com.evnelio.common.models.response.Zone;
import com.evnelio.layout.views.LogicalLayoutView;
import com.evnelio.layout.views.PhysicalLayoutView;
import com.evnelio.layout.views.SiteLayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AppServerSettings;

/**
 * J23, issue 8: the Layout tab's period picker (Week shows the week's sums) and zone picker
 * (a zone's layout is loaded and drawn), on the seed site with a layout (Berg Residence, 2001).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutPeriodsTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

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

    /** Logs in as anna on the login screen and returns her site 2001. */
    static SolarField logInAndGetSite(Application app) throws Exception {
        AppServerSettings.pointAppAtStandIn(app);
        HomeScreenWidgetsTest.logInAsAnna(app);
        for (SolarField f : MainApiClient.getInstance().getSiteDataService().getSiteList(50, 0, null, "name", "ASC").execute().body().getSolarFields()) {
            if (f.getSiteId() == 2001L) {
                return f;
            }
        }
        throw new AssertionError("no site 2001");
    }

    /** The tab's fragment with the arguments SiteDetailActivity.setupLayoutFragment gives it. */
    static SiteLayoutView openLayoutTab(SolarField site, Zone[] zones) throws Exception {
        Bundle args = new Bundle();
        args.putString("com.evnelio.monitor.ui.webviewactivity.PARAM_URL", site.getLayoutUrl());
        args.putParcelable("solar_field", site);
        args.putBoolean("ARG_IS_LOW_COST", site.isLowCost());
        args.putBoolean("ARG_IS_SMI", InstallationType.SMI.toString().equals(site.getInstallationType()));
        args.putParcelableArray("ARG_ZONES", zones);
        args.putParcelable("ARG_IMAGE_SITE", null);
        SiteLayoutFragment fragment = new SiteLayoutFragment();
        fragment.setArguments(args);
        fragment.setVisibleToUser(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> !find(decor, SiteLayoutView.class).isEmpty());
        return find(decor, SiteLayoutView.class).get(0);
    }

    @Test
    public void pickingWeekShowsTheWeeksSums() throws Exception {
        SolarField site = logInAndGetSite(RuntimeEnvironment.getApplication());
        SiteLayoutView layoutView = openLayoutTab(site, null);
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 2);
        ((Spinner) layoutView.findViewById(core.ViewIds.layoutSpinner)).setSelection(1);
        LogicalLayoutView logical = (LogicalLayoutView) layoutView.findViewById(core.ViewIds.logicalLayoutView);
        waitFor(() -> find(logical, InverterView.class).size() >= 2);

        InverterView inverter = null;
        InverterView root = null;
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
        String dayFigure = dayEnergy.getEnergy() + " " + dayEnergy.getUnits();
        String rootDay = root.getInverter().getComponentEnergy().getEnergy() + " " + root.getInverter().getComponentEnergy().getUnits();

        // Pick "Week" (position 1) in the period picker, as the user does.
        ((Spinner) layoutView.findViewById(core.ViewIds.periodSpinner)).setSelection(1);
        InverterView inv = inverter;
        waitFor(() -> !dayFigure.equals(inv.getInverter().getComponentEnergy().getEnergy() + " " + inv.getInverter().getComponentEnergy().getUnits()));

        long id = inverter.getInverter().getId();
        Map<Long, ComponentEnergy> week = MainApiClient.getInstance().getLayoutJsonService()
                .getEnergy(String.valueOf(site.getSiteId()), "WEEK", new LayoutEnergyRequest(new ArrayList<>(Collections.singletonList(id))))
                .execute().body();
        ComponentEnergy shown = inverter.getInverter().getComponentEnergy();
        assertEquals(week.get(id).getUnits(), shown.getUnits());
        assertEquals(week.get(id).getEnergy(), shown.getEnergy(), 0.001f);
        // The root node's total follows: the site has one inverter.
        ComponentEnergy rootShown = root.getInverter().getComponentEnergy();
        assertNotEquals(rootDay, rootShown.getEnergy() + " " + rootShown.getUnits());
        assertEquals(week.get(id).getUnits(), rootShown.getUnits());
        assertEquals(week.get(id).getEnergy(), rootShown.getEnergy(), 0.01f);
    }

    @Test
    public void pickingAZoneLoadsAndDrawsItsLayout() throws Exception {
        SolarField site = logInAndGetSite(RuntimeEnvironment.getApplication());
        // The zones SiteDetailActivity passes come from the site's field overview.
        Zone[] zones = MainApiClient.getInstance().getSiteJsonDataService().getFieldOverview(site.getSiteId())
                .execute().body().getSitesZonesArray();
        assertEquals(1, zones.length);
        SiteLayoutView layoutView = openLayoutTab(site, zones);
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        Spinner zoneSpinner = (Spinner) layoutView.findViewById(core.ViewIds.zoneSpinner);
        waitFor(() -> zoneSpinner.getAdapter() != null && zoneSpinner.getAdapter().getCount() == 2);
        // With zones, the tab waits on the site map for a zone to be picked.
        assertEquals(0, find(physical, PanelGroupLayout.class).size());

        zoneSpinner.setSelection(1);
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 2);
        assertEquals(2, find(physical, PanelGroupLayout.class).size());
    }
}
