/*
 * Gson model of an API error: a numeric code, a message key and optional parameters.
 * getLocalizedMessage turns the key into display text through TranslationManager.
 */
package com.evnelio.common.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.dashboard.charts3.TranslationManager;

public class ErrorMessage {

    @Expose
    @SerializedName("messageCode")
    private Integer messageCode;
    @Expose
    @SerializedName("messageKey")
    private String messageKey;
    @Expose
    @SerializedName("params")
    private List<Object> params = null;

    public String getLocalizedMessage() {
        String message;

        if (getParams() != null && getParams().size() > 0) {
            // Every param is converted to its String form before being passed as a format argument.
            String[] args = new String[getParams().size()];
            for (int i = 0; i < args.length; i++) {
                Object param = getParams().get(i);
                args[i] = param == null ? null : param.toString();
            }
            // The lookup key gets the "API_" prefix. For example, messageKey "X" with params [5]
            // is formatted as "API_X" with args ["5"]; null elements stay null in the array.
            message = TranslationManager.getInstance().format("API_" + getMessageKey(), args);
        } else {
            message = TranslationManager.getInstance().translate("API_" + getMessageKey());
        }

        // Fall back to the raw key when no translation exists
        if (TextUtils.isEmpty(message)) {
            // Returns the bare key without the prefix; if messageKey is itself null, the result is
            // null.
            message = getMessageKey();
        }

        return message;
    }

    public Integer getMessageCode() {
        return messageCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public List<Object> getParams() {
        return params;
    }

    public void setMessageCode(Integer messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }
}
