/*
 * Speeds up smooth scrolling to an adapter position by giving each scroll a LinearSmoothScroller
 * whose time per pixel comes from a fixed milliseconds-per-inch value and the screen density.
 */
package com.evnelio.common.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager whose smooth scrolls run faster than the default ones, so a list
 * follows a dragged row or jumps to a position quickly.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /** Milliseconds per inch of scrolling (the default smooth scroller uses 25). */
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Dividing the per-inch time by the dots per inch gives the time per pixel; at 480
                // dpi that is 5 / 480 ≈ 0.0104 ms, so a 1000-pixel scroll takes about 10 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
