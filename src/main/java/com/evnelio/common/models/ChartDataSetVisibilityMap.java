/*
 * The index is fixed when the object is built, and only the flag can change later; being
 * Serializable, instances can travel in a Bundle or Intent extra.
 */
package com.evnelio.common.models;

import java.io.Serializable;

/**
 * Whether the chart data set at the given index is shown.
 */
public class ChartDataSetVisibilityMap implements Serializable {

    private int index;

    private boolean visible;

    public ChartDataSetVisibilityMap(int index, boolean visible) {
        this.index = index;
        this.visible = visible;
    }

    public int getIndex() {
        return index;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
