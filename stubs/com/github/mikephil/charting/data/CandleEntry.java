// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.data;

/** A candle (high, low, open, close); y is the middle of high and low. */
public class CandleEntry extends Entry {

    private final float high;
    private final float low;
    private final float open;
    private final float close;

    public CandleEntry(float x, float high, float low, float open, float close) {
        super(x, (high + low) / 2f);
        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;
    }

    public float getHigh() {
        return high;
    }
}
