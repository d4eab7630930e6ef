/*
 * Builds an inverter view for one physical inverter and adds it to the container at the given
 * position, matching the inverter's rectangle. The six-argument constructor makes a plain view
 * sized from the rectangle, and build counts it as cached and, if it has a serial, as loaded. The
 * longer constructor delegates to it and switches to detailed mode, where the view gets line
 * geometry and is set as the inverter's reporter. In detailed mode the view has a fixed size, 120
 * by 70 when large and 76 by 90 otherwise. Both modes grow LayoutManager spacing and padding from
 * the rectangle.
 */
package app.layout.builder;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import app.layout.PhysicalInverter;
import app.layout.items.InverterView;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

public class SingleModuleBuilder {

    private float x, y;
    private int id;
    private ZoomableMapView container;
    private Context context;
    private float startValue = 0f, minValue = 0f, maxValue = 0f;
    private int columnSpan = 0, rowSpan = 0;
    /**
     * paired is passed to the detailed child layout; detailed chooses between the two build paths.
     */
    private boolean paired, detailed = false;
    private int orientation = 0;
    private boolean large = false;
    private PhysicalInverter module;

    public SingleModuleBuilder(Context context, double x, double y, ZoomableMapView container, PhysicalInverter module, boolean detailed) {
        this.context = context;
        this.x = (float) x;
        this.y = (float) y;
        this.container = container;
        this.module = module;
        id = UiUtils.nextUniqueId();
    }

    public SingleModuleBuilder(Context context, double x, double y, ZoomableMapView container, PhysicalInverter module, int orientation, float startValue, float minValue, float maxValue, int columnSpan, int rowSpan, boolean large, boolean paired) {
        // Delegation sets the position, container, module and unique id; the lines after it turn
        // on detailed mode.
        this(context, x, y, container, module, false);
        this.detailed = true;
        this.startValue = startValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.orientation = orientation;
        this.large = large;
        this.module = module;
        this.paired = paired;
    }

    public void build() {
        InverterView inverterView = new InverterView(context, container, detailed, large);
        if (detailed) {
            inverterView.setChildLayout(startValue, columnSpan, rowSpan, minValue, maxValue, orientation, paired);
            // Detailed views also report for the inverter.
            module.setReporter(inverterView);
        }
        inverterView.setInverter(module.getId());
        inverterView.setGestureCallback(container);
        module.getRectangle().setX(x);
        module.getRectangle().setY(y);
        inverterView.setId(id);
        inverterView.setX(x);
        inverterView.setY(y);
        // A plain view takes the rectangle's size; a detailed one replaces it, so large gives 120
        // by 70 with its pivot at 60, 35.
        double width = module.getRectangle().getWidth();
        double height = module.getRectangle().getHeight();
        if (detailed) {
            if (large) {
                width = 120.0;
                height = 70.0;
            } else {
                width = 76.0;
                height = 90.0;
            }
        }
        inverterView.setPivotX((float) width / 2.0f);
        inverterView.setPivotY((float) height / 2.0f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        container.addView(inverterView, params);
        // Only plain views raise the cached count and, when the component has a non-empty serial,
        // the load count.
        if (!detailed) {
            LayoutManager.getInstance().incrementCachedCount();
            if (module.getComponent() != null && !TextUtils.isEmpty(module.getComponent().getSerialNumber()))
                LayoutManager.getInstance().incrementLoadCount();
        }
        // The extents use the rectangle's size even when a detailed view has a fixed size of its
        // own.
        if (LayoutManager.getInstance().getSpacing() < y + module.getRectangle().getHeight()) {
            LayoutManager.getInstance().setSpacing((int) (y + module.getRectangle().getHeight()));
        }
        if (LayoutManager.getInstance().getPadding() < x + module.getRectangle().getWidth()) {
            LayoutManager.getInstance().setPadding((int) (x + module.getRectangle().getWidth()));
        }
    }
}
