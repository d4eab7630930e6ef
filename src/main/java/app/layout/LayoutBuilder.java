/*
 * Turns a logical layout response into lists of inverter groups and meters, registering each
 * component with the shared LayoutManager so later builds reuse the same objects. updateFrom walks
 * the root's children; walkTree sends METER nodes to addMeter and other typed nodes to
 * addInverter, and descends by itself only through untyped nodes. addMeter walks its own children
 * first, so their inverters are in inverterById before it attaches them to the meter. The response
 * getters read the wrapped response, which the no-argument constructor leaves as an empty one.
 */
package app.layout;

import android.util.Log;

import app.layout.builder.LayoutManager;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.LayoutDataType;
import com.evnelio.common.models.layout.LogicalLayoutResponse;
import com.evnelio.common.models.layout.LogicalTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutBuilder {
    /**
     * Starts as an empty response so the delegating getters have an object before the response
     * constructor replaces it.
     */
    private LogicalLayoutResponse response = new LogicalLayoutResponse();

    /**
     * Inverters and meters are kept both in build order and by id; the id maps decide whether an
     * entry is already present.
     */
    private List<PhysicalInverter> inverters = new ArrayList<>();
    private Map<Long, PhysicalInverter> inverterById = new HashMap<>();
    private List<MeterComponent> meters = new ArrayList<>();
    private Map<Long, MeterComponent> meterById = new HashMap<>();
    private PhysicalInverter defaultInverter;

    public LayoutBuilder(LogicalLayoutResponse response) {
        this();
        this.response = response;
    }

    /**
     * Nodes with null data are skipped together with their subtree; a typed node ends the descent
     * here and leaves its children to addMeter or addInverter.
     */
    private void walkTree(LogicalTreeNode node) {
        List<LogicalTreeNode> children = node.getChildren();
        // Takes the larger of the declared child count and the child id count, so a node reporting
        // 0 children but 3 child ids yields 3.
        int numChildren = Math.max(node.getNumberOfChilds(), node.getChildIdsSize());
        if (node.getData() != null) {
            LayoutDataType layoutType = node.getData().getType();
            if (layoutType != null) {
                if (layoutType == LayoutDataType.METER) {
                    addMeter(node.getData(), children, numChildren);
                } else {
                    addInverter(node.getData(), children, numChildren);
                }
            } else {
                // Untyped nodes act only as containers, so the walk continues into each of their
                // children.
                for (LogicalTreeNode child : children) {
                    walkTree(child);
                }
            }
        }
    }

    /**
     * Reuses the LogicalGroupComponent registered under the component's id, or creates and
     * registers one; a registered component of another class makes the cast throw. The group's
     * child count and children are refreshed, then it is tracked in this builder's inverter list
     * and map.
     */
    public void addInverter(BaseComponent component, List<LogicalTreeNode> nodes, int numChildren) {
        boolean added = false;
        LogicalGroupComponent group = (LogicalGroupComponent) LayoutManager.getInstance().getComponent(component.getId());
        if (group == null) {
            group = new LogicalGroupComponent(component);
            LayoutManager.getInstance().putComponent(group.getId(), group);
            added = true;
        }
        group.setNumChildren(numChildren);
        if (nodes != null) {
            group.updateChildren(nodes);
        }
        // Only an expanded response changes the group; otherwise the group keeps whatever
        // expansion it already had.
        if (response != null && response.isExpanded()) {
            group.setExpanded(response.isExpanded());
        }

        // A newly registered group always gets a new PhysicalInverter in this builder.
        if (added) {
            PhysicalInverter physInverter = new PhysicalInverter(group);
            inverterById.put(group.getId(), physInverter);
            inverters.add(physInverter);
        } else {
            // A group reused from another builder has no entry in this map yet, so a new
            // PhysicalInverter is created and listed for it here.
            PhysicalInverter physInverter = (PhysicalInverter) inverterById.get(group.getId());
            if (physInverter != null) {
                // Keeps the existing wrapper and points it at the current group object.
                physInverter.setComponent(group);
            } else {
                Log.d("TESTTT", " physical inverter missing:   id:" + group.getId());
                physInverter = new PhysicalInverter(group);
                inverterById.put(group.getId(), physInverter);
                inverters.add(physInverter);
            }
        }
    }

    /**
     * walkTree passes the node's child count as the third argument, and that value becomes the
     * meter's level.
     */
    public void addMeter(BaseComponent component, List<LogicalTreeNode> nodes, int depth) {
        boolean added = false;
        MeterComponent meter = (MeterComponent) LayoutManager.getInstance().getComponent(component.getId());
        if (meter == null) {
            meter = new MeterComponent(component);
            LayoutManager.getInstance().putComponent(meter.getId(), meter);
            added = true;
        }
        // The meter's inverters are rebuilt on every pass, so inverters no longer under it in the
        // tree are not kept.
        meter.clearInverters();
        meter.setLevel(depth);
        if (nodes != null) {
            for (LogicalTreeNode node : nodes) {
                // Walking the child first registers its inverter, so the lookup below finds it; a
                // child that is not an inverter yields null, which the meter's addInverter
                // ignores.
                walkTree(node);
                if (node.getData() != null) {
                    PhysicalInverter inverter = inverterById.get(node.getData().getId());
                    meter.addInverter(inverter);
                }
            }
        }

        // A meter is added to these collections once per builder, whether it is new or reused.
        if (!meterById.containsKey(meter.getId())) {
            meterById.put(meter.getId(), meter);
            meters.add(meter);
        }
    }

    /**
     * Returns the live list; getInverterCount instead counts distinct ids in the map.
     */
    public Collection<PhysicalInverter> getInverters() {
        return inverters;
    }

    public int getInverterCount() {
        return inverterById.size();
    }

    public Collection<PhysicalGroup> getDevices() {
        return null;
    }

    public LayoutBuilder() {
    }


    public int getMeterCount() {
        return meterById.size();
    }

    public Collection<MeterComponent> getMeters() {
        return meters;
    }

    public List<String> getHierarchyColors() {
        return response.getHierarchyColors();
    }

    public Map<Long, ComponentEnergy> getReportersData() {
        return response.getReportersData();
    }

    public Boolean isExpanded() {
        return response.isExpanded();
    }

    public LogicalLayoutResponse getResponse() {
        return response;
    }

    /**
     * Walks this builder's own response again; registered components are reused and the id maps
     * are checked, so ids already seen are not listed twice.
     */
    public void update() {
        updateFrom(this);
    }

    /**
     * Reads the tree from the given builder's response but fills this builder's collections; a
     * null builder, response, root or child list does nothing.
     */
    public void updateFrom(LayoutBuilder builder) {
        if (builder != null && builder.getResponse() != null) {
            LogicalTreeNode root = builder.getResponse().getLogicalTree();
            if (root != null) {
                List<LogicalTreeNode> nodes = root.getChildren();
                if (nodes != null) {
                    for (LogicalTreeNode node : nodes) {
                        walkTree(node);
                    }
                }
            }
        }
    }

    /**
     * Writes the display name, energy and units onto the placeholder inverter's component,
     * creating that inverter on first use.
     */
    public void setDefaultInverterEnergy(String units, float energy, String name) {
        BaseComponent comp = getDefaultInverter().getComponent();
        if (comp != null) {
            comp.setDisplayName(name);
            ComponentEnergy ce = comp.getComponentEnergy();
            ce.setEnergy(energy);
            ce.setUnits(units);
        }
    }

    /**
     * Lazily creates one placeholder inverter with id 999; its constructor also registers a new
     * LogicalGroupComponent under that id in the LayoutManager.
     */
    public PhysicalInverter getDefaultInverter() {
        if (defaultInverter == null) {
            defaultInverter = new PhysicalInverter(999);
        }
        return defaultInverter;
    }


}
