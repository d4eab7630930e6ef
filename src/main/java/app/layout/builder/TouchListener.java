/*
 * Callbacks for a touch on an item, a click on an item at a position, and a multi-item selection.
 */
package app.layout.builder;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public interface TouchListener {

    public void onItemTouch(View view, int position, MotionEvent event);

    public void onItemClick(View view, int position);

    public void onItemsSelected(List<View> views, int position);

}
