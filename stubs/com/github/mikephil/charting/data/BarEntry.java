// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

/**
 * A bar: one y value, or a stack of values (y is then their sum). For a stack, getRanges() gives
 * each segment's [from, to]: positive values pile up from 0, negative ones down from 0.
 */
public class BarEntry extends Entry {

    private float[] yVals;
    private Range[] ranges;
    private float negativeSum;
    private float positiveSum;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
        calcPosNegSum();
        calcRanges();
    }

    private static float sum(float[] vals) {
        float s = 0f;
        if (vals != null) {
            for (float v : vals) {
                s += v;
            }
        }
        return s;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    public Range[] getRanges() {
        return ranges;
    }

    /** Sum of the negative stack values, as a positive number. */
    public float getNegativeSum() {
        return negativeSum;
    }

    public float getPositiveSum() {
        return positiveSum;
    }

    private void calcPosNegSum() {
        negativeSum = 0f;
        positiveSum = 0f;
        if (yVals == null) {
            float y = getY();
            if (y <= 0f) {
                negativeSum = Math.abs(y);
            } else {
                positiveSum = y;
            }
            return;
        }
        for (float f : yVals) {
            if (f <= 0f) {
                negativeSum += Math.abs(f);
            } else {
                positiveSum += f;
            }
        }
    }

    private void calcRanges() {
        if (yVals == null || yVals.length == 0) {
            ranges = null;
            return;
        }
        ranges = new Range[yVals.length];
        float negRemain = -negativeSum;
        float posRemain = 0f;
        for (int i = 0; i < yVals.length; i++) {
            float value = yVals[i];
            if (value < 0) {
                ranges[i] = new Range(negRemain, negRemain - value);
                negRemain -= value;
            } else {
                ranges[i] = new Range(posRemain, posRemain + value);
                posRemain += value;
            }
        }
    }
}
