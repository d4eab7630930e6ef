/*
 * Component for an inverter group that owns a sorted list of LogicalGroup children, each
 * registered in the shared LayoutManager by component id. updateChildren adds children whose ids
 * are not yet registered and recurses into each child's own nodes; getModules gathers modules from
 * the children; setExpanded pushes its flag down to each current child.
 */
package app.layout;

import app.layout.builder.LayoutManager;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.LogicalTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalGroupComponent extends BaseComponent {
    private List<LogicalGroup> children = new ArrayList<>();
    private int numChildren;
    /**
     * Keyed by relative order, not component id, so two children with the same order share one
     * entry here while both stay in the list.
     */
    private Map<Long, LogicalGroup> childrenById = new HashMap<>();
    private boolean expanded = false;
    /**
     * Defaults to black until setColor is called.
     */
    private String color = "#000000";

    public String getColor() {
        return color;
    }

    /**
     * Builds a new list on each call, concatenating the children's modules in child order.
     */
    public List<PhysicalModule> getModules() {
        List<PhysicalModule> modules = new ArrayList<>();
        List<LogicalGroup> children = this.getChildren();
        if (children != null) {
            for (LogicalGroup child : children) {
                modules.addAll(child.getModules());
            }
        }
        return modules;
    }

    public int getNumChildren() {
        return numChildren;
    }

    public List<LogicalGroup> getChildren() {
        return children;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (LogicalGroup child : children) {
            child.setExpanded(this.expanded);
        }
    }

    public void setColor(String color) {
        this.color = color;

    }

    public void setNumChildren(int childCount) {
        this.numChildren = childCount;
    }

    public void updateChildren(List<LogicalTreeNode> nodes) {
        for (LogicalTreeNode node : nodes) {
            BaseComponent component = node.getData();
            List<LogicalTreeNode> children = node.getChildren();
            if (component != null) {
                // The id must map to a LogicalGroup or to nothing, otherwise this cast
                // throws.
                LogicalGroup child = (LogicalGroup) LayoutManager.getInstance().getComponent(component.getId());
                // Only an id absent from the LayoutManager creates a child here; an id already
                // registered, even under another parent, is recursed into but not added to this
                // list.
                if (child == null) {
                    child = new LogicalGroup(component);
                    childrenById.put(component.getRelativeOrder(), child);
                    this.children.add(child);
                    LayoutManager.getInstance().putComponent(child.getId(), child);
                    child.initialize();
                    // Re-sorts after each insertion using LogicalGroup's natural ordering.
                    Collections.sort(this.children);
                }
                if (children != null) {
                    child.updateChildren(children);
                }
            }
        }

    }

    public LogicalGroupComponent(BaseComponent component) {
        super(component);
    }

    public LogicalGroupComponent(long id) {
        super(id);
    }


}
