/*
 * Every show variant ends in showToastWithBackgroundCheck. It first drops the toast, if asked to,
 * when the process is neither foreground nor visible, and then shows it on the main thread. The
 * two-argument forms never skip. The toast always uses the application context from
 * AppContextHolder, so callers need no activity.
 */
package app.dashboard.charts3;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import core.AppContextHolder;

/**
 * Shows toasts on the application context from any thread. A toast may be skipped while the app
 * is in the background.
 */
public class ToastHelper {

    private static final ToastHelper instance = new ToastHelper();

    private ToastHelper() {
    }

    public static ToastHelper getInstance() {
        return instance;
    }

    public void show(String text, int duration) {
        showToastWithBackgroundCheck(text, duration, false);
    }

    public void show(String text, int duration, boolean skipIfInBackground) {
        showToastWithBackgroundCheck(text, duration, skipIfInBackground);
    }

    public void showToast(String text, int duration) {
        showToastWithBackgroundCheck(text, duration, false);
    }

    public void showToastWithFlag(String text, int duration, boolean skipIfInBackground) {
        showToastWithBackgroundCheck(text, duration, skipIfInBackground);
    }

    public void showToastWithBackgroundCheck(final String text, final int duration, boolean skipIfInBackground) {
        // The check runs on the calling thread at call time, not when a posted toast later runs.
        if (skipIfInBackground && isInBackground()) {
            return;
        }
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextHolder.getInstance().getContext(), text, duration).show();
            }
        };
        // On the main thread the toast is shown at once; from any other thread it is posted, so it
        // appears after the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }

    private boolean isInBackground() {
        // getMyMemoryState fills in the importance of this process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Only foreground or visible count as in front; a process at any other importance level is
        // treated as in the background.
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
