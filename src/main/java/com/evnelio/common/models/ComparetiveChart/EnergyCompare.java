/*
 * Wraps a list of CompareEnergyElement objects so the whole set crosses Android component
 * boundaries as one Parcelable. writeToParcel and the Parcel constructor move the list as a typed
 * list, and CREATOR is what Parcel uses to rebuild it.
 */
package com.evnelio.common.models.ComparetiveChart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * All comparison charts of a site, one element per tab.
 */
public class EnergyCompare implements Parcelable {

    private List<CompareEnergyElement> compareEnergyElementList = new ArrayList<>();

    public EnergyCompare() {
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to it changes this object.
     */
    public List<CompareEnergyElement> getCompareEnergyElementList() {
        return compareEnergyElementList;
    }

    protected EnergyCompare(Parcel in) {
        compareEnergyElementList = in.createTypedArrayList(CompareEnergyElement.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the createTypedArrayList read in the Parcel constructor, or the list cannot
        // be rebuilt.
        dest.writeTypedList(compareEnergyElementList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EnergyCompare> CREATOR = new Creator<EnergyCompare>() {
        @Override
        public EnergyCompare createFromParcel(Parcel in) {
            return new EnergyCompare(in);
        }

        @Override
        public EnergyCompare[] newArray(int size) {
            return new EnergyCompare[size];
        }
    };
}
