/*
 * Either field is null when its element is missing, since required = false; strict = false skips
 * any other child elements.
 */
package com.evnelio.common.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One UI text: its key (e.g. "API_Cancel") and its text in the fetched locale. Read from XML and
 * cached with Gson under the same names.
 */
@Root(name = "translation", strict = false)
public class Translation {

    @Element(name = "key", required = false)
    private String key;

    @Element(name = "value", required = false)
    private String value;

    /**
     * Both Simple XML and Gson can build instances through this constructor.
     */
    public Translation() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
