/*
 * Plain serializable holder with no Gson annotations, filled only through its setters. The models
 * map is stored and returned as given, so the caller that sets it keeps sharing it.
 */
package com.evnelio.common.models.selreRo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A car make with its models, each model keyed by name with its model years.
 */
public class CarManufacturer implements Serializable {

    private String name;

    private Map<String, List<CarYear>> models;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, List<CarYear>> getModels() {
        return models;
    }

    public void setModels(Map<String, List<CarYear>> models) {
        this.models = models;
    }
}
