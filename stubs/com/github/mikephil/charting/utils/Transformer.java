// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Maps chart values to pixels for one y axis: x from [xMin, xMin+xRange] across the content width
 * (times the zoom scale, plus the pan), y from [yMin, yMin+yRange] up the content height (down when
 * the axis is inverted).
 */
public class Transformer {

    protected ViewPortHandler mViewPortHandler;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;
    private boolean inverted;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        this.xMin = xChartMin;
        this.xRange = deltaX == 0f ? 1f : deltaX;
        this.yMin = yChartMin;
        this.yRange = deltaY == 0f ? 1f : deltaY;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public float valueToPixelX(float x) {
        ViewPortHandler v = mViewPortHandler;
        return v.contentLeft() + (x - xMin) / xRange * v.contentWidth() * v.getScaleX() + v.getTransX();
    }

    public float valueToPixelY(float y) {
        ViewPortHandler v = mViewPortHandler;
        // Only horizontal zoom and pan from the ViewPortHandler enter these formulas, so y is
        // never scaled or translated by touch; MPAndroidChart's Transformer applies the full touch
        // matrix, vertical zoom included.
        float f = (y - yMin) / yRange * v.contentHeight();
        return inverted ? v.contentTop() + f : v.contentBottom() - f;
    }

    public float pixelToValueX(float px) {
        ViewPortHandler v = mViewPortHandler;
        float w = v.contentWidth() * v.getScaleX();
        if (w == 0f) {
            return xMin;
        }
        return xMin + (px - v.contentLeft() - v.getTransX()) / w * xRange;
    }

    public float pixelToValueY(float py) {
        ViewPortHandler v = mViewPortHandler;
        float h = v.contentHeight();
        if (h == 0f) {
            return yMin;
        }
        float f = inverted ? py - v.contentTop() : v.contentBottom() - py;
        return yMin + f / h * yRange;
    }

    /** Transforms value pairs (x0, y0, x1, y1, ...) in place into pixels. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = valueToPixelX(pts[i]);
            pts[i + 1] = valueToPixelY(pts[i + 1]);
        }
    }

    /** Transforms a rectangle given in values (left/right = x, top/bottom = y) into pixels. */
    public void rectValueToPixel(RectF r) {
        float left = valueToPixelX(r.left);
        float right = valueToPixelX(r.right);
        float top = valueToPixelY(r.top);
        float bottom = valueToPixelY(r.bottom);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public MPPointD getPixelForValues(float x, float y) {
        return MPPointD.getInstance(valueToPixelX(x), valueToPixelY(y));
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        return MPPointD.getInstance(pixelToValueX(x), pixelToValueY(y));
    }
}
