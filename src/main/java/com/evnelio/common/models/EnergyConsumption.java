/*
 * Holds three consumption readings (today, month and total), each a ConsumptionTimeModel, which
 * Gson fills from JSON keys of the same names and which travel between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in the same order (today,
 * month, total) because a Parcel is read back strictly in sequence. CREATOR is what Android calls
 * to rebuild an instance.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnergyConsumption implements Parcelable {

   @Expose
   @SerializedName("today")
   private ConsumptionTimeModel today;
   @Expose
   @SerializedName("month")
   private ConsumptionTimeModel month;
   @Expose
   @SerializedName("total")
   private ConsumptionTimeModel total;

   public ConsumptionTimeModel getMonth() {
      return month;
   }

   public ConsumptionTimeModel getToday() {
      return today;
   }

   public ConsumptionTimeModel getTotal() {
      return total;
   }

   public void setMonth(ConsumptionTimeModel month) {
      this.month = month;
   }

   public void setToday(ConsumptionTimeModel today) {
      this.today = today;
   }

   public void setTotal(ConsumptionTimeModel total) {
      this.total = total;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // If two of these lines are swapped without swapping the matching reads below, month data
      // loads into today, and so on.
      dest.writeParcelable(this.today, flags);
      dest.writeParcelable(this.month, flags);
      dest.writeParcelable(this.total, flags);
   }

   public EnergyConsumption() {
   }

   protected EnergyConsumption(Parcel in) {
      // The ConsumptionTimeModel class loader lets the Parcel find that class when it recreates
      // each nested reading.
      this.today = in.readParcelable(ConsumptionTimeModel.class.getClassLoader());
      this.month = in.readParcelable(ConsumptionTimeModel.class.getClassLoader());
      this.total = in.readParcelable(ConsumptionTimeModel.class.getClassLoader());
   }

   public static final Creator<EnergyConsumption> CREATOR = new Creator<EnergyConsumption>() {
      @Override
      public EnergyConsumption createFromParcel(Parcel source) {
         return new EnergyConsumption(source);
      }

      @Override
      public EnergyConsumption[] newArray(int size) {
         return new EnergyConsumption[size];
      }
   };
}
