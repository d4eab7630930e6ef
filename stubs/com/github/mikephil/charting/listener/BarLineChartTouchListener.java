// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Touch handling of charts with axes: one finger pans a zoomed chart (or highlights while dragging
 * when that is on), two fingers zoom horizontally, a tap highlights, a double tap zooms in.
 */
public class BarLineChartTouchListener extends ChartTouchListener<BarLineChartBase<?>> {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mTouchMode = NONE;
    private float mLastX;
    private float mStartX;
    private float mStartY;
    private float mSavedDist = 1f;
    private final float mDragTriggerDist;

    public BarLineChartTouchListener(BarLineChartBase<?> chart) {
        super(chart);
        mDragTriggerDist = Utils.convertDpToPixel(3f);
    }

    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = mChart.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the gesture detector here, even during a drag or zoom, while
        // MPAndroidChart passes it events only while no drag or zoom is under way.
        mGestureDetector.onTouchEvent(event);
        if (!mChart.isDragEnabled() && !mChart.isScaleXEnabled() && !mChart.isHighlightPerDragEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startAction(event);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                endAction(event);
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startAction(event);
                mStartX = event.getX();
                mStartY = event.getY();
                mLastX = event.getX();
                mTouchMode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2 && mChart.isScaleXEnabled()) {
                    disallowParentIntercept(true);
                    mSavedDist = spacing(event);
                    if (mSavedDist > 10f) {
                        mTouchMode = ZOOM;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == ZOOM && event.getPointerCount() >= 2) {
                    float dist = spacing(event);
                    if (dist > 10f && mSavedDist > 0f) {
                        // The scale is the ratio of straight-line finger spacings since the
                        // previous move (200 px after 160 px gives 1.25), and the listener gets
                        // that step too, while MPAndroidChart divides the horizontal finger gap by
                        // the gap when the second finger went down.
                        float scale = dist / mSavedDist;
                        float pivot = (event.getX(0) + event.getX(1)) / 2f;
                        mChart.getViewPortHandler().zoomX(scale, pivot);
                        mSavedDist = dist;
                        mLastGesture = ChartGesture.X_ZOOM;
                        OnChartGestureListener l = mChart.getOnChartGestureListener();
                        if (l != null) {
                            l.onChartScale(event, scale, 1f);
                        }
                        mChart.invalidate();
                    }
                } else if (mTouchMode == NONE && Math.abs(event.getX() - mStartX) + Math.abs(event.getY() - mStartY) > mDragTriggerDist) {
                    if (mChart.isDragEnabled() && !mChart.isFullyZoomedOut()) {
                        mTouchMode = DRAG;
                        mLastGesture = ChartGesture.DRAG;
                        disallowParentIntercept(true);
                    } else if (mChart.isHighlightPerDragEnabled()) {
                        mTouchMode = DRAG;
                        mLastGesture = ChartGesture.DRAG;
                        disallowParentIntercept(true);
                    }
                    mLastX = event.getX();
                } else if (mTouchMode == DRAG) {
                    if (mChart.isDragEnabled() && !mChart.isFullyZoomedOut()) {
                        float dX = event.getX() - mLastX;
                        mChart.getViewPortHandler().translateX(dX);
                        OnChartGestureListener l = mChart.getOnChartGestureListener();
                        if (l != null) {
                            l.onChartTranslate(event, dX, 0f);
                        }
                        mChart.invalidate();
                    } else if (mChart.isHighlightPerDragEnabled()) {
                        Highlight h = mChart.getHighlightByTouchPoint(event.getX(), event.getY());
                        if (h != null && !h.equalTo(mLastHighlighted)) {
                            mLastHighlighted = h;
                            mChart.highlightValue(h, true);
                        }
                    }
                    mLastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // MPAndroidChart ignores moves from here until all fingers lift, while here the
                // remaining finger can start a drag measured from the first finger's down point.
                if (event.getPointerCount() <= 2) {
                    mTouchMode = NONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = NONE;
                disallowParentIntercept(false);
                endAction(event);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartLongPressed(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartSingleTapped(e);
        }
        if (mChart.isHighlightPerTapEnabled()) {
            Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
            performHighlight(h, e);
        }
        if (mChart.hasOnClickListeners()) {
            mChart.performClick();
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartDoubleTapped(e);
        }
        if (mChart.isDoubleTapToZoomEnabled() && mChart.getData() != null && mChart.getData().getEntryCount() > 0) {
            // Zooms x only and skips onChartScale, while MPAndroidChart also zooms y when y
            // scaling is on and reports the scale to the gesture listener.
            mChart.getViewPortHandler().zoomX(mChart.isScaleXEnabled() ? 1.4f : 1f, e.getX());
            mChart.invalidate();
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartFling(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
