/*
 * Defers a tap so GestureHandler.processTapEvent runs on a later looper pass with the saved event.
 */
package com.evnelio.layout.views;

import android.view.MotionEvent;

class TapRunnable implements Runnable {
    final MotionEvent event;
    final GestureHandler gestureHandler;

    TapRunnable(GestureHandler gestureHandler, MotionEvent event) {
        this.gestureHandler = gestureHandler;
        this.event = event;
    }

    @Override
    public void run() {
        this.gestureHandler.processTapEvent(this.event);
    }
}
