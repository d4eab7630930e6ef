/*
 * Gson model of a site location: plain coordinates plus a nested Whereabouts object for the
 * country, state and city.
 */
package com.evnelio.common.models.fieldOverview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A site location in the JSON form: coordinates, elevation, time zone and the address parts.
 */
public class LocationJson {

    @Expose
    @SerializedName("whereabouts")
    private Whereabouts whereabouts;

    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    /**
     * Boxed, so a missing elevation stays null instead of reading as 0. Latitude and longitude are
     * primitives and read as 0.0 when absent, which cannot be told from a real zero.
     */
    @Expose
    @SerializedName("elevation")
    private Double elevation;

    @Expose
    @SerializedName("timeZone")
    private String timeZone;

    public Whereabouts getWhereabouts() {
        return whereabouts;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Address parts under the "whereabouts" key; each is null when the server leaves it out.
     */
    public static class Whereabouts {

        @Expose
        @SerializedName("country")
        private String country;

        @Expose
        @SerializedName("state")
        private String state;

        @Expose
        @SerializedName("city")
        private String city;

        public String getCountry() {
            return country;
        }

        public String getState() {
            return state;
        }

        public String getCity() {
            return city;
        }
    }
}
