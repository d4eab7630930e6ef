package com.evnelio.common.models;

/**
 * Installation types a site reports; SMI sites show their layout in the web view.
 */
public enum InstallationType {
    /**
     * Holds a single constant, so valueOf accepts only the exact name SMI.
     */
    SMI
}
