/*
 * Copies R.color resource ids into constants so the rest of the code can refer to them by these
 * names. Each value is an id to resolve through Resources or ContextCompat.getColor, not an ARGB
 * colour. Passing one straight to a Paint or to setTextColor(int) would draw the wrong colour.
 */
package res;

import com.solaregde.apps.monitoring.R;

/** The app's color resources, under the names the code uses. */
public final class ColorRes {
    /**
     * The chart constants use upper-case names; every other constant keeps the exact spelling of
     * its resource name.
     */
    public static final int ACCENT = R.color.accent;
    public static final int CHART_AXIS_LINE = R.color.chart_axis_line;
    public static final int CHART_BACKGROUND = R.color.chart_background;
    public static final int CHART_GRID = R.color.chart_grid;
    public static final int CHART_TEXT = R.color.chart_text;
    public static final int Grey1 = R.color.Grey1;
    public static final int Grey4 = R.color.Grey4;
    public static final int Grey6 = R.color.Grey6;
    public static final int White = R.color.White;
    public static final int accent_primary = R.color.accent_primary;
    public static final int accent_secondary = R.color.accent_secondary;
    public static final int busyPopupBackground = R.color.busyPopupBackground;
    public static final int colorEnergy = R.color.colorEnergy;
    public static final int colorLine = R.color.colorLine;
    public static final int colorOff = R.color.colorOff;
    public static final int colorOn = R.color.colorOn;
    public static final int connectorLine = R.color.connectorLine;
    public static final int dashboard_monitoring = R.color.dashboard_monitoring;
    /**
     * dayChecked and dayUnchecked, like unit_selected and unit_unselected, are separate resources.
     * Nothing here maps a state to a colour, so the code that uses them must pick one id or the
     * other itself.
     */
    public static final int dayChecked = R.color.dayChecked;
    public static final int dayUnchecked = R.color.dayUnchecked;
    public static final int defaultAccent = R.color.defaultAccent;
    public static final int defaultToolbarTitle = R.color.defaultToolbarTitle;
    public static final int disabledText = R.color.disabledText;
    public static final int disabled_background = R.color.disabled_background;
    public static final int disabled_text = R.color.disabled_text;
    public static final int empty_value_text = R.color.empty_value_text;
    public static final int gain_control_link = R.color.gain_control_link;
    public static final int homeownerAccent = R.color.homeownerAccent;
    /**
     * homeownerStatusBar and homeowner_status_bar are two different resources, as are statusBar,
     * status_bar and statusBarColorHO, and disabledText and disabled_text. Changing the colour
     * under one spelling leaves the others as they were.
     */
    public static final int homeownerStatusBar = R.color.homeownerStatusBar;
    public static final int homeownerToolbarTitle = R.color.homeownerToolbarTitle;
    public static final int homeowner_status_bar = R.color.homeowner_status_bar;
    public static final int input_underline = R.color.input_underline;
    public static final int linkColor = R.color.linkColor;
    public static final int loadControlOffText = R.color.loadControlOffText;
    public static final int loadControlOnText = R.color.loadControlOnText;
    public static final int meterEnergy = R.color.meterEnergy;
    public static final int scheduled_day_text = R.color.scheduled_day_text;
    public static final int selectedOption = R.color.selectedOption;
    public static final int smartOffText = R.color.smartOffText;
    public static final int statusBar = R.color.statusBar;
    public static final int statusBarColorHO = R.color.statusBarColorHO;
    public static final int status_bar = R.color.status_bar;
    public static final int textDefault = R.color.textDefault;
    public static final int title_default = R.color.title_default;
    public static final int title_owner = R.color.title_owner;
    public static final int unit_selected = R.color.unit_selected;
    public static final int unit_unselected = R.color.unit_unselected;
    public static final int value_text = R.color.value_text;
}
