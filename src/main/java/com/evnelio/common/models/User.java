/*
 * Simple XML model of a user element; both fields are optional and stay null when missing.
 */
package com.evnelio.common.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The signed-in user as the XML API returns it (user/updateSI); si is the unit system.
 */
@Root(name = "user", strict = false)
public class User {

    /**
     * locale is public, so other code can read or write it without the getter.
     */
    @Element(name = "locale", required = false)
    public String locale;

    @Element(name = "si", required = false)
    private String si;

    public User() {
    }

    public String getLocale() {
        return locale;
    }

    public String getSi() {
        return si;
    }
}
