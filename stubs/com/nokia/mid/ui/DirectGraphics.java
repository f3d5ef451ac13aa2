// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. MIDP's Graphics has no
// alpha colour, so setARGBColor sets the colour's RGB part only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public void setARGBColor(int argb) {
      graphics.setColor(argb & 0xFFFFFF);
   }
}
