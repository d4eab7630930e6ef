/*
 * Gson model of one component in the logical layout tree, with its identity, display texts and
 * energy. Instances come from JSON, from code through the id constructor, or as copies of another
 * component. Only the display name and the energy can change afterwards.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A layout component (meter, inverter, string or module) as sent in the logical tree.
 */
public class BaseComponent {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("relativeOrder")
    private long relativeOrder;

    @Expose
    @SerializedName("type")
    private LayoutDataType type;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("displayName")
    private String displayName;

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    @Expose
    @SerializedName("componentEnergy")
    private ComponentEnergy componentEnergy;

    /**
     * Gson can use this no-arg constructor to create the instance before filling the fields. Every
     * field starts at 0 or null, including componentEnergy.
     */
    public BaseComponent() {
    }

    /**
     * A component made locally under the given id; it starts with an empty ComponentEnergy.
     */
    public BaseComponent(long id) {
        this.id = id;
        this.componentEnergy = new ComponentEnergy();
    }

    /**
     * Shallow copy: the new component shares the same ComponentEnergy object, so setEnergy or
     * setUnits on one shows in both. Only setComponentEnergy gives the copy its own energy object.
     */
    public BaseComponent(BaseComponent component) {
        this.id = component.id;
        this.relativeOrder = component.relativeOrder;
        this.type = component.type;
        this.name = component.name;
        this.displayName = component.displayName;
        this.serialNumber = component.serialNumber;
        this.componentEnergy = component.componentEnergy;
    }

    public long getId() {
        return id;
    }

    public long getRelativeOrder() {
        return relativeOrder;
    }

    public LayoutDataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ComponentEnergy getComponentEnergy() {
        return componentEnergy;
    }

    public void setComponentEnergy(ComponentEnergy componentEnergy) {
        this.componentEnergy = componentEnergy;
    }
}
