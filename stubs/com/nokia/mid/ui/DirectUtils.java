// Stand-in for the phone's Nokia UI API: MIDP's Graphics draws opaque, so the ARGB colour keeps
// only its RGB part.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void setARGBColor(int argb)
      {
        g.setColor(argb & 0xffffff);
      }
    };
  }
}
