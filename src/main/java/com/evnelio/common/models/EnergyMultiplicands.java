/*
 * Pairs a multiplicand name string with a Float value, which Gson reads from JSON and which
 * travels between components as a Parcelable. Both fields are public, so callers may set them
 * directly as well as through the constructor or setMultiplicandValue.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnergyMultiplicands implements Parcelable {

   @Expose
   @SerializedName("multiplicandEnum")
   public String multiplicandEnum;

   @Expose
   @SerializedName("multiplicandValue")
   public Float multiplicandValue;

   public EnergyMultiplicands(String multiplicandEnum, Float multiplicandValue) {
      this.multiplicandEnum = multiplicandEnum;
      this.multiplicandValue = multiplicandValue;
   }

   public void setMultiplicandValue(Float multiplicandValue) {
      this.multiplicandValue = multiplicandValue;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.multiplicandEnum);
      // writeValue stores a type tag with the value, which lets a null Float survive the round
      // trip; readValue below returns an Object, hence the cast.
      dest.writeValue(this.multiplicandValue);
   }

   public EnergyMultiplicands() {
   }

   protected EnergyMultiplicands(Parcel in) {
      this.multiplicandEnum = in.readString();
      this.multiplicandValue = (Float) in.readValue(Float.class.getClassLoader());
   }

   public static final Parcelable.Creator<EnergyMultiplicands> CREATOR = new Parcelable.Creator<EnergyMultiplicands>() {
      @Override
      public EnergyMultiplicands createFromParcel(Parcel source) {
         return new EnergyMultiplicands(source);
      }

      @Override
      public EnergyMultiplicands[] newArray(int size) {
         return new EnergyMultiplicands[size];
      }
   };
}
