/*
 * Node kinds of the layout tree, read from BaseComponent's "type" field.
 */
package com.evnelio.common.models.layout;

/**
 * Kind of a node in the logical layout tree; an untyped node is a plain container.
 */
public enum LayoutDataType {
    METER, INVERTER, STRING, OPTIMIZER
}
