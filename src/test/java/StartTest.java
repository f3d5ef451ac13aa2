/*
 * Starts the MIDlet to its main menu, checks the first item is selected and that keys 8 and 2 move
 * the selection down and back, then fires on it and waits for a full deal.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
   @Test
   public void menuMovesAndPlayDealsAGame() throws Exception {
      GameScreen game = Phone.startToMenu();
      MenuScreen menu = game.mainMenu;
      assertEquals("Play vs computer", menu.labels[0]);
      assertEquals(0, menu.selected);

      Phone.press(Canvas.KEY_NUM8);
      Phone.waitFor("the selection to move down", () -> menu.selected == 1);
      Phone.press(Canvas.KEY_NUM2);
      Phone.waitFor("the selection to move back up", () -> menu.selected == 0);

      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("6 cards each, 24 in the deck and a trump turned up", () -> Phone.dealt(game));
   }
}
