/*
 * The method has the same name and signature as ViewParent's, so a ViewGroup can implement this
 * interface with no extra code.
 */
package com.evnelio.common.charts.views;

/**
 * The scrolling container of a chart card: while the user drags inside a chart, the chart asks it
 * not to take the touch over.
 */
public interface ScrollParent {
    void requestDisallowInterceptTouchEvent(boolean disallowIntercept);
}
