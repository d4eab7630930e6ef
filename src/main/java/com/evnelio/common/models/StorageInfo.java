/*
 * Holds a storage unit's backup and energy state as read from or written to JSON through Gson,
 * which fills the private fields directly by reflection using each @SerializedName key, so the
 * accessors play no part in the mapping. Every field carries @Expose, so a Gson instance set to
 * skip unexposed fields still maps all of them. Setters exist only for some fields; the others
 * change only through deserialization.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * All values are boxed and may be null; check before unboxing, since a null Float or Boolean
 * throws NullPointerException when unboxed.
 */
public class StorageInfo {

    @Expose
    @SerializedName(value = "backupMinSOE")
    private Integer backupMinSOE;

    /**
     * Field name and annotation string differ here and in the next field; renaming the field does
     * not change the string.
     */
    @Expose
    @SerializedName(value = "portiaBackupReserveEditCapable")
    private Boolean backupReserveEdit;

    @Expose
    @SerializedName(value = "portiaBackupReserveViewCapable")
    private Boolean backupReserveView;

    /**
     * The getter is named getInBackupMode rather than isInBackupMode; Gson maps by field, so the
     * accessor name does not affect the JSON key.
     */
    @Expose
    @SerializedName(value = "inBackupMode")
    private Boolean inBackupMode;

    /**
     * No setter is declared, so this value, storagePower and userBackupReserveCommandExpiration
     * can only be read through this class.
     */
    @Expose
    @SerializedName(value = "previousBackupReserve")
    private Float previousBackupReserve;

    /**
     * Any fraction built from storageRemainingEnergy over this value must check for null and zero
     * first; for example 5.0f over 10.0f gives 0.5f, while over 0.0f float division gives Infinity
     * rather than throwing.
     */
    @Expose
    @SerializedName(value = "storageFullPackEnergy")
    private Float storageFullPackEnergy;

    @Expose
    @SerializedName(value = "storagePower")
    private Float storagePower;

    @Expose
    @SerializedName(value = "storageRemainingEnergy")
    private Float storageRemainingEnergy;

    /**
     * Kept as a Long; narrowing it to int would lose values above Integer.MAX_VALUE.
     */
    @Expose
    @SerializedName(value = "userBackupReserveCommandExpiration")
    private Long userBackupReserveCommandExpiration;

    @Expose
    @SerializedName(value = "userBackupReserveValue")
    private Float userBackupReserveValue;

    /**
     * Status and configuration are kept as raw strings with no parsing or validation in this
     * class.
     */
    @Expose
    @SerializedName(value = "weatherGuardServiceStatus")
    private String weatherGuardServiceStatus;

    @Expose
    @SerializedName(value = "weatherGuardServiceConfiguration")
    private String weatherGuardServiceConfiguration;

    /**
     * Like the two weatherGuard strings, this value has only a getter, so it is set only when Gson
     * fills the object.
     */
    @Expose
    @SerializedName(value = "chargingInitiator")
    private String chargingInitiator;

    public Integer getBackupMinSOE() {
        return backupMinSOE;
    }

    /**
     * Stores the value unchecked; passing null is allowed, and a default Gson instance then leaves
     * the key out when serializing, since it skips null fields unless serializeNulls is set.
     */
    public void setBackupMinSOE(Integer backupMinSOE) {
        this.backupMinSOE = backupMinSOE;
    }

    public Boolean getBackupReserveEdit() {
        return backupReserveEdit;
    }

    public void setBackupReserveEdit(Boolean backupReserveEdit) {
        this.backupReserveEdit = backupReserveEdit;
    }

    public Boolean getBackupReserveView() {
        return backupReserveView;
    }

    public void setBackupReserveView(Boolean backupReserveView) {
        this.backupReserveView = backupReserveView;
    }

    public Boolean getInBackupMode() {
        return inBackupMode;
    }

    public void setInBackupMode(Boolean inBackupMode) {
        this.inBackupMode = inBackupMode;
    }

    public Float getPreviousBackupReserve() {
        return previousBackupReserve;
    }

    public Float getStorageFullPackEnergy() {
        return storageFullPackEnergy;
    }

    public void setStorageFullPackEnergy(Float storageFullPackEnergy) {
        this.storageFullPackEnergy = storageFullPackEnergy;
    }

    public Float getStoragePower() {
        return storagePower;
    }

    public Float getStorageRemainingEnergy() {
        return storageRemainingEnergy;
    }

    public void setStorageRemainingEnergy(Float storageRemainingEnergy) {
        this.storageRemainingEnergy = storageRemainingEnergy;
    }

    public Long getUserBackupReserveCommandExpiration() {
        return userBackupReserveCommandExpiration;
    }

    public Float getUserBackupReserveValue() {
        return userBackupReserveValue;
    }

    /**
     * No range check is made, so any Float, including NaN or a negative, is stored as given.
     */
    public void setUserBackupReserveValue(Float userBackupReserveValue) {
        this.userBackupReserveValue = userBackupReserveValue;
    }

    public String getWeatherGuardServiceStatus() {
        return weatherGuardServiceStatus;
    }

    public String getWeatherGuardServiceConfiguration() {
        return weatherGuardServiceConfiguration;
    }

    public String getChargingInitiator() {
        return chargingInitiator;
    }

}
