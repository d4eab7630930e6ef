/*
 * Gson model holding one optional integer read from the JSON key "backupReserveControlUpToLimit";
 * the getter returns null when the key was absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DurationLimit {

    @Expose
    @SerializedName("backupReserveControlUpToLimit")
    private Integer backupReserveControlUpToLimit;

    public Integer getBackupReserveControlUpToLimit() {
        return backupReserveControlUpToLimit;
    }

    public void setBackupReserveControlUpToLimit(Integer backupReserveControlUpToLimit) {
        this.backupReserveControlUpToLimit = backupReserveControlUpToLimit;
    }
}
