/*
 * Gson model of one meter's readings: a type string plus its list of timestamped
 * MeterTelemetryValue entries.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Meter {

	@Expose
	@SerializedName("type")
	private String type;
	@Expose
	@SerializedName("values")
	private List<MeterTelemetryValue> values;
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List<MeterTelemetryValue> getValues() {
		return values;
	}
	public void setValues(List<MeterTelemetryValue> values) {
		this.values = values;
	}
}
