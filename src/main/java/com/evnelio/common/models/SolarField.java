/*
 * Site model that both Simple XML and Gson can fill, with matching @Element and @SerializedName
 * names on each field, and that is Parcelable so it can pass between Android components. Each
 * update overload takes a fresh overview response and hands the site nested in it to copyFrom,
 * which overwrites every field except siteId. The XML overload then replaces current power and
 * today's energy with the response's own values. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, so a new field needs a matching line in both.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A site as the site list and the overviews describe it. Read from XML (site list, XML overview)
 * and from JSON (v3 overview, widget preferences) under the same names. Powers are in W, energies
 * in Wh, peak power in kWp; lastUpdateTime is in epoch milliseconds. The address getters read the
 * location.
 */
@Root(name = "solarField", strict = false)
public class SolarField implements Parcelable {

    /**
     * Primitive long, so a missing siteId reads as 0. copyFrom never overwrites it, so an instance
     * keeps the id it was created or set with.
     */
    @Expose
    @SerializedName("siteId")
    @Element(name = "siteId", required = false)
    private long siteId;

    @Expose
    @SerializedName("name")
    @Element(name = "name", required = false)
    private String name;

    /**
     * e.g. "smart_home" or "CONSUMPTION"; never null.
     */
    @Expose
    @SerializedName("siteType")
    @Element(name = "siteType", required = false)
    private String siteType = "";

    @Expose
    @SerializedName("peakPower")
    @Element(name = "peakPower", required = false)
    private float peakPower;

    @Expose
    @SerializedName("imageName")
    @Element(name = "imageName", required = false)
    private String imageName;

    /**
     * copyFrom assigns this reference from the other site, so both objects then share one Location
     * and an edit to it shows in both.
     */
    @Expose
    @SerializedName("location")
    @Element(name = "location", required = false)
    private Location location;

    /**
     * Primitive flags, so an absent lowCost or showSmartHome reads as false.
     */
    @Expose
    @SerializedName("lowCost")
    @Element(name = "lowCost", required = false)
    private boolean lowCost;

    @Expose
    @SerializedName("showSmartHome")
    @Element(name = "showSmartHome", required = false)
    private boolean showSmartHome;

    /**
     * Held as a raw string rather than as the InstallationType enum, so any value the server sends
     * is kept as it is.
     */
    @Expose
    @SerializedName("installationType")
    @Element(name = "installationType", required = false)
    private String installationType;

    @Expose
    @SerializedName("powerFlowUrl")
    @Element(name = "powerFlowUrl", required = false)
    private String powerFlowUrl;

    @Expose
    @SerializedName("layoutUrl")
    @Element(name = "layoutUrl", required = false)
    private String layoutUrl;

    @Expose
    @SerializedName("lastUpdateTime")
    @Element(name = "lastUpdateTime", required = false)
    private long lastUpdateTime;

    /**
     * Overwritten by the XML update after copyFrom, and settable through setCurrentPower.
     */
    @Expose
    @SerializedName("currentPower")
    @Element(name = "currentPower", required = false)
    private float currentPower;

    @Expose
    @SerializedName("lastDayEnergyProduction")
    @Element(name = "lastDayEnergyProduction", required = false)
    private float lastDayEnergyProduction;

    @Expose
    @SerializedName("lastMonthEnergyProduction")
    @Element(name = "lastMonthEnergyProduction", required = false)
    private float lastMonthEnergyProduction;

    @Expose
    @SerializedName("lifetimeEnergyProduction")
    @Element(name = "lifetimeEnergyProduction", required = false)
    private float lifetimeEnergyProduction;

    /**
     * A String rather than a number, so no parsing or unit conversion happens here.
     */
    @Expose
    @SerializedName("newLifetimeRevenue")
    @Element(name = "newLifetimeRevenue", required = false)
    private String newLifetimeRevenue;

    /**
     * No-arg constructor used by Simple XML and Gson; siteType still starts as the empty string.
     */
    public SolarField() {
    }

    /**
     * A site known only by its details (e.g. found by id); the site id is set afterwards.
     */
    public SolarField(String siteType, String name, float peakPower, String imageName, String country, String state, String city, String zipCode, String address) {
        // The siteType argument replaces the empty default exactly as given, including null.
        this.siteType = siteType;
        this.name = name;
        this.peakPower = peakPower;
        this.imageName = imageName;
        // Builds a fresh Location so that the address getters below read these values instead of
        // returning null.
        this.location = new Location();
        location.setCountry(country);
        location.setState(state);
        location.setCity(city);
        location.setZipCode(zipCode);
        // The address argument becomes the first address line, which getAddressDetailed returns.
        location.setAddressLine1(address);
    }

    /**
     * Takes over the site data of an XML overview, with its current power and today's energy.
     */
    public void update(com.evnelio.common.models.response.FieldOverviewResponse response) {
        // A null response leaves every field untouched.
        if (response == null) {
            return;
        }
        // copyFrom runs first and the two assignments after it, so the response's own current
        // power and today's energy win over those of its nested site.
        copyFrom(response.getSolarField());
        currentPower = response.getCurrentPower();
        lastDayEnergyProduction = response.getLastDayEnergy();
    }

    /**
     * Takes over the site data of a v3 (JSON) overview.
     */
    public void update(com.evnelio.common.models.fieldOverview.FieldOverviewResponse response) {
        // Walks three levels of nesting and returns at the first null, leaving this site as it
        // was; a null innermost SolarField is handled by copyFrom.
        if (response == null || response.getFieldOverviewData() == null || response.getFieldOverviewData().getFieldOverviewData() == null) {
            return;
        }
        copyFrom(response.getFieldOverviewData().getFieldOverviewData().getSolarField());
    }

    /**
     * Copies everything but the site id.
     */
    private void copyFrom(SolarField other) {
        // A null source is ignored, which also covers an overview whose nested site is missing.
        if (other == null) {
            return;
        }
        // Every field but siteId is assigned as is, nulls included, so a source that lacks a value
        // clears it here. Keeping siteId means an update cannot change which site this object
        // stands for.
        name = other.name;
        siteType = other.siteType;
        peakPower = other.peakPower;
        imageName = other.imageName;
        location = other.location;
        lowCost = other.lowCost;
        showSmartHome = other.showSmartHome;
        installationType = other.installationType;
        powerFlowUrl = other.powerFlowUrl;
        layoutUrl = other.layoutUrl;
        lastUpdateTime = other.lastUpdateTime;
        currentPower = other.currentPower;
        lastDayEnergyProduction = other.lastDayEnergyProduction;
        lastMonthEnergyProduction = other.lastMonthEnergyProduction;
        lifetimeEnergyProduction = other.lifetimeEnergyProduction;
        newLifetimeRevenue = other.newLifetimeRevenue;
    }

    public long getSiteId() {
        return siteId;
    }

    /**
     * Takes a boxed Long and unboxes it, so passing null throws NullPointerException.
     */
    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public String getSiteType() {
        return siteType;
    }

    public float getPeakPower() {
        return peakPower;
    }

    public String getImageName() {
        return imageName;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isLowCost() {
        return lowCost;
    }

    public boolean isShowSmartHome() {
        return showSmartHome;
    }

    public String getInstallationType() {
        return installationType;
    }

    public String getPowerFlowUrl() {
        return powerFlowUrl;
    }

    public String getLayoutUrl() {
        return layoutUrl;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public float getCurrentPower() {
        return currentPower;
    }

    public void setCurrentPower(float currentPower) {
        this.currentPower = currentPower;
    }

    public float getLastDayEnergyProduction() {
        return lastDayEnergyProduction;
    }

    public float getLastMonthEnergyProduction() {
        return lastMonthEnergyProduction;
    }

    public float getLifetimeEnergyProduction() {
        return lifetimeEnergyProduction;
    }

    public String getNewLifetimeRevenue() {
        return newLifetimeRevenue;
    }

    /**
     * Like the other address getters, returns null when there is no Location instead of throwing.
     */
    public String getAddressCountry() {
        return location == null ? null : location.getCountry();
    }

    public String getAddressState() {
        return location == null ? null : location.getState();
    }

    public String getAddressCity() {
        return location == null ? null : location.getCity();
    }

    /**
     * This class offers no getter for the zip code, which is reachable only through getLocation.
     */
    public String getAddressDetailed() {
        return location == null ? null : location.getAddressLine1();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel has no field names, so
     * any mismatch shifts every later value.
     */
    protected SolarField(Parcel in) {
        siteId = in.readLong();
        name = in.readString();
        siteType = in.readString();
        peakPower = in.readFloat();
        imageName = in.readString();
        // Rebuilds the nested location with Location's class loader, or gives null if a null was
        // written.
        location = in.readParcelable(Location.class.getClassLoader());
        // Booleans travel as ints: any non-zero value reads as true.
        lowCost = in.readInt() != 0;
        showSmartHome = in.readInt() != 0;
        installationType = in.readString();
        powerFlowUrl = in.readString();
        layoutUrl = in.readString();
        lastUpdateTime = in.readLong();
        currentPower = in.readFloat();
        lastDayEnergyProduction = in.readFloat();
        lastMonthEnergyProduction = in.readFloat();
        lifetimeEnergyProduction = in.readFloat();
        newLifetimeRevenue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(siteId);
        dest.writeString(name);
        dest.writeString(siteType);
        dest.writeFloat(peakPower);
        dest.writeString(imageName);
        // writeParcelable also writes the Location's class name, which readParcelable needs to
        // find its CREATOR.
        dest.writeParcelable(location, flags);
        dest.writeInt(lowCost ? 1 : 0);
        dest.writeInt(showSmartHome ? 1 : 0);
        dest.writeString(installationType);
        dest.writeString(powerFlowUrl);
        dest.writeString(layoutUrl);
        dest.writeLong(lastUpdateTime);
        dest.writeFloat(currentPower);
        dest.writeFloat(lastDayEnergyProduction);
        dest.writeFloat(lastMonthEnergyProduction);
        dest.writeFloat(lifetimeEnergyProduction);
        dest.writeString(newLifetimeRevenue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SolarField> CREATOR = new Creator<SolarField>() {
        @Override
        public SolarField createFromParcel(Parcel in) {
            return new SolarField(in);
        }

        @Override
        public SolarField[] newArray(int size) {
            return new SolarField[size];
        }
    };
}
