package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.layout.items.InverterView;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;
import app.webview.SiteLayoutFragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.InstallationType;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.layout.views.LogicalLayoutView;
import com.evnelio.layout.views.PhysicalLayoutView;
import com.evnelio.layout.views.SiteLayoutView;

import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServerSettings;

/**
 * J23: the "Layout" tab of a seed site with a layout (Berg Residence, 2001): the physical and
 * logical maps are built from the server's physical.json and logical.json, and expanding an
 * inverter fetches its strings and modules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteLayoutTabTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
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

    private static <T extends View> List<T> find(View root, Class<T> type) {
        return find(root, type, new ArrayList<>());
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView v : find(root, TextView.class)) {
            out.add(v.getText().toString());
        }
        return out;
    }

    /** Logs in on the login screen, as the user does, until the site list is started. */
    private static void logInAsAnna(Application app) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText("anna.berg@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("Sunny#2024");
        login.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(login.isFinishing());
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void layoutTabShowsBothMapsAnInverterExpandsAndATapShowsItsInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerSettings.pointAppAtStandIn(app);
        logInAsAnna(app);
        SolarField site = null;
        for (SolarField f : MainApiClient.getInstance().getSiteDataService().getSiteList(50, 0, null, "name", "ASC").execute().body().getSolarFields()) {
            if (f.getSiteId() == 2001L) {
                site = f;
            }
        }
        assertNotNull(site);

        // SiteDetailActivity.onCreate can't run here (FirebaseCrashlytics needs firebase-sessions,
        // not on the class path): the tab's fragment gets the arguments setupLayoutFragment gives it.
        Bundle args = new Bundle();
        args.putString("com.evnelio.monitor.ui.webviewactivity.PARAM_URL", site.getLayoutUrl());
        args.putParcelable("solar_field", site);
        args.putBoolean("ARG_IS_LOW_COST", site.isLowCost());
        args.putBoolean("ARG_IS_SMI", InstallationType.SMI.toString().equals(site.getInstallationType()));
        args.putParcelableArray("ARG_ZONES", null);
        args.putParcelable("ARG_IMAGE_SITE", null);
        SiteLayoutFragment fragment = new SiteLayoutFragment();
        fragment.setArguments(args);
        fragment.setVisibleToUser(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> !find(decor, SiteLayoutView.class).isEmpty());
        SiteLayoutView layoutView = find(decor, SiteLayoutView.class).get(0);

        // The tab opens on the physical map: one roof group per string, beside its inverter.
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 2);
        assertEquals(2, find(physical, PanelGroupLayout.class).size());

        // Pick "logical" in the layout spinner, as the user does.
        Spinner layoutSpinner = (Spinner) layoutView.findViewById(core.ViewIds.layoutSpinner);
        layoutSpinner.setSelection(1);
        LogicalLayoutView logical = (LogicalLayoutView) layoutView.findViewById(core.ViewIds.logicalLayoutView);
        waitFor(() -> find(logical, InverterView.class).size() >= 2);
        // 9.8 kWp: the site's root node and one inverter, its strings not loaded yet.
        assertEquals(2, find(logical, InverterView.class).size());
        assertEquals(0, find(logical, ModuleView.class).size());

        InverterView inverter = null;
        for (InverterView v : find(logical, InverterView.class)) {
            if (v.getInverter() != null && v.getInverter().getNumChildren() > 0) {
                inverter = v;
            }
        }
        assertNotNull(inverter);
        inverter.triggerDoubleTap();
        waitFor(() -> find(logical, ModuleView.class).size() > 0);
        // Its two strings with their 25 modules (one per 400 Wp) came with the reporters call.
        assertEquals(2, inverter.getInverter().getChildren().size());
        assertEquals(25, find(logical, ModuleView.class).size());

        // A single tap on the inverter opens the info panel with its info.json measurements.
        long t = SystemClock.uptimeMillis();
        inverter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        inverter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View info = layoutView.findViewById(core.ViewIds.additionalInfoView);
        waitFor(() -> texts(info).contains("Evnelio SE10K Home"));
        assertTrue(texts(info).contains("Inverter 1 (7E1B02C4-5A)"));
    }
}
