// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.components;

/** A row under the chart with a colour square and the label of each data set. */
public class Legend extends ComponentBase {

    private float formSize = 8f;

    public Legend() {
        mTextSize = 10f;
        // These offsets stay in dp; MPAndroidChart converts them to pixels.
        mXOffset = 5f;
        mYOffset = 3f;
    }

    public float getFormSize() {
        return formSize;
    }
}
