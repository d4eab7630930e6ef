/*
 * Callback pair reporting when something becomes active or inactive.
 */
package app.layout.builder;

public interface LayoutListener {

    public void onActivated();

    public void onDeactivated();

}
