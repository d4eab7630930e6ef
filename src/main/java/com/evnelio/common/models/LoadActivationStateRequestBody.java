/*
 * Gson request body that asks for a load activation state: a level, a duration and an optional
 * mode, with getters for the level and the mode.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadActivationStateRequestBody {

    @Expose
    @SerializedName("level")
    private Integer level;

    @Expose
    @SerializedName("duration")
    private Integer duration;

    @Expose
    @SerializedName("mode")
    private String mode;

    /**
     * Leaves mode null, and Gson omits null fields by default, so this body carries only level and
     * duration.
     */
    public LoadActivationStateRequestBody(Integer level, Integer duration) {
        this.level = level;
        this.duration = duration;
    }

    public LoadActivationStateRequestBody(String mode, Integer level, Integer duration) {
        this.mode = mode;
        this.level = level;
        this.duration = duration;
    }

    public Integer getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }
}
