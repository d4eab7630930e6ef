/*
 * Main-looper step that shows the graphs once the first request succeeded with both flags set.
 */
package app.dashboard.charts;

class ShowContentRunnableA implements Runnable {
    final FirstLoadCallback callback;

    ShowContentRunnableA(FirstLoadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        callback.loadTask.controller.showGraphs();
    }
}
