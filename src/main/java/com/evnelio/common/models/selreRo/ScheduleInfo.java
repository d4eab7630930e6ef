/*
 * Parcelable with no fields, so a Parcel round trip always yields a fresh empty instance. Any
 * field added must be written and read in the same order in both methods.
 */
package com.evnelio.common.models.selreRo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the charger state (SelreRo) that the app only carries along (parcelled with it).
 */
public class ScheduleInfo implements Parcelable {

    public ScheduleInfo() {
    }

    protected ScheduleInfo(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScheduleInfo> CREATOR = new Creator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };
}
