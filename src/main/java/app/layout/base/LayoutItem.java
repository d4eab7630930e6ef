/*
 * Implemented by map item views so the map can tell item kinds apart and mark one as selected.
 */
package app.layout.base;

/**
 * An item view on the layout map: its kind (0 inverter, 2 group, 3 module, 4 meter) and its
 * selected state.
 */
public interface LayoutItem {
    int getViewType();

    void setItemSelected(boolean selected);
}
