package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

import java.util.GregorianCalendar;

public class MeterTelemetryValue {

	@a_2
	@c_2("date")
	private GregorianCalendar date;
	/**
	 * Starts at -1 rather than 0 and keeps that value until one is set.
	 */
	@a_2
	@c_2("value")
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
