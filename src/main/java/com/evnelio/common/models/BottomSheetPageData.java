/*
 * Content for one page of a bottom sheet: a title, an int image identifier, and optional alert and
 * note texts, passable as a Parcelable.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BottomSheetPageData implements Parcelable {
    public static final Creator<BottomSheetPageData> CREATOR = new Creator<BottomSheetPageData>() {
        @Override
        public BottomSheetPageData createFromParcel(Parcel source) {
            return new BottomSheetPageData(source);
        }

        @Override
        public BottomSheetPageData[] newArray(int size) {
            return new BottomSheetPageData[size];
        }
    };
    private String alert;
    private String note;
    private int serialImageId;
    private String title;

    /**
     * Sets alert and note to "" rather than null, so getAlert and getNote return empty strings for
     * pages built this way.
     */
    public BottomSheetPageData(String title, int serialImageId) {
        this(title, serialImageId, "", "");
    }

    public String getAlert() {
        return this.alert;
    }

    public String getNote() {
        return this.note;
    }

    public int getSerialImageId() {
        return this.serialImageId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSerialImageId(int serialImageId) {
        this.serialImageId = serialImageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeInt(this.serialImageId);
        dest.writeString(this.alert);
        dest.writeString(this.note);
    }

    public BottomSheetPageData(String title, int serialImageId, String alert, String note) {
        this.title = title;
        this.serialImageId = serialImageId;
        this.alert = alert;
        this.note = note;
    }

    protected BottomSheetPageData(Parcel in) {
        this.title = in.readString();
        this.serialImageId = in.readInt();
        this.alert = in.readString();
        this.note = in.readString();
    }
}
