/*
 * A lazily made singleton hands out one DialogHandler, which builds and shows an AlertDialog on
 * the context it is given. The dialog has a single OK button labelled with TranslationManager's
 * "API_OK" text, and that button only closes it.
 */
package app.charger;

import android.app.AlertDialog;
import android.content.Context;

import com.evnelio.common.models.SolarField;

import app.dashboard.charts3.TranslationManager;

/**
 * Shows the notices about a site's EV charger. The devices page asks it once per visit about a
 * charger registered as a stub (not yet commissioned).
 */
public class SelreRoDialogManager {

    /**
     * Made on the first getInstance call; synchronized so that concurrent first calls share one
     * instance.
     */
    private static SelreRoDialogManager instance;

    private final DialogHandler dialogHandler = new DialogHandler();

    public static synchronized SelreRoDialogManager getInstance() {
        if (instance == null) {
            instance = new SelreRoDialogManager();
        }
        return instance;
    }

    public DialogHandler getDialogHandler() {
        return dialogHandler;
    }

    public static class DialogHandler {

        /**
         * A plain notice titled with the charger's name; cancelable decides whether a tap outside
         * or back closes it.
         */
        public void showStubDialog(String chargerName, Context context, SolarField solarField, boolean cancelable) {
            // A null context shows nothing and returns without error.
            if (context == null) {
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(chargerName)
                    .setCancelable(cancelable)
                    .setPositiveButton(TranslationManager.getInstance().translate("API_OK"), null)
                    .show();
        }
    }
}
