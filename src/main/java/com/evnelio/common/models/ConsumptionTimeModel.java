/*
 * One consumption reading from JSON, with date, unit and value all kept as the strings received,
 * and passable as a Parcelable.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConsumptionTimeModel implements Parcelable {

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("unit")
    private String unit;

    @Expose
    @SerializedName("value")
    private String value;

    public ConsumptionTimeModel() {
    }

    public String getDate() {
        return this.date;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getValue() {
        return this.value;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Writes value, date, unit, which is not declaration order; the Parcel constructor must
        // read in this same order or fields come back swapped.
        parcel.writeString(this.value);
        parcel.writeString(this.date);
        parcel.writeString(this.unit);
    }

    protected ConsumptionTimeModel(Parcel parcel) {
        this.value = parcel.readString();
        this.date = parcel.readString();
        this.unit = parcel.readString();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<ConsumptionTimeModel> CREATOR = new Creator<ConsumptionTimeModel>() {
        @Override // android.os.Parcelable.Creator
        public ConsumptionTimeModel createFromParcel(Parcel parcel) {
            return new ConsumptionTimeModel(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ConsumptionTimeModel[] newArray(int i) {
            return new ConsumptionTimeModel[i];
        }
    };
}
