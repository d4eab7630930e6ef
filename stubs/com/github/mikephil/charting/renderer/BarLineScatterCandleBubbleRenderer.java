// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineScatterCandleBubbleRenderer extends DataRenderer {

    public BarLineScatterCandleBubbleRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }

    /** True if the entry is among the entries drawn so far (the x animation phase). */
    protected <E extends Entry> boolean isInBoundsX(E e, IDataSet<E> set) {
        if (e == null) {
            return false;
        }
        int index = set.getEntryIndex(e);
        // Here a negative index is out of bounds; MPAndroidChart checks only the upper end.
        return index >= 0 && index < set.getEntryCount() * mAnimator.getPhaseX();
    }
}
