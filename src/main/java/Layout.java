import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text with one of the phone's own fonts, in the colours of font art: white
 * with a black shadow, as its callers draw it on dark and light alike without setting a colour.
 */
public class Layout {
   Font face;
   // Space below the visible text inside getHeight(); the phone's fonts add none.
   int bottomPadding;

   Layout(Font face) {
      this.face = face;
   }

   final void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.setFont(this.face);
      g.setColor(0);
      // The black copy goes one pixel right and down first, then white on top. This overrides
      // whatever colour the caller set.
      g.drawString(s, x + 1, y + 1, anchor);
      g.setColor(0xFFFFFF);
      g.drawString(s, x, y, anchor);
   }

   final int stringWidth(String s) {
      return this.face.stringWidth(s);
   }

   final int getHeight() {
      return this.face.getHeight();
   }
}
