/*
 * Keeps code free of direct R lookups; CHART_HEIGHT is a resource id, not a pixel size.
 */
package app.config;

import com.solaregde.apps.monitoring.R;

/** The app's dimen resources, under the names the code uses. */
public final class ChartDimens {
    public static final int CHART_HEIGHT = R.dimen.chart_height;
}
