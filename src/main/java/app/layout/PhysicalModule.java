/*
 * One module cell of a physical group: id, inverter id, row and column live in the wrapped
 * response, while placed, highlighted and faulty are local flags set by PhysicalLayout and other
 * callers. The component for the module id is looked up lazily in the LayoutManager and cached
 * once found.
 */
package app.layout;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.PhysicalModuleResponse;

import app.layout.builder.LayoutManager;

public class PhysicalModule {

    private PhysicalModuleResponse response = new PhysicalModuleResponse();

    private boolean highlighted = false;
    private boolean placed;
    private BaseComponent component = null;

    private boolean faulty = false;

    public PhysicalModule(PhysicalModuleResponse response) {
        this();
        this.response = response;
    }

    public BaseComponent getComponent() {
        if (this.component != null) {
            return this.component;
        } else {
            // A null lookup is stored as null, so the next call asks the LayoutManager again.
            this.component = LayoutManager.getInstance().getComponent(getId());
            return this.component;
        }
    }

    public int getColumn() {
        return response.getColumn();
    }

    public long getId() {
        return response.getId();
    }

    public long getInverterId() {
        return response.getInverterId();
    }

    public int getRow() {
        return response.getRow();
    }

    public boolean isPlaced() {
        return placed;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isFaulty() {
        return faulty;
    }

    public void setComponent(BaseComponent component) {
        this.component = component;
    }

    public void setColumn(int column) {
        response.setColumn(column);
    }

    public void setPlaced(boolean placed) {

        this.placed = placed;
    }

    public void setId(long id) {
        response.setId(id);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setRow(int row) {
        response.setRow(row);
    }

    public void setFaulty(boolean faulty) {
        this.faulty = faulty;
    }

    /**
     * Starts with an empty response; PhysicalLayout uses this form for filler cells and then sets
     * their row and column.
     */
    public PhysicalModule() {
        faulty = false;
    }
}
