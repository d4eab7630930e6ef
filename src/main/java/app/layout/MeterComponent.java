/*
 * Meter component holding the inverters it feeds from, a layout rectangle, a level and the view
 * bound to it. LayoutBuilder clears and refills the inverters on each pass, so they reflect only
 * the latest tree.
 */
package app.layout;

import com.evnelio.common.models.layout.BaseComponent;

import app.layout.items.ProductionMeterView;

import geometry.Rectangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterComponent extends BaseComponent {
    private List<PhysicalInverter> inverters = new ArrayList<>();
    /**
     * Keyed by inverter id beside the ordered list; a repeated inverter replaces its map entry but
     * is listed again.
     */
    private Map<Long, PhysicalInverter> inverterById = new HashMap<>();
    private Rectangle rectangle = new Rectangle();
    private int level;
    private ProductionMeterView boundNode;

    public void addInverter(PhysicalInverter inverter) {
        if (inverter != null) {
            this.inverterById.put(inverter.getId(), inverter);
            this.inverters.add(inverter);
        }
    }

    public void clearInverters() {
        this.inverters.clear();
        this.inverterById.clear();
    }

    public List<PhysicalInverter> getInverters() {
        return inverters;
    }

    public int getLevel() {
        return level;
    }

    public ProductionMeterView getBoundNode() {
        return boundNode;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setBoundNode(ProductionMeterView node) {
        this.boundNode = node;
    }


    public MeterComponent(BaseComponent component) {
        super(component);
    }
}
