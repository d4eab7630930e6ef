/*
 * Keeps one process-wide SolarField in memory and, on first access, restores it from the JSON
 * stored under "solar_field" in this class's own SharedPreferences file. getInstance creates the
 * instance under the class lock and loads from preferences before returning it. setSolarField
 * changes only the in-memory value and writes nothing back to preferences.
 */
package app.site;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnelio.common.models.AllowedDevicesResponse;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.fieldOverview.FieldOverviewResponse;

import core.AppContextHolder;
import com.google.gson.Gson;

public class SolarFieldCache {
    private SolarField solarField;

    /**
     * Because getInstance is synchronized on the class, only one instance is created and loaded,
     * even when several threads ask for it first at the same time.
     */
    private static SolarFieldCache instance;
    public static synchronized SolarFieldCache getInstance() {
        if (instance == null) {
            instance = new SolarFieldCache();
            instance.loadFromPrefs();
        }
        return instance;
    }

    private void loadFromPrefs() {
        // The file name is the fully qualified class name plus "_SP", and AppContextHolder must
        // already hold a context when the first getInstance runs.
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences(SolarFieldCache.class.getName() + "_SP", Context.MODE_PRIVATE);
        Gson c = new Gson();

        FieldOverviewResponse overview = null;
        String overviewJson = prefs.getString("last_valid_response", null);
        if (!TextUtils.isEmpty(overviewJson)) {
            overview = c.fromJson(overviewJson, FieldOverviewResponse.class);
        }

        long siteId = prefs.getLong("site_id", 0);

        AllowedDevicesResponse allowedDevices = null;
        String allowedDevicesJson = prefs.getString("allowed_devices_last_response", null);
        if (!TextUtils.isEmpty(allowedDevicesJson)) {
            allowedDevices = c.fromJson(allowedDevicesJson, AllowedDevicesResponse.class);
        }

        // A missing or empty string leaves solarField null, so getSolarField returns null until
        // setSolarField is called.
        String solarFieldJson = prefs.getString("solar_field", null);
        if (!TextUtils.isEmpty(solarFieldJson)) {
            solarField = c.fromJson(solarFieldJson, SolarField.class);
        }
    }

    public SolarField getSolarField() {
        return solarField;
    }

    public void setSolarField(SolarField solarField) {
        this.solarField = solarField;
    }
}
