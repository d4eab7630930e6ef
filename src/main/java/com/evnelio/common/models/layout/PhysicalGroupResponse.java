/*
 * Gson model of one module group of the physical layout. The fields describe a grid of rows by
 * columns, with module width, height, tilt and spacing. modules lists the placed modules by row
 * and column, and rectangle places the group on the site map. Only moduleOrientation can change
 * after parsing.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import geometry.Rectangle;

/**
 * A group (roof section) of modules on the physical layout: a rows x columns grid with module size
 * and spacing, its position on the site map and the inverters it feeds.
 */
public class PhysicalGroupResponse {

    /**
     * Read from the "moduleOrientation" string; a value that matches no constant leaves the field
     * null.
     */
    public enum ModuleOrientation {
        VERTICAL, HORIZONTAL
    }

    @Expose
    @SerializedName("id")
    private Long id;

    /**
     * A missing rows or columns reads as 0, which gives an empty grid.
     */
    @Expose
    @SerializedName("rows")
    private int rows;

    @Expose
    @SerializedName("columns")
    private int columns;

    /**
     * Kept separately from modules, and nothing here makes it equal that list's size or rows times
     * columns.
     */
    @Expose
    @SerializedName("numOfOptimizers")
    private int numOfOptimizers;

    @Expose
    @SerializedName("horizontalSpacing")
    private double horizontalSpacing;

    @Expose
    @SerializedName("verticalSpacing")
    private double verticalSpacing;

    @Expose
    @SerializedName("moduleWidth")
    private double moduleWidth;

    @Expose
    @SerializedName("moduleHeight")
    private double moduleHeight;

    @Expose
    @SerializedName("moduleTilt")
    private double moduleTilt;

    @Expose
    @SerializedName("moduleOrientation")
    private ModuleOrientation moduleOrientation;

    /**
     * Null when the key is absent, not an empty list.
     */
    @Expose
    @SerializedName("invertersIds")
    private List<Long> invertersIds;

    @Expose
    @SerializedName("modules")
    private List<PhysicalModuleResponse> modules;

    @Expose
    @SerializedName("rectangle")
    private Rectangle rectangle;

    public Long getId() {
        return id;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getNumOfOptimizers() {
        return numOfOptimizers;
    }

    public double getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public double getVerticalSpacing() {
        return verticalSpacing;
    }

    public double getModuleWidth() {
        return moduleWidth;
    }

    public double getModuleHeight() {
        return moduleHeight;
    }

    public double getModuleTilt() {
        return moduleTilt;
    }

    public ModuleOrientation getModuleOrientation() {
        return moduleOrientation;
    }

    public void setModuleOrientation(ModuleOrientation moduleOrientation) {
        this.moduleOrientation = moduleOrientation;
    }

    public List<Long> getInvertersIds() {
        return invertersIds;
    }

    public List<PhysicalModuleResponse> getModules() {
        return modules;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }
}
