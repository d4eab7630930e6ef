/*
 * Gson body for a site location. The constructor sets all eight fields once and there are no
 * getters or setters, so the values leave the object only through serialisation.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Site location as sent when a site is created.
 */
public class Location2 {

    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("zip")
    private String zip;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("timeZone")
    private String timeZone;

    /**
     * Takes its arguments in field order. Latitude and longitude are primitives, so they are
     * always written; null strings are omitted by Gson unless serializeNulls is set.
     */
    public Location2(double latitude, double longitude, String address, String city, String state, String zip, String country, String timeZone) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.timeZone = timeZone;
    }
}
