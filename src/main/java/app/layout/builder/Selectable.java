/*
 * Both callbacks take no arguments and return nothing, so any expanded state lives in the
 * implementer.
 */
package app.layout.builder;

/**
 * An item the layout manager keeps expanded: expand runs when it is added, collapse when it is
 * removed.
 */
public interface Selectable {
    void expand();

    void collapse();
}
