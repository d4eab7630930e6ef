/*
 * Copies four R.drawable ids into constants; they are ids for setImageResource or getDrawable, not
 * Drawable objects.
 */
package resources;

import com.solaregde.apps.monitoring.R;

/** The app's drawable resources, under the names the code uses. */
public final class DrawableIds {
    public static final int iconArrowDown = R.drawable.icon_arrow_down;
    public static final int iconArrowUp = R.drawable.icon_arrow_up;
    public static final int iconCollapse = R.drawable.icon_collapse;
    public static final int iconExpand = R.drawable.icon_expand;
}
