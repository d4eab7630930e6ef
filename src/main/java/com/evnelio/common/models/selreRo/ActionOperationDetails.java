/*
 * Parcelable with no fields: writeToParcel writes nothing and the Parcel constructor reads
 * nothing. A round trip through a Parcel therefore always yields a fresh empty instance. Any field
 * added must be written and read in the same order in both methods.
 */
package com.evnelio.common.models.selreRo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the charger state (SelreRo) that the app only carries along (parcelled with it).
 */
public class ActionOperationDetails implements Parcelable {

    public ActionOperationDetails() {
    }

    protected ActionOperationDetails(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionOperationDetails> CREATOR = new Creator<ActionOperationDetails>() {
        @Override
        public ActionOperationDetails createFromParcel(Parcel in) {
            return new ActionOperationDetails(in);
        }

        @Override
        public ActionOperationDetails[] newArray(int size) {
            return new ActionOperationDetails[size];
        }
    };
}
