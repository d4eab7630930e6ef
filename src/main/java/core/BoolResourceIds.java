/*
 * Exposes two R.bool ids under the names the code uses.
 */
package core;

import com.solaregde.apps.monitoring.R;

/** The app's bool resources, under the names the code uses. */
public final class BoolResourceIds {
    public static final int isLargeTablet = R.bool.isLargeTablet;
    public static final int isTablet = R.bool.isTablet;
}
