/*
 * Creates a fixed 76 by 90 production meter view for one meter component and binds the component
 * and the view to each other. It places the view at the given position, matching the component's
 * rectangle, and adds it to the container. Each build increments the LayoutManager error count
 * once. It then grows spacing and padding using the rectangle's size.
 */
package app.layout.builder;

import android.content.Context;
import android.widget.RelativeLayout;

import app.layout.MeterComponent;
import app.layout.items.ProductionMeterView;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

public class ProductionMeterBuilder {

    private float x, y;
    private int id;
    private ZoomableMapView container;
    private Context context;
    /**
     * Geometry values passed unchanged to setLineGeometry.
     */
    private float startValue = 0f, minValue = 0f, maxValue = 0f;
    private int columnSpan = 0, rowSpan = 0;
    private int orientation = 0;
    private MeterComponent module;

    public ProductionMeterBuilder(Context context, double x, double y, ZoomableMapView container, MeterComponent module, int orientation, float startValue, float minValue, float maxValue, int columnSpan, int rowSpan) {
        this.context = context;
        this.x = (float) x;
        this.y = (float) y;
        this.container = container;
        id = UiUtils.nextUniqueId();
        this.startValue = startValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.orientation = orientation;
        this.module = module;
    }

    public void build() {
        ProductionMeterView meterView = new ProductionMeterView(context, container);
        meterView.setLineGeometry(startValue, columnSpan, rowSpan, minValue, maxValue, orientation);
        // Binds the component to its view so it can reach the view later.
        module.setBoundNode(meterView);
        meterView.setProductionMeter(module.getId());
        meterView.setGestureCallback(container);
        // The rectangle gets the same position as the view, so the model and the screen agree.
        module.getRectangle().setX(x);
        module.getRectangle().setY(y);
        meterView.setId(id);
        meterView.setX(x);
        meterView.setY(y);
        int width = 76;
        int height = 90;
        // Pivot at the centre of the fixed size, 38 and 45.
        meterView.setPivotX((float) width / 2);
        meterView.setPivotY((float) height / 2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        container.addView(meterView, params);
        // One error count for each meter built.
        LayoutManager.getInstance().incrementErrorCount();
        // The extents use the rectangle's size, not the view's 76 by 90.
        if (LayoutManager.getInstance().getSpacing() < y + module.getRectangle().getHeight()) {
            LayoutManager.getInstance().setSpacing((int) (y + module.getRectangle().getHeight()));
        }
        if (LayoutManager.getInstance().getPadding() < x + module.getRectangle().getWidth()) {
            LayoutManager.getInstance().setPadding((int) (x + module.getRectangle().getWidth()));
        }
    }

}
