/*
 * Session billing settings read from JSON by Gson and passed between Android components as a
 * Parcelable. They record whether session billing is on, which site billing account it uses and
 * which sessions it covers. The class has no setters, so its values come only from Gson or from a
 * Parcel.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BillingSettings implements Parcelable {
    /**
     * Candidate values for sessionBillingType; the field is a plain String, so nothing checks it
     * against them.
     */
    public static final String ALL_SESSIONS = "ALL";
    public static final String NONE = "NONE";
    public static final String SELECTED_SESSIONS = "SELECTED";

    @Expose
    @SerializedName("enabledSessionBilling")
    private boolean enabledSessionBilling;

    @Expose
    @SerializedName("siteBillingAccountUUID")
    private String siteBillingAccountUUID;

    @Expose
    @SerializedName("sessionBillingType")
    private String sessionBillingType;

    /**
     * Empty annotation with SOURCE retention, so it is dropped at compile time and has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionsType {
    }

    public BillingSettings() {
    }

    public String getSessionBillingType() {
        return this.sessionBillingType;
    }

    public String getSiteBillingAccountUUID() {
        return this.siteBillingAccountUUID;
    }

    public boolean isEnabledSessionBilling() {
        return this.enabledSessionBilling;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.enabledSessionBilling ? 1 : 0);
        parcel.writeString(this.siteBillingAccountUUID);
        parcel.writeString(this.sessionBillingType);
    }

    public static final Creator<BillingSettings> CREATOR = new Creator<BillingSettings>() {
        @Override // android.os.Parcelable.Creator
        public BillingSettings createFromParcel(Parcel parcel) {
            return new BillingSettings(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public BillingSettings[] newArray(int i) {
            return new BillingSettings[i];
        }
    };

    protected BillingSettings(Parcel parcel) {
        boolean enabled = true;
        // The flag is written by writeInt as 1 or 0 and read back with readByte; any nonzero value
        // yields true.
        if (parcel.readByte() == 0) {
            enabled = false;
        }
        this.enabledSessionBilling = enabled;
        this.siteBillingAccountUUID = parcel.readString();
        this.sessionBillingType = parcel.readString();
    }
}
