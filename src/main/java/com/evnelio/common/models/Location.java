/*
 * Address and coordinates model that Gson maps through the JSON names and Simple XML through
 * @Element, with unknown XML elements ignored because the root is not strict. The other
 * constructors copy from UpdateSite, CreateSite, LocationJson or another Location. getSiteLocation
 * converts it back into a SiteLocation request object. The Parcel constructor and writeToParcel
 * share one fixed field order.
 */
package com.evnelio.common.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.fieldOverview.LocationJson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import java.util.ArrayList;
import java.util.Arrays;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import core.RegionArrayIds;

@Root(strict = false)
public class Location implements Parcelable {
    @Expose
    @SerializedName("country")
    @Element(name = "country", required = false)
    private String country;
    @Expose
    @SerializedName("state")
    @Element(name = "state", required = false)
    private String state;
    @Expose
    @SerializedName("city")
    @Element(name = "city", required = false)
    private String city;
    @Expose
    @SerializedName("zip")
    @Element(name = "zip", required = false)
    private String zipCode;
    @Expose
    @SerializedName("address")
    @Element(name = "address", required = false)
    private String addressLine1;
    @Expose
    @SerializedName("address2")
    @Element(name = "address2", required = false)
    private String addressLine2;
    @Expose
    @SerializedName("latitude")
    @Element(name = "latitude", required = false)
    private double latitude;
    @Expose
    @SerializedName("longitude")
    @Element(name = "longitude", required = false)
    private double longitude;
    @Expose
    @SerializedName("elevation")
    @Element(name = "elevation", required = false)
    private double elevation;
    @Expose
    @SerializedName("timeZone")
    @Element(name = "timeZone", required = false)
    private String timeZone;

    public Location() {
    }

    /**
     * Copies country, state, city, zip, both address lines, latitude and longitude. Elevation and
     * timeZone keep their defaults of 0.0 and null.
     */
    public Location(Location location) {
        country = location.getCountry();
        state = location.getState();
        city = location.getCity();
        zipCode = location.getZipCode();
        addressLine1 = location.getAddressLine1();
        addressLine2 = location.getAddressLine2();
        latitude = location.latitude;
        longitude = location.longitude;
    }

    public Location(UpdateSite site) {
        // A site without a location gives an empty Location, with null strings and 0.0
        // coordinates.
        if (site.getLocation() == null) {
            return;
        }
        // The country field receives the site's country code, not a country name.
        country = site.getLocation().getCountryCode();
        state = site.getLocation().getState();
        city = site.getLocation().getCity();
        zipCode = site.getLocation().getZipCode();
        addressLine1 = site.getLocation().getAddress();
        addressLine2 = site.getLocation().getAddress2();
        latitude = site.getLocation().getLatitude();
        longitude = site.getLocation().getLongitude();
    }

    public Location(CreateSite site) {
        if (site.getLocation() == null) {
            return;
        }
        country = site.getLocation().getCountryCode();
        state = site.getLocation().getState();
        city = site.getLocation().getCity();
        zipCode = site.getLocation().getZipCode();
        addressLine1 = site.getLocation().getAddress();
        addressLine2 = site.getLocation().getAddress2();
        latitude = site.getLocation().getLatitude();
        longitude = site.getLocation().getLongitude();
    }

    /**
     * A null argument gives an empty Location. A non-null one must have non-null whereabouts and
     * elevation, because both are dereferenced.
     */
    public Location(LocationJson locationJson) {
        if (locationJson == null) {
            return;
        }
        country = locationJson.getWhereabouts().getCountry();
        state = locationJson.getWhereabouts().getState();
        city = locationJson.getWhereabouts().getCity();
        latitude = locationJson.getLatitude();
        longitude = locationJson.getLongitude();
        // intValue drops the fractional part toward zero before the value is widened back to
        // double. For example, an elevation of 12.7 is stored as 12.0.
        elevation = locationJson.getElevation().intValue();
        timeZone = locationJson.getTimeZone();
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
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

    /**
     * Builds a SiteLocation from the address fields and coordinates. Elevation and timeZone are
     * not carried over.
     */
    public SiteLocation getSiteLocation(Context context) {
        SiteLocation siteLocation = new SiteLocation();
        siteLocation.setAddress(getAddressLine1());
        siteLocation.setAddress2(getAddressLine2());
        siteLocation.setCity(getCity());
        // The two resource arrays are parallel: the code at index i belongs to the name at index
        // i. They must stay the same length and order.
        ArrayList<String> codeList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(RegionArrayIds.countryCodes)));
        ArrayList<String> countryList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(RegionArrayIds.countryNames)));
        // For example, a country equal to the third name yields the third code. A value that is
        // not in the names list, such as an existing code or null, is passed through unchanged.
        int index = countryList.indexOf(getCountry());
        String countryCode;
        if (index > -1) {
            countryCode = codeList.get(index);
        } else {
            countryCode = getCountry();
        }
        siteLocation.setCountryCode(countryCode);
        siteLocation.setState(getState());
        siteLocation.setZipCode(getZipCode());
        siteLocation.setLongitude(getLongitude());
        siteLocation.setLatitude(getLatitude());
        return siteLocation;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one without the other
     * mixes up fields.
     */
    protected Location(Parcel in) {
        country = in.readString();
        state = in.readString();
        city = in.readString();
        zipCode = in.readString();
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        elevation = in.readDouble();
        timeZone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(zipCode);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(elevation);
        dest.writeString(timeZone);
    }

    /**
     * The class loader given to createFromParcel is not used, because every field is a String or a
     * double.
     */
    public static final Parcelable.Creator<Location> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Location>() {
        @Override
        public Location createFromParcel(Parcel in, ClassLoader loader) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    });
}
