/*
 * Simple XML model of one page of sites.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.SolarField;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of the site list; total is the number of sites matching the search.
 */
@Root(name = "siteList", strict = false)
public class SiteListResponse {

    @Element(name = "total", required = false)
    private int total;

    /**
     * Entries sit inside a solarFields wrapper element, each named solarField. total can exceed
     * this list's size when there are more pages.
     */
    @ElementList(name = "solarFields", entry = "solarField", required = false)
    private List<SolarField> solarFields;

    public SiteListResponse() {
    }

    public int getTotal() {
        return total;
    }

    public List<SolarField> getSolarFields() {
        return solarFields;
    }
}
