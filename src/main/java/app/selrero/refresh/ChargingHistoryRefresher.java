/*
 * Both calls take no arguments and return nothing, so any data they act on comes from the
 * implementer's own state.
 */
package app.selrero.refresh;

/**
 * The charging-history page as its analytics and summary views see it: they ask it to redraw the
 * history after the appliance selection changed, and it tells its host when the sessions changed.
 */
public interface ChargingHistoryRefresher {

    void refreshHistory();

    void onSessionsUpdated();
}
