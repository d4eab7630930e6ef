/*
 * One point of a chart series: a calendar date and a nullable Float value, read by Gson from
 * "date" and "value". DashboardCharts.getLatestDataEntry treats a value of -1 as a point with no
 * data.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.GregorianCalendar;

public class DateSeries
{
	@Expose
	@SerializedName("date")
	private GregorianCalendar date;
	
	@Expose
	@SerializedName("value")
	private Float value;

	public DateSeries()
	{
	}

	public DateSeries(GregorianCalendar date, Float value)
	{
		super();
		this.date = date;
		this.value = value;
	}

	public GregorianCalendar getDate()
	{
		return date;
	}

	public void setDate(GregorianCalendar date)
	{
		this.date = date;
	}

	public Float getValue()
	{
		return value;
	}

	public void setValue(Float value)
	{
		this.value = value;
	}
	
}
