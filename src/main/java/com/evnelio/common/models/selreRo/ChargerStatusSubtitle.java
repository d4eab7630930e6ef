/*
 * Parcelable with no fields: nothing is written and nothing is read. Parcelling therefore always
 * recreates an empty instance. Any field added must be written and read in the same order in both
 * methods.
 */
package com.evnelio.common.models.selreRo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the charger state (SelreRo) that the app only carries along (parcelled with it).
 */
public class ChargerStatusSubtitle implements Parcelable {

    public ChargerStatusSubtitle() {
    }

    protected ChargerStatusSubtitle(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChargerStatusSubtitle> CREATOR = new Creator<ChargerStatusSubtitle>() {
        @Override
        public ChargerStatusSubtitle createFromParcel(Parcel in) {
            return new ChargerStatusSubtitle(in);
        }

        @Override
        public ChargerStatusSubtitle[] newArray(int size) {
            return new ChargerStatusSubtitle[size];
        }
    };
}
