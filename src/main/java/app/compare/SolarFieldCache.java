/*
 * Holds process-wide state through one shared instance: a list of solar fields, a map of fields
 * keyed by site id, a settings map and four paging indices (selected, start, end, page size).
 * reset clears the map and settings and zeroes the indices but leaves the list, which only
 * clearFields empties. Getters hand out the live collections, so callers that change them change
 * the cache.
 */
package app.compare;

import android.content.Context;

import com.evnelio.common.models.SolarField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SolarFieldCache {

    private static SolarFieldCache instance;
    private int selectedIndex = 0;
    private int startIndex = 0;
    private int pageSize = 0;
    private int endIndex = 0;
    private ArrayList<SolarField> solarFields = new ArrayList<>();
    /**
     * Insertion order is kept; putting an existing site id again replaces the value but keeps its
     * original position.
     */
    private LinkedHashMap<Long, SolarField> fieldsBySiteId = new LinkedHashMap<>();
    private Map<String, String> settings = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create a single instance; the other methods are
     * not synchronized.
     */
    public synchronized static SolarFieldCache getInstance() {
        if (instance == null) {
            instance = new SolarFieldCache();
        }
        return instance;
    }

    /**
     * A second field with the same site id overwrites the first.
     */
    public void addField(SolarField field) {
        if (fieldsBySiteId == null) {
            fieldsBySiteId = new LinkedHashMap<>();
        }
        fieldsBySiteId.put(field.getSiteId(), field);
    }

    /**
     * Appends without removing duplicates, so adding the same list twice stores each field twice.
     */
    public void addFields(List<SolarField> fields) {
        if (solarFields == null) {
            solarFields = new ArrayList<>(fields);
        } else {
            solarFields.addAll(fields);
        }
    }

    public void onSettingChanged(String key) {
    }

    public void clearSettings() {
        if (settings != null) {
            settings.clear();
        }
    }

    public void clearFieldsBySiteId() {
        if (fieldsBySiteId != null) {
            fieldsBySiteId.clear();
        }
    }

    /**
     * Does not touch solarFields; call clearFields as well to empty them.
     */
    public void reset(Context context) {
        clearFieldsBySiteId();
        clearSettings();
        selectedIndex = 0;
        startIndex = 0;
        pageSize = 0;
        endIndex = 0;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public LinkedHashMap<Long, SolarField> getFieldsBySiteId() {
        return fieldsBySiteId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void clearFields() {
        if (solarFields != null) {
            solarFields.clear();
        }
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
