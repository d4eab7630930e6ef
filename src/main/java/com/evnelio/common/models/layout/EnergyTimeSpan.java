/*
 * Lists the layout energy periods, each tied to a translation key for its display label.
 */
package com.evnelio.common.models.layout;

import app.dashboard.charts3.TranslationManager;

/**
 * Period of the layout energy values. The order is the period spinner's order; toString() (the
 * constant name) is the timeUnit query value.
 */
public enum EnergyTimeSpan {
    DAY("API_Layout_Day"),
    WEEK("API_Layout_Week"),
    MONTH("API_Layout_Month"),
    YEAR("API_Layout_Year"),
    ALL("API_Layout_All");

    private final String translationKey;

    EnergyTimeSpan(String translationKey) {
        this.translationKey = translationKey;
    }

    /**
     * Looks up the label in the TranslationManager singleton on each call, so the label follows
     * the current translations.
     */
    public String toPrettyString() {
        return TranslationManager.getInstance().translate(translationKey);
    }
}
