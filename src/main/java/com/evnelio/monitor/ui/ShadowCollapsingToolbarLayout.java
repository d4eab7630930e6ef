/*
 * Registers with its parent AppBarLayout while attached to the window and relays each vertical
 * offset change to one replaceable listener. The fixed forwarder is what gets added and removed,
 * so the listener can be set, replaced or cleared at any time without touching the app bar's
 * registration. Removing it on detach keeps the app bar from holding on to this view once the view
 * has left the window.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * CollapsingToolbarLayout that passes the offset changes of its AppBarLayout on to one listener
 * (SiteDetailActivity keeps the bar's shadow and the layout tab's top offset in step with them).
 */
public class ShadowCollapsingToolbarLayout extends CollapsingToolbarLayout {

    private AppBarLayout.OnOffsetChangedListener offsetChangeListener;
    private AppBarLayout appBarLayout;

    /**
     * Reads the field on every call, so a listener set after attachment still gets later offsets;
     * while it is null, the events are dropped.
     */
    private final AppBarLayout.OnOffsetChangedListener forwarder = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
            if (offsetChangeListener != null) {
                offsetChangeListener.onOffsetChanged(appBar, verticalOffset);
            }
        }
    };

    public ShadowCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnOffsetChangeListener(AppBarLayout.OnOffsetChangedListener listener) {
        this.offsetChangeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Only a direct AppBarLayout parent is hooked up; with any other parent, offsets are never
        // reported.
        if (parent instanceof AppBarLayout) {
            appBarLayout = (AppBarLayout) parent;
            appBarLayout.addOnOffsetChangedListener(forwarder);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(forwarder);
            // Cleared so that a later detach without a new attach does not remove the listener
            // twice.
            appBarLayout = null;
        }
        super.onDetachedFromWindow();
    }
}
