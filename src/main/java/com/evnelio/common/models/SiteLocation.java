/*
 * Mutable Gson model of a site address, used by both CreateSite and UpdateSite. The public no-arg
 * constructor and the setters let code build one field by field before it is serialised. The
 * getters read back what Gson deserialised.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A site address as the site create/update calls carry it; countryCode is the ISO code.
 */
public class SiteLocation {

    @Expose
    @SerializedName("address")
    private String address;

    /**
     * Stays null when the JSON lacks it; on output Gson omits it while null, unless serializeNulls
     * is set.
     */
    @Expose
    @SerializedName("address2")
    private String address2;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("zipCode")
    private String zipCode;

    @Expose
    @SerializedName("countryCode")
    private String countryCode;

    /**
     * Primitive doubles, so a missing coordinate reads as 0.0. That is a real point on the map and
     * cannot be told apart from an absent value.
     */
    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    /**
     * Gson creates instances through this constructor, so field initialisers would run; there are
     * none, so every string starts null.
     */
    public SiteLocation() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
