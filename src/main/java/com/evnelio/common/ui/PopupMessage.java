/*
 * Holds one reusable popup. The setters only record settings; show() applies them by opening a
 * PopupWindow over the activity's window and posting a timed dismissal on the main thread. show()
 * and dismiss() share the window field and the single dismissRunnable. Each new show() therefore
 * first cancels any pending timer and closes the previous window.
 */
package com.evnelio.common.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

/**
 * A snackbar-like message: a layout of the caller's shown along the bottom of the screen, lifted by
 * a bottom margin (e.g. above a footer), closing by itself after its duration or on dismiss().
 * Built with make(activity) and the setters, then show(); getView() gives the inflated layout so the
 * caller can fill its texts and buttons.
 */
public class PopupMessage {

    /**
     * Display times in milliseconds: 2000 for SHORT and 3500 for LONG.
     */
    public enum Duration {
        SHORT(2000), LONG(3500);

        private final long millis;

        Duration(long millis) {
            this.millis = millis;
        }
    }

    private final Activity activity;
    /**
     * Bound to the main looper, so the timed dismissal runs on the UI thread whichever thread
     * called show().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private int backgroundColorRes;
    private Duration duration = Duration.SHORT;
    private int bottomMargin;
    private View anchorView;
    private PopupWindow window;

    /**
     * A single instance, so removeCallbacks in dismiss() can cancel exactly the pending timer.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private PopupMessage(Activity activity) {
        this.activity = activity;
    }

    public static PopupMessage make(Activity activity) {
        return new PopupMessage(activity);
    }

    public PopupMessage setLayout(int layoutRes) {
        // Inflated with no parent, so the root's own layout params are dropped and the popup's
        // width and height come from show(). Must be called before getView() or show(), which
        // otherwise see null.
        view = LayoutInflater.from(activity).inflate(layoutRes, null, false);
        return this;
    }

    public PopupMessage setBackgroundColor(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public PopupMessage setDuration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public PopupMessage setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
        return this;
    }

    public PopupMessage setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        // Does nothing when there is no layout or the activity is finishing.
        if (view == null || activity.isFinishing()) {
            return;
        }
        // Closes any earlier window and cancels its timer, so calling show() again restarts the
        // full duration.
        dismiss();
        // A value of 0 means no colour was set, and the layout keeps its own background.
        if (backgroundColorRes != 0) {
            view.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        }
        // Only a view attached to the target window is needed here; when an anchor is given, the
        // anchor's root view serves.
        View parent = anchorView != null ? anchorView.getRootView() : activity.getWindow().getDecorView();
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(false);
        window.setFocusable(false);
        // The y offset is measured up from the bottom edge, so a bottomMargin of 100 raises the
        // popup by 100 pixels.
        window.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
        handler.postDelayed(dismissRunnable, duration.millis);
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Cleared even when the window was already gone, so isShowing() reports false and repeated
        // dismiss() calls do nothing.
        window = null;
    }
}
