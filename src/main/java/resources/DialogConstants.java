/*
 * Copies R.style ids into constants.
 */
package resources;

import com.solaregde.apps.monitoring.R;

/** The app's dialog style resources (window animations, picker theme, tooltip style), under the names the code uses. */
public final class DialogConstants {
    public static final int dialogAnimation = R.style.DialogAnimation;
    /**
     * Points to the same style as dialogAnimation, so both names give the same id.
     */
    public static final int dialog_animation = R.style.DialogAnimation;
    public static final int timePickerTheme = R.style.timePickerTheme;
    public static final int tooltipStyle = R.style.tooltip_style;
}
