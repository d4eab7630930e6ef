/*
 * Turns gesture callbacks into pan, fling and tap handling for a ZoomableMapView, reading and
 * writing that view's package-private matrix, scroller, detector and flag fields directly. Scrolls
 * post-translate the shared matrix and flings hand negated velocities to startFling. A confirmed
 * single tap or a long press clears the selection lock and posts a TapRunnable, which later calls
 * processTapEvent to clear the LayoutManager selection unless lockSelection() was called in
 * between.
 */
package com.evnelio.layout.views;

import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.ScaleGestureDetectorCompat;
import androidx.core.view.ViewCompat;

import app.layout.builder.LayoutManager;

class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final ZoomableMapView map;

    GestureHandler(ZoomableMapView map) {
        this.map = map;
    }

    /**
     * Converts the event into content coordinates and back in place, so the caller's event ends
     * where it started; e.g. translation (-100, -50), scale 2 and a tap at (300, 150) become (400,
     * 200), then (200, 100), then (300, 150) again.
     */
    synchronized void processTapEvent(MotionEvent e) {

        this.map.matrix.getValues(this.map.matrixValues);
        e.offsetLocation(this.map.matrixValues[Matrix.MTRANS_X] * -1, this.map.matrixValues[Matrix.MTRANS_Y] * -1);

        // adjust for scale
        e.offsetLocation(
                (e.getX() / this.map.matrixValues[Matrix.MSCALE_X]) - e.getX(),
                (e.getY() / this.map.matrixValues[Matrix.MSCALE_Y]) - e.getY()
        );

        if (!this.map.isSelectionLocked()) {
            final View oldSelected = LayoutManager.getInstance().getSelectedView();
            if (oldSelected != null) {
                oldSelected.setSelected(false);
                LayoutManager.getInstance().selectView(null, -1);
            }

            this.map.additionalInfoHandler.onActivated();
        }

        // adjust for scale
        e.offsetLocation(
                (e.getX() * this.map.matrixValues[Matrix.MSCALE_X]) - e.getX(),
                (e.getY() * this.map.matrixValues[Matrix.MSCALE_Y]) - e.getY()
        );

        e.offsetLocation(this.map.matrixValues[Matrix.MTRANS_X], this.map.matrixValues[Matrix.MTRANS_Y]);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        this.map.scaleDetector = new ScaleGestureDetector(this.map.getContext(), this.map.scaleListener);
        if (Build.VERSION.SDK_INT >= 19) {
            this.map.scaleDetector.setQuickScaleEnabled(false);
        }

        ScaleGestureDetectorCompat.setQuickScaleEnabled(this.map.scaleDetector, false);

        if (!this.map.doubleTapZoomEnabled)
            return false;

        // Claims only the ACTION_UP of the second tap, while double-tap zoom and interaction are
        // enabled and no pinch has begun since the last down; the claim only requests a redraw.
        if (!this.map.interactionEnabled || this.map.scaleInProgress || e.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        } else {
            ViewCompat.postInvalidateOnAnimation(this.map);
            return true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!this.map.interactionEnabled)
            return false;

        this.map.scaleInProgress = false;
        this.map.scroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this.map);
        this.map.layoutChildren();
        // Returning false lets onInterceptTouchEvent, which returns the gesture detector's result,
        // leave the down to the children after any fling is stopped.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!this.map.interactionEnabled)
            return false;

        this.map.startFling((int)-velocityX, (int)-velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!this.map.interactionEnabled)
            return false;

        // distanceX/Y is previous minus current position, so negating it moves the content with
        // the finger.
        this.map.matrix.postTranslate(-distanceX, -distanceY);
        this.map.constrainToBounds();

        ViewCompat.postInvalidateOnAnimation(this.map);
        this.map.layoutChildren();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        this.map.selectionLocked = false;
        // processTapEvent runs 10 ms later on this thread's looper, so a lockSelection() call in
        // that window keeps the current selection.
        new Handler().postDelayed(new TapRunnable(this, e), 10);
        return true;
    }

}
