/*
 * Singleton store for charging history charts, appliance on/off flags and the chosen display unit.
 * Charts sit in three maps keyed by weatherMonth, and the int index 1, 2 or 3 picks primary,
 * secondary or tertiary in getHistory and hasHistory. Putting a chart for a month already present
 * replaces it. The display mode reads back as DISTANCE until set, and clearAll resets everything.
 */
package app.state;

import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.ChargingHistoryNew;
import com.evnelio.homeautomation.activities.ChargingHistoryAnalyticsView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargingHistoryCache {

    private static ChargingHistoryCache instance;

    private ChargingHistoryAnalyticsView.ValueUnit displayMode;
    private Map<String, Boolean> applianceFlags;
    private HashMap<Integer, ChargingHistoryNew> primaryHistory;
    private HashMap<Integer, ChargingHistoryNew> secondaryHistory;
    private HashMap<Integer, ChargingHistoryNew> tertiaryHistory;

    public ChargingHistoryCache() {
        displayMode = null;
        applianceFlags = new HashMap<>();
        primaryHistory = new HashMap<>();
        secondaryHistory = new HashMap<>();
        tertiaryHistory = new HashMap<>();
    }

    public static synchronized ChargingHistoryCache getInstance() {
        if (instance == null) {
            instance = new ChargingHistoryCache();
        }
        return instance;
    }

    public void clearPrimaryHistory() {
        primaryHistory = new HashMap<>();
    }

    public void putSecondaryHistory(ChargingHistoryNew chart, int weatherMonth) {
        if (this.secondaryHistory == null) {
            this.secondaryHistory = new HashMap<>();
        }
        this.secondaryHistory.put(weatherMonth, chart);
    }

    /**
     * Adds only appliances that have no flag yet, setting them to true, so a flag already set to
     * false survives; null entries are skipped.
     */
    public void markAppliances(List<ApplianceDetail> appliances) {
        for (int i=0; i<appliances.size(); i++) {
            ApplianceDetail appliance = appliances.get(i);
            if (appliance != null && !applianceFlags.containsKey(appliance.getSiteApplianceUUID())) {
                setApplianceFlag(appliance.getSiteApplianceUUID(), true);
            }
        }
    }

    public void putPrimaryHistory(ChargingHistoryNew chart, int weatherMonth) {
        if (this.primaryHistory == null) {
            this.primaryHistory = new HashMap<>();
        }
        this.primaryHistory.put(weatherMonth, chart);
    }

    public void putTertiaryHistory(ChargingHistoryNew chart, int weatherMonth) {
        if (this.tertiaryHistory == null) {
            this.tertiaryHistory = new HashMap<>();
        }
        this.tertiaryHistory.put(weatherMonth, chart);
    }

    /**
     * Returns the live map, not a copy: changes made by the caller alter the cache until clearAll
     * swaps in a new map.
     */
    public Map<String, Boolean> getApplianceFlags() {
        return applianceFlags;
    }

    public ChargingHistoryAnalyticsView.ValueUnit getDisplayMode() {
        if (displayMode == null) {
            return ChargingHistoryAnalyticsView.ValueUnit.DISTANCE;
        }
        return displayMode;
    }

    /**
     * Any index outside 1 to 3 gives null; e.g. getHistory(5, 2) returns the secondary chart
     * stored under key 5, or null if there is none.
     */
    public ChargingHistoryNew getHistory(int weatherMonth, int index) {
        switch (index){
            case 1: {
                return primaryHistory.get(weatherMonth);
            }
            case 2: {
                return secondaryHistory.get(weatherMonth);
            }
            case 3: {
                return tertiaryHistory.get(weatherMonth);
            }
        }
        return null;
    }

    /**
     * Null-safe counterpart of getHistory: it is false for a missing map, a missing month or an
     * unknown index.
     */
    public boolean hasHistory(int weatherMonth, int index) {
        switch (index){
            case 1: {
                return primaryHistory != null && primaryHistory.get(weatherMonth) != null;
            }
            case 2: {
                return secondaryHistory != null && secondaryHistory.get(weatherMonth) != null;
            }
            case 3: {
                return tertiaryHistory != null && tertiaryHistory.get(weatherMonth) != null;
            }
        }
        return false;
    }

    /**
     * Chart maps are emptied in place, so references to them see them empty. applianceFlags gets a
     * fresh map instead, so earlier references keep their entries.
     */
    public void clearAll() {

        if (primaryHistory != null) {
            this.primaryHistory.clear();
        }

        if (secondaryHistory != null) {
            this.secondaryHistory.clear();
        }

        if (tertiaryHistory != null) {
            this.tertiaryHistory.clear();
        }

        displayMode = null;
        applianceFlags = new HashMap<>();
    }

    public void setDisplayMode(ChargingHistoryAnalyticsView.ValueUnit displayMode) {
        this.displayMode = displayMode;
    }

    public void setApplianceFlag(String applianceUuid, boolean isActivated) {
        this.applianceFlags.put(applianceUuid, isActivated);
    }
}
