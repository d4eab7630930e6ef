/*
 * Inverter that can be read from JSON, kept in the cache and serialized. Its status, last
 * communication time, connected device ids and an inner info block come from JSON. It also holds a
 * name and a battery list set by code, which are not marked @Expose. The serial number and cache
 * id come from the info block, and updateObject copies another Inverter's state into this one.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import app.cache.Cacheable;

public class Inverter implements Serializable, Cacheable {

    @Expose
    @SerializedName("communicationStatus")
 private    String communicationStatus;
    @Expose
    @SerializedName("lastCommunicationTime")
    private Long lastCommunicationTime;

    @Expose
    @SerializedName("deviceStatus")
    private String deviceStatus;

    @Expose
    @SerializedName("connectedDevices")
    private List<Long> connectedDevices = null;

    @Expose
    @SerializedName("info")
    private InfoInverter info;

    private String name;
    private List<Battery> batteries;


    public List<Battery> getBatteries() {
        return batteries;
    }

    public String getCommunicationStatus() {
        return communicationStatus;
    }

    public List<Long> getConnectedDevices() {
        return connectedDevices;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public InfoInverter getInfo() {
        return info;
    }

    public Long getLastCommunicationTime() {
        return lastCommunicationTime;
    }

    /**
     * Returns the serial number from info and not the name field, and needs info to be non-null.
     */
    public String getName() {
        return info.serialNumber;
    }

    @Override
    public String getObjectId() {
        // Uses the device id from info as the cache key, so deviceId 42 gives "42". A missing info
        // block or id gives an empty string.
        return (info != null && info.deviceId != null) ? String.valueOf(info.deviceId) : "";
    }

    public String getObjectType() {
        return null;
    }

    public String getSerialNumber(){
        return info.serialNumber;
    }

    public void setBatteries(List<Battery> batteries) {
        this.batteries = batteries;
    }

    public void setCommunicationStatus(String communicationStatus) {
        this.communicationStatus = communicationStatus;
    }

    public void setConnectedDevices(List<Long> connectedDevices) {
        this.connectedDevices = connectedDevices;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setInfo(InfoInverter info) {
        this.info = info;
    }

    public void setLastCommunicationTime(Long lastCommunicationTime) {
        this.lastCommunicationTime = lastCommunicationTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes into the existing info block, so info must be set first, for example by setInfo or by
     * JSON parsing.
     */
    public void setSerialNumber(String serialNumber){
        this.info.serialNumber = serialNumber;
    }

    /**
     * Replaces all seven fields with the other inverter's references, sharing the same lists and
     * info object instead of copying them. An argument that is not an Inverter changes nothing.
     */
    @Override
    public void updateObject( Cacheable cacheable) {

        if( cacheable instanceof Inverter)
        {
            Inverter inverterObj		=	(Inverter) cacheable;

            communicationStatus		=	inverterObj.communicationStatus;
            lastCommunicationTime	=	inverterObj.lastCommunicationTime;
            deviceStatus			=	inverterObj.deviceStatus;
            connectedDevices		=	inverterObj.connectedDevices;
            info					=	inverterObj.info;
            name					=	inverterObj.name;
            batteries				=	inverterObj.batteries;
        }
    }

    public Inverter(String name, List<Battery> batteries) {
        super();
        this.name = name;
        this.batteries = batteries;

    }

    /**
     * Copies only four fields and shares the same list and info references. deviceStatus, name and
     * batteries stay null.
     */
    public Inverter(Inverter copyObj) {

        this.communicationStatus		   =	copyObj.communicationStatus;
        this.lastCommunicationTime	   =	copyObj.lastCommunicationTime;
        this.connectedDevices		   =	copyObj.connectedDevices;
        this.info					   =	copyObj.info;

    }

    public Inverter(String name) {
        super();
        this.name = name;
    }

    /**
     * Non-static and private, so only this class can create or name it; the getters and setters
     * call the id "reporter id", but it serializes as deviceId.
     */
    private class InfoInverter {

        @Expose
        @SerializedName("deviceId")
        private Long deviceId;

        @Expose
        @SerializedName("serialNumber")
        private String serialNumber;

        public Long getReporterId() {
            return deviceId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setReporterId(Long deviceId) {
            this.deviceId = deviceId;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

    }

}
