/*
 * Gson model of a remote operation's outcome: status, requested action, error text and error code.
 * Equality compares all four fields, so two results with the same outcome count as equal.
 */
package com.evnelio.common.models;

import android.text.TextUtils;

import com.evnelio.common.utils.UiUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoadRemoteOpInfo implements Serializable {

    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("requestedAction")
    private String name;
    @Expose
    @SerializedName("errorDescription")
    private String errorDescription;
    @Expose
    @SerializedName("errorCode")
    private Integer errorCode;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        // This class offers no setter for status, so its value comes from deserialization.
        return status;
    }

    @Override
    public boolean equals(Object object) {
        // TextUtils.equals treats two null strings as equal, so two results with all fields null
        // compare equal.
        if (object == null) {
            return false;
        }
        LoadRemoteOpInfo loadRemoteOpInfo = (LoadRemoteOpInfo)object;
        return (TextUtils.equals(this.getName(), loadRemoteOpInfo.getName())
                && TextUtils.equals(this.getErrorDescription(), loadRemoteOpInfo.getErrorDescription())
                && TextUtils.equals(this.getStatus(), loadRemoteOpInfo.getStatus())
                && UiUtils.objectsEqual(this.getErrorCode(), loadRemoteOpInfo.getErrorCode()));
    }
}
