/*
 * Listener for the first daily-totals request. A result sets the first flag in the thread that
 * delivers it and, once both flags are set, posts showGraphs to the main looper; a failure posts
 * the marking itself to the main looper.
 */
package app.dashboard.charts;

import android.os.Handler;
import android.os.Looper;
import chart.ChartRepository;

class FirstLoadCallback implements ChartRepository.TotalsListener {
    final ChartsLoadTask loadTask;

    FirstLoadCallback(ChartsLoadTask t) {
        this.loadTask = t;
    }

    @Override
    public void onFailure2() {
        new Handler(Looper.getMainLooper()).post(new MarkFirstLoadedRunnable(this));
    }

    @Override
    public void onTotals(float total1, float total2) {
        ChartsLoadTask task = loadTask;
        task.firstDone[0] = true;
        if (task.firstDone[0] && task.secondDone[0]) {
            new Handler(Looper.getMainLooper()).post(new ShowContentRunnableA(this));
        }
    }
}
