package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

import java.util.GregorianCalendar;

/**
 * One chart point. The value is boxed and may be null. DashboardCharts treats -1 as no data.
 */
public class DateSeries
{
	@a_2
	@c_2("date")
	private GregorianCalendar date;
	
	@a_2
	@c_2("value")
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
