import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet once per test JVM in MicroEmulator (headless) and drives its keys. */
final class Phone {
   /**
    * Set inside the synchronized startToMenu, so MicroEmulator is launched at most once per JVM.
    */
   private static boolean started;

   private Phone() {
   }

   /** Starts NET_Lizard (if not yet) and waits until its menu screen is up. */
   static synchronized GameScreen startToMenu() throws Exception {
      if(!started) {
         started = true;
         // A 208 by 208 screen: PlayTest's taps at y = 183 aim at the hand row of this size.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "208", "208", "NET_Lizard"});
      }
      waitFor("the menu screen", () -> NET_Lizard.game != null && GameScreen.inMainMenu && NET_Lizard.game.mainMenu != null
            && NET_Lizard.game.mainMenu.active && NET_Lizard.game.mainMenu.labels != null);
      return NET_Lizard.game;
   }

   /**
    * Whether the deal is over with no card moving: the player (place 1) and the computer (place 2)
    * hold 6 cards each, the deck (4) the other 24, and the trump card is turned up in the deck.
    */
   static boolean dealt(GameScreen g) {
      int[] c = g.counts;
      // dealRounds <= 0 and an empty table rule out a deal still running; the trump card must lie
      // in the deck, place 4.
      return !GameScreen.inMainMenu && g.canInput && g.dealRounds <= 0 && c != null && c[GameScreen.tablePlace] == 0
            && c[1] == 6 && c[GameScreen.firstComputer] == 6 && c[4] == 24 && g.trumpCard >= 0 && g.pieces[2][g.trumpCard] == 4;
   }

   /** From the menu, fires on "Play vs computer" (its first item), waits for the deal and holds the game still (hidden). */
   static GameScreen startGameVsComputer() throws Exception {
      GameScreen game = startToMenu();
      press(Canvas.KEY_NUM5);
      waitFor("the deal", () -> dealt(game));
      // Hidden, the game holds still, so callers can lay out the table without racing its thread.
      game.hideNotify();
      Thread.sleep(300L);
      return game;
   }

   /** Presses and releases a key, then waits until the game has taken it: a key pressed before processKey has cleared the last one is lost. */
   static void press(int key) throws InterruptedException {
      GameScreen g = NET_Lizard.game;
      g.keyPressed(key);
      g.keyReleased(key);
      // In the main menu pendingKey is not waited on.
      waitFor("the key taken", () -> GameScreen.inMainMenu || g.pendingKey == 0);
   }

   static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
      // Polls every 20 ms for at most 20 s; the failure message carries the counts to show where
      // the game stood.
      long end = System.currentTimeMillis() + 20000L;
      while(!c.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            GameScreen g = NET_Lizard.game;
            throw new AssertionError("timed out waiting for " + what + (g == null ? "" : "; counts " + Arrays.toString(g.counts)));
         }
         Thread.sleep(20L);
      }
   }
}
