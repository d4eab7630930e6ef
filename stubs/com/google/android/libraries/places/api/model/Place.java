// Stand-in for the Places SDK (com.google.android.libraries.places.api.model.Place; the versions with the
// Autocomplete widget are not served). Written from this project's calls: Field, getAddress, getLatLng.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    /**
     * Only two fields exist here; the Places SDK's Place.Field has many more.
     */
    public enum Field {
        ADDRESS,
        LAT_LNG
    }

    private final String address;
    private final LatLng latLng;

    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
