import static org.junit.Assert.*;

import org.junit.Test;

public class SaveRestoreTest {
   @Test
   public void gameInPlayComesBackFromTheRecordStore() throws Exception {
      GameScreen game = Phone.startGameVsComputer();

      int[][] table = copy(game.scoreTable);
      int[] counts = game.counts.clone();
      int trump = game.currentItem;
      int phase = game.phase;
      int attacker = GameScreen.speedStep;
      int defender = GameScreen.opponent;

      game.encodeState(AppResources.saveData);
      AppResources.commit();
      AppResources.saveData = new byte[AppResources.saveLength];
      AppResources.loadAppData();

      // disturb everything the save has to bring back
      for(int r = 0; r < game.scoreTable.length; r++) {
         java.util.Arrays.fill(game.scoreTable[r], 0);
      }
      java.util.Arrays.fill(game.counts, 0);
      game.currentItem = -1;
      game.phase = 0;
      GameScreen.speedStep = 0;
      GameScreen.opponent = 0;

      assertFalse("a game was restored", game.decodeState(AppResources.saveData));
      for(int r = 0; r <= 3; r++) {
         assertArrayEquals("card table row " + r, table[r], game.scoreTable[r]);
      }
      assertArrayEquals("counts", counts, game.counts);
      assertEquals("the trump card", trump, game.currentItem);
      assertEquals("turn", phase, game.phase);
      assertEquals("attacker", attacker, GameScreen.speedStep);
      assertEquals("defender", defender, GameScreen.opponent);
   }

   static int[][] copy(int[][] a) {
      int[][] c = new int[a.length][];
      for(int i = 0; i < a.length; i++) {
         c[i] = a[i].clone();
      }
      return c;
   }
}
