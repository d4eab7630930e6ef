/*
 * Groups three estimates (energy, CO2 and electric bill reduction), each an EstimatedDataModel
 * with its own value and unit, which Gson parses and which travel as a Parcelable. Parcelling
 * nests: writeToParcel hands each EstimatedDataModel to writeParcelable, which calls that class's
 * own writeToParcel. The Parcel constructor then rebuilds each one through the EstimatedDataModel
 * CREATOR, found via its class loader.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EstimatedPVProductionModel implements Parcelable {

   @Expose
   @SerializedName("estimatedEnergy")
   private EstimatedDataModel estimatedEnergy;
   @Expose
   @SerializedName("co2")
   private EstimatedDataModel co2;
   @Expose
   @SerializedName("electricBillReduction")
   private EstimatedDataModel electricBillReduction;

   public EstimatedPVProductionModel() {
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public EstimatedDataModel getCo2() {
      return this.co2;
   }

   public EstimatedDataModel getElectricBillReduction() {
      return this.electricBillReduction;
   }

   public EstimatedDataModel getEstimatedEnergy() {
      return this.estimatedEnergy;
   }

   public void setCo2(EstimatedDataModel co2) {
      this.co2 = co2;
   }

   public void setElectricBillReduction(EstimatedDataModel electricBillReduction) {
      this.electricBillReduction = electricBillReduction;
   }

   public void setEstimatedEnergy(EstimatedDataModel estimatedEnergy) {
      this.estimatedEnergy = estimatedEnergy;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The order is estimatedEnergy, co2, electricBillReduction, and the Parcel constructor reads
      // in the same order; changing only one side assigns each estimate to the wrong field.
      dest.writeParcelable(this.estimatedEnergy, flags);
      dest.writeParcelable(this.co2, flags);
      dest.writeParcelable(this.electricBillReduction, flags);
   }

   protected EstimatedPVProductionModel(Parcel in) {
      this.estimatedEnergy = in.readParcelable(EstimatedDataModel.class.getClassLoader());
      this.co2 = in.readParcelable(EstimatedDataModel.class.getClassLoader());
      this.electricBillReduction = in.readParcelable(EstimatedDataModel.class.getClassLoader());
   }

   public static final Creator<EstimatedPVProductionModel> CREATOR = new Creator<EstimatedPVProductionModel>() {
      @Override
      public EstimatedPVProductionModel createFromParcel(Parcel source) {
         return new EstimatedPVProductionModel(source);
      }

      @Override
      public EstimatedPVProductionModel[] newArray(int size) {
         return new EstimatedPVProductionModel[size];
      }
   };
}
