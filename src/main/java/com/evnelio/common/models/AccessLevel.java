/*
 * Both methods map each constant to a TranslationManager key and return the translated text;
 * toPrettyString gives the short label and printDetailedDescription the longer explanation.
 */
package com.evnelio.common.models;

import app.dashboard.charts3.TranslationManager;

/**
 * Smart-home access level of the site owner. toString() (the constant name) is what the server
 * sends and receives.
 */
public enum AccessLevel {
    NONE, VIEW, CONTROL;

    public String toPrettyString() {
        switch (this) {
            case VIEW:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelViewOnly);
            case CONTROL:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelViewAndControl);
            // NONE, and any constant not listed above, takes the default branch and gets the
            // no-access texts.
            default:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelNone);
        }
    }

    public String printDetailedDescription() {
        switch (this) {
            case VIEW:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelDescriptionViewOnly);
            case CONTROL:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelDescriptionViewAndControl);
            default:
                return TranslationManager.getInstance().translate(TranslationManager.accessLevelDescriptionNone);
        }
    }
}
