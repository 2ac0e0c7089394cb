/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no
 * package registry serves. The phone's vibrator and lights are a device that
 * is not rebuilt here: these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  /**
   * Nokia's startVibra throws for an out-of-range frequency or duration. This stub accepts any.
   */
  public static void startVibra(int frequency, long duration) {
  }

  public static void stopVibra() {
  }

  public static void setLights(int light, int level) {
  }
}
