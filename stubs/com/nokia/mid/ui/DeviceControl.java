/*
 * Stand-in for the Nokia UI API's DeviceControl, the phone's backlight, which no registry serves.
 * It does not drive a device: setLights prints the light number and level on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

   public static void setLights(int num, int level) {
      System.out.println("DeviceControl.setLights " + num + " " + level);
   }
}
