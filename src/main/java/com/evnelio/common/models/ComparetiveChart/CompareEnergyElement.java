/*
 * Holds one comparison chart and turns loosely typed series data into Float values.
 * putAndFillIntervalDataMap normalises each series and stores it under its series key, and the
 * Parcel constructor and writeToParcel move the title, the axis and all series in one fixed order.
 */
package com.evnelio.common.models.ComparetiveChart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One comparison chart (e.g. "month"): its title, the x-axis keys and, per series (e.g. a year or
 * "estimated"), the values by x-axis key. Series keep the order they were added in.
 */
public class CompareEnergyElement implements Parcelable {

    private String title;

    private List<String> xAxis = new ArrayList<>();

    private LinkedHashMap<String, Map<String, Float>> intervalDataMap = new LinkedHashMap<>();

    public CompareEnergyElement() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getxAxis() {
        return xAxis;
    }

    public void setxAxies(List<String> xAxis) {
        // Stores a copy, so later changes to the caller's list do not reach this chart; null
        // becomes an empty list.
        this.xAxis = xAxis == null ? new ArrayList<String>() : new ArrayList<>(xAxis);
    }

    /**
     * Returns the live map, so a caller's changes alter this chart.
     */
    public Map<String, Map<String, Float>> getIntervalDataMap() {
        return intervalDataMap;
    }

    /**
     * Adds the series seriesKey of the chart title: every value of the given map (numbers or
     * numeric strings, keyed by x-axis key) as a Float, in the order of the x axis first, then any
     * other keys.
     */
    public void putAndFillIntervalDataMap(String title, List<String> xAxis, String seriesKey, Map<?, ?> values) {
        // Example: xAxis ["Jan","Feb"] and values {Mar="3.5", Feb=2, Jan=null} give Jan=0.0,
        // Feb=2.0, Mar=3.5, in that order. Null values give an empty series, which still replaces
        // any earlier one.
        Map<String, Float> series = new LinkedHashMap<>();
        if (values != null) {
            if (xAxis != null) {
                for (String key : xAxis) {
                    // containsKey looks up the String axis key, so a map keyed by other types
                    // never matches here, and all its entries go through the loop below.
                    if (values.containsKey(key)) {
                        series.put(key, toFloat(values.get(key)));
                    }
                }
            }
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                // String.valueOf turns non-string keys into text, for example 2020 into "2020"; a
                // null key becomes "null".
                String key = String.valueOf(entry.getKey());
                if (!series.containsKey(key)) {
                    series.put(key, toFloat(entry.getValue()));
                }
            }
        }
        // A repeated series key replaces the old series but keeps its first position in the map.
        intervalDataMap.put(seriesKey, series);
    }

    private static Float toFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        // Null becomes 0; a string that is not a number makes Float.parseFloat throw
        // NumberFormatException.
        return value == null ? 0f : Float.parseFloat(value.toString());
    }

    protected CompareEnergyElement(Parcel in) {
        title = in.readString();
        // intervalDataMap is already created by its field initializer before this body runs.
        xAxis = new ArrayList<>();
        in.readStringList(xAxis);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int count = in.readInt();
            Map<String, Float> series = new LinkedHashMap<>();
            for (int j = 0; j < count; j++) {
                series.put(in.readString(), in.readFloat());
            }
            intervalDataMap.put(key, series);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeStringList(xAxis);
        // Each series is written as its key, an entry count, then key and value pairs; the
        // constructor reads the same layout back. A null value is written as 0.
        dest.writeInt(intervalDataMap.size());
        for (Map.Entry<String, Map<String, Float>> entry : intervalDataMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue().size());
            for (Map.Entry<String, Float> value : entry.getValue().entrySet()) {
                dest.writeString(value.getKey());
                dest.writeFloat(value.getValue() == null ? 0f : value.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CompareEnergyElement> CREATOR = new Creator<CompareEnergyElement>() {
        @Override
        public CompareEnergyElement createFromParcel(Parcel in) {
            return new CompareEnergyElement(in);
        }

        @Override
        public CompareEnergyElement[] newArray(int size) {
            return new CompareEnergyElement[size];
        }
    };
}
