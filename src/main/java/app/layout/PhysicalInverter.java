/*
 * Ties a physical inverter response to the LogicalGroupComponent with the same id and to the view
 * that reports for it. When no component is set it is found lazily in the LayoutManager, and
 * setComponent takes the id from the component while the response id is -1. Equality compares ids
 * only.
 */
package app.layout;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.PhysicalInverterResponse;

import app.layout.builder.LayoutManager;
import app.layout.items.InverterView;

import geometry.Rectangle;

public class PhysicalInverter {
    private PhysicalInverterResponse response = new PhysicalInverterResponse();
    private InverterView reporter;
    private LogicalGroupComponent component;

    public long getId() {
        return response.getId();
    }

    public InverterView getReporter() {
        return reporter;
    }

    public void setReporter(InverterView reporter) {
        this.reporter = reporter;
    }

    public LogicalGroupComponent getComponent() {
        BaseComponent comp;
        if (component != null) {
            return component;
        }
        // Caches the registered component only when it is a LogicalGroupComponent; otherwise null
        // is returned and the lookup repeats on the next call.
        comp = LayoutManager.getInstance().getComponent(getId());
        if (comp instanceof LogicalGroupComponent) {
            component = ((LogicalGroupComponent) comp);
        }
        return component;
    }

    public PhysicalInverter() {

    }

    /**
     * Creates a new LogicalGroupComponent for the id and registers it in the LayoutManager under
     * that id.
     */
    public PhysicalInverter(long id) {
        this();
        response.setId(id);
        this.component = new LogicalGroupComponent(id);
        LayoutManager.getInstance().putComponent(id, component);
    }

    public PhysicalInverter(PhysicalInverterResponse response) {
        this();
        this.response = response;
    }

    public PhysicalInverter(LogicalGroupComponent component) {
        this();
        setComponent(component);
    }

    public void setComponent(LogicalGroupComponent component) {
        this.component = component;
        // A -1 id counts as unset: an inverter given a group with id 42 while its response id is
        // -1 takes 42, but an id already set is kept even if the component's id differs.
        if (this.getId() == -1L && this.component != null) {
            this.response.setId(this.component.getId());
        }
    }

    public Rectangle getRectangle() {
        return response.getRectangle();
    }

    @Override
    public boolean equals(Object t) {
        if (t instanceof PhysicalInverter) {
            return ((PhysicalInverter) t).getId() == this.getId();
        }
        return false;
    }

}
