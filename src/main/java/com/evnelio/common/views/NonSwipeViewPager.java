/*
 * Puts a check of an optional ChartStateSource in front of ViewPager's touch handling. While the
 * controller reports that paging must be blocked, both the intercept and the touch handlers return
 * false, so the events stay with the child chart. Without a controller the pager behaves like a
 * normal ViewPager.
 */
package com.evnelio.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import paging.ChartStateSource;

/**
 * The pager of the period charts. Swiping is refused while its controller says the shown chart
 * is busy (zoomed), so a drag pans the chart instead of turning the page.
 */
public class NonSwipeViewPager extends ViewPager {

    private ChartStateSource controller;

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(ChartStateSource controller) {
        this.controller = controller;
    }

    private boolean isPagingBlocked() {
        return controller != null && controller.shouldBlockPaging();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Checking the block first skips the superclass entirely, so the pager does not even start
        // tracking a drag.
        return !isPagingBlocked() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isPagingBlocked() && super.onTouchEvent(event);
    }
}
