/*
 * Gson target for a response that wraps the consumption data under the capitalised key
 * "EnergyConsumption". Callers unwrap it with getEnergyConsumption, which is null when the key is
 * absent.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnergyConsumptionWrapperResponse {

   @Expose
   @SerializedName("EnergyConsumption")
   private EnergyConsumption energyConsumption;

   public EnergyConsumption getEnergyConsumption() {
      return energyConsumption;
   }

   public void setEnergyConsumption(EnergyConsumption energyConsumption) {
      this.energyConsumption = energyConsumption;
   }
}
