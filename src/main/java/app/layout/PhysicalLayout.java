/*
 * Builds the physical layout from a response: groups of modules, a list of inverters and a count
 * of distinct inverter ids. updateModules fills each group's grid cell by cell, matching modules
 * by row and column, registering groups with the LayoutManager and copying energies onto the
 * registered components; updateInverters copies energies for inverters and relinks them to their
 * logical group components. Both only touch ids already registered in the LayoutManager.
 */
package app.layout;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.PhysicalGroupResponse;
import com.evnelio.common.models.layout.PhysicalInverterResponse;
import com.evnelio.common.models.layout.PhysicalLayoutResponse;

import app.layout.builder.DefaultDimension;
import app.layout.builder.LayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhysicalLayout {

    private List<PhysicalGroup> groups;
    private List<PhysicalInverter> inverters;
    /**
     * Empty default response; the response constructor replaces it after the no-argument
     * constructor has created the lists.
     */
    private PhysicalLayoutResponse response = new PhysicalLayoutResponse();
    private int inverterCount = 0;

    public PhysicalLayout(PhysicalLayoutResponse response) {
        // Runs the no-argument constructor first so the group and inverter lists exist before they
        // are filled.
        this();
        this.response = response;
        if (response.getGroups() != null) {
            for (PhysicalGroupResponse resp : this.response.getGroups()) {
                groups.add(new PhysicalGroup(resp));
            }
        }
        if (this.response.getInverters() != null) {
            // Counts distinct ids, so a response listing the same inverter id twice gives two list
            // entries but a count of 1.
            Set<Long> inverterIds = new HashSet<>();
            for (PhysicalInverterResponse resp : this.response.getInverters()) {
                inverters.add(new PhysicalInverter(resp));
                inverterIds.add(resp.getId());
            }
            inverterCount = inverterIds.size();
        }
        if (this.response.getSiteDefaultDimension() != null) {
            // The DefaultDimension is built for its constructor's effect only; the instance is not
            // kept.
            new DefaultDimension(this.response.getSiteDefaultDimension());
        }

    }


    public List<PhysicalGroup> getGroups() {
        return groups;
    }

    public List<PhysicalInverter> getInverters() {
        return inverters;
    }


    public int getInverterCount() {
        return this.inverterCount;
    }

    public PhysicalLayout() {
        new DefaultDimension();
        groups = new ArrayList<PhysicalGroup>();
        inverters = new ArrayList<PhysicalInverter>();
    }

    public PhysicalLayoutResponse getResponse() {
        return response;
    }

    /**
     * Sums the module list sizes, which after updateModules include the filler modules added for
     * empty cells.
     */
    public int getModuleCount() {
        int moduleCount = 0;

        for (PhysicalGroup group : groups) {
            List<PhysicalModule> modules = group.getModuleList();
            if (modules != null) {
                moduleCount += modules.size();
            }
        }

        return moduleCount;
    }


    /**
     * For each cell the whole module list is scanned, so a group of r rows, c columns and m
     * modules takes about r·c·m comparisons. The first module at a cell wins; modules whose row or
     * column lies outside the grid are never placed.
     */
    public void updateModules(Map<Long, ComponentEnergy> energiesMap) {
        for (PhysicalGroup group : groups) {

            LayoutManager.getInstance().putGroupById(group.getId(), group);

            int rows = group.getRows();
            int cols = group.getColumns();
            for (int x = 0; x < rows; ++x) {
                for (int y = 0; y < cols; ++y) {
                    boolean findNew = true;
                    List<PhysicalModule> modules = group.getModuleList();
                    if (modules != null) {
                        for (PhysicalModule module : modules) {
                            if (module.getRow() == x && module.getColumn() == y) {
                                // Registers the group under the module's id in the LayoutManager.
                                LayoutManager.getInstance().putGroupByIndex(module.getId(), group);

                                group.placeModule(x, y, module);
                                group.incrementPlacedCount();

                                module.setPlaced(true);
                                // A match clears the faulty flag, so faults must be set after this
                                // runs.
                                module.setFaulty(false);

                                // An energy is copied only when the map has an entry for the
                                // component's id; modules with no registered component keep the
                                // component they already had.
                                BaseComponent component = LayoutManager.getInstance().getComponent(module.getId());
                                if (component != null) {
                                    if (energiesMap != null && energiesMap.containsKey(component.getId())) {
                                        ComponentEnergy energy = energiesMap.get(component.getId());
                                        component.setComponentEnergy(energy);
                                    }

                                    module.setComponent(component);
                                }


                                findNew = false;
                                break;
                            }
                        }
                    }
                    // No module matched this cell, so a filler with the cell's coordinates, marked
                    // unplaced, fills the grid slot.
                    if (findNew) {
                        PhysicalModule module = new PhysicalModule();
                        module.setColumn(y);
                        module.setRow(x);
                        module.setPlaced(false);
                        module.setFaulty(false);

                        // Fillers join the module list when the group has one, so getModuleCount
                        // includes them, and a later call matches them as ordinary modules.
                        if (modules != null) {
                            modules.add(module);
                        }

                        group.placeModule(x, y, module);
                    }
                }
            }
        }

    }

    // Updates the physical inverter list
    public void updateInverters(Map<Long, ComponentEnergy> energiesMap) {
        // Inverters whose id is not registered in the LayoutManager are left unchanged.
        for (PhysicalInverter inverter : inverters) {
            Long inverterId = inverter.getId();
            BaseComponent component = LayoutManager.getInstance().getComponent(inverterId);
            if (component != null) {
                if (energiesMap != null && energiesMap.containsKey(component.getId())) {
                    ComponentEnergy ee = energiesMap.get(component.getId());
                    component.setComponentEnergy(ee);
                }
                if (component instanceof LogicalGroupComponent) {
                    inverter.setComponent((LogicalGroupComponent) component);
                }

            }
        }
    }

}
