/*
 * Runs on the UI thread after a battery move: it points the arrow by move direction and clears the
 * adapter's busy flag.
 */
package app.adapters;

import android.view.View;

import com.evnelio.homeautomation.R;

class RotateArrowRunnable implements Runnable {
    final RotateArrowTask task;

    RotateArrowRunnable(RotateArrowTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        View arrowIcon = task.holder.itemView.findViewById(R.id.arrowAuto);
        arrowIcon.setRotation(task.from < task.to ? 0 : 180);
        task.adapter.busy = false;
    }
}
