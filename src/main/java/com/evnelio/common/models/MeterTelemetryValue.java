/*
 * Gson model of one meter reading, a calendar date and a float value, listed in a Meter's values.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.GregorianCalendar;

public class MeterTelemetryValue {

	@Expose
	@SerializedName("date")
	private GregorianCalendar date;
	@Expose
	@SerializedName("value")
	private float value = -1;
	
	public GregorianCalendar getDate() {
		return date;
	}
	public void setDate(GregorianCalendar date) {
		this.date = date;
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
	}
}
