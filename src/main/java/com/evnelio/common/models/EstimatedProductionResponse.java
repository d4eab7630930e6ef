/*
 * Gson target for a response that wraps the production estimate under the "EstimatedProduction"
 * key. Unlike the other response wrappers in this package, it is also Parcelable, so the whole
 * response can be passed between components and rebuilt by CREATOR.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EstimatedProductionResponse implements Parcelable {

   @Expose
   @SerializedName("EstimatedProduction")
   private EstimatedPVProductionModel estimatedPVProductionModel;

   public EstimatedProductionResponse() {
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public EstimatedPVProductionModel getEstimatedPVProductionModel() {
      return this.estimatedPVProductionModel;
   }

   public void setEstimatedPVProductionModel(EstimatedPVProductionModel estimatedPVProductionModel) {
      this.estimatedPVProductionModel = estimatedPVProductionModel;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The single nested model is written with its class marker and read back using the
      // EstimatedPVProductionModel class loader, so a null model stays null across the round trip.
      dest.writeParcelable(this.estimatedPVProductionModel, flags);
   }

   protected EstimatedProductionResponse(Parcel in) {
      this.estimatedPVProductionModel = in.readParcelable(EstimatedPVProductionModel.class.getClassLoader());
   }

   public static final Creator<EstimatedProductionResponse> CREATOR = new Creator<EstimatedProductionResponse>() {
      @Override
      public EstimatedProductionResponse createFromParcel(Parcel source) {
         return new EstimatedProductionResponse(source);
      }

      @Override
      public EstimatedProductionResponse[] newArray(int size) {
         return new EstimatedProductionResponse[size];
      }
   };
}
