/*
 * Constants are R.dimen ids, not sizes; callers resolve them through Resources, e.g.
 * getDimensionPixelSize, which scales for screen density.
 */
package core;

import com.solaregde.apps.monitoring.R;

/** The app's dimen resources, under the names the code uses. */
public final class DimenRes {
    /**
     * Upper-case and camel-case names here point at separate resources (LEGEND_TEXT_SIZE and
     * legendTextSize differ), so changing one leaves the other as it was.
     */
    public static final int BOTTOM_MARGIN = R.dimen.bottom_margin;
    public static final int DISCLAIMER_HEIGHT = R.dimen.disclaimer_height;
    public static final int LEGEND_TEXT_SIZE = R.dimen.legend_text_size;
    public static final int SECONDARY_BUTTON_MARGIN = R.dimen.secondary_button_margin;
    public static final int barPercentTextSize = R.dimen.barPercentTextSize;
    public static final int barTitleTextSize = R.dimen.barTitleTextSize;
    public static final int barTotalTextSize = R.dimen.barTotalTextSize;
    public static final int barValueTextSize = R.dimen.barValueTextSize;
    public static final int flowUnitTextSize = R.dimen.flowUnitTextSize;
    public static final int flowValueTextSize = R.dimen.flowValueTextSize;
    public static final int legendTextSize = R.dimen.legendTextSize;
    public static final int loadControlHeadImageSize = R.dimen.loadControlHeadImageSize;
    public static final int markerRowHeight = R.dimen.markerRowHeight;
    public static final int markerTextSize = R.dimen.markerTextSize;
    public static final int markerUnitTextSize = R.dimen.markerUnitTextSize;
    public static final int tabWidth = R.dimen.tabWidth;
    public static final int toggle_height = R.dimen.toggle_height;
    public static final int toggle_width = R.dimen.toggle_width;
    public static final int unitTextSize = R.dimen.unitTextSize;
    public static final int valueTextSize = R.dimen.valueTextSize;
}
