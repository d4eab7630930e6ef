/*
 * Gson model of one placed module, with its own id, the id of its inverter and its grid cell. The
 * setters let code give it a new id or move it to another cell.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A module (optimizer) placed in a physical group, at the given row and column.
 */
public class PhysicalModuleResponse {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("inverterId")
    private long inverterId;

    /**
     * Primitive ints, so an absent row or column reads as 0 and cannot be told from a real 0.
     */
    @Expose
    @SerializedName("row")
    private int row;

    @Expose
    @SerializedName("column")
    private int column;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInverterId() {
        return inverterId;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
