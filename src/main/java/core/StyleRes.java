/*
 * R.style ids for themes and styles; TOOLTIP and tooltip_style are separate resources.
 */
package core;

import com.solaregde.apps.monitoring.R;

/** The app's style resources, under the names the code uses. */
public final class StyleRes {
    public static final int TOOLTIP = R.style.tooltip;
    public static final int bottomSheetDialogTheme = R.style.bottomSheetDialogTheme;
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int tooltip_style = R.style.tooltip_style;
}
