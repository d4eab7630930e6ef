/*
 * Holds a named circular place (a LatLng centre, a radius and an address) and carries it between
 * Android components as a Parcel. writeToParcel and the Parcel constructor must use the same field
 * order (latLng, name, radius, address), because CREATOR rebuilds the object by reading the values
 * back in that order.
 */
package com.evnelio.homeautomation.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationAutomation implements Parcelable {
	
	public LocationAutomation() {
	}
	
	LatLng latLng;
	String name;
	float radius;
	String address;
	
	/**
	 * Equal only when all four fields match, with the radius compared by exact float equality; any
	 * other type, including null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocationAutomation)) {
			return false;
		}
		
		LatLng oLatLng = ((LocationAutomation) o).latLng;
		String oAddress = ((LocationAutomation) o).address;
		float oRadius = ((LocationAutomation) o).radius;
		String oName = ((LocationAutomation) o).name;
		
		return latLng.equals(oLatLng) && address.equals(oAddress) && radius == oRadius && name.equals(oName);
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getName() {
		return name;
	}

	public float getRadius() {
		return radius;
	}

	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setRadius(float radius) {
		this.radius = radius;
	}

	public LocationAutomation(LatLng latLng, String name, float radius, String address) {
		super();
		this.latLng = latLng;
		this.name = name;
		this.radius = radius;
		this.address = address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.latLng, flags);
		dest.writeString(this.name);
		dest.writeFloat(this.radius);
		dest.writeString(this.address);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them, loading the LatLng with its own
	 * class loader.
	 */
	protected LocationAutomation(Parcel in) {
		this.latLng = in.readParcelable(LatLng.class.getClassLoader());
		this.name = in.readString();
		this.radius = in.readFloat();
		this.address = in.readString();
	}

	public static final Parcelable.Creator<LocationAutomation> CREATOR = new Parcelable.Creator<LocationAutomation>() {
		@Override
		public LocationAutomation createFromParcel(Parcel source) {
			return new LocationAutomation(source);
		}

		@Override
		public LocationAutomation[] newArray(int size) {
			return new LocationAutomation[size];
		}
	};
}
