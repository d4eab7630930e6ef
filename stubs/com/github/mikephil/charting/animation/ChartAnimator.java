// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Animation phases (0..1) the renderers multiply into x (how many entries are drawn) and y (how
 * tall values are drawn). Each animation step calls the listener (the chart invalidates itself).
 */
public class ChartAnimator {

    private final ValueAnimator.AnimatorUpdateListener listener;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void setPhaseX(float phase) {
        mPhaseX = Math.max(0f, Math.min(1f, phase));
    }

    public void setPhaseY(float phase) {
        mPhaseY = Math.max(0f, Math.min(1f, phase));
    }

    private ObjectAnimator animator(String property, int durationMillis, Easing.EasingFunction easing) {
        ObjectAnimator a = ObjectAnimator.ofFloat(this, property, 0f, 1f);
        a.setDuration(durationMillis);
        a.setInterpolator(easing != null ? easing : Easing.Linear);
        return a;
    }

    public void animateX(int durationMillis) {
        animateX(durationMillis, Easing.Linear);
    }

    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        ObjectAnimator a = animator("phaseX", durationMillis, easing);
        a.addUpdateListener(listener);
        a.start();
    }

    public void animateY(int durationMillis) {
        animateY(durationMillis, Easing.Linear);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ObjectAnimator a = animator("phaseY", durationMillis, easing);
        a.addUpdateListener(listener);
        a.start();
    }

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        ObjectAnimator ax = animator("phaseX", durationMillisX, easingX);
        ObjectAnimator ay = animator("phaseY", durationMillisY, easingY);
        // the longer one drives the redraws
        if (durationMillisX > durationMillisY) {
            ax.addUpdateListener(listener);
        } else {
            ay.addUpdateListener(listener);
        }
        ax.start();
        ay.start();
    }
}
