/*
 * One validation message, given as a message key, an optional list of parameters and a code. It
 * can be read from JSON and passed in a Parcel. getLocalizedMessage translates the key, adding the
 * "API_" prefix, through TranslationManager. When the result is empty, it falls back to the raw
 * key. The Parcel form carries only the key and the parameters.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.dashboard.charts3.TranslationManager;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class HAValidationResultEntry implements Parcelable {

    @Expose
    @SerializedName("messageCode")
    private Integer messageCode;

    @Expose
    @SerializedName("message")
    private String messageKey;

    @Expose
    @SerializedName("params")
    private List<String> params;

    /**
     * Uses format when there is at least one parameter and translate otherwise, so an empty list
     * is handled like a null list.
     */
    public String getLocalizedMessage() {

        String msg = "";
        if(getParams() != null && getParams().size() > 0){
            // For key "X" with params ["5"], this formats the text for "API_X" with the argument
            // array {"5"}.
            msg = TranslationManager.getInstance().format("API_" + getMessageKey(), getParams().toArray(new String[getParams().size()]));
        }else{
            msg = TranslationManager.getInstance().translate("API_" + getMessageKey());
        }
        // An empty or null translation falls back to the raw key, so a missing translation shows
        // "X" rather than nothing.
        if(TextUtils.isEmpty(msg) == true){
            msg = getMessageKey();
        }
        return msg;
    }

    public Integer getMessageCode() {
        return messageCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public List<String> getParams() {
        return params;
    }

    public void setMessageCode(Integer messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the key, then a flag byte of 1 when the list is present or 0 when it is null, so a
     * null list and an empty list stay different. messageCode is not written, so it is null after
     * a Parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.messageKey);
        if (this.params == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.params);
        }
    }

    public HAValidationResultEntry() {
    }

    /**
     * Mirrors writeToParcel: first the key, then the flag byte, then the list only when the flag
     * is 1.
     */
    protected HAValidationResultEntry(Parcel in) {
        this.messageKey = in.readString();
        if (in.readByte() == 0x01) {
            this.params = new ArrayList<String>();
            in.readList(this.params, String.class.getClassLoader());
        } else {
            this.params = null;
        }
    }

    public static final Parcelable.Creator<HAValidationResultEntry> CREATOR = new Parcelable.Creator<HAValidationResultEntry>() {
        @Override
        public HAValidationResultEntry createFromParcel(Parcel source) {
            return new HAValidationResultEntry(source);
        }

        @Override
        public HAValidationResultEntry[] newArray(int size) {
            return new HAValidationResultEntry[size];
        }
    };
}
