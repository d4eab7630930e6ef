// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.highlight;

/** A value range [from, to] (one segment of a stacked bar). */
public final class Range {
    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }

    /** True if value lies in (from, to]. */
    public boolean contains(float value) {
        return value > from && value <= to;
    }
}
