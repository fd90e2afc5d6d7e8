// Stand-in for the phone's Nokia UI API: the Graphics extension that FlashlightCanvas calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
  void setARGBColor(int argb);
}
