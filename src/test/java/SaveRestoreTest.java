/*
 * Saves a game through encodeState and the record store and brings it back, either straight
 * through decodeState or through the main menu after the in-game menu has left for it. The first
 * test replaces the in-memory save buffer before reloading, so what it checks must have come from
 * the store; the others reach the main menu through toMainMenu and then either deal afresh or
 * continue.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRestoreTest {
   @Test
   public void gameInPlayComesBackFromTheRecordStore() throws Exception {
      GameScreen game = Phone.startGameVsComputer();

      int[][] table = copy(game.pieces);
      int[] counts = game.counts.clone();
      int trump = game.trumpCard;
      int turn = game.turn;
      int attacker = GameScreen.attacker;
      int defender = GameScreen.defender;

      game.encodeState(AppResources.saveData);
      AppResources.commit();
      // A fresh zeroed buffer after commit means load must refill it from the record store; the
      // state is then wiped so that decodeState alone restores it.
      AppResources.saveData = new byte[AppResources.saveLength];
      AppResources.load();

      // disturb everything the save has to bring back
      for(int r = 0; r < game.pieces.length; r++) {
         java.util.Arrays.fill(game.pieces[r], 0);
      }
      java.util.Arrays.fill(game.counts, 0);
      game.trumpCard = -1;
      game.turn = 0;
      GameScreen.attacker = 0;
      GameScreen.defender = 0;

      // decodeState is expected to return false when it has restored a game; only rows 0 to 3 of
      // the card table are compared.
      assertFalse("a game was restored", game.decodeState(AppResources.saveData));
      for(int r = 0; r <= 3; r++) {
         assertArrayEquals("card table row " + r, table[r], game.pieces[r]);
      }
      assertArrayEquals("counts", counts, game.counts);
      assertEquals("the trump card", trump, game.trumpCard);
      assertEquals("turn", turn, game.turn);
      assertEquals("attacker", attacker, GameScreen.attacker);
      assertEquals("defender", defender, GameScreen.defender);
   }

   @Test
   public void newGameAfterASaveDealsANewGame() throws Exception {
      GameScreen g = PlayTest.playing();
      // on the player's turn the computer makes no move (and no remark) while the menu is up
      Phone.waitFor("the player's turn", () -> g.turn == 1 && g.canInput);
      toMainMenu(g);
      int[] places = g.pieces[2].clone();
      // Seven items in the main menu means Continue is there; firing on the first item, not
      // Continue, must still deal afresh.
      assertEquals("Continue offered", 7, g.mainMenu.labels.length);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("a new deal, not the saved table", () -> Phone.dealt(g) && !Arrays.equals(places, g.pieces[2]));
   }

   @Test
   public void savedWhileThePlayerDefendsContinuesWithTheCardToBeat() throws Exception {
      GameScreen g = PlayTest.playing();
      // attack with the card in focus (5) and end the attack (2) until the computer attacks
      for(int i = 0; !(g.turn == 1 && !g.attacking); i++) {
         assertTrue("the computer attacks in time", i < 100);
         Thread.sleep(800L);
         if(g.canInput && g.turn == 1 && g.attacking) {
            Phone.press(g.counts[GameScreen.tablePlace] > 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM5);
         }
      }
      Thread.sleep(1000L);
      toMainMenu(g);
      int card = 0;
      // Index of the first card lying on the table, checked after Continue to be on the table
      // still.
      while(g.pieces[2][card] != GameScreen.tablePlace) {
         card++;
      }
      // Two presses of 8 move the selection from item 0 to item 2, where Continue sits when a game
      // is saved.
      Phone.press(Canvas.KEY_NUM8);
      Phone.waitFor("Play vs two computers", () -> g.mainMenu.selected == 1);
      Phone.press(Canvas.KEY_NUM8);
      Phone.waitFor("Continue", () -> g.mainMenu.selected == 2);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the game continued", () -> !GameScreen.inMainMenu && g.canInput);
      assertEquals("the card to beat", GameScreen.tablePlace, g.pieces[2][card]);
      assertEquals("the player to move", 1, g.turn);
      assertFalse("to defend", g.attacking);
      assertEquals("the computer attacked", 2, GameScreen.roundLeader);
   }

   // In-game menu -> Main menu (twice): the game is saved and the main menu comes up.
   static void toMainMenu(GameScreen g) throws Exception {
      PlayTest.openMenuAt(g, 9);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("Main menu armed", () -> g.confirmPending);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the main menu", () -> GameScreen.inMainMenu && g.mainMenu.active);
   }

   /**
    * Clones each row, so a snapshot taken before a save keeps its values when the game's rows
    * change.
    */
   static int[][] copy(int[][] a) {
      int[][] c = new int[a.length][];
      for(int i = 0; i < a.length; i++) {
         c[i] = a[i].clone();
      }
      return c;
   }
}
