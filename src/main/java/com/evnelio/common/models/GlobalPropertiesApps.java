package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Per-app sections of the global properties. The keys "Setapp", "Monitoring" and "myEvneLio" map
 * to these fields, and each field is null when its key is absent.
 */
public class GlobalPropertiesApps {

    @SerializedName("Setapp")
    @Expose
    private GlobalPropertiesSetApp setApp;

    @SerializedName("Monitoring")
    @Expose
    private GlobalPropertiesMonitoring monitoring;

    @SerializedName("myEvneLio")
    @Expose
    private GlobalPropertiesMyEvneLio myEvneLio;

    public GlobalPropertiesSetApp getSetApp() {
        return setApp;
    }

    public GlobalPropertiesMonitoring getMonitoring() {
        return monitoring;
    }

    public GlobalPropertiesMyEvneLio getMyEvneLio() {
        return myEvneLio;
    }
}
