/*
 * Holds one estimate as a value string and a unit string, both read from JSON by Gson and kept as
 * text without numeric parsing. It travels between components as a Parcelable that writes value
 * and then unit.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EstimatedDataModel implements Parcelable {

   @Expose
   @SerializedName("value")
   private String value;
   @Expose
   @SerializedName("unit")
   private String unit;

   public EstimatedDataModel() {

   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String getUnit() {
      return this.unit;
   }

   public String getValue() {
      return this.value;
   }

   public void setUnit(String unit) {
      this.unit = unit;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The Parcel constructor reads value first and unit second; both sides must keep this order,
      // or the two strings come back swapped.
      dest.writeString(this.value);
      dest.writeString(this.unit);
   }


   protected EstimatedDataModel(Parcel in) {
      this.value = in.readString();
      this.unit = in.readString();
   }

   public static final Creator<EstimatedDataModel> CREATOR = new Creator<EstimatedDataModel>() {
      @Override
      public EstimatedDataModel createFromParcel(Parcel source) {
         return new EstimatedDataModel(source);
      }

      @Override
      public EstimatedDataModel[] newArray(int size) {
         return new EstimatedDataModel[size];
      }
   };

}
