package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnelio.common.models.selreRo.SelreRoElement;

import java.util.List;

public class SelreRoWrapper {

   @Expose
   @SerializedName("EV_CHARGER")
   private List<SelreRoElement> selreRoDevices;

   /**
    * serialNumber must not be null, since it is the receiver of equals. Returns the first match,
    * or null if nothing matches or the list is null or empty.
    */
   public SelreRoElement getSelreRoBySerial(String serialNumber) {
      if(selreRoDevices != null && !selreRoDevices.isEmpty()){
         for(SelreRoElement selreRoElement: selreRoDevices){
            if (serialNumber.equals(selreRoElement.getSerialNumber())) {
               return selreRoElement;
            }
         }
      }
      return null;
   }

   public List<SelreRoElement> getSelreRoDevices() {
      return this.selreRoDevices;
   }

   public void setSelreRoDevices(List<SelreRoElement> selreRoDevices) {
      this.selreRoDevices = selreRoDevices;
   }
}
