package com.evnelio.common.models;

import ja.a_2;
import ja.c_2;

/**
 * Holds a single boxed limit that stays null unless it is set.
 */
public class DurationLimit {

    @a_2
    @c_2("backupReserveControlUpToLimit")
    private Integer backupReserveControlUpToLimit;

    public Integer getBackupReserveControlUpToLimit() {
        return backupReserveControlUpToLimit;
    }

    public void setBackupReserveControlUpToLimit(Integer backupReserveControlUpToLimit) {
        this.backupReserveControlUpToLimit = backupReserveControlUpToLimit;
    }
}
