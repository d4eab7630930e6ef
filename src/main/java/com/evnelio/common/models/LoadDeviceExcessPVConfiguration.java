/*
 * Stores whether a device may use excess PV power and the days on which that applies, as uppercase
 * English weekday names. Both constructors take only the on/off flag from their source and reset
 * the day list to all seven days through initAllDays; setters can replace either value afterwards.
 * equals compares the flag and the day lists through UiUtils.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.utils.UiUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LoadDeviceExcessPVConfiguration implements Serializable {

    @SerializedName("useExcessPV")
    @Expose
    private Boolean useExcessPV;

    @SerializedName("excessPVActiveDays")
    @Expose
    private List<String> excessPVActiveDays = new ArrayList<>();

    public LoadDeviceExcessPVConfiguration(DevicePriority devicePriority) {
        useExcessPV = devicePriority.getExcessPVEnabled();
        initAllDays();
    }

    public LoadDeviceExcessPVConfiguration(LoadDeviceExcessPVConfiguration devicePriority) {
        useExcessPV = devicePriority.useExcessPV;
        initAllDays();
    }

    public Boolean isUseExcessPV() {
        return useExcessPV;
    }

    public List<String> getExcessPVActiveDays() {
        return excessPVActiveDays;
    }

    public void setUseExcessPV(boolean useExcessPV) {
        this.useExcessPV = useExcessPV;
    }

    public void setExcessPVActiveDays(List<String> excessPVActiveDays) {
        this.excessPVActiveDays = excessPVActiveDays;
    }

    /**
     * Walks one week from the calendar's first day of week, which follows the default locale, so
     * the order shifts: a Sunday-first locale gives SUNDAY through SATURDAY, a Monday-first one
     * MONDAY through SUNDAY. Formatting with Locale.US keeps the names in English whatever the
     * device language.
     */
    private void initAllDays() {
        excessPVActiveDays = new ArrayList<>();

        Calendar calendarToTri = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);

        calendarToTri.set(Calendar.DAY_OF_WEEK, calendarToTri.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            excessPVActiveDays.add(sdf.format(calendarToTri.getTime()).toUpperCase(Locale.US));
            calendarToTri.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        LoadDeviceExcessPVConfiguration that = (LoadDeviceExcessPVConfiguration) o;

        return UiUtils.objectsEqual(this.isUseExcessPV(), that.isUseExcessPV()) &&
                UiUtils.listsEqual(this.getExcessPVActiveDays(), that.getExcessPVActiveDays());

    }
}
