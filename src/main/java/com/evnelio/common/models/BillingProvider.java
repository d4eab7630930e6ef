/*
 * Billing provider with a display name and a UUID, parsed by Gson and passed around as a
 * Parcelable. Identity is the UUID alone: equals and hashCode ignore the name, and a provider with
 * no UUID equals no object. The Parcel form puts uuid before name, and the Parcel constructor
 * reads them in that order.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BillingProvider implements Parcelable {
    /**
     * Provider identifier constant; this class never compares name or uuid with it.
     */
    public static final String XXIMO = "xximo";

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("uuid")
    private String uuid;

    public BillingProvider() {
    }

    @Override
    public boolean equals(Object obj) {
        return this.uuid != null && obj != null && (obj instanceof BillingProvider) && this.uuid.equals(((BillingProvider) obj).uuid);
    }

    public String getName() {
        return this.name;
    }

    public String getUuid() {
        return this.uuid;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.uuid != null ? this.uuid.hashCode() : 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // uuid is written first, the reverse of the field declaration order, and the constructor
        // below must match.
        parcel.writeString(this.uuid);
        parcel.writeString(this.name);
    }

    public static final Creator<BillingProvider> CREATOR = new Creator<BillingProvider>() {
        @Override // android.os.Parcelable.Creator
        public BillingProvider createFromParcel(Parcel parcel) {
            return new BillingProvider(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public BillingProvider[] newArray(int i) {
            return new BillingProvider[i];
        }
    };

    protected BillingProvider(Parcel parcel) {
        this.uuid = parcel.readString();
        this.name = parcel.readString();
    }
}
