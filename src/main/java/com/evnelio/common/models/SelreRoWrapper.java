/*
 * Gson model holding a list of SelreRo devices read from the "EV_CHARGER" key, with lookup by
 * serial number.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.models.selreRo.SelreRo;

import java.util.List;

public class SelreRoWrapper {

   @Expose
   @SerializedName("EV_CHARGER")
   private List<SelreRo> selreRoDevices;

   /**
    * A linear scan that returns the first entry whose serial equals the argument. It returns null
    * for no match, a null list or an empty list. serialNumber must be non-null whenever the list
    * has entries, because equals is called on it.
    */
   public SelreRo getSelreRoBySerial(String serialNumber) {
      if(selreRoDevices != null && !selreRoDevices.isEmpty()){
         for(SelreRo selreRoElement: selreRoDevices){
            if (serialNumber.equals(selreRoElement.getSerialNumber())) {
               return selreRoElement;
            }
         }
      }
      return null;
   }

   public List<SelreRo> getSelreRoDevices() {
      return this.selreRoDevices;
   }

   public void setSelreRoDevices(List<SelreRo> selreRoDevices) {
      this.selreRoDevices = selreRoDevices;
   }
}
