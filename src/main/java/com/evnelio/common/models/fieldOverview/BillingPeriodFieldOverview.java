/*
 * Holds a site's billing-cycle settings, filled from JSON by Gson, and lets them travel in Intents
 * and Bundles as a Parcelable. Gson fills the three fields through their serialized names, and the
 * public constructor builds one in code. writeToParcel and the Parcel constructor move the fields
 * in the same order (string, int, long), and CREATOR rebuilds instances through that constructor.
 */
package com.evnelio.common.models.fieldOverview;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A site's billing cycle: its kind ("calendarMonths", "rollingMonths" or "rollingDays"), its
 * length in months or days, and the start of the first cycle in epoch milliseconds.
 */
public class BillingPeriodFieldOverview implements Parcelable {

    @Expose
    @SerializedName("billingCycle")
    private String billingCycle;

    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("startDate")
    private long startDate;

    public BillingPeriodFieldOverview(String billingCycle, int duration, long startDate) {
        this.billingCycle = billingCycle;
        this.duration = duration;
        this.startDate = startDate;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one order without the other
     * misreads every later field.
     */
    protected BillingPeriodFieldOverview(Parcel in) {
        billingCycle = in.readString();
        duration = in.readInt();
        startDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billingCycle);
        dest.writeInt(duration);
        dest.writeLong(startDate);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<BillingPeriodFieldOverview> CREATOR = new Creator<BillingPeriodFieldOverview>() {
        @Override
        public BillingPeriodFieldOverview createFromParcel(Parcel in) {
            return new BillingPeriodFieldOverview(in);
        }

        @Override
        public BillingPeriodFieldOverview[] newArray(int size) {
            return new BillingPeriodFieldOverview[size];
        }
    };

    public String getBillingCycle() {
        return billingCycle;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartDate() {
        return startDate;
    }
}
