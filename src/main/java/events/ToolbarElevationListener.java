/*
 * Callback a banner host implements to raise or flatten its toolbar.
 */
package events;

/**
 * Told whether a banner under the toolbar (LimitationView) is showing, so the host can flatten the
 * toolbar above it.
 */
public interface ToolbarElevationListener {

    void setToolbarElevated(boolean isElevated);
}
