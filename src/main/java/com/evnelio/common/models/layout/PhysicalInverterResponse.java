/*
 * Gson model of an inverter on the physical layout, with initialized defaults.
 */
package com.evnelio.common.models.layout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import geometry.Rectangle;

/**
 * An inverter drawn on the physical layout; the id is -1 until one is set or sent.
 */
public class PhysicalInverterResponse {

    /**
     * Gson builds the object through the implicit no-arg constructor, so these initial values stay
     * when the JSON omits a key.
     */
    @Expose
    @SerializedName("id")
    private long id = -1;

    @Expose
    @SerializedName("rectangle")
    private Rectangle rectangle = new Rectangle();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }
}
