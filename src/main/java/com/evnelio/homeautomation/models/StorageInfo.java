package com.evnelio.homeautomation.models;

import d.e.e.x.a;
import d.e.e.x.c_2;

/**
 * All values are boxed and may be null; check before unboxing, since a null Float or Boolean
 * throws NullPointerException when unboxed.
 */
public class StorageInfo {

    @a
    @c_2(value = "backupMinSOE")
    private Integer backupMinSOE;

    /**
     * Field name and annotation string differ here and in the next field; renaming the field does
     * not change the string.
     */
    @a
    @c_2(value = "portiaBackupReserveEditCapable")
    private Boolean backupReserveEdit;

    @a
    @c_2(value = "portiaBackupReserveViewCapable")
    private Boolean backupReserveView;

    @a
    @c_2(value = "inBackupMode")
    private Boolean inBackupMode;

    /**
     * No setter is declared, so this value, storagePower and userBackupReserveCommandExpiration
     * can only be read through this class.
     */
    @a
    @c_2(value = "previousBackupReserve")
    private Float previousBackupReserve;

    @a
    @c_2(value = "storageFullPackEnergy")
    private Float storageFullPackEnergy;

    @a
    @c_2(value = "storagePower")
    private Float storagePower;

    @a
    @c_2(value = "storageRemainingEnergy")
    private Float storageRemainingEnergy;

    /**
     * Kept as a Long; narrowing it to int would lose values above Integer.MAX_VALUE.
     */
    @a
    @c_2(value = "userBackupReserveCommandExpiration")
    private Long userBackupReserveCommandExpiration;

    @a
    @c_2(value = "userBackupReserveValue")
    private Float userBackupReserveValue;

    public Integer getBackupMinSOE() {
        return backupMinSOE;
    }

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

    public void setUserBackupReserveValue(Float userBackupReserveValue) {
        this.userBackupReserveValue = userBackupReserveValue;
    }

}
