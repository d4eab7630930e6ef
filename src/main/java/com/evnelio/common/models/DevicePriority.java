/*
 * Per-device charging priority settings: identity, minimum, maximum and target charge percents, an
 * excess PV flag and a maximum solar duration. Gson reads these from JSON, and the class is passed
 * between Android components as a Parcelable. The copy constructor duplicates every field,
 * including the UI-only selectedDurationPosition, which has no JSON mapping. Boxed fields may be
 * null, so writeToParcel uses writeValue for them to keep null through the round trip. The parcel
 * constructor must read fields in the same order they are written.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DevicePriority implements Parcelable {

    @Expose
    @SerializedName("deviceId")
    private Long deviceId;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    @Expose
    @SerializedName("iconName")
    private String iconName;

    @Expose
    @SerializedName("name")
    private String name;

    public Integer getMinChargePercent() {
        return minChargePercent;
    }

    public void setMinChargePercent(Integer minChargePercent) {
        this.minChargePercent = minChargePercent;
    }

    public Integer getMaxChargePercent() {
        return maxChargePercent;
    }

    public void setMaxChargePercent(Integer maxChargePercent) {
        this.maxChargePercent = maxChargePercent;
    }

    @Expose
    @SerializedName("minChargePercent")
    private Integer minChargePercent;

    @Expose
    @SerializedName("maxChargePercent")
    private Integer maxChargePercent;

    @Expose
    @SerializedName("targetChargePercent")
    private Integer targetChargePercent;

    @Expose
    @SerializedName("excessPVEnabled")
    private Boolean excessPVEnabled;

    @Expose
    @SerializedName("maxSolarDuration")
    private Integer maxSolarDuration;

    /**
     * Has no Gson annotations, so it is never read from or written to JSON; it travels only
     * through the copy constructor and the parcel.
     */
    private int selectedDurationPosition;

    public DevicePriority(){}

    /**
     * This constructor leaves iconName null and selectedDurationPosition at 0.
     */
    public DevicePriority(Long deviceId, String type, String serialNumber, String name, Integer minChargePercent, Integer maxChargePercent, Integer targetChargePercent, Boolean excessPVEnabled, Integer maxSolarDuration) {
        this.deviceId = deviceId;
        this.type = type;
        this.serialNumber = serialNumber;
        this.name = name;
        this.minChargePercent = minChargePercent;
        this.maxChargePercent = maxChargePercent;
        this.targetChargePercent=targetChargePercent;
        this.excessPVEnabled = excessPVEnabled;
        this.maxSolarDuration = maxSolarDuration;
    }

    /**
     * Copies field by field. excessPVEnabled is read through its getter, so a null value becomes
     * false in the copy. The strings and boxed numbers are immutable, so sharing them is harmless.
     */
    public DevicePriority(DevicePriority devicePriority) {
        this.deviceId = devicePriority.getDeviceId();
        this.type = devicePriority.getType();
        this.serialNumber = devicePriority.getSerialNumber();
        this.iconName = devicePriority.getIconName();
        this.name = devicePriority.getName();
        this.minChargePercent = devicePriority.getMinChargePercent();
        this.maxChargePercent = devicePriority.getMaxChargePercent();
        this.targetChargePercent = devicePriority.getTargetChargePercent();
        this.excessPVEnabled = devicePriority.getExcessPVEnabled();
        this.maxSolarDuration = devicePriority.getMaxSolarDuration();
        this.selectedDurationPosition = devicePriority.getSelectedDurationPosition();

    }

    public int getSelectedDurationPosition() {
        return selectedDurationPosition;
    }

    public void setSelectedDurationPosition(int selectedDurationPosition) {
        this.selectedDurationPosition = selectedDurationPosition;
    }

    /**
     * Returns a primitive, unboxing the stored Long; the setter autoboxes its long argument.
     */
    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Maps null to false, so callers never receive null from this getter.
     */
    public Boolean getExcessPVEnabled() {
        if(excessPVEnabled != null){
            return excessPVEnabled;
        }else{
            return false;
        }
    }

    public void setExcessPVEnabled(Boolean excessPVEnabled) {
        this.excessPVEnabled = excessPVEnabled;
    }

    public Integer getMaxSolarDuration() {
        return maxSolarDuration;
    }

    public void setMaxSolarDuration(Integer maxSolarDuration) {
        this.maxSolarDuration = maxSolarDuration;
    }

    public Integer getTargetChargePercent() {
        return targetChargePercent;
    }

    public void setTargetChargePercent(Integer targetChargePercent) {
        this.targetChargePercent = targetChargePercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag, so a null boxed field reads back as null; a null
        // maxSolarDuration returns as null, not 0.
        dest.writeValue(this.deviceId);
        dest.writeString(this.type);
        dest.writeString(this.serialNumber);
        dest.writeString(this.iconName);
        dest.writeString(this.name);
        dest.writeValue(this.minChargePercent);
        dest.writeValue(this.maxChargePercent);
        dest.writeValue(this.targetChargePercent);
        dest.writeValue(this.excessPVEnabled);
        dest.writeValue(this.maxSolarDuration);
        // The primitive position uses writeInt and is written last, matching the final read in the
        // parcel constructor.
        dest.writeInt(this.selectedDurationPosition);
    }

    /**
     * Each cast matches the type that writeToParcel wrote in the same position. Moving one read
     * out of order would shift every later field.
     */
    protected DevicePriority(Parcel in) {
        this.deviceId = (Long) in.readValue(Long.class.getClassLoader());
        this.type = in.readString();
        this.serialNumber = in.readString();
        this.iconName = in.readString();
        this.name = in.readString();
        this.minChargePercent = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxChargePercent = (Integer) in.readValue(Integer.class.getClassLoader());
        this.targetChargePercent = (Integer) in.readValue(Integer.class.getClassLoader());
        this.excessPVEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.maxSolarDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.selectedDurationPosition = in.readInt();
    }

    /**
     * Android uses this to rebuild instances and arrays from a parcel.
     */
    public static final Creator<DevicePriority> CREATOR = new Creator<DevicePriority>() {
        @Override
        public DevicePriority createFromParcel(Parcel source) {
            return new DevicePriority(source);
        }

        @Override
        public DevicePriority[] newArray(int size) {
            return new DevicePriority[size];
        }
    };
}
