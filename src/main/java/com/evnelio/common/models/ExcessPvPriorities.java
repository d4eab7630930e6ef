/*
 * Gson model for how excess solar output is shared: a mode string, a list of maximum solar
 * durations and a list of DevicePriority entries. As a Parcelable, it writes mode and then the two
 * lists with writeList. The Parcel constructor reads them back in that order into new ArrayLists.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExcessPvPriorities implements Parcelable {

   @Expose
   @SerializedName("mode")
   private String mode;
   @Expose
   @SerializedName("maxSolarDurations")
   private List<Integer>      maxSolarDurations = null;
   @Expose
   @SerializedName("devices")
   private ArrayList<DevicePriority> devices = null;

   public ExcessPvPriorities() {
   }

   public ArrayList<DevicePriority> getDevices() {
      return this.devices;
   }

   public List<Integer> getMaxSolarDurations() {
      return maxSolarDurations;
   }

   public String getMode() {
      return this.mode;
   }

   public void setDevices(ArrayList<DevicePriority> devices) {
      this.devices = devices;
   }

   public void setMaxSolarDurations(List<Integer> maxSolarDurations) {
      this.maxSolarDurations = maxSolarDurations;
   }

   public void setMode(String mode) {
      this.mode = mode;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.mode);
      // writeList stores each element together with its type, which readList below decodes using
      // the class loader passed for that list.
      dest.writeList(this.maxSolarDurations);
      dest.writeList(this.devices);
   }

   protected ExcessPvPriorities(Parcel in) {
      this.mode = in.readString();
      // After unparcelling, both lists are fresh, non-null ArrayLists, even though the Gson fields
      // start as null.
      this.maxSolarDurations = new ArrayList<Integer>();
      in.readList(this.maxSolarDurations, Integer.class.getClassLoader());
      this.devices = new ArrayList<DevicePriority>();
      in.readList(this.devices, DevicePriority.class.getClassLoader());
   }

   public static final Creator<ExcessPvPriorities> CREATOR = new Creator<ExcessPvPriorities>() {
      @Override
      public ExcessPvPriorities createFromParcel(Parcel source) {
         return new ExcessPvPriorities(source);
      }

      @Override
      public ExcessPvPriorities[] newArray(int size) {
         return new ExcessPvPriorities[size];
      }
   };
}
