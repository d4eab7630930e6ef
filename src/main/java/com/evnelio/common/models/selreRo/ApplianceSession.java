/*
 * Charging-session model that Gson fills, Android parcels, and the UI formats into duration, date
 * and time strings. All date formatting goes through the private format helper, which returns an
 * empty string when the start is missing. Ordering and equality use only the start and the
 * appliance UUID. The other fields, including the billing account that callers may set afterwards,
 * play no part in either.
 */
package com.evnelio.common.models.selreRo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * One charging session. date is the session start (epoch milliseconds), duration is in seconds,
 * energy in Wh and distance in miles (-1 when unknown). Sessions sort newest first; two sessions
 * are equal when they have the same start and appliance.
 */
public class ApplianceSession implements Parcelable, Comparable<ApplianceSession> {

    /**
     * Boxed so a missing start stays null; format, compareTo, equals and hashCode each handle that
     * null.
     */
    @Expose
    @SerializedName("date")
    private Long date;

    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("energy")
    private float energy;

    /**
     * The -1 initialiser survives parsing when the JSON has no distance, because Gson builds the
     * object through the no-argument constructor.
     */
    @Expose
    @SerializedName("distance")
    private float distance = -1;

    @Expose
    @SerializedName("siteApplianceUUID")
    private String siteApplianceUUID;

    @Expose
    @SerializedName("siteBillingAccountUUID")
    private String siteBillingAccountUUID;

    @Expose
    @SerializedName("siteBillingAccountName")
    private String siteBillingAccountName;

    public ApplianceSession() {
    }

    /**
     * Reads back in the exact order writeToParcel wrote. readValue and writeValue are used for
     * date so that a null start survives the round trip.
     */
    protected ApplianceSession(Parcel in) {
        date = (Long) in.readValue(Long.class.getClassLoader());
        duration = in.readInt();
        energy = in.readFloat();
        distance = in.readFloat();
        siteApplianceUUID = in.readString();
        siteBillingAccountUUID = in.readString();
        siteBillingAccountName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(date);
        dest.writeInt(duration);
        dest.writeFloat(energy);
        dest.writeFloat(distance);
        dest.writeString(siteApplianceUUID);
        dest.writeString(siteBillingAccountUUID);
        dest.writeString(siteBillingAccountName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApplianceSession> CREATOR = new Creator<ApplianceSession>() {
        @Override
        public ApplianceSession createFromParcel(Parcel in) {
            return new ApplianceSession(in);
        }

        @Override
        public ApplianceSession[] newArray(int size) {
            return new ApplianceSession[size];
        }
    };

    public Long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public float getEnergy() {
        return energy;
    }

    public float getDistance() {
        return distance;
    }

    public String getSiteApplianceUUID() {
        return siteApplianceUUID;
    }

    public String getSiteBillingAccountUUID() {
        return siteBillingAccountUUID;
    }

    public String getSiteBillingAccountName() {
        return siteBillingAccountName;
    }

    public void setSiteBillingAccountUUID(String siteBillingAccountUUID) {
        this.siteBillingAccountUUID = siteBillingAccountUUID;
    }

    public void setSiteBillingAccountName(String siteBillingAccountName) {
        this.siteBillingAccountName = siteBillingAccountName;
    }

    /**
     * Duration as hours and minutes, e.g. 3725 seconds gives "01:02".
     */
    public String getDurationAsString() {
        // Hours are not wrapped at 24, so 90000 seconds gives "25:00". Leftover seconds are
        // dropped, not rounded.
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Start date in the given time zone (null: the device's), e.g. "Mar 5" or, with the year,
     * "Mar 5, 2021"; withTime appends the start time.
     */
    public String getDateAsString(boolean withTime, String timeZoneId, boolean withYear) {
        // Month names come from the device's default locale, since no locale is passed to
        // SimpleDateFormat.
        String pattern = withYear ? "MMM d, yyyy" : "MMM d";
        if (withTime) {
            pattern += " HH:mm";
        }
        return format(pattern, timeZoneId);
    }

    /**
     * Uses the 24-hour clock; for example, a 14:05 start gives "14:05".
     */
    public String getTimeAsString(String timeZoneId) {
        return format("HH:mm", timeZoneId);
    }

    /**
     * Full form with year and time, for example "Mar 5, 2021 14:05".
     */
    public String getDateAndTimeAsString(String timeZoneId) {
        return getDateAsString(true, timeZoneId, true);
    }

    private String format(String pattern, String timeZoneId) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // A null id keeps the device's default zone. An id that TimeZone doesn't recognise is not
        // rejected: getTimeZone returns GMT for it.
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(new Date(date));
    }

    @Override
    public int compareTo(ApplianceSession other) {
        // A missing start counts as 0, the epoch, so such sessions sort after every dated one.
        long mine = date == null ? 0 : date;
        long theirs = other.date == null ? 0 : other.date;
        // The arguments are swapped to give newest first. If this start is 2000 and the other is
        // 1000, Long.compare(1000, 2000) is negative, so this session comes first.
        return Long.compare(theirs, mine);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplianceSession)) return false;
        ApplianceSession other = (ApplianceSession) o;
        // Duration, energy, distance and billing fields are ignored, so two records with the same
        // start and appliance count as the same session.
        return Objects.equals(date, other.date) && Objects.equals(siteApplianceUUID, other.siteApplianceUUID);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps hash-based sets consistent with
        // it.
        return Objects.hash(date, siteApplianceUUID);
    }
}
