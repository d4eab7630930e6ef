// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.utils;

/** A point (double), in pixels or in chart values depending on where it comes from. */
public class MPPointD {
    public double x;
    public double y;

    private MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Always a new object in this stub; MPAndroidChart hands out pooled instances.
     */
    public static MPPointD getInstance(double x, double y) {
        return new MPPointD(x, y);
    }

    /** Points are not pooled here; nothing to give back. */
    public static void recycleInstance(MPPointD instance) {
    }

    @Override
    public String toString() {
        return "MPPointD, x: " + x + ", y: " + y;
    }
}
