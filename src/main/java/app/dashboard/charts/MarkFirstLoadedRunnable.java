/*
 * Main-looper step after the first request fails: sets the first flag and, when the second is
 * already set, posts another step that shows the graphs.
 */
package app.dashboard.charts;

import android.os.Handler;
import android.os.Looper;

class MarkFirstLoadedRunnable implements Runnable {
    final FirstLoadCallback callback;

    MarkFirstLoadedRunnable(FirstLoadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        ChartsLoadTask t = callback.loadTask;
        t.firstDone[0] = true;
        if (t.firstDone[0] && t.secondDone[0]) {
            new Handler(Looper.getMainLooper()).post(new ShowContentRunnableB(this));
        }
    }
}
