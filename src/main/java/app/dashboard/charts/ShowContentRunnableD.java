/*
 * Main-looper step that shows the graphs after a failed second request left both flags set.
 */
package app.dashboard.charts;

class ShowContentRunnableD implements Runnable {
    final MarkSecondLoadedRunnable other;

    ShowContentRunnableD(MarkSecondLoadedRunnable mr) {
        this.other = mr;
    }

    @Override
    public void run() {
        other.callback.loadTask.controller.showGraphs();
    }
}
