/*
 * Solar module data (manufacturer, model, maximum power, temperature coefficient) mapped from
 * optional Simple XML elements and parcelable for passing between Android components. The three
 * copy constructors take the primary module from a response module, an UpdateSite or a CreateSite.
 * The Parcel constructor and writeToParcel keep one shared field order.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.response.CreateUpdateSiteModule;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ModuleResponse implements Parcelable{
	@Element(name = "manufacturerName", required = false)
	private String manufacturerName;
	@Element(name = "modelName", required = false)
	private String modelName;
	/**
	 * Stays 0f when the element is missing or no primary module is present.
	 */
	@Element(name = "maximumPower", required = false)
	private float maximumPower;
	@Element(name = "temperatureCoef", required = false)
	private float temperatureCoef;



	public ModuleResponse() {
	}

	/**
	 * A null module gives an empty response: null names and 0f numbers.
	 */
	public ModuleResponse(CreateUpdateSiteModule primaryModule) {
		if (primaryModule == null) {
			return;
		}
		this.manufacturerName = primaryModule.getManufacturerName();
		this.modelName = primaryModule.getModelName();
		this.maximumPower = primaryModule.getMaximumPower();
		this.temperatureCoef= primaryModule.getTemperatureCoef();
	}

	public ModuleResponse(UpdateSite updateSite) {
		// The site itself must not be null. Only its primary module is null-checked, and when it
		// is missing all fields keep their defaults.
		if (updateSite.getPrimaryModule() == null) {
			return;
		}
		this.manufacturerName = updateSite.getPrimaryModule().getManufacturerName();
		this.modelName = updateSite.getPrimaryModule().getModelName();
		this.maximumPower = updateSite.getPrimaryModule().getMaximumPower();
		this.temperatureCoef= updateSite.getPrimaryModule().getTemperatureCoef();
	}

	public ModuleResponse(CreateSite createSite) {
		// Same rule as the UpdateSite constructor: the site must be non-null and a missing primary
		// module leaves defaults.
		if (createSite.getPrimaryModule() == null) {
			return;
		}
		this.manufacturerName = createSite.getPrimaryModule().getManufacturerName();
		this.modelName = createSite.getPrimaryModule().getModelName();
		this.maximumPower = createSite.getPrimaryModule().getMaximumPower();
		this.temperatureCoef= createSite.getPrimaryModule().getTemperatureCoef();
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public float getMaximumPower() {
		return maximumPower;
	}

	public void setMaximumPower(float maximumPower) {
		this.maximumPower = maximumPower;
	}

	public float getTemperatureCoef() {
		return temperatureCoef;
	}

	public void setTemperatureCoef(float temperatureCoef) {
		this.temperatureCoef = temperatureCoef;
	}

	/**
	 * The order of the two strings and then the two floats must match writeToParcel.
	 */
	protected ModuleResponse(Parcel in) {
		manufacturerName = in.readString();
		modelName = in.readString();
		maximumPower = in.readFloat();
		temperatureCoef = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(manufacturerName);
		dest.writeString(modelName);
		dest.writeFloat(maximumPower);
		dest.writeFloat(temperatureCoef);
	}


	/**
	 * The class loader is not used, because only strings and floats are read.
	 */
	public static final Parcelable.Creator<ModuleResponse> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ModuleResponse>() {
		@Override
		public ModuleResponse createFromParcel(Parcel in, ClassLoader loader) {
			return new ModuleResponse(in);
		}

		@Override
		public ModuleResponse[] newArray(int size) {
			return new ModuleResponse[size];
		}});
}
