package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

import java.util.List;

/**
 * A meter type with its series of telemetry values. The values list is null when absent from the
 * JSON.
 */
public class Meter {

	@a_2
	@c_2("type")
	private String type;
	@a_2
	@c_2("values")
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
