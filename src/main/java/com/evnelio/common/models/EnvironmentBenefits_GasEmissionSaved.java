/*
 * Gson model for saved emissions of CO2, SO2 and NOx together with a units string; only co2 and
 * units have getters.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnvironmentBenefits_GasEmissionSaved {

   /**
    * -1 is only an initializer; the four-argument constructor overwrites all four fields.
    */
   @Expose
   @SerializedName("co2")
   private float  co2 = -1f;
   @Expose
   @SerializedName("so2")
   private float  so2 = -1f;
   @Expose
   @SerializedName("nox")
   private float  nox = -1f;
   @Expose
   @SerializedName("units")
   private String units;

   public EnvironmentBenefits_GasEmissionSaved(String units, float co2, float so2, float nox) {
      this.units = units;
      this.co2 = co2;
      this.so2 = so2;
      this.nox = nox;
   }

   public float getCo2() {
      return co2;
   }

   public String getUnits() {
      return units;
   }
}
