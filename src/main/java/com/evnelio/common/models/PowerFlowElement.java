/*
 * Gson model of one power-flow element. The nested PowerWidgetStatus enum maps its constants to
 * the server's status strings, so the raw status field can be tested with equalsStatus instead of
 * being compared by hand.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One element of the power flow (PV, storage, load or grid): its status ("Active", "Idle",
 * "Disabled", "Charging"...), current power in the flow's unit, and for storage the charge level
 * (%), the time left (minutes, -1 when unknown) and the critical / house-backup flags.
 */
public class PowerFlowElement {

    /**
     * Status values as the server sends them.
     */
    public enum PowerWidgetStatus {
        STATUS_ACTIVE("Active"),
        STATUS_INACTIVE("Idle"),
        STATUS_DISABLED("Disabled"),
        STATUS_STORAGE_CHARGING("Charging");

        private final String status;

        PowerWidgetStatus(String status) {
            this.status = status;
        }

        /**
         * Case-insensitive; a null status matches nothing.
         */
        public boolean equalsStatus(String otherStatus) {
            return status.equalsIgnoreCase(otherStatus);
        }

        @Override
        public String toString() {
            // Returns the server spelling rather than the constant name; for example,
            // STATUS_INACTIVE gives "Idle".
            return status;
        }
    }

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Boxed Float, so a missing currentPower stays null rather than 0; unboxing it without a check
     * throws NullPointerException.
     */
    @Expose
    @SerializedName("currentPower")
    private Float currentPower;

    /**
     * Primitive, so a missing value reads as 0.
     */
    @Expose
    @SerializedName("chargeLevel")
    private float chargeLevel;

    /**
     * The class has an implicit no-arg constructor, which Gson uses, so this -1 initialiser
     * survives when the JSON lacks timeLeft.
     */
    @Expose
    @SerializedName("timeLeft")
    private int timeLeft = -1;

    @Expose
    @SerializedName("critical")
    private boolean critical;

    @Expose
    @SerializedName("houseBackup")
    private boolean houseBackup;

    public String getStatus() {
        return status;
    }

    public Float getCurrentPower() {
        return currentPower;
    }

    public float getChargeLevel() {
        return chargeLevel;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public boolean getCritical() {
        return critical;
    }

    public boolean getHouseBackup() {
        return houseBackup;
    }
}
