import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text with one of the phone's own fonts; the colour is the one set on the
 * Graphics.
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
      g.drawString(s, x, y, anchor);
   }

   final int stringWidth(String s) {
      return this.face.stringWidth(s);
   }

   final int getHeight() {
      return this.face.getHeight();
   }
}
