// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private int stackSize = 1;
    /**
     * This stub has no setter for the shadow colour or the border width, so they stay at rgb(215,
     * 215, 215) and 0. The library's BarDataSet has setBarShadowColor and setBarBorderWidth to
     * change them.
     */
    private int barShadowColor = Color.rgb(215, 215, 215);
    private int barBorderColor = Color.BLACK;
    private float barBorderWidth = 0f;
    private int highLightAlpha = 120;
    private String[] stackLabels = new String[]{"Stack"};

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
        setHighLightColor(Color.BLACK);
        calcStackSize();
    }

    private void calcStackSize() {
        stackSize = 1;
        for (BarEntry e : mEntries) {
            float[] vals = e.getYVals();
            if (vals != null && vals.length > stackSize) {
                stackSize = vals.length;
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        calcStackSize();
    }

    /** Stacked bars count from their lowest negative to their highest positive sum. */
    @Override
    protected void calcMinMax(BarEntry e) {
        if (e == null || Float.isNaN(e.getY())) {
            return;
        }
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        if (e.getYVals() == null) {
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        } else {
            mYMin = Math.min(mYMin, -e.getNegativeSum());
            mYMax = Math.max(mYMax, e.getPositiveSum());
        }
    }

    /** Names of the values of a stacked bar, in stack order. */
    public void setStackLabels(String[] labels) {
        this.stackLabels = labels;
    }

    @Override
    public boolean isStacked() {
        return stackSize > 1;
    }

    @Override
    public int getStackSize() {
        return stackSize;
    }

    @Override
    public int getBarShadowColor() {
        return barShadowColor;
    }

    @Override
    public int getBarBorderColor() {
        return barBorderColor;
    }

    public void setBarBorderColor(int color) {
        this.barBorderColor = color;
    }

    @Override
    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }
}
