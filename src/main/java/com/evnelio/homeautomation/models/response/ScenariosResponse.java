package com.evnelio.homeautomation.models.response;

import com.evnelio.common.models.HAValidationResult;
import com.evnelio.homeautomation.models.Scenario;

import d.e.e.x.a;
import d.e.e.x.c_2;

import java.util.ArrayList;

public class ScenariosResponse extends HAValidationResult {

    @a
    @c_2("scenarios")
    private ArrayList<Scenario> scenarios;

    /**
     * Returns the stored list itself, which may be null; no setter is declared.
     */
    public ArrayList<Scenario> getScenarios() {
        return scenarios;
    }
}
