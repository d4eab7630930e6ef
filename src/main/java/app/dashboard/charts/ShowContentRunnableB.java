/*
 * Main-looper step that shows the graphs after a failed first request left both flags set.
 */
package app.dashboard.charts;

class ShowContentRunnableB implements Runnable {
    final MarkFirstLoadedRunnable other;

    ShowContentRunnableB(MarkFirstLoadedRunnable mr) {
        this.other = mr;
    }

    @Override
    public void run() {
        other.callback.loadTask.controller.showGraphs();
    }
}
