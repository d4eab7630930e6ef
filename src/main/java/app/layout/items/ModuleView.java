/*
 * Stands for one module cell in a panel group and carries its row, column and module reference
 * without drawing anything itself. In logical view the module is looked up through LayoutManager
 * by group id and module id; otherwise the instance passed to setModule is used, and a placeholder
 * built from the view's own state fills in when neither yields one. Selection is shown by
 * highlighting the module and laying out the parent panel group layout again.
 */
package app.layout.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evnelio.common.models.layout.BaseComponent;

import app.layout.LogicalGroup;
import app.layout.PhysicalModule;
import app.layout.base.LayoutItem;
import app.layout.base.SerialNumbered;
import app.layout.builder.LayoutManager;

public class ModuleView extends View implements LayoutItem, SerialNumbered {
    private PhysicalModule module;
    private PanelGroupLayout panelGroupLayout;
    private boolean stringView = false, logicalView = false;
    private long moduleId, moduleGroup;
    private int row;
    private int column;

    public ModuleView(Context context) {
        this(context, null, 0);
    }

    @Override
    public int getViewType() {
        return 3;
    }

    public boolean isLogicalView() {
        return logicalView;
    }

    public boolean isStringView() {
        return stringView;
    }

    public int getColumn() {
        return column;
    }

    /**
     * In logical view setModuleGroup and setModule must have been called first; a group id
     * LayoutManager does not know yields null rather than a placeholder.
     */
    public PhysicalModule getModule() {
        PhysicalModule moduleStore = null;
        if (logicalView) {
            LogicalGroup storeGroup = (LogicalGroup) LayoutManager.getInstance().getComponent(moduleGroup);
            if (storeGroup == null) return null;

            moduleStore = storeGroup.getModuleById(moduleId);
        } else {
            moduleStore = module;
        }

        // No stored module: build a placeholder from this view's state
        if (moduleStore == null) {
            moduleStore = new PhysicalModule();
            // Counts as placed only when visible and fully opaque, so a half-transparent view
            // gives false.
            moduleStore.setPlaced(getVisibility() == VISIBLE && getAlpha() == 1);
            moduleStore.setRow(row);
            moduleStore.setColumn(column);
        }

        return moduleStore;
    }

    public PanelGroupLayout getParentPanelGroupLayout() {
        return panelGroupLayout;
    }

    public int getRow() {
        return row;
    }

    public String getSerialNumber() {
        PhysicalModule module = getModule();
        if (module != null) {
            BaseComponent comp = module.getComponent();
            if (comp != null) {
                return comp.getSerialNumber();
            }
        }

        return null;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setHasSerial(boolean hasSerial) {
    }

    @Override
    public void setItemSelected(boolean selected) {
        // getModule returns null only when the logical group is missing, so in every other case
        // setPanelGroupLayout must have been called first.
        PhysicalModule module = getModule();
        if (module != null) {
            module.setHighlighted(selected);
            panelGroupLayout.requestLayout();
        }

    }

    public void setLogicalView(boolean logicalView) {
        this.logicalView = logicalView;
    }

    public void setModule(PhysicalModule module) {
        // The id is kept separately because logical-view lookups use it instead of this reference;
        // module must not be null.
        this.module = module;
        moduleId = module.getId();
    }

    public void setModuleGroup(long moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    public void setPanelGroupLayout(PanelGroupLayout panelGroupLayout) {
        this.panelGroupLayout = panelGroupLayout;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setStringView(boolean stringView) {
        this.stringView = stringView;
    }

    public ModuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
