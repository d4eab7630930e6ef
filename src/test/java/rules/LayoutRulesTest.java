/*
 * Builds LayoutBuilder models from logical-tree JSON read by Gson, runs update(), and checks the
 * grouping of meters, inverters, strings and modules both on the model and in the LayoutManager
 * singleton, which update() fills with sections by id. It also checks that updateFrom merges a
 * second model into the first, that ListGroupBuilder draws modules in their ComponentEnergy colour
 * (read back from a bitmap), and that LayoutManager bounds how many Selectable groups stay
 * expanded. The registry is process-wide, so clearRegistry resets it before every test.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import app.layout.LayoutBuilder;
import app.layout.LogicalGroup;
import app.layout.LogicalGroupComponent;
import app.layout.PhysicalInverter;
import app.layout.PhysicalModule;
import app.layout.builder.LayoutManager;
import app.layout.builder.ListGroupBuilder;
import app.layout.builder.Selectable;
import app.layout.items.PanelGroupLayout;

import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.LogicalLayoutResponse;
import com.evnelio.layout.views.LogicalLayoutView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The layout builder's rules the Layout tab rests on: how the logical tree is grouped
 * (meters, inverters, strings, modules), how a fetched inverter is merged into the shown model,
 * how modules are coloured by their energy, and how many groups stay expanded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutRulesTest {

    /**
     * The default Gson reads the single-quoted names and strings used in the JSON below.
     */
    private static final Gson GSON = new Gson();

    /** Inverter 1 with strings 12 (modules 121, 122; sent first) and 11 (module 111). */
    private static final String INVERTER_1 = "{'data':{'id':1,'type':'INVERTER','relativeOrder':1},'numberOfChilds':2,'children':["
            + "{'data':{'id':12,'type':'STRING','relativeOrder':2},'children':[{'data':{'id':121,'type':'OPTIMIZER','componentEnergy':{'color':'#FF0000'}}},"
            + "{'data':{'id':122,'type':'OPTIMIZER','componentEnergy':{'color':'#0000FF'}}}]},"
            + "{'data':{'id':11,'type':'STRING','relativeOrder':1},'children':[{'data':{'id':111,'type':'OPTIMIZER'}}]}]}";

    /**
     * Wraps the given nodes as children of a logicalTree root, the shape LogicalLayoutResponse is
     * read from.
     */
    private static LogicalLayoutResponse response(String rootChildren) {
        return GSON.fromJson("{'logicalTree':{'children':[" + rootChildren + "]}}", LogicalLayoutResponse.class);
    }

    /**
     * Maps each item to its id by its runtime class; anything that is neither inverter nor module
     * is cast to LogicalGroup, so other types would throw ClassCastException.
     */
    private static List<Long> ids(Iterable<?> items) {
        List<Long> out = new ArrayList<>();
        for (Object o : items) {
            out.add(o instanceof PhysicalInverter ? ((PhysicalInverter) o).getId()
                    : o instanceof PhysicalModule ? ((PhysicalModule) o).getId() : ((LogicalGroup) o).getId());
        }
        return out;
    }

    @Before
    public void clearRegistry() {
        LayoutManager.getInstance().reset();
    }

    @Test
    public void theTreeGroupsModulesInStringsInInvertersInMeters() {
        // Three root nodes: a meter holding inverter 1, an untyped node holding inverter 2, and a
        // node without data holding inverter 3.
        LayoutBuilder model = new LayoutBuilder(response(
                "{'data':{'id':10,'type':'METER'},'children':[" + INVERTER_1 + "]},"
                        // an untyped node is a container: its inverter counts; its child ids outnumber numberOfChilds
                        + "{'data':{'id':20},'children':[{'data':{'id':2,'type':'INVERTER'},'numberOfChilds':1,'childIds':[21,22,23]}]},"
                        // a node without data is skipped with its subtree
                        + "{'children':[{'data':{'id':3,'type':'INVERTER'}}]}"));
        model.update();

        // Inverters 1 and 2 are found; 3 is lost with its data-less parent.
        assertEquals(Arrays.asList(1L, 2L), ids(model.getInverters()));
        // Only inverter 1 hangs under the meter; inverter 2's container is not a meter.
        assertEquals(Arrays.asList(1L), ids(model.getMeters().iterator().next().getInverters()));
        LogicalGroupComponent inverter = LayoutManager.getInstance().getSection(1);
        // String 11 has relativeOrder 1 and string 12 has 2, so 11 comes first although the JSON
        // sends 12 first.
        assertEquals(Arrays.asList(11L, 12L), ids(inverter.getChildren())); // by relative order
        // After sorting, index 1 is string 12; its modules keep the JSON order.
        assertEquals(Arrays.asList(121L, 122L), ids(inverter.getChildren().get(1).getModules()));
        // Three childIds against numberOfChilds 1: the count follows the ids.
        assertEquals(3, LayoutManager.getInstance().getSection(2).getNumChildren());
    }

    @Test
    public void aFetchedInverterIsMergedIntoTheShownModelOnce() {
        // The shown model starts with the inverter and a child count but no children, as before
        // its strings are fetched.
        LayoutBuilder model = new LayoutBuilder(response("{'data':{'id':1,'type':'INVERTER'},'numberOfChilds':2}"));
        model.update();
        LogicalGroupComponent shown = model.getInverters().iterator().next().getComponent();

        // Double-tap on the inverter: its strings come with logical.json?reporters=1, and a later
        // group expand fetches it again.
        model.updateFrom(new LayoutBuilder(response(INVERTER_1)));
        // A second merge of the same data must add no duplicate inverter, string or module.
        model.updateFrom(new LayoutBuilder(response(INVERTER_1)));

        assertEquals(1, model.getInverterCount());
        // The merge fills the existing component instead of replacing it, so references taken
        // before the merge see the strings.
        assertSame(shown, model.getInverters().iterator().next().getComponent());
        assertEquals(Arrays.asList(11L, 12L), ids(shown.getChildren()));
        // The inverter's modules in string order: 111 from string 11, then 121 and 122 from string
        // 12.
        assertEquals(Arrays.asList(111L, 121L, 122L), ids(shown.getModules()));
    }

    @Test
    public void modulesAreDrawnInTheirEnergysColourAndFollowANewPeriod() {
        new LayoutBuilder(response(INVERTER_1)).update();
        // Index 1 after the relative-order sort is string 12, with modules 121 (red) and 122
        // (blue).
        LogicalGroup string = LayoutManager.getInstance().getSection(1).getChildren().get(1);
        // A set-up Activity gives the views a real context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogicalLayoutView map = new LogicalLayoutView(activity, null);
        // Building the group attaches its PanelGroupLayout to the string, read on the next line.
        new ListGroupBuilder(activity, 0, 0, map, string, 2, 0, 0, 0, true).build();
        PanelGroupLayout panel = string.getPanelLayout();

        assertEquals(Arrays.asList(Color.RED, Color.BLUE), colours(panel));
        // A new period's energies are set on the registered components (SiteLayoutView.applyEnergyMap).
        LayoutManager.getInstance().getComponent(121L).setComponentEnergy(GSON.fromJson("{'color':'#00FF00'}", ComponentEnergy.class));
        // The same panel redrawn shows green, so drawing reads the registered component's current
        // energy rather than a colour fixed at build time.
        assertEquals(Arrays.asList(Color.GREEN, Color.BLUE), colours(panel));
    }

    /** The fill of the two modules of a drawn one-column group (90 x 60 each, 10 apart), near their top edge. */
    private static List<Integer> colours(PanelGroupLayout panel) {
        // Exact specs of 90 by 130: two 60-high modules with a 10 gap. Measure and layout must run
        // before draw, or the children have no size.
        panel.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(130, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 90, 130);
        Bitmap bitmap = Bitmap.createBitmap(90, 130, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(bitmap));
        // y 5 lies in the first module (0 to 60) and y 75 in the second (70 to 130); x 20 is
        // inside both.
        return Arrays.asList(bitmap.getPixel(20, 5), bitmap.getPixel(20, 75));
    }

    @Test
    public void atMostSixGroupsStayExpandedTheOldestCollapsesFirst() {
        // Records expand and collapse calls in the order LayoutManager makes them.
        List<String> log = new ArrayList<>();
        List<Selectable> groups = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            String name = "g" + i;
            groups.add(new Selectable() {
                public void expand() {
                    log.add("+" + name);
                }

                public void collapse() {
                    log.add("-" + name);
                }
            });
        }
        for (int i = 0; i < 6; i++) {
            LayoutManager.getInstance().addItem(groups.get(i));
        }
        // The first six adds only fill the limit, so their log is dropped and only the overflow is
        // checked.
        log.clear();
        LayoutManager.getInstance().addItem(groups.get(6));
        LayoutManager.getInstance().addItem(groups.get(7));
        // Each add past six collapses the oldest group before expanding the new one: g1 goes for
        // g7, then g2 for g8.
        assertEquals(Arrays.asList("-g1", "+g7", "-g2", "+g8"), log);
    }
}
