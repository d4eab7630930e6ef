// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.highlight;

public interface IHighlighter {
    /** The highlight for a touch at pixel (x, y), or null. */
    Highlight getHighlight(float x, float y);
}
