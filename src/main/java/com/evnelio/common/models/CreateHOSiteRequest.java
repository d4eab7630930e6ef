/*
 * Request body for creating a homeowner site. The constructor fixes most fields and takes only the
 * name parts and the location from its arguments.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateHOSiteRequest {
    @Expose
    @SerializedName("accountID")
    private int accountID;
    @Expose
    @SerializedName("creationFlowOrigin")
    private String creationFlowOrigin;
    @Expose
    @SerializedName("installationDate")
    private String installationDate;
    @Expose
    @SerializedName("location")
    private Location2 location;
    @Expose
    @SerializedName("name")
    private String siteName;
    @Expose
    @SerializedName("notes")
    private String notes;
    @Expose
    @SerializedName("peakPower")
    private int peakPower;
    @Expose
    @SerializedName("type")
    private String siteType;

    public CreateHOSiteRequest(String evBrand, String portiaSN, double lat, double lng, String address, String city, String state, String zipCode, String country, String timeZone) {
        // The name is brand, "-EVSA-", serial, so "Brand" and "P100" give "Brand-EVSA-P100".
        // installationDate is today in the JVM's default time zone, formatted yyyy-MM-dd under
        // Locale.US, so digits stay ASCII. The timeZone argument goes only into Location2, and
        // peakPower 0 and accountID -1 are always sent.
        this.siteName = evBrand + "-EVSA-" + portiaSN;
        this.siteType = "SEI";
        this.notes = "Smart Energy, EV Charger";
        this.installationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        this.peakPower = 0;
        this.accountID = -1;
        this.creationFlowOrigin = "HomeOwner";
        this.location = new Location2(lat, lng, address, city, state, zipCode, country, timeZone);
    }
}
