/*
 * Request body that pairs with ExcessPvPriorities: Gson sends the mode and a list of device ids
 * under the "devices" key.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExcessPvPrioritiesRequest {

   @Expose
   @SerializedName("mode")
   private String mode;
   @Expose
   @SerializedName("devices")
   private List<Long> devicesIds = new ArrayList<>();

   public List<Long> getDevicesIds() {
      return this.devicesIds;
   }

   public String getMode() {
      return this.mode;
   }

   public void setDevicesIds(List<Long> devicesIds) {
      this.devicesIds = devicesIds;
   }

   public void setMode(String mode) {
      this.mode = mode;
   }
}
