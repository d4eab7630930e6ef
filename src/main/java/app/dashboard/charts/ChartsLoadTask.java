/*
 * Worker-thread task that issues two daily-totals requests to ChartRepository, first with false
 * and then with true, both in the controller's time zone; each request gets its own callback, and
 * both callbacks share the two one-element flag arrays.
 */
package app.dashboard.charts;

import chart.ChartRepository;

class ChartsLoadTask implements Runnable {
    final MultiChartsController controller;
    final boolean[] firstDone;
    final boolean[] secondDone;

    ChartsLoadTask(MultiChartsController ctrl, boolean[] firstFlag, boolean[] secondFlag) {
        this.controller = ctrl;
        this.firstDone = firstFlag;
        this.secondDone = secondFlag;
    }

    @Override
    public void run() {
        ChartRepository.getInstance().loadDailyTotals(
                false,
                controller.timeZone,
                new FirstLoadCallback(this)
        );
        ChartRepository.getInstance().loadDailyTotals(
                true,
                controller.timeZone,
                new SecondLoadCallback(this)
        );
    }
}
