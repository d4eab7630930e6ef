/*
 * Process-wide singleton holding the layout state the builders share. This includes static maps of
 * components and groups, per-module reference counts, five progress counters, the view mode, the
 * energy time span and an editing flag. Selection, items, spacing and padding are sent to one of
 * two SelectionManager instances, chosen by the current view mode on each call. Switching modes
 * with setViewMode therefore switches which selection and which extents the builders read and
 * write. reset clears the maps and restores the defaults, but it leaves the counters and both
 * managers' spacing and padding as they are.
 */
package app.layout.builder;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import app.layout.LogicalGroup;
import app.layout.LogicalGroupComponent;
import app.layout.MeterComponent;
import app.layout.PhysicalGroup;
import app.layout.PhysicalInverter;
import app.layout.PhysicalModule;
import app.layout.items.InverterView;
import app.layout.items.PanelGroupLayout;
import app.layout.items.ProductionMeterView;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.EnergyTimeSpan;
import com.evnelio.common.models.layout.PhysicalGroupResponse;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.SiteLayoutView.LayoutMode;
import com.evnelio.layout.views.ZoomableMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static LayoutManager instance = null;
    private boolean editing = false;
    /**
     * Raised by the builders: pending for placed grid modules, fail for grid modules with a
     * serial, cached and load for plain inverters, error for production meters.
     */
    private int loadCount = 0, failCount = 0, cachedCount = 0, pendingCount = 0, errorCount = 0;
    private LayoutMode viewMode = LayoutMode.PHYSICAL;
    private EnergyTimeSpan timeSpan = EnergyTimeSpan.DAY;
    /**
     * Static and public, so the maps are shared by everything in the process and can be changed
     * without going through the instance.
     */
    public static Map<Long, BaseComponent> components = new HashMap<>();
    public static Map<Long, PhysicalGroup> groupsById = new HashMap<>();
    public static Map<Long, PhysicalGroup> groupsByIndex = new HashMap<>();
    /**
     * Module id to its number of active references; an id that is missing means zero, and the map
     * never holds 0 or less.
     */
    public static Map<Long, Integer> counts = new HashMap<>();
    /**
     * PHYSICAL mode uses physicalLayout; every other mode uses selection.
     */
    private SelectionManager physicalLayout = new SelectionManager();
    private SelectionManager selection = new SelectionManager();

    /**
     * Synchronized so that two threads calling at the same time still get one instance.
     */
    public static synchronized LayoutManager getInstance() {
        if (instance == null) {
            instance = new LayoutManager();
        }
        return instance;
    }

    /**
     * The selection is cleared on the current mode's manager before viewMode returns to PHYSICAL,
     * so in another mode the physical selection is left unchanged.
     */
    public void reset() {
        getInstance().selectView(null, -1);
        components.clear();
        groupsById.clear();
        groupsByIndex.clear();
        counts.clear();
        timeSpan = EnergyTimeSpan.DAY;
        viewMode = LayoutMode.PHYSICAL;
        editing = false;
        UiUtils.decimalFormat = null;
    }

    /**
     * Returns a copy of the ids whose count is at least 1, so changing the list does not touch the
     * counts.
     */
    public List<Long> getComponentIds() {
        return new ArrayList<>(counts.keySet());
    }

    /**
     * Throws ClassCastException if the id holds another component type, and returns null if the id
     * is absent.
     */
    public LogicalGroupComponent getSection(long id) {
        return (LogicalGroupComponent) components.get(id);
    }

    /**
     * Same lookup as getSection, cast to a meter component instead.
     */
    public MeterComponent getLayoutItem(long productionMeter) {
        return (MeterComponent) components.get(productionMeter);
    }

    public BaseComponent getComponent(Long id) {
        return components.get(id);
    }

    public void putComponent(Long id, BaseComponent component) {
        components.put(id, component);
    }

    public PhysicalGroup getGroupById(Long id) {
        return groupsById.get(id);
    }

    public void putGroupById(Long id, PhysicalGroup group) {
        groupsById.put(id, group);
    }

    public void putGroupByIndex(long id, PhysicalGroup group) {
        groupsByIndex.put(id, group);
    }

    public PhysicalGroup getGroupByIndex(long id) {
        return groupsByIndex.get(id);
    }

    /**
     * Gathers the modules of every child group and counts each of them; null children count
     * nothing.
     */
    public void incrementSectionCounts(LogicalGroupComponent logicalGroupComponent) {
        List<PhysicalModule> activeModules = new ArrayList<>();
        List<LogicalGroup> children = logicalGroupComponent.getChildren();
        if (children != null) {
            for (LogicalGroup logicalGroup : children) {
                activeModules.addAll(logicalGroup.getModules());
            }
        }
        // A module listed under two children is counted twice, once for each listing.
        incrementCounts(activeModules);
    }

    public void decrementSectionCounts(LogicalGroupComponent logicalGroupComponent) {
        List<PhysicalModule> activeModules = new ArrayList<>();
        List<LogicalGroup> children = logicalGroupComponent.getChildren();
        if (children != null) {
            for (LogicalGroup logicalGroup : children) {
                activeModules.addAll(logicalGroup.getModules());
            }
        }
        decrementCounts(activeModules);
    }

    /**
     * Each listing adds one, so a module appearing twice in the list goes from absent to 2.
     */
    public void incrementCounts(List<PhysicalModule> activeModules) {
        for (PhysicalModule module : activeModules) {
            Integer count = counts.get(module.getId());
            counts.put(module.getId(), count != null ? (count + 1) : 1);
        }
    }

    /**
     * Missing ids are ignored, and a count of 1 is removed rather than stored as 0, so a count of
     * 2 followed by three decrements ends with the id absent.
     */
    public void decrementCounts(List<PhysicalModule> activeModules) {
        for (PhysicalModule module : activeModules) {
            Integer count = counts.get(module.getId());
            if (count == null) continue;
            if (count <= 1) {
                counts.remove(module.getId());
                continue;
            }
            counts.put(module.getId(), count - 1);
        }
    }

    /**
     * Goes to the current mode's manager, which may collapse its oldest item to keep its list
     * bounded.
     */
    public void addItem(Selectable selectable) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.addItem(selectable);
        } else {
            selection.addItem(selectable);
        }
    }

    public void removeItem(Selectable selectable) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.removeItem(selectable);
        } else {
            selection.removeItem(selectable);
        }
    }

    /**
     * Each mode keeps its own extents, so spacing read in one mode says nothing about the other.
     */
    public int getSpacing() {
        if (viewMode == LayoutMode.PHYSICAL) {
            return physicalLayout.getSpacing();
        } else {
            return selection.getSpacing();
        }
    }

    public void setSpacing(int spacing) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.setSpacing(spacing);
        } else {
            selection.setSpacing(spacing);
        }
    }

    /**
     * Changes only the routing; it does not move or clear either manager's selection.
     */
    public void setViewMode(LayoutMode viewMode) {
        this.viewMode = viewMode;
    }

    public View getSelectedView() {
        if (viewMode == LayoutMode.PHYSICAL) {
            return physicalLayout.getSelectedView();
        } else {
            return selection.getSelectedView();
        }
    }

    public int getSelectedPosition() {
        if (viewMode == LayoutMode.PHYSICAL) {
            return physicalLayout.getSelectedPosition();
        } else {
            return selection.getSelectedPosition();
        }
    }

    public void selectView(View selectedView, int selectedPosition) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.select(selectedView, selectedPosition);
        } else {
            selection.select(selectedView, selectedPosition);
        }
    }

    /**
     * Only physical mode supports multi-view selection; in any other mode the call does nothing.
     */
    public void setSelectedViews(List<View> views, int pos) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.selectViews(views, pos);
        }
    }

    public int getPadding() {
        if (viewMode == LayoutMode.PHYSICAL) {
            return physicalLayout.getPadding();
        } else {
            return selection.getPadding();
        }
    }

    public void setPadding(int padding) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.setPadding(padding);
        } else {
            selection.setPadding(padding);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public EnergyTimeSpan getTimeSpan() {
        return timeSpan;
    }

    /**
     * 0 to 4 map to DAY, WEEK, MONTH, YEAR and ALL; any other value keeps the current span.
     */
    public void setTimeSpan(int timeSpan) {
        switch (timeSpan) {
            case 0:
                this.timeSpan = EnergyTimeSpan.DAY;
                break;
            case 1:
                this.timeSpan = EnergyTimeSpan.WEEK;
                break;
            case 2:
                this.timeSpan = EnergyTimeSpan.MONTH;
                break;
            case 3:
                this.timeSpan = EnergyTimeSpan.YEAR;
                break;
            case 4:
                this.timeSpan = EnergyTimeSpan.ALL;
                break;
        }
    }

    public void applyOrientation(final View view, int viewMode, PhysicalGroupResponse.ModuleOrientation orientation) {
        // mode 2: the view is a panel group layout
        if (viewMode != 2) return;
        final PanelGroupLayout panel = (PanelGroupLayout) view;
        final PhysicalGroup group = panel.getGroup();
        // Applying the same orientation again does nothing, so no relayout is triggered.
        if (group.getModuleOrientation() == orientation) return;
        group.setModuleOrientation(orientation);
        // The relayout makes the panel remeasure with the new orientation; the listener below then
        // reads its new size.
        view.requestLayout();
        ViewCompat.postInvalidateOnAnimation((ViewGroup) view.getParent());
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The rotation is saved and set to 0 while the new size, pivot and position are
                // applied, then restored, so the panel turns about its new centre.
                float rotation = view.getRotation();
                // The group's rectangle takes the measured size; 200 by 120 puts the pivot at 100,
                // 60.
                group.getRectangle().setHeight(view.getHeight());
                group.getRectangle().setWidth(view.getWidth());
                view.setPivotX((float) (group.getRectangle().getWidth() / 2.0));
                view.setPivotY((float) (group.getRectangle().getHeight() / 2.0));
                view.setRotation(0f);
                float posX = (float) group.getRectangle().getX();
                float posY = (float) group.getRectangle().getY();
                view.setX(posX);
                view.setY(posY);
                view.setRotation(rotation);
            }
        });
    }

    /**
     * Unions the hit rectangles of inverter, panel-group and meter children, which include their
     * rotation and scale; with none of these children the result stays empty.
     */
    public Rect getChildBounds(ZoomableMapView container) {
        Rect rect = new Rect();
        Rect childRect = new Rect();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof InverterView || child instanceof PanelGroupLayout || child instanceof ProductionMeterView) {
                child.getHitRect(childRect);
                rect.union(childRect);
            }
        }
        return rect;
    }

    /**
     * The chosen manager is refreshed first, then each matching child is shifted, so offsets of 20
     * and -10 move a child at 100, 50 to 120, 40; group and module rectangles are not changed
     * here.
     */
    public void refreshAndOffset(int offsetHorizontal, int offsetVertical, ZoomableMapView container, Collection<PhysicalInverter> allModules, Collection<PhysicalGroup> allGroups) {
        if (viewMode == LayoutMode.PHYSICAL) {
            physicalLayout.refresh(offsetHorizontal, offsetVertical, allModules, allGroups);
        } else {
            selection.refresh(offsetHorizontal, offsetVertical, allModules, allGroups);
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof InverterView || child instanceof PanelGroupLayout || child instanceof ProductionMeterView) {
                child.setX(child.getX() + offsetHorizontal);
                child.setY(child.getY() + offsetVertical);
            }
        }
    }

    public void incrementCachedCount() {
        cachedCount++;
    }

    public void incrementPendingCount() {
        pendingCount++;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public void incrementLoadCount() {
        loadCount++;
    }

    public void incrementFailCount() {
        failCount++;
    }

    /**
     * Each constant stores its lowercase key, which toString returns.
     */
    public enum EnergyUnit {
        WH("wh"),
        KWH("kwh"),
        MWH("mwh"),
        GWH("gwh"),
        TWH("twh"),
        PWH("pwh");
        private final String value;

        EnergyUnit(String value) {
            this.value = value;
        }

        /**
         * Each constant's own key matches its own toString, so KWH returns kWh; the raw key is the
         * fallback when no constant matches.
         */
        public String getDisplayName() {
            if (WH.toString().equalsIgnoreCase(value)) {
                return "Wh";
            }
            if (KWH.toString().equalsIgnoreCase(value)) {
                return "kWh";
            }
            if (MWH.toString().equalsIgnoreCase(value)) {
                return "MWh";
            }
            if (GWH.toString().equalsIgnoreCase(value)) {
                return "GWh";
            }
            if (TWH.toString().equalsIgnoreCase(value)) {
                return "TWh";
            }
            if (PWH.toString().equalsIgnoreCase(value)) {
                return "PWh";
            }
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

}
