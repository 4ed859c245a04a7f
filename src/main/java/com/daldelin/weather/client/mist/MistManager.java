/*
 * Holds a static mist flag; turning it on also sets a fixed FogManager target and enables
 * FogManager, while turning it off leaves FogManager as it was.
 */
package com.daldelin.weather.client.mist;

import com.daldelin.weather.client.fog.FogManager;

public class MistManager {
  private static boolean enabled = false;
  public static void setEnabled(boolean v) {
    enabled = v;
    if (v) { FogManager.setTarget(0.4f, 0.92f, 0.93f, 0.95f, 40f); FogManager.setEnabled(true); }
  }
  public static boolean isEnabled() { return enabled; }
  public static boolean isActivelyEnabled() { return enabled; }
}
