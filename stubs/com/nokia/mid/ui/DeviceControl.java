// Stand-in for the phone's Nokia UI API: the backlight is a device, so this only keeps the level
// last set.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static int lightLevel = -1;

  public static void setLights(int num, int level)
  {
    lightLevel = level;
  }
}
