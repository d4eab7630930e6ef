/*
 * Builds a single-column panel for one logical group, with one fixed 90 by 60 cell per module and
 * a 10-pixel gap between cells. The panel is placed at the given position and added to the
 * container. The group keeps a reference to the panel. LayoutManager spacing and padding are grown
 * to the panel's computed height and fixed width. Cells are visible from the start and carry the
 * module's faulty flag and serial flag. After the first layout the pivot is moved to the panel's
 * centre.
 */
package app.layout.builder;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;

import app.layout.LogicalGroup;
import app.layout.PhysicalModule;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

public class ListGroupBuilder {

    private float x, y;
    private int id;
    private LogicalGroup group;
    private ZoomableMapView container;
    private Context context;
    /**
     * groupId is copied from the group in the constructor; startTime and endTime are passed to the
     * panel as its logical-group time range.
     */
    private long groupId = 0, startTime, endTime;
    /**
     * Comes from the constructor's text2 argument and is passed to setLogicalGroup.
     */
    private int spanHeight;
    /**
     * Passed to setLockedExpanding together with the group's expanded state; a null Boolean in the
     * constructor throws NullPointerException on unboxing.
     */
    private boolean showLabels = true;

    public ListGroupBuilder(Context context, double x, double y, ZoomableMapView container, LogicalGroup group,
                            int text, int text2, long startTime, long endTime, Boolean showLabels) {
        this.context = context;
        this.x = (float) x;
        this.y = (float) y;
        this.container = container;
        id = UiUtils.nextUniqueId();
        this.group = group;
        groupId = group.getId();
        this.startTime = startTime;
        spanHeight = text2;
        this.endTime = endTime;
        this.showLabels = showLabels;
    }

    @SuppressWarnings("deprecation")
    public void build() {
        // The height is computed rather than measured: 4 modules give 240 of cells plus 30 of
        // gaps, so space is 270; with no modules it is -10.
        int sections = group.getModules().size();
        int spacing = (sections - 1) * 10;
        int span = sections * 60;
        int space = span + spacing;
        final PanelGroupLayout panel = new PanelGroupLayout(context, container);
        panel.setRowCount(sections);
        panel.setColumnCount(1);
        panel.setGroup(groupId);
        panel.setId(id);
        panel.setLogicalGroup(spanHeight, startTime, endTime);
        panel.setLockedExpanding(showLabels, group.isExpanded());
        panel.setGestureCallback(container);

        int pos = 0;
        for (PhysicalModule module : group.getModules()) {
            BaseComponent component = module.getComponent();
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = 60;
            params.width = 90;
            // A 10-pixel bottom gap on every cell except the last, matching the spacing term
            // above.
            params.setMargins(0, 0, 0, pos == sections - 1 ? 0 : 10);
            ModuleView moduleView = new ModuleView(context);
            moduleView.setModuleGroup(group.getId());
            moduleView.setVisibility(View.VISIBLE);
            moduleView.setRow(pos);
            moduleView.setColumn(0);
            moduleView.setPanelGroupLayout(panel);
            // The cell's string view follows the module's faulty flag.
            moduleView.setStringView(module.isFaulty());
            moduleView.setLogicalView(true);
            moduleView.setModule(module);
            // Marks the cell only; unlike the grid builder, no LayoutManager counter changes here.
            if (component != null && !TextUtils.isEmpty(component.getSerialNumber())) {
                moduleView.setHasSerial(true);
            }
            panel.addView(moduleView, params);
            pos++;
        }

        panel.setX(x);
        panel.setY(y);
        group.setPanelView(panel);
        container.addView(panel);

        // Uses the computed height so the extents are correct before the panel has been laid out.
        if (LayoutManager.getInstance().getSpacing() < y + space) {
            LayoutManager.getInstance().setSpacing((int) (y + space));
        }
        // The panel is always one 90-pixel cell wide.
        if (LayoutManager.getInstance().getPadding() < x + 90) {
            LayoutManager.getInstance().setPadding((int) (x + 90));
        }

        panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Centred pivot, rounded down by integer division, so any later rotation turns the
                // panel about its middle.
                panel.setPivotX(panel.getWidth() / 2);
                panel.setPivotY(panel.getHeight() / 2);
            }
        });
    }

    public void setHighlighted(boolean highlighted) {
    }

}
