/*
 * Parcelable referral entry: the status, dates, rewards, currencies and emission text of one
 * referral, read from JSON through Gson. It adds two fields set only by callers: a type from the
 * TYPE_ constants and a showSeparator flag. Both parcel readers, the protected constructor and
 * readFromParcel, must read in the same order writeToParcel writes. Boxed fields go through
 * writeValue and readValue so that null survives the round trip.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MyReferralsReferralItem implements Parcelable {

    /**
     * Values for the type field: 0 installed, 1 ordered, 2 interested, 3 canceled.
     */
    public static final Integer TYPE_INSTALLED = 0;
    public static final Integer TYPE_ORDERED = 1;
    public static final Integer TYPE_INTERESTED = 2;
    public static final Integer TYPE_CANCELED = 3;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * A boxed Long, so a referral without an installation date stays null rather than 0.
     */
    @Expose
    @SerializedName("installationDate")
    private Long installationDate;

    @Expose
    @SerializedName("statusDate")
    private Long statusDate;

    /**
     * Boxed so that a missing reward stays distinct from a reward of 0.
     */
    @Expose
    @SerializedName("referrerReward")
    private Integer referrerReward;

    @Expose
    @SerializedName("refereeReward")
    private Integer refereeReward;

    @Expose
    @SerializedName("referrerCurrency")
    private String referrerCurrency;

    @Expose
    @SerializedName("refereeCurrency")
    private String refereeCurrency;

    @Expose
    @SerializedName("emissionSaved")
    private String emissionSaved;

    /**
     * Has no Gson annotations, so it stays null after parsing until setType assigns one of the
     * TYPE_ constants.
     */
    private Integer type = null;

    /**
     * Defaults to true and is not part of the JSON. It is carried through the parcel as a single
     * byte.
     */
    private boolean showSeparator = true;

    public MyReferralsReferralItem() {
    }

    public String getEmissionSaved() {
        return emissionSaved;
    }

    public Long getInstallationDate() {
        return installationDate;
    }

    public String getName() {
        return name;
    }

    public String getRefereeCurrency() {
        return refereeCurrency;
    }

    public Integer getRefereeReward() {
        return refereeReward;
    }

    public String getReferrerCurrency() {
        return referrerCurrency;
    }

    public Integer getReferrerReward() {
        return referrerReward;
    }

    public String getStatus() {
        return status;
    }

    public Long getStatusDate() {
        return statusDate;
    }

    public Integer getType() {
        return type;
    }

    public boolean isShowSeparator() {
        return showSeparator;
    }

    /**
     * Refills an existing instance. Its read sequence must stay identical to the protected
     * constructor and to writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        status = in.readString();
        name = in.readString();
        installationDate = (Long) in.readValue(Long.class.getClassLoader());
        statusDate = (Long) in.readValue(Long.class.getClassLoader());
        referrerReward = (Integer) in.readValue(Integer.class.getClassLoader());
        refereeReward = (Integer) in.readValue(Integer.class.getClassLoader());
        referrerCurrency = in.readString();
        refereeCurrency = in.readString();
        emissionSaved = in.readString();
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        // Any non-zero byte reads as true. writeToParcel writes 1 for true and 0 for false.
        showSeparator = in.readByte() != 0;
    }

    public void setEmissionSaved(String emissionSaved) {
        this.emissionSaved = emissionSaved;
    }

    public void setInstallationDate(Long installationDate) {
        this.installationDate = installationDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRefereeCurrency(String refereeCurrency) {
        this.refereeCurrency = refereeCurrency;
    }

    public void setRefereeReward(Integer refereeReward) {
        this.refereeReward = refereeReward;
    }

    public void setReferrerCurrency(String referrerCurrency) {
        this.referrerCurrency = referrerCurrency;
    }

    public void setReferrerReward(Integer referrerReward) {
        this.referrerReward = referrerReward;
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDate(Long statusDate) {
        this.statusDate = statusDate;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    protected MyReferralsReferralItem(Parcel in) {
        status = in.readString();
        name = in.readString();
        installationDate = (Long) in.readValue(Long.class.getClassLoader());
        statusDate = (Long) in.readValue(Long.class.getClassLoader());
        referrerReward = (Integer) in.readValue(Integer.class.getClassLoader());
        refereeReward = (Integer) in.readValue(Integer.class.getClassLoader());
        referrerCurrency = in.readString();
        refereeCurrency = in.readString();
        emissionSaved = in.readString();
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        showSeparator = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(name);
        // writeValue records a type tag with the value, which lets a null Long or Integer
        // round-trip as null instead of failing.
        dest.writeValue(installationDate);
        dest.writeValue(statusDate);
        dest.writeValue(referrerReward);
        dest.writeValue(refereeReward);
        dest.writeString(referrerCurrency);
        dest.writeString(refereeCurrency);
        dest.writeString(emissionSaved);
        dest.writeValue(type);
        dest.writeByte((byte) (showSeparator ? 1 : 0));
    }

    /**
     * Uses the platform Parcelable.Creator directly, unlike the ParcelableCompat creators
     * elsewhere, and delegates to the protected constructor.
     */
    public static final Parcelable.Creator<MyReferralsReferralItem> CREATOR = new Parcelable.Creator<MyReferralsReferralItem>() {
        @Override
        public MyReferralsReferralItem createFromParcel(Parcel in) {
            return new MyReferralsReferralItem(in);
        }

        @Override
        public MyReferralsReferralItem[] newArray(int size) {
            return new MyReferralsReferralItem[size];
        }
    };
}
