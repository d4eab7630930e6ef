/*
 * Simple XML model of the locale list.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.LocaleInfoResponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The locales the server offers (i18n/localelist).
 */
@Root(name = "locales", strict = false)
public class LocalesListResponse {

    /**
     * inline = true reads the repeated locale elements straight under the root, with no wrapping
     * list element.
     */
    @ElementList(entry = "locale", inline = true, required = false)
    private List<LocaleInfoResponse> locales;

    public LocalesListResponse() {
    }

    public List<LocaleInfoResponse> getLocales() {
        return locales;
    }
}
