/*
 * Describes a billing period: a span start and end, a period start date, a time unit string and a
 * chunk size that defaults to 1. Dates arrive as epoch milliseconds and are stored in GMT Calendar
 * objects, each created on first use and reused afterwards. Parcelling writes the Calendars as
 * Serializable objects in the order billingState, span start, span end, period start, time unit,
 * chunk size. The Parcel constructor reads them back in that same order.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

public class BillingCycleData implements Parcelable {
    /**
     * Three time unit strings; timeUnit is a plain String, and nothing in this class checks it
     * against them.
     */
    public static final String CALENDAR_MONTH = "calendarMonths";
    public static final String ROLLING_DAYS_RANGE = "rollingDays";
    public static final String ROLLING_MONTHS = "rollingMonths";
    public static final Creator<BillingCycleData> CREATOR = new Creator<BillingCycleData>() {
        @Override
        public BillingCycleData createFromParcel(Parcel in) {
            return new BillingCycleData(in);
        }

        @Override
        public BillingCycleData[] newArray(int size) {
            return new BillingCycleData[size];
        }
    };
    private String billingState;
    private int chunkSize;
    private Calendar endSpanDate;
    private Calendar startPeriodDate;
    private Calendar startSpanDate;
    private String timeUnit;

    public BillingCycleData() {
        this.chunkSize = 1;
    }

    public String getBillingState() {
        return this.billingState;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    public Calendar getEndSpanDate() {
        return this.endSpanDate;
    }

    public Calendar getStartPeriodDate() {
        return this.startPeriodDate;
    }

    public Calendar getStartSpanDate() {
        return this.startSpanDate;
    }

    public String getTimeUnit() {
        return this.timeUnit;
    }

    public void setBillingState(String billingState) {
        this.billingState = billingState;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Reuses the existing Calendar, so a Calendar returned earlier by getEndSpanDate changes too.
     * For example, 86400000 sets it to 2 January 1970 at 00:00 GMT.
     */
    public void setEndSpanDate(long endSpanTimeMillis) {
        if (this.endSpanDate == null) {
            this.endSpanDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        this.endSpanDate.setTimeInMillis(endSpanTimeMillis);
    }

    public void setStartPeriodDate(long startPeriodTimeMillis) {
        if (this.startPeriodDate == null) {
            this.startPeriodDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        this.startPeriodDate.setTimeInMillis(startPeriodTimeMillis);
    }

    public void setStartSpanDate(long startSpanTimeMillis) {
        if (this.startSpanDate == null) {
            this.startSpanDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        this.startSpanDate.setTimeInMillis(startSpanTimeMillis);
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void clear() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.billingState);
        dest.writeSerializable(this.startSpanDate);
        dest.writeSerializable(this.endSpanDate);
        dest.writeSerializable(this.startPeriodDate);
        dest.writeString(this.timeUnit);
        dest.writeInt(this.chunkSize);
    }

    protected BillingCycleData(Parcel in) {
        // chunkSize starts at 1, as in the default constructor, and is then replaced by the int
        // read last.
        this.chunkSize = 1;
        this.billingState = in.readString();
        this.startSpanDate = (Calendar) in.readSerializable();
        this.endSpanDate = (Calendar) in.readSerializable();
        this.startPeriodDate = (Calendar) in.readSerializable();
        this.timeUnit = in.readString();
        this.chunkSize = in.readInt();
    }
}
