/*
 * Cacheable container for dashboard chart data: power and energy series per category key,
 * utilization elements, date ranges, a measurement unit and a time period. Its cache identity is
 * built from the data start date, the data end date and the time period, so both dates must be set
 * before getObjectId is called. updateObject refreshes every other field from a newer instance.
 * getLatestDataEntry scans the series for the last index that holds real data.
 */
package com.evnelio.common.models;

import app.cache.Cacheable;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

public class DashboardCharts implements Cacheable
{
	/**
	 * The TreeMap keeps category keys sorted; the setter may replace it with any map, or with
	 * null.
	 */
	private Map<String, PowerEnergyCategory> powerEnergyIntervals = new TreeMap<String, PowerEnergyCategory>();
	private Map<String, UtilizationElement> utilizationElementMap;
	/**
	 * Together with timePeriod, the data dates form the cache id and are not touched by
	 * updateObject.
	 */
	private GregorianCalendar dataStartDate;
	private GregorianCalendar dataEndDate;
	/**
	 * The field dates are separate from the data dates and are replaced on each updateObject.
	 */
	private GregorianCalendar fieldStartDate;
	private GregorianCalendar fieldEndDate;
	private String measurementUnit;
	private Boolean isMSCMode;	
	private int timePeriod;
	
	public DashboardCharts()
	{
	}
	
	public DashboardCharts(GregorianCalendar startDate, GregorianCalendar endDate,int time)
	{
		dataStartDate = startDate;
		dataEndDate = endDate;
		timePeriod = time;
	}
	
	/*
	 * Last index of latest data entry
	 */
	public float getLatestDataEntry()
	{
        if (powerEnergyIntervals == null)
        {
            return -1;
        }
        // Walks each series backwards past trailing -1 values and keeps the largest index left.
        // For example, [5, 3, -1, -1] gives 1 and [2, -1] gives 0, so the result is 1. The result
        // is -1 when the map is empty or every series is entirely -1.
        float latestDataIndex = -1;
        for (String key : powerEnergyIntervals.keySet())
        {
            if(powerEnergyIntervals.get(key)!=null && powerEnergyIntervals.get(key).getDateSeries()!=null) {
                int index = powerEnergyIntervals.get(key).getDateSeries().size() - 1;
                // The empty loop body only moves the index backwards.
                for (; index >= 0 && powerEnergyIntervals.get(key).getDateSeries().get(index).getValue() == -1; index--)
                    ;
                latestDataIndex = Math.max(index, latestDataIndex);
            }
        }
        return latestDataIndex;
	}

	public void setPowerEnergyIntervals(
			Map<String, PowerEnergyCategory> powerEnergyIntervals)
	{
		this.powerEnergyIntervals = powerEnergyIntervals;
	}

	public GregorianCalendar getDataStartDate()
	{
		return dataStartDate;
	}
	
	public GregorianCalendar getDataEndDate()
	{
		return dataEndDate;
	}
	
	public GregorianCalendar getFieldStartDate()
	{
		return fieldStartDate;
	}
	
	public GregorianCalendar getFieldEndDate()
	{
		return fieldEndDate;
	}
	
	public String getMeasurementUnit()
	{
		return measurementUnit;
	}
	
	public void setDataStartDate(GregorianCalendar dataStartDate)
	{
		this.dataStartDate = dataStartDate;
	}

	public void setDataEndDate(GregorianCalendar dataEndDate)
	{
		this.dataEndDate = dataEndDate;
	}
	
	public void setFieldStartDate(GregorianCalendar startDate)
	{
		this.fieldStartDate = startDate;
	}
	
	public void setFieldEndDate(GregorianCalendar endDate)
	{
		this.fieldEndDate = endDate;
	}
	
	public void setMeasurementUnit(String measurementUnit)
	{
		this.measurementUnit = measurementUnit;
	}
	
	public Map<String, PowerEnergyCategory> getPowerEnergyIntervals()
	{
		return powerEnergyIntervals;
	}
	
	public void setUtilizationElementMap(
			Map<String, UtilizationElement> utilizationElementMap)
	{
		this.utilizationElementMap = utilizationElementMap;
	}
	
	public Map<String, UtilizationElement> getUtilizationElementMap()
	{
		return utilizationElementMap;
	}
	
	public void setMSCMode(Boolean isMSCMode)
	{
		this.isMSCMode = isMSCMode;
	}

	/**
	 * @return the isMSCMode
	 */
	public Boolean getMSCMode()
	{
		return isMSCMode;
	}
	
	@Override
	public String getObjectId()
	{
		// Joins the start millis, end millis and period with underscores, for example
		// "1000_2000_3". Both data dates must be non-null at this point.
		return dataStartDate.getTimeInMillis() +	"_" +
				dataEndDate.getTimeInMillis() + "_" + timePeriod;
	}

	public String getObjectType()
	{
		return DashboardCharts.class.getName();
	}

	/**
	 * Instances of other types are ignored. The data dates are kept because they form the id, and
	 * the maps are taken by reference, so both objects share them afterwards.
	 */
	@Override
	public void updateObject(Cacheable updatedObject)
	{
		if (updatedObject instanceof DashboardCharts)
		{
			DashboardCharts obj = (DashboardCharts)updatedObject;
			fieldStartDate = obj.fieldStartDate;
			fieldEndDate = obj.fieldEndDate;
			measurementUnit = obj.measurementUnit;
			
			isMSCMode = obj.isMSCMode;
			powerEnergyIntervals = obj.powerEnergyIntervals;
			utilizationElementMap = obj.utilizationElementMap;
			timePeriod = obj.timePeriod;
		}
	}
}
