/*
 * Main-looper step after the second request fails: sets the second flag and, when the first is
 * already set, posts another step that shows the graphs.
 */
package app.dashboard.charts;

import android.os.Handler;
import android.os.Looper;

class MarkSecondLoadedRunnable implements Runnable {
    final SecondLoadCallback callback;

    MarkSecondLoadedRunnable(SecondLoadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        ChartsLoadTask t = callback.loadTask;
        t.secondDone[0] = true;
        if (t.firstDone[0] && t.secondDone[0]) {
            new Handler(Looper.getMainLooper()).post(new ShowContentRunnableD(this));
        }
    }
}
