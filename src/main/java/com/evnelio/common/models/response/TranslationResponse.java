/*
 * Simple XML model of one locale's translations, each a Translation read from a translation
 * element.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.Translation;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * All UI texts of one locale (i18n/fetchtranslations/{localeCode}/API).
 */
@Root(name = "translations", strict = false)
public class TranslationResponse {

    /**
     * Inline, so the translation elements sit straight under the root. Because the list is not
     * required, a missing list leaves the field null.
     */
    @ElementList(entry = "translation", inline = true, required = false)
    private List<Translation> translations;

    public TranslationResponse() {
    }

    public List<Translation> getTranslations() {
        return translations;
    }
}
