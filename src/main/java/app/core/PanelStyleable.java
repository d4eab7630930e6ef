/*
 * Aliases into the generated R class: ATTRS goes to obtainStyledAttributes, and the other two are
 * indexes into the resulting TypedArray.
 */
package app.core;

import com.solaregde.apps.monitoring.R;

/** The PanelGroupLayout styleable, under the names PanelGroupLayout uses. */
public final class PanelStyleable {
    public static final int[] ATTRS = R.styleable.PanelGroupLayout;
    public static final int DIVIDER_COLOR = R.styleable.PanelGroupLayout_panelDividerColor;
    public static final int LOGICAL_COLOR = R.styleable.PanelGroupLayout_panelLogicalColor;
}
