/*
 * One device action inside a scenario, made of a device id, a mode string, an integer level and an
 * optional duration, filled by Gson and carried as a Parcelable. copy makes a new object field by
 * field. Since duration is a nullable Integer, parcelling uses writeValue and readValue for it so
 * that null survives, while the other fields use typed reads and writes.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScenarioOperation implements Parcelable {
    @Expose
    @SerializedName("deviceId")
    private long deviceId;

    @Expose
    @SerializedName("mode")
    private String mode;

    /**
     * Scenario groups operations at exactly 0 and exactly 100 into its two summary strings.
     */
    @Expose
    @SerializedName("level")
    private int level;

    /**
     * Boxed so it can stay null when the JSON has no duration.
     */
    @Expose
    @SerializedName("duration")
    private Integer duration;

    public ScenarioOperation() {
    }

    public ScenarioOperation copy(){
        ScenarioOperation so = new ScenarioOperation();

        so.setDeviceId(this.deviceId);
        so.setDuration(this.duration);
        so.setMode(this.mode);
        so.setLevel(this.level);

        return so;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public Integer getDuration() {
        return duration;
    }

    public int getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order deviceId, mode, level, duration must match the Parcel constructor, and the write
     * calls must pair with its reads (writeLong with readLong, writeValue with readValue).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.deviceId);
        dest.writeString(this.mode);
        dest.writeInt(this.level);
        dest.writeValue(this.duration);
    }

    protected ScenarioOperation(Parcel in) {
        this.deviceId = in.readLong();
        this.mode = in.readString();
        this.level = in.readInt();
        // readValue gives back null when null was written, so the cast yields a null duration
        // rather than failing.
        this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<ScenarioOperation> CREATOR = new Parcelable.Creator<ScenarioOperation>() {
        @Override
        public ScenarioOperation createFromParcel(Parcel source) {
            return new ScenarioOperation(source);
        }

        @Override
        public ScenarioOperation[] newArray(int size) {
            return new ScenarioOperation[size];
        }
    };
}
