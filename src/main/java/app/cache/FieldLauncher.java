/*
 * Declares one call that launches something for a SolarField from an Activity, taking two flags
 * and a tab index.
 */
package app.cache;

import android.app.Activity;

import com.evnelio.common.models.SolarField;

public interface FieldLauncher {
    void launch(Activity context, SolarField field, boolean checkInstallers, boolean isExpandedDetails, int tab);
}
