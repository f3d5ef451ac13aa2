import javax.microedition.lcdui.Graphics;

/**
 * A layer drawn over the whole screen. While it is shown it takes every key; a key pressed once
 * showDelay seconds have passed closes it.
 */
public class Overlay {
   static long showDelay;
   static boolean visible;
   static long shownAt;

   static void show() {
      visible = true;
      shownAt = System.currentTimeMillis();
   }

   static boolean isVisible() {
      return visible;
   }

   static boolean handleKeyPress(int key) {
      if(!visible) {
         return false;
      }

      // A key before showDelay seconds is taken but keeps the layer up. A showDelay of 0 lets the
      // first key close it.
      if(System.currentTimeMillis() >= shownAt + showDelay * 1000L) {
         visible = false;
      }

      return true;
   }

   static boolean handleKeyRelease(int key) {
      // Releases are taken too while the layer shows, so no key half reaches the game.
      return visible;
   }

   static boolean drawIfActive(Graphics g) {
      if(!visible) {
         return false;
      }

      MenuScreen.drawMessage(g, GameScreen.texts[3][8], true);
      return true;
   }
}
