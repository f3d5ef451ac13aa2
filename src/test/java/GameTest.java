import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
   /**
    * Plays a two-player game against the computer to its result with the keys a user presses: on
    * its turn the player fires on each card in turn (6 moves the cursor) until one is taken, and
    * otherwise ends the attack (2) or takes the table (8).
    */
   @Test
   public void wholeGameByKeysEndsWithTheResult() throws Exception {
      GameScreen game = Phone.startToMenu();
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the deal", () -> Phone.dealt(game));
      int[] wonBefore = {GameScreen.gamesWon[0], GameScreen.gamesWon[1]};
      Method animating = GameScreen.class.getDeclaredMethod("isAnimating");
      animating.setAccessible(true);

      // 4000 passes of at least 100 ms each bound the game, so a stuck game fails instead of
      // hanging the run.
      for(int turns = 0; !(game.resultShown && game.gameFinished); turns++) {
         assertTrue("the game ends in time; counts " + java.util.Arrays.toString(game.counts), turns < 4000);
         Thread.sleep(100L);
         // Keys go only on the player's turn, with no deal or animation running, so each press
         // meets a table at rest.
         if(game.dealing || game.turn != 1 || ((Boolean)animating.invoke(game)).booleanValue()) {
            continue;
         }
         // The 36 cards are always spread over the places, whatever has moved.
         assertEquals("no card is lost", 36, sum(game.counts));
         String before = state(game);
         boolean played = false;
         // a key pressed on the result screen would start the next game: keys go only while the game takes input
         for(int i = 0; i <= game.counts[1] && !played && game.canInput; i++) {
            Phone.press(Canvas.KEY_NUM5);
            Thread.sleep(100L);
            // A key counts as a move only if counts, attacking, defenderTakes or turn changed.
            played = !before.equals(state(game));
            if(!played && game.canInput) {
               Phone.press(Canvas.KEY_NUM6);
               Thread.sleep(100L);
            }
         }
         if(!played && game.canInput) {
            Phone.press(game.attacking || game.defenderTakes ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
            Thread.sleep(100L);
         }
      }

      Phone.waitFor("the result view after the wipe", () -> game.resultTableShown);
      assertEquals("the deck is out", 0, game.counts[4]);
      assertTrue("one player at most is left holding cards", game.counts[1] == 0 || game.counts[2] == 0);
      // gamesWon[0] is the player's, who wins with an empty hand; with both hands empty no win
      // count is checked.
      int winner = game.counts[1] == 0 ? 0 : 1;
      if(game.counts[1] + game.counts[2] > 0) {
         assertEquals("the winner's games won", wonBefore[winner] + 1, GameScreen.gamesWon[winner]);
         assertEquals("the loser's games won", wonBefore[1 - winner], GameScreen.gamesWon[1 - winner]);
      }
   }

   static int sum(int[] a) {
      int s = 0;
      for(int i = 0; i < a.length; i++) {
         s += a[i];
      }
      return s;
   }

   static String state(GameScreen g) {
      return java.util.Arrays.toString(g.counts) + g.attacking + g.defenderTakes + g.turn;
   }
}
