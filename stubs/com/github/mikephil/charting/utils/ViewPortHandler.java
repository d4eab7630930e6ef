// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's content area (inside the offsets for axis labels, legend, extra offsets) and the
 * horizontal zoom/pan state (scaleX >= 1, transX in [-(scaleX-1)*contentWidth, 0]).
 */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();
    private float chartWidth;
    private float chartHeight;
    private float scaleX = 1f;
    private float transX = 0f;
    /**
     * Zoom is capped at 20 here, whereas MPAndroidChart's default maximum X scale is
     * Float.MAX_VALUE until setMaximumScaleX is called.
     */
    private float maxScaleX = 20f;

    public void setChartDimens(float width, float height) {
        this.chartWidth = width;
        this.chartHeight = height;
        restrainViewPort(contentLeft(), contentTop(), chartWidth - contentRight(), chartHeight - contentBottom());
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        contentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
        limitTranslation();
    }

    public float contentLeft() {
        return contentRect.left;
    }

    public float contentRight() {
        return contentRect.right;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    public float contentWidth() {
        return contentRect.width();
    }

    public float contentHeight() {
        return contentRect.height();
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getTransX() {
        return transX;
    }

    public boolean isFullyZoomedOut() {
        return scaleX <= 1f;
    }

    /** Multiplies the horizontal scale, keeping the pixel x pivotX in place. */
    public void zoomX(float factor, float pivotX) {
        float newScale = Math.max(1f, Math.min(maxScaleX, scaleX * factor));
        float applied = newScale / scaleX;
        float local = pivotX - contentLeft();
        transX = local - (local - transX) * applied;
        scaleX = newScale;
        limitTranslation();
    }

    public void translateX(float dx) {
        transX += dx;
        limitTranslation();
    }

    public void fitScreen() {
        scaleX = 1f;
        transX = 0f;
    }

    private void limitTranslation() {
        float min = -(scaleX - 1f) * contentWidth();
        if (transX < min) {
            transX = min;
        }
        if (transX > 0f) {
            transX = 0f;
        }
    }

    public boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }

    public boolean isInBoundsY(float y) {
        return isInBoundsTop(y) && isInBoundsBottom(y);
    }

    public boolean isInBounds(float x, float y) {
        return isInBoundsX(x) && isInBoundsY(y);
    }

    public boolean isInBoundsLeft(float x) {
        return contentRect.left <= x + 1;
    }

    public boolean isInBoundsRight(float x) {
        x = (float) ((int) (x * 100.f)) / 100.f;
        return contentRect.right >= x - 1;
    }

    public boolean isInBoundsTop(float y) {
        return contentRect.top <= y;
    }

    public boolean isInBoundsBottom(float y) {
        y = (float) ((int) (y * 100.f)) / 100.f;
        return contentRect.bottom >= y;
    }
}
