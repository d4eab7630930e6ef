// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.components;

/** The x axis: where its labels are drawn and whether the outer labels are kept inside the chart. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping = false;

    public XAxis() {
        // Kept as 4 dp; MPAndroidChart converts this offset to pixels.
        mYOffset = 4f;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        this.avoidFirstLastClipping = enabled;
    }
}
