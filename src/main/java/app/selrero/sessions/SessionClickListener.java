/*
 * Receives the tapped ApplianceSession object itself, not its position in the list.
 */
package app.selrero.sessions;

import com.evnelio.common.models.selreRo.ApplianceSession;

/**
 * A tap on one charging session of the history list.
 */
public interface SessionClickListener {

    void onSessionClick(ApplianceSession session);
}
