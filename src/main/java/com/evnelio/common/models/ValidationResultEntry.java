/*
 * Represents one validation message as a translation key with optional parameters, read from JSON
 * by Gson or from XML by Simple XML. getLocalizedMessage resolves the key through
 * TranslationManager under an "API_" prefix and falls back to the raw key when no text comes back.
 * Parcel writing and reading share a one-byte flag so that a null params list survives the trip as
 * null.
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

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ValidationResultEntry implements Parcelable {
    /**
     * Used by Android to recreate entries; delegates to the protected parcel constructor.
     */
    public static final Parcelable.Creator<ValidationResultEntry> CREATOR = new Parcelable.Creator<ValidationResultEntry>() {
        public ValidationResultEntry createFromParcel(Parcel parcel) {
            return new ValidationResultEntry(parcel);
        }

        public ValidationResultEntry[] newArray(int size) {
            return new ValidationResultEntry[size];
        }
    };
    /**
     * Bare key. The lookup key is formed by prefixing "API_", so "X" is looked up as "API_X".
     */
    @Expose
    @SerializedName("messageKey")
    @Element(name = "messageKey", required = false)
    private String messageKey;
    /**
     * Inline list: in XML each parameter appears as a repeated param element directly inside the
     * entry, with no wrapper element.
     */
    @Expose
    @SerializedName("params")
    @ElementList(entry = "param", inline = true, required = false)
    private List<String> params;

    public int describeContents() {
        return 0;
    }

    /**
     * With no params (null or size 0) the key is translated as is. Otherwise the params are passed
     * as a String array to format, e.g. key "X" with params ["5"] formats "API_X" using "5". If
     * the result is null or empty, the untranslated messageKey is returned instead.
     */
    public String getLocalizedMessage() {
        String format;
        if (getParams() == null || getParams().size() <= 0) {
            format = TranslationManager.getInstance().translate("API_" + getMessageKey());
        } else {
            format = TranslationManager.getInstance().format("API_" + getMessageKey(), getParams().toArray(new String[getParams().size()]));
        }
        return !TextUtils.isEmpty(format) ? format : getMessageKey();
    }

    public String getMessageKey() {
        return this.messageKey;
    }

    public List<String> getParams() {
        return this.params;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.messageKey);
        // A leading flag byte tells the reader whether a list follows: 0 means params was null and
        // nothing else is written, 1 means the list comes next.
        if (this.params == null) {
            parcel.writeByte((byte) 0);
            return;
        }
        parcel.writeByte((byte) 1);
        parcel.writeList(this.params);
    }

    public ValidationResultEntry() {
    }

    protected ValidationResultEntry(Parcel parcel) {
        this.messageKey = parcel.readString();
        // Must mirror writeToParcel. Flag 1 creates a fresh list and fills it, and any other flag
        // leaves params null, so null and empty lists stay distinct.
        if (parcel.readByte() == 1) {
            this.params = new ArrayList();
            parcel.readList(this.params, String.class.getClassLoader());
            return;
        }
        this.params = null;
    }
}
