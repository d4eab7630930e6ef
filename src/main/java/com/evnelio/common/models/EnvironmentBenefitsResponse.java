/*
 * Gson target for a response that nests the environmental savings under the "envBenefits" key;
 * getEnvBenefits returns null when that key is missing.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnvironmentBenefitsResponse {

   @Expose
   @SerializedName("envBenefits")
   private EnvironmentBenefits envBenefits;

   public EnvironmentBenefits getEnvBenefits() {
      return envBenefits;
   }

   public void setEnvBenefits(EnvironmentBenefits envBenefits) {
      this.envBenefits = envBenefits;
   }
}
