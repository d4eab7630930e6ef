/*
 * AppBarLayout behaviour that can switch off the app bar's reaction to nested scrolling.
 * Pre-scroll and scroll events reach the base behaviour only while the static suppressed flag is
 * false. A stopped nested scroll clears the flag. A touch on the app bar sets it again when a
 * non-touch pre-scroll has been seen since the last stop.
 */
package com.evnelio.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class NoBounceBehavior extends AppBarLayout.Behavior {

    /**
     * Set by a non-touch pre-scroll and cleared when a nested scroll stops; onTouchEvent reads it.
     */
    private boolean touchDown;
    // Shared across instances: nested scrolling is ignored until a nested scroll has stopped.
    private static boolean suppressed = true;

    public NoBounceBehavior(Context c, AttributeSet a) {
        super(c, a);
    }

    public NoBounceBehavior() {
        super();
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int[] consumed, int type) {
        // Type 1 is ViewCompat.TYPE_NON_TOUCH, the fling phase that follows lifting the finger.
        if (type == 1) touchDown = true;
        if (!suppressed) super.onNestedPreScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, consumed, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        touchDown = false;
        suppressed = false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout coordinatorLayout, AppBarLayout child, MotionEvent event) {
        if (touchDown) suppressed = true;
        return super.onTouchEvent(coordinatorLayout, child, event);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        if (!suppressed) super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
    }
}
