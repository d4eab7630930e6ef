package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for environmental savings: emissions saved, as a nested object, plus tree and light
 * bulb equivalents as floats.
 */
public class EnvironmentBenefits {
   @Expose
   @SerializedName("gasEmissionSaved")
   private EnvironmentBenefits_GasEmissionSaved gasEmissionSaved;
   @Expose
   @SerializedName("treesPlanted")
   private float treesPlanted = -1f;
   @Expose
   @SerializedName("lightBulbs")
   private float lightBulbs   = -1f;

   public EnvironmentBenefits_GasEmissionSaved getGasEmissionSaved() {
      return gasEmissionSaved;
   }

   public float getLightBulbs() {
      return lightBulbs;
   }

   public float getTreesPlanted() {
      return treesPlanted;
   }

   public void setGasEmissionSaved(EnvironmentBenefits_GasEmissionSaved gasEmissionSaved) {
      this.gasEmissionSaved = gasEmissionSaved;
   }

   public void setLightBulbs(float lightBulbs) {
      this.lightBulbs = lightBulbs;
   }

   public void setTreesPlanted(float treesPlanted) {
      this.treesPlanted = treesPlanted;
   }
}
