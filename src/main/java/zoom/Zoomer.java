/*
 * Time-based interpolation that the caller drives. startZoom records the two endpoints and the
 * elapsedRealtime start time. Each computeZoom call then sets currentZoom from the decelerating
 * curve of the fraction of time elapsed.
 */
package zoom;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from one value to another over a given time. computeZoom moves the current
 * zoom on to where it should be now; isAnimating stays true until the end value is reached.
 */
public class Zoomer {
    private final Interpolator interpolator = new DecelerateInterpolator();
    private boolean finished = true;
    private float startZoom;
    private float endZoom;
    private float currentZoom = 1f;
    private long startTime;
    private int duration;

    public Zoomer(Context context) {
    }

    /**
     * Sets the flag directly: true stops computeZoom at the current zoom without jumping to the
     * end value, while false resumes using the old start time.
     */
    public void forceFinished(boolean finished) {
        this.finished = finished;
    }

    public void startZoom(float from, float to, int duration) {
        this.startZoom = from;
        this.endZoom = to;
        this.currentZoom = from;
        this.duration = duration;
        this.startTime = SystemClock.elapsedRealtime();
        this.finished = false;
    }

    public boolean isAnimating() {
        return !finished;
    }

    /**
     * Returns false once the animation is over; the last call sets the end value.
     */
    public boolean computeZoom() {
        if (finished) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // A duration of 0 or less ends on the first call, so the division below never divides by
        // zero.
        if (elapsed >= duration) {
            finished = true;
            currentZoom = endZoom;
            return false;
        }
        // Example: from 1 to 3 over 200 ms, at 100 ms the fraction is 0.5 and
        // DecelerateInterpolator gives 1-(1-0.5)^2 = 0.75, so the zoom is 2.5.
        float t = interpolator.getInterpolation(elapsed / (float) duration);
        currentZoom = startZoom + (endZoom - startZoom) * t;
        return true;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }
}
