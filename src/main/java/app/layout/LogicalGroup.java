/*
 * updateChildren builds module entries from tree nodes. It reuses the component LayoutManager
 * already holds for an id, or clones and registers one, so all users of the same id share one
 * component object. Modules are kept twice, in a list for row order and in a map for lookup by id,
 * and the two must change together. Visibility simply mirrors the expanded flag.
 */
package app.layout;

import app.layout.builder.LayoutManager;
import app.layout.items.PanelGroupLayout;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.LogicalTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A string of the logical tree: a child of an inverter whose own children are modules. Each module
 * component is registered in LayoutManager under its id, so energy updates and the physical layout
 * find it. Strings sort by relative order.
 */
public class LogicalGroup extends BaseComponent implements Comparable<LogicalGroup> {
    /**
     * A module's index in this list equals its row.
     */
    private List<PhysicalModule> modules = new ArrayList<>();
    /**
     * The same modules as the list, keyed by component id; this map is what stops an id from being
     * added twice.
     */
    private Map<Long, PhysicalModule> modulesById = new HashMap<>();
    private boolean expanded = false;
    private PanelGroupLayout panelLayout;

    public LogicalGroup(BaseComponent component) {
        super(component);
    }

    /**
     * Starts the string with no modules.
     */
    public void initialize() {
        // Clears both collections together so the list and map stay in step; the components stay
        // registered in LayoutManager.
        modules.clear();
        modulesById.clear();
    }

    /**
     * Adds a module for each node that is not known yet, in node order; known ones are kept.
     */
    public void updateChildren(List<LogicalTreeNode> nodes) {
        for (LogicalTreeNode node : nodes) {
            BaseComponent data = node.getData();
            // Null data and ids already present are skipped, including a repeat within the same
            // nodes list, since each new id enters the map right after it is added.
            if (data == null || modulesById.containsKey(data.getId())) {
                continue;
            }
            // An existing component is shared as it is; only an unknown id gets a new
            // ClonedComponent.
            BaseComponent component = LayoutManager.getInstance().getComponent(data.getId());
            if (component == null) {
                component = new ClonedComponent(data);
                LayoutManager.getInstance().putComponent(component.getId(), component);
            }
            PhysicalModule module = new PhysicalModule();
            module.setId(component.getId());
            // Next free row: with two modules already present the new one gets row 2, always in
            // column 0.
            module.setRow(modules.size());
            module.setColumn(0);
            module.setPlaced(true);
            module.setComponent(component);
            modules.add(module);
            modulesById.put(component.getId(), module);
        }
    }

    /**
     * Returns the live list, not a copy; getChildren and getOptimizers return the same object.
     */
    public List<PhysicalModule> getModules() {
        return modules;
    }

    public List<PhysicalModule> getChildren() {
        return modules;
    }

    public List<PhysicalModule> getOptimizers() {
        return modules;
    }

    public PhysicalModule getModuleById(long id) {
        return modulesById.get(id);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * A string shows in the logical map while its inverter is expanded.
     */
    public boolean isVisible() {
        return expanded;
    }

    public PanelGroupLayout getPanelLayout() {
        return panelLayout;
    }

    public void setPanelView(PanelGroupLayout panelLayout) {
        this.panelLayout = panelLayout;
    }

    @Override
    public int compareTo(LogicalGroup other) {
        // Ascending by relative order; equal orders compare as equal.
        return Long.compare(getRelativeOrder(), other.getRelativeOrder());
    }
}
