/*
 * Process-wide holder for one SiteLowCostResponse: getInstance lazily creates the shared instance,
 * init replaces the held response and getLowCostResponse reads it back.
 */
package com.evnelio.common.models;

/**
 * Holds the low-cost answer of the currently open site; init(null) forgets it.
 */
public class LowCostSingleton {

    private static LowCostSingleton instance;

    private SiteLowCostResponse lowCostResponse;

    private LowCostSingleton() {
    }

    /**
     * Synchronized so that concurrent first calls still create one instance.
     */
    public static synchronized LowCostSingleton getInstance() {
        if (instance == null) {
            instance = new LowCostSingleton();
        }
        return instance;
    }

    public void init(SiteLowCostResponse lowCostResponse) {
        this.lowCostResponse = lowCostResponse;
    }

    public SiteLowCostResponse getLowCostResponse() {
        return lowCostResponse;
    }
}
