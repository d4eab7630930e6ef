/*
 * Timer task from scheduleRotateArrow that fires one second after a battery move and posts
 * RotateArrowRunnable to the activity's UI thread; it skips this when the adapter has no activity.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.TimerTask;

class RotateArrowTask extends TimerTask {
    final ExcessPvPrioritiesAdapter adapter;
    final RecyclerView.ViewHolder holder;
    final int from;
    final int to;

    RotateArrowTask(ExcessPvPrioritiesAdapter adapter, RecyclerView.ViewHolder from, int fromPos, int toPos) {
        this.adapter = adapter;
        this.holder = from;
        this.from = fromPos;
        this.to = toPos;
    }

    @Override
    public void run() {
        if (adapter.activity != null)
            adapter.activity.runOnUiThread(new RotateArrowRunnable(this));
    }
}
