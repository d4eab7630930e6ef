/*
 * Each constant is an R.font id, to be resolved into a Typeface through the context's resources.
 */
package core;

import com.solaregde.apps.monitoring.R;

/** The app's font resources, under the names the code uses. */
public final class FontRes {
    public static final int FONT_MEDIUM = R.font.font_medium;
    public static final int FONT_REGULAR = R.font.font_regular;
    public static final int alternate = R.font.alternate;
    public static final int dayButtonFont = R.font.day_button_font;
    public static final int dayFont = R.font.day_font;
    public static final int fontResId = R.font.font_res_id;
    public static final int labelFont = R.font.label_font;
    /**
     * Holds the same id as labelFont, so either name gives the same font.
     */
    public static final int label_font = R.font.label_font;
    public static final int legendFont = R.font.legend_font;
    public static final int legendFontLarge = R.font.legend_font_large;
    public static final int mainFont = R.font.main_font;
    public static final int markerFont = R.font.marker_font;
    public static final int montserrat_bold = R.font.montserrat_bold;
    public static final int primary = R.font.primary;
    public static final int regular = R.font.regular;
    public static final int secondary = R.font.secondary;
    public static final int tooltip_font = R.font.tooltip_font;
}
