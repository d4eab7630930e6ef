/*
 * Gson model of an appliance that also travels between screens as a Parcelable. The Parcel
 * constructor and writeToParcel must list the nine fields in the same order. equals and hashCode
 * use only id and siteApplianceUUID, so edits made through the setters never change equality.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A site appliance (a car). energyDistance is distance per Wh in miles; origin "GLOBAL" marks a
 * catalogue model, anything else a user-defined one.
 */
public class Appliance implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("siteApplianceUUID")
    private String siteApplianceUUID;

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;

    @Expose
    @SerializedName("manufacturerYear")
    private Integer manufacturerYear;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("energyDistance")
    private Float energyDistance;

    @Expose
    @SerializedName("licensePlate")
    private String licensePlate;

    @Expose
    @SerializedName("origin")
    private String origin;

    public Appliance() {
    }

    /**
     * Field-by-field copy; every field is a String or a boxed number, so the copy shares no
     * mutable state with other and can be edited on its own.
     */
    public Appliance(Appliance other) {
        this.id = other.id;
        this.siteApplianceUUID = other.siteApplianceUUID;
        this.alias = other.alias;
        this.manufacturer = other.manufacturer;
        this.manufacturerYear = other.manufacturerYear;
        this.model = other.model;
        this.energyDistance = other.energyDistance;
        this.licensePlate = other.licensePlate;
        this.origin = other.origin;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other mixes
     * up the fields.
     */
    protected Appliance(Parcel in) {
        id = in.readString();
        siteApplianceUUID = in.readString();
        alias = in.readString();
        manufacturer = in.readString();
        // readValue keeps a null year as null, which readInt could not do.
        manufacturerYear = (Integer) in.readValue(Integer.class.getClassLoader());
        model = in.readString();
        energyDistance = (Float) in.readValue(Float.class.getClassLoader());
        licensePlate = in.readString();
        origin = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(siteApplianceUUID);
        dest.writeString(alias);
        dest.writeString(manufacturer);
        // writeValue records the type with the value, so a null Integer or Float survives the
        // round trip.
        dest.writeValue(manufacturerYear);
        dest.writeString(model);
        dest.writeValue(energyDistance);
        dest.writeString(licensePlate);
        dest.writeString(origin);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this to rebuild appliances from a Parcel, for example from Intent
     * extras.
     */
    public static final Creator<Appliance> CREATOR = new Creator<Appliance>() {
        @Override
        public Appliance createFromParcel(Parcel in) {
            return new Appliance(in);
        }

        @Override
        public Appliance[] newArray(int size) {
            return new Appliance[size];
        }
    };

    /**
     * Two appliances are the same when they have the same id and site appliance UUID, so a copy
     * that came through a Parcel still matches the list entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Appliance)) return false;
        Appliance other = (Appliance) o;
        // Objects.equals counts two null ids, or two null UUIDs, as equal, so two appliances with
        // neither value set are equal.
        return Objects.equals(id, other.id) && Objects.equals(siteApplianceUUID, other.siteApplianceUUID);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal appliances hash alike in sets and
        // maps.
        return Objects.hash(id, siteApplianceUUID);
    }

    public String getId() {
        return id;
    }

    public String getSiteApplianceUUID() {
        return siteApplianceUUID;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Only the editable fields have setters; id, siteApplianceUUID and origin have none, so
     * identity never changes after parsing or copying.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Integer getManufacturerYear() {
        return manufacturerYear;
    }

    public void setManufacturerYear(Integer manufacturerYear) {
        this.manufacturerYear = manufacturerYear;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Float getEnergyDistance() {
        return energyDistance;
    }

    public void setEnergyDistance(Float energyDistance) {
        this.energyDistance = energyDistance;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getOrigin() {
        return origin;
    }
}
