/*
 * Wraps one view with an enabled flag and a stored scroll offset, and reports the view's content
 * height from its last measure pass. The view can also be laid out to a given size through
 * ViewLayoutUtils.
 */
package view.measure;

import android.view.View;
import android.widget.ScrollView;

public class ViewHeightMeasurer {

    private View view;
    private boolean enabled;
    private int scrollOffset;

    public ViewHeightMeasurer(View view, boolean enabled) {
        this.view = view;
        this.enabled = enabled;
    }

    /**
     * Returns 0 for a GONE view. For a ScrollView it returns the top and bottom padding plus the
     * measured height of the first child, so content taller than the viewport counts in full; the
     * ScrollView must have a child here.
     */
    public int getContentHeight() {
        if (view.getVisibility() == View.GONE) {
            return 0;
        }
        if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            return scrollView.getPaddingTop() + scrollView.getPaddingBottom() + scrollView.getChildAt(0).getMeasuredHeight();
        }
        return view.getMeasuredHeight();
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public View getView() {
        return view;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void applyLayout(int w, int h) {
        ViewLayoutUtils.layout(view, w, h);
    }

    /**
     * Only the second argument is stored.
     */
    public void setScrollOffset(int i, int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

}
