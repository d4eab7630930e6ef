/*
 * Site zone model that Gson fills from the JSON id and name, and that Android can pass between
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same order,
 * id then name, or a zone read back gets scrambled values.
 */
package com.evnelio.common.models.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A zone of a site: a part of the layout with its own logical and physical layout.
 */
public class Zone implements Parcelable {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("name")
    private String name;

    public Zone() {
    }

    /**
     * Used only by CREATOR; it reads the fields in the exact order writeToParcel wrote them.
     */
    protected Zone(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract needs this public static CREATOR to rebuild zones and arrays
     * of zones.
     */
    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
