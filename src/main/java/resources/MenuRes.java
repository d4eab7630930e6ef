/*
 * Two R.menu ids kept as constants, for inflating menus with MenuInflater.
 */
package resources;

import com.solaregde.apps.monitoring.R;

/** The app's menu resources, under the names the code uses. */
public final class MenuRes {
    public static final int ev_charging_history = R.menu.ev_charging_history;
    public static final int load_control_menu = R.menu.load_control_menu;
}
