/*
 * Opens a seeded site's layout tab through LayoutPeriodsTest's helpers and checks both maps
 * against the server's layout data. The physical map is checked first. The spinner then switches
 * to the logical map, a double tap expands an inverter and loads its strings and modules, and a
 * single tap opens the info panel. Each step waits with waitFor, because the data arrives from
 * network calls after the views exist.
 */
package jobs.more;

import static jobs.more.LayoutPeriodsTest.find;
import static jobs.more.LayoutPeriodsTest.openLayoutTab;
import static jobs.more.LayoutPeriodsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.layout.items.InverterView;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;

import com.evnelio.layout.views.LogicalLayoutView;
import com.evnelio.layout.views.PhysicalLayoutView;
import com.evnelio.layout.views.SiteLayoutView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jobs.site.SiteSession;

/**
 * The "Layout" tab of a seed site with a layout (Berg Residence, 2001), opened as the site list
 * opens the site: the physical and logical maps are built from the server's physical.json and
 * logical.json, and expanding an inverter fetches its strings and modules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteLayoutTabTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the clock setting SiteSession.systemClock()
        // applies before the next test starts.
        SiteSession.systemClock();
    }

    /**
     * Gathers the text of every TextView that find returns under root, in the order returned, so a
     * label can be searched for anywhere in a panel.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView v : find(root, TextView.class)) {
            out.add(v.getText().toString());
        }
        return out;
    }

    @Test
    public void layoutTabShowsBothMapsAnInverterExpandsAndATapShowsItsInfo() throws Exception {
        SiteLayoutView layoutView = openLayoutTab("Berg Residence");

        // The tab opens on the physical map: one roof group per string, beside its inverter.
        PhysicalLayoutView physical = (PhysicalLayoutView) layoutView.findViewById(core.ViewIds.physicalLayoutView);
        // Waits until at least two groups exist, then asserts exactly two, so an extra group still
        // fails.
        waitFor(() -> find(physical, PanelGroupLayout.class).size() >= 2);
        assertEquals(2, find(physical, PanelGroupLayout.class).size());

        // Pick "logical" in the layout spinner, as the user does.
        Spinner layoutSpinner = (Spinner) layoutView.findViewById(core.ViewIds.layoutSpinner);
        // Index 1 of the spinner is the logical map. The map fills in asynchronously, hence the
        // wait that follows.
        layoutSpinner.setSelection(1);
        LogicalLayoutView logical = (LogicalLayoutView) layoutView.findViewById(core.ViewIds.logicalLayoutView);
        waitFor(() -> find(logical, InverterView.class).size() >= 2);
        // 9.8 kWp: the site's root node and one inverter, its strings not loaded yet.
        assertEquals(2, find(logical, InverterView.class).size());
        // No module views yet: strings and modules load only when an inverter is expanded.
        assertEquals(0, find(logical, ModuleView.class).size());

        InverterView inverter = null;
        // Keeps the last view whose inverter has children; that expandable view is the one to
        // double-tap. If none qualifies, the assertNotNull below fails.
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
        // Down and up 50 ms apart at the same point (10, 10) form a tap with no movement.
        inverter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        inverter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing 400 ms of looper time lets any delayed tap handling run before the panel is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View info = layoutView.findViewById(core.ViewIds.additionalInfoView);
        // The panel fills only after its data arrives, so the test waits for the model name before
        // checking the inverter's serial line.
        waitFor(() -> texts(info).contains("Evnelio SE10K Home"));
        assertTrue(texts(info).contains("Inverter 1 (7E1821-0631B02C4-44)"));
    }
}
