/*
 * Main-looper step that shows the graphs once the second request succeeded with both flags set.
 */
package app.dashboard.charts;

class ShowContentRunnableC implements Runnable {
    final SecondLoadCallback callback;

    ShowContentRunnableC(SecondLoadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        callback.loadTask.controller.showGraphs();
    }
}
