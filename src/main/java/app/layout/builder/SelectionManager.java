/*
 * Holds the selection and extents for one view mode. It keeps a bounded list of expanded items, a
 * single selected view or a group of selected views, and the spacing and padding values. select
 * and selectViews each clear whatever was selected before, marking views off and on through the
 * LayoutItem cast. Every view passed in must therefore implement LayoutItem.
 */
package app.layout.builder;

import android.view.View;

import app.layout.PhysicalGroup;
import app.layout.PhysicalInverter;
import app.layout.base.LayoutItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectionManager {

    /**
     * Expanded items in insertion order; the oldest is at index 0.
     */
    private ArrayList<Selectable> items = new ArrayList<>();
    private int spacing = 0, padding = 0;
    private View selectedView;
    private int selectedPosition;
    private List<View> selectedViews;

    public void refresh(int offsetHorizontal, int offsetVertical, Collection<PhysicalInverter> allModules, Collection<PhysicalGroup> allGroups) {
        // no-op
    }

    public void addItem(Selectable item) {
        // With six items the oldest is removed and collapsed before the seventh is added, so the
        // list holds at most six.
        if (items.size() > 5) {
            removeItem(items.get(0));
        }
        items.add(item);
        // expand runs even if the item is already listed, and that item is then listed twice.
        item.expand();
    }

    public void removeItem(Selectable item) {
        if (item != null) {
            // Removes only the first listing of the item; collapse runs either way.
            items.remove(item);
            item.collapse();
        }
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public View getSelectedView() {
        return selectedView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void select(View selectedView, int selectedPosition) {
        // Clearing the group also nulls selectedView, so a view from that group is not deselected
        // a second time below.
        clearSelectedViews();
        if (this.selectedView != null) {
            ((LayoutItem) this.selectedView)
                    .setItemSelected(false);
        }
        this.selectedView = selectedView;
        this.selectedPosition = selectedPosition;

        // Passing null clears the selection, while the given position is still stored.
        if (selectedView != null)
            ((LayoutItem) selectedView)
                    .setItemSelected(true);
    }

    /**
     * Selects several views together (the modules of one group); the first is the selected view.
     * The next select or selectViews deselects them all.
     */
    public void selectViews(List<View> views, int selectedPosition) {
        // Clears both kinds of selection first, so an empty or null list leaves nothing selected
        // and the position at -1.
        select(null, -1);
        if (views != null && !views.isEmpty()) {
            for (View view : views) {
                ((LayoutItem) view).setItemSelected(true);
            }
            // A copy, so later changes to the caller's list do not change which views get
            // deselected.
            this.selectedViews = new ArrayList<>(views);
            this.selectedView = views.get(0);
            this.selectedPosition = selectedPosition;
        }
    }

    private void clearSelectedViews() {
        if (selectedViews != null) {
            for (View view : selectedViews) {
                ((LayoutItem) view).setItemSelected(false);
            }
            selectedViews = null;
            selectedView = null;
        }
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

}
