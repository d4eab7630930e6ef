/*
 * Billing account entry that Gson parses from JSON and that travels between Android components as
 * a Parcelable. Equality and hashing use only siteBillingAccountUUID. Two entries with the same
 * UUID but different names or cards therefore count as equal in sets and lists. writeToParcel and
 * the Parcel constructor must keep the same four-string order, because Parcel values are read back
 * by position.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BillingAccount implements Parcelable {

    @Expose
    @SerializedName("siteBillingAccountUUID")
    private String siteBillingAccountUUID;

    @Expose
    @SerializedName("billingProviderUUID")
    private String billingProviderUUID;

    @Expose
    @SerializedName("billingAccountName")
    private String billingAccountName;

    @Expose
    @SerializedName("cardId")
    private String cardId;

    public BillingAccount() {
    }

    /**
     * An account whose UUID is null equals nothing, not even itself, while hashCode gives 0 for
     * it.
     */
    @Override
    public boolean equals(Object obj) {
        return this.siteBillingAccountUUID != null && obj != null && (obj instanceof BillingAccount) && this.siteBillingAccountUUID.equals(((BillingAccount) obj).siteBillingAccountUUID);
    }

    public String getBillingAccountName() {
        return this.billingAccountName;
    }

    public String getBillingProviderUUID() {
        return this.billingProviderUUID;
    }

    public String getCardId() {
        return this.cardId;
    }

    public String getSiteBillingAccountUUID() {
        return this.siteBillingAccountUUID;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.siteBillingAccountUUID != null ? this.siteBillingAccountUUID.hashCode() : 0;
    }

    public void setBillingAccountName(String billingAccountName) {
        this.billingAccountName = billingAccountName;
    }

    public void setBillingProviderUUID(String billingProviderUUID) {
        this.billingProviderUUID = billingProviderUUID;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setSiteBillingAccountUUID(String siteBillingAccountUUID) {
        this.siteBillingAccountUUID = siteBillingAccountUUID;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Order is UUID, provider UUID, name, card ID; the Parcel constructor reads in exactly
        // this order.
        parcel.writeString(this.siteBillingAccountUUID);
        parcel.writeString(this.billingProviderUUID);
        parcel.writeString(this.billingAccountName);
        parcel.writeString(this.cardId);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<BillingAccount> CREATOR = new Creator<BillingAccount>() {
        @Override // android.os.Parcelable.Creator
        public BillingAccount createFromParcel(Parcel parcel) {
            return new BillingAccount(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public BillingAccount[] newArray(int i) {
            return new BillingAccount[i];
        }
    };

    protected BillingAccount(Parcel parcel) {
        this.siteBillingAccountUUID = parcel.readString();
        this.billingProviderUUID = parcel.readString();
        this.billingAccountName = parcel.readString();
        this.cardId = parcel.readString();
    }
}
