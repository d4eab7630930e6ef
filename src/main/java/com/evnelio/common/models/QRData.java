/*
 * Mutable holder filled through its setters. Only serialNumber and productType have getters, so
 * the other five values cannot be read from outside the class.
 */
package com.evnelio.common.models;

/**
 * Fields read from a device's WIFI: QR code (S, P, T, SN, PN, M, PT).
 */
public class QRData {

    /**
     * Every field starts null, so any field whose setter is never called stays null.
     */
    private String ssid;
    private String password;
    private String authType;
    private String serialNumber;
    private String partNumber;
    private String activation;
    private String productType;

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * Null until setSerialNumber has been called.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
