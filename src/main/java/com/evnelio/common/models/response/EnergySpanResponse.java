/*
 * Simple XML model of a site's data span, with both bounds as GregorianCalendar values.
 */
package com.evnelio.common.models.response;

import java.util.GregorianCalendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * First and last day with data of a site (field/{siteId}/dataTimeSpan); the dates go through the
 * XML GregorianCalendar transform.
 */
@Root(name = "dataTimeSpan", strict = false)
public class EnergySpanResponse {

    /**
     * Optional elements: a missing bound stays null, so both need a check before use.
     */
    @Element(name = "startDate", required = false)
    private GregorianCalendar startDate;

    @Element(name = "endDate", required = false)
    private GregorianCalendar endDate;

    public EnergySpanResponse() {
    }

    public GregorianCalendar getStartDate() {
        return startDate;
    }

    public GregorianCalendar getEndDate() {
        return endDate;
    }
}
