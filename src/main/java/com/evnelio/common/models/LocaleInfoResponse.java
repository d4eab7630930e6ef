/*
 * Simple XML maps a locale element here; strict = false skips unknown children, and required =
 * false leaves a missing code or name null.
 */
package com.evnelio.common.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A locale the server offers: its code (e.g. "en_US") and its display name.
 */
@Root(name = "locale", strict = false)
public class LocaleInfoResponse {

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "name", required = false)
    private String name;

    /**
     * Simple XML instantiates the class through this constructor.
     */
    public LocaleInfoResponse() {
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
