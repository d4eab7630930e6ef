/*
 * Keeps left and top and sets only the size: left 10, top 20, width 100, height 50 places the view
 * from 10,20 to 110,70.
 */
package view.measure;

import android.view.View;

/**
 * Lays a view out at its current top-left corner with the given width and height.
 */
final class ViewLayoutUtils {

    private ViewLayoutUtils() {
    }

    static void layout(View view, int width, int height) {
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
    }
}
