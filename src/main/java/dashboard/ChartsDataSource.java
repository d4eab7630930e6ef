/*
 * Wraps one dashboard utilization map, keyed by strings such as production, consumption, export,
 * import, selfConsumptionForConsumption and batterySelfConsumption, and answers the questions a
 * chart view asks of it. Single-value getters return 0 when a key is absent. getUtilization and
 * getChartValues build fresh maps that add derived used and solar entries, and getChartValues also
 * rescales every value into the unit chosen by getUnit through convertValue. The battery flag
 * passed to the constructor decides whether battery self-consumption is subtracted from the solar
 * share. All fields are set in the constructor and only read afterwards.
 */
package dashboard;

import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.UtilizationElement;

import java.util.HashMap;
import java.util.Map;

public class ChartsDataSource {
    /**
     * Map taken from the charts object as is; lookups are by key, and a missing key is treated as
     * no data.
     */
    private Map<String, UtilizationElement> utilization;
    private Boolean mscMode;
    private Boolean batteryEnabled;

    /**
     * batteryEnabled comes from the caller, not from charts, and switches the solar and
     * self-consumption maths between gross and battery-subtracted values.
     */
    public ChartsDataSource(DashboardCharts charts, boolean batteryEnabled) {
        this.utilization = charts.getUtilizationElementMap();
        this.mscMode = charts.getMSCMode();
        this.batteryEnabled = batteryEnabled;
    }

    /**
     * Because && binds tighter than ||, each clause is a present-and-positive test. The result is
     * idle only when production, consumption, selfConsumptionForConsumption and export are all
     * absent or non-positive and production does not exceed export; e.g. production 0 with export
     * 0 is idle, while production 3 alone is not.
     */
    private boolean isIdle(){
        if(utilization.get("production") != null && utilization.get("production").getValue() > 0 ||
                utilization.get("consumption") != null && utilization.get("consumption").getValue() > 0 ||
                utilization.get("selfConsumptionForConsumption") != null && utilization.get("selfConsumptionForConsumption").getValue() > 0 ||
                utilization.get("export") != null && utilization.get("export").getValue() > 0 ||
                utilization.get("production") != null && utilization.get("export") != null &&
                        utilization.get("production").getValue() - utilization.get("export").getValue() > 0){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns an empty string when the entry or its unit is missing, so callers can lowercase and
     * compare without null checks.
     */
    private String unitOf(Map<String, UtilizationElement> map, String key) {
        return map.get(key) != null && map.get(key).getUnit() != null ? map.get(key).getUnit() : "";
    }

    // Converts the value under key into targetUnit; -1 if the value or the unit pair is unknown.
    private float convertValue(Map<String, UtilizationElement> map, String key, String targetUnit) {
        // Each step divides by 1000, so 2500 Wh to kWh gives 2.5 and 3 MWh to GWh gives 0.003; for
        // gwh, mwh and kwh targets, a source unit larger than the target or an unrecognised one
        // falls through to break and returns -1.
        if (map.get(key) != null && map.get(key).getValue() != null) {
            // The target is lowercased here, so getUnit's mixed-case results such as mWh match
            // these cases.
            switch (targetUnit.toLowerCase()) {
                case "gwh":
                    if (unitOf(map, key).toLowerCase().equals("gwh")) {
                        return map.get(key).getValue();
                    } else if (unitOf(map, key).toLowerCase().equals("mwh")) {
                        return map.get(key).getValue() / 1000;
                    } else if (unitOf(map, key).toLowerCase().equals("kwh")) {
                        return map.get(key).getValue() / 1000000;
                    } else if (unitOf(map, key).toLowerCase().equals("wh")) {
                        return map.get(key).getValue() / 1000000000;
                    }
                    break;
                case "mwh":
                    if (unitOf(map, key).toLowerCase().equals("mwh")) {
                        return map.get(key).getValue();
                    } else if (unitOf(map, key).toLowerCase().equals("kwh")) {
                        return map.get(key).getValue() / 1000;
                    } else if (unitOf(map, key).toLowerCase().equals("wh")) {
                        return map.get(key).getValue() / 1000000;
                    }
                    break;
                case "kwh":
                    if (unitOf(map, key).toLowerCase().equals("kwh")) {
                        return map.get(key).getValue();
                    } else if (unitOf(map, key).toLowerCase().equals("wh")) {
                        return map.get(key).getValue() / 1000;
                    }
                    break;
                case "wh":
                    return map.get(key).getValue();
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * True only when isIdle finds some activity and both production and consumption entries exist.
     */
    public boolean hasData() {
        if(!isIdle() && utilization.get("production") != null && utilization.get("consumption") != null){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Export counts as enabled when an export entry exists and its value does not exceed
     * getProduction, which is 0 without a production entry, so an export of 0 with no production
     * still passes.
     */
    public Boolean isExportEnabled(){
        if(utilization.get("export") != null
                && utilization.get("export").getValue() <= getProduction()){
            return true;
        }else {
            return false;
        }
    }
    /**
     * Builds a new map so that dropping selfConsumptionForProduction and adding used and solar
     * never touch the wrapped map; the copied entries are still the same element objects.
     */
    public Map<String, UtilizationElement> getUtilization(){
        Map<String, UtilizationElement> elements = new HashMap<>();
        for(String key : utilization.keySet()){
            if (!key.equals("selfConsumptionForProduction")) {
                elements.put(key, utilization.get(key));
            }
        }
        // used is production minus export in production's unit, or 0 when either entry is missing;
        // e.g. production 10 kWh and export 4 kWh give 6 kWh.
        Float usedValue = elements.get("production") != null && elements.get("export") != null
                ? elements.get("production").getValue() - elements.get("export").getValue() : 0f;
        String usedUnit = elements.get("production") != null && elements.get("production").getUnit() != null ? elements.get("production").getUnit() : getUnit();
        UtilizationElement used = new UtilizationElement(usedValue, usedUnit, -1f);
        Float solarValue;
        // With a battery, solar is self-consumption minus battery self-consumption and needs both
        // entries; without one it is the raw self-consumption, or 0 if absent.
        if (batteryEnabled) {
            solarValue = elements.get("selfConsumptionForConsumption") != null && elements.get("batterySelfConsumption") != null
                    ? elements.get("selfConsumptionForConsumption").getValue() - utilization.get("batterySelfConsumption").getValue() : 0f;
        } else {
            solarValue = utilization.get("selfConsumptionForConsumption") != null
                    ? elements.get("selfConsumptionForConsumption").getValue() : 0f;
        }
        String solarUnit = elements.get("selfConsumptionForConsumption") != null ? elements.get("selfConsumptionForConsumption").getUnit() : getUnit();
        UtilizationElement solar;
        solar = new UtilizationElement(solarValue, solarUnit, -1f);
        elements.put("used", used);
        elements.put("solar", solar);
        return elements;
    }

    public float getBatterySelfConsumption(){
        if(utilization.get("batterySelfConsumption") != null){
            return utilization.get("batterySelfConsumption").getValue();
        } else {
            return 0;
        }
    }

    public float getConsumption(){
        if(utilization.get("consumption") != null){
            return utilization.get("consumption").getValue();
        } else {
            return 0;
        }
    }

    public float getExport(){
        if(utilization.get("export") != null){
            return utilization.get("export").getValue();
        } else {
            return 0;
        }
    }

    /**
     * Picks the largest unit found among production, consumption, selfConsumptionForConsumption
     * and export, checking GWh, then MWh, then kWh case-insensitively, and falls back to Wh; e.g.
     * production in kWh and export in MWh yield mWh. Import and battery entries do not influence
     * the choice.
     */
    public String getUnit(){
        if(utilization.get("production") != null && unitOf(utilization, "production").toLowerCase().equals("gwh")
                || utilization.get("consumption") != null && unitOf(utilization, "consumption").toLowerCase().equals("gwh")
                || utilization.get("selfConsumptionForConsumption") != null && unitOf(utilization, "selfConsumptionForConsumption").toLowerCase().equals("gwh")
                || utilization.get("export") != null && unitOf(utilization, "export").toLowerCase().equals("gwh")){
            return "gWh";
        } else if(utilization.get("production") != null && unitOf(utilization, "production").toLowerCase().equals("mwh")
                || utilization.get("consumption") != null && unitOf(utilization, "consumption").toLowerCase().equals("mwh")
                || utilization.get("selfConsumptionForConsumption") != null && unitOf(utilization, "selfConsumptionForConsumption").toLowerCase().equals("mwh")
                || utilization.get("export") != null && unitOf(utilization, "export").toLowerCase().equals("mwh")){
            return "mWh";
        } else if(utilization.get("production") != null && unitOf(utilization, "production").toLowerCase().equals("kwh")
                || utilization.get("consumption") != null && unitOf(utilization, "consumption").toLowerCase().equals("kwh")
                || utilization.get("selfConsumptionForConsumption") != null && unitOf(utilization, "selfConsumptionForConsumption").toLowerCase().equals("kwh")
                || utilization.get("export") != null && unitOf(utilization, "export").toLowerCase().equals("kwh")){
            return "kWh";
        } else {
            return "Wh";
        }
    }

    public float getImport(){
        if(utilization.get("import") != null){
            return utilization.get("import").getValue();
        } else {
            return 0;
        }
    }

    public Boolean isDetailedBalance(){
        return mscMode;
    }

    /**
     * Like getUtilization, but every value is converted into the display unit and all units are
     * left blank, so entries can be compared directly. A missing key converts to -1.
     */
    public Map<String, UtilizationElement> getChartValues() {
        // Chosen once so that every converted entry shares one unit.
        String displayUnit = getUnit();

        Map<String, UtilizationElement> elements = new HashMap<>();
        for(String key : utilization.keySet()){
            if (!key.equals("selfConsumptionForProduction")) {
                elements.put(key, utilization.get(key));
            }
        }
        Float usedValue = elements.get("production") != null && elements.get("export") != null
                ? elements.get("production").getValue() - elements.get("export").getValue() : 0f;
        String usedUnit = elements.get("production") != null && elements.get("production").getUnit() != null ? elements.get("production").getUnit() : getUnit();
        UtilizationElement used = new UtilizationElement(usedValue, usedUnit, -1f);
        Float solarValue;
        if (batteryEnabled) {
            solarValue = elements.get("selfConsumptionForConsumption") != null && elements.get("batterySelfConsumption") != null
                    ? elements.get("selfConsumptionForConsumption").getValue() - elements.get("batterySelfConsumption").getValue() : 0f;
        } else {
            solarValue = elements.get("selfConsumptionForConsumption") != null
                    ? elements.get("selfConsumptionForConsumption").getValue() : 0f;
        }
        String solarUnit = elements.get("selfConsumptionForConsumption") != null ? elements.get("selfConsumptionForConsumption").getUnit() : getUnit();
        UtilizationElement solar;
        solar = new UtilizationElement(solarValue, solarUnit, -1f);
        elements.put("used", used);
        elements.put("solar", solar);

        // These conversions must run before the source entries are overwritten below, because the
        // replacements carry a blank unit and convertValue then returns -1 unless displayUnit is
        // Wh. Example: production 2 MWh, export 500 kWh, display mWh gives used 2 - 0.5 = 1.5.
        elements.put("used", new UtilizationElement(
                convertValue(elements, "production", displayUnit) - convertValue(elements, "export", displayUnit), "", 0f));

        if (batteryEnabled) {
            // The battery value is clamped at 0, so a missing battery entry, which converts to -1,
            // does not inflate solar.
            elements.put("solar", new UtilizationElement(convertValue(elements, "selfConsumptionForConsumption", displayUnit) - Math.max(0, convertValue(elements, "batterySelfConsumption", displayUnit)), "", 0f));
        } else {
            elements.put("solar", new UtilizationElement(convertValue(elements, "selfConsumptionForConsumption", displayUnit), "", 0f));
        }

        // A missing key is stored as -1 rather than skipped, so the map always holds production,
        // consumption, selfConsumptionForConsumption, export, batterySelfConsumption, import, used
        // and solar.
        elements.put("production", new UtilizationElement(convertValue(elements, "production", displayUnit), "", 0f));
        elements.put("consumption", new UtilizationElement(convertValue(elements, "consumption", displayUnit), "", 0f));
        elements.put("selfConsumptionForConsumption", new UtilizationElement(convertValue(elements, "selfConsumptionForConsumption", displayUnit), "", 0f));
        elements.put("export", new UtilizationElement(convertValue(elements, "export", displayUnit), "", 0f));

        if (batteryEnabled) {
            // Without a battery this entry is forced to 0, whatever the data holds.
            elements.put("batterySelfConsumption", new UtilizationElement(Math.max(0, convertValue(elements, "batterySelfConsumption", displayUnit)), "", 0f));
        } else {
            elements.put("batterySelfConsumption", new UtilizationElement(0f, "", 0f));
        }

        elements.put("import", new UtilizationElement(convertValue(elements, "import", displayUnit), "", 0f));
        return elements;
    }

    public float getProduction(){
        if(utilization.get("production") != null){
            return utilization.get("production").getValue();
        } else {
            return 0;
        }
    }

    /**
     * The stored percentage is a fraction scaled to percent, e.g. 0.42 becomes 42; -1 signals that
     * there is no value.
     */
    public float getSelfConsumptionPercent(){
        if(utilization.get("selfConsumptionForConsumption") != null
                && utilization.get("selfConsumptionForConsumption").getPercentage() != null){
            return utilization.get("selfConsumptionForConsumption").getPercentage()*100;
        } else {
            return -1;
        }
    }

    /**
     * Same battery rule as the solar entry: with a battery both entries are required, otherwise
     * the result is 0.
     */
    public float getSelfConsumption(){
        if(batteryEnabled) {
            if (utilization.get("selfConsumptionForConsumption") != null && utilization.get("batterySelfConsumption") != null) {
                return utilization.get("selfConsumptionForConsumption").getValue() - utilization.get("batterySelfConsumption").getValue();
            } else {
                return 0;
            }
        } else {
            if (utilization.get("selfConsumptionForConsumption") != null) {
                return utilization.get("selfConsumptionForConsumption").getValue();
            } else {
                return 0;
            }
        }
    }

    /**
     * Unlike getChartValues, this does no unit conversion; the raw values are subtracted as
     * stored, whatever their units.
     */
    public float getUsed(){
        if(utilization.get("production") != null && utilization.get("export") != null){
            return utilization.get("production").getValue() - utilization.get("export").getValue();
        } else {
            return 0;
        }
    }

    public Boolean isSystemProduction(){
        return batteryEnabled;
    }

    /**
     * True whenever an export entry exists, even with value 0.
     */
    public Boolean hasProduction(){
        return utilization.get("export") != null;
    }

    /**
     * True whenever a selfConsumptionForConsumption entry exists.
     */
    public Boolean hasConsumption(){
        return utilization.get("selfConsumptionForConsumption") != null;
    }
}
