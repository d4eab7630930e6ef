/*
 * Wraps a physical group response describing a grid of modules with its rows, columns, spacing,
 * tilt and orientation. The constructor turns each module response into a PhysicalModule;
 * PhysicalLayout.updateModules then places a module in every grid cell and counts those that
 * matched a real module. The geometry getters read straight from the response.
 */
package app.layout;

import com.evnelio.common.models.layout.PhysicalGroupResponse;
import com.evnelio.common.models.layout.PhysicalModuleResponse;

import app.layout.items.PanelGroupLayout;

import geometry.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class PhysicalGroup {
    /**
     * Counts only cells matched to a listed module; filler cells do not increment it.
     */
    private int placedCount = 0;
    /**
     * Created on the first placeModule call, sized by the response's rows and columns at that
     * moment.
     */
    private PhysicalModule[][] grid = null;

    private PhysicalGroupResponse response = new PhysicalGroupResponse();
    private List<PhysicalModule> modules = new ArrayList();

    public PanelGroupLayout panelLayout;

    public PhysicalGroup(PhysicalGroupResponse response) {
        this();
        this.response = response;
        if (response.getModules() != null) {
            for (PhysicalModuleResponse resp : this.response.getModules()) {
                modules.add(new PhysicalModule(resp));
            }
        }
    }

    /**
     * Row and column must lie within the response's rows and columns or the array store throws;
     * with a null response nothing is stored.
     */
    public void placeModule(int row, int col, PhysicalModule module) {
        if (response != null) {
            if (grid == null)
                grid = new PhysicalModule[response.getRows()][response.getColumns()];

            grid[row][col] = module;
        }
    }

    public int getColumns() {
        return response.getColumns();
    }

    public int getPlacedCount() {
        return placedCount;
    }

    public double getHorizontalSpacing() {
        return response.getHorizontalSpacing();
    }

    public Long getId() {
        return response.getId();
    }

    public List<Long> getInvertersIds() {
        return response.getInvertersIds();
    }

    public PhysicalModule getModule(int row, int col) {
        // Out-of-range coordinates give null; call only after placement, since getGrid returns
        // null until a module is placed and while the response has no module list.
        if (row < 0 || col < 0 ||
                row >= getGrid().length || col >= getGrid()[row].length) return null;
        return getGrid()[row][col];
    }

    public double getModuleLength() {
        // Length runs along the orientation: a VERTICAL module reports its height, any other
        // orientation its width; getModuleSpan gives the other dimension.
        return getModuleOrientation() == PhysicalGroupResponse.ModuleOrientation.VERTICAL ? response.getModuleHeight() : response.getModuleWidth();
    }

    public PhysicalGroupResponse.ModuleOrientation getModuleOrientation() {
        return response.getModuleOrientation();
    }

    public void setModuleOrientation(PhysicalGroupResponse.ModuleOrientation moduleOrientation) {
        response.setModuleOrientation(moduleOrientation);
    }

    public double getModuleTilt() {
        return response.getModuleTilt();
    }

    public double getModuleSpan() {
        return getModuleOrientation() == PhysicalGroupResponse.ModuleOrientation.VERTICAL ? response.getModuleWidth() : response.getModuleHeight();
    }

    public List<PhysicalModule> getModuleList() {
        return modules;
    }

    public PhysicalModule[][] getGrid() {
        // Returns null while the response has no module list, even if cells were already placed.
        return (response != null && response.getModules() != null && grid != null) ? grid : null;
    }

    public int getNumOfOptimizers() {
        return response.getNumOfOptimizers();
    }

    public Rectangle getRectangle() {
        return response.getRectangle();
    }

    public int getRows() {
        return response.getRows();
    }

    public double getVerticalSpacing() {
        return response.getVerticalSpacing();
    }

    public void incrementPlacedCount() {
        placedCount++;
    }

    public PhysicalGroup() {
    }
}
