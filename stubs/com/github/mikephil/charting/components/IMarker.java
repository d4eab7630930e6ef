// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** Drawn by the chart at each highlighted value. */
public interface IMarker {

    /**
     * MPAndroidChart's IMarker also declares getOffsetForDrawingAtPoint, which this stub lacks.
     */
    MPPointF getOffset();

    /** Fills the marker for the entry just highlighted (before draw). */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the value at pixel (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
