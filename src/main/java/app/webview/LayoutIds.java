/*
 * Holds each layout's generated R.layout id under a camelCase name and nothing else. The names do
 * not always follow the resource names, for example spinnerItem is layout_spinner_item, so look a
 * layout up by its field here.
 */
package app.webview;

import com.solaregde.apps.monitoring.R;

/** The app's layout resources, under the names the code uses. */
public final class LayoutIds {
    public static final int additionalInfo = R.layout.additional_info;
    public static final int additionalInfoLine = R.layout.additional_info_line;
    public static final int siteLayoutFragment = R.layout.site_layout_fragment;
    public static final int siteLayoutView = R.layout.site_layout_view;
    public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
    public static final int spinnerItem = R.layout.layout_spinner_item;
    public static final int zoneSpinnerDropdownItem = R.layout.zone_spinner_dropdown_item;
    public static final int zoneSpinnerItem = R.layout.zone_spinner_item;
}
