import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (the menu key) through the real GameScreen, and the records of the stored block. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @Test
   public void b_newGameStartsOnTheSecondPress() throws Exception {
      GameScreen g = Phone.startGameVsComputer();
      g.showNotify();
      // a new game asks twice: the first press only arms it
      PlayTest.openMenuAt(g, 8);
      int[] table = (int[]) g.scoreTable[2].clone();
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the restart armed", () -> g.compactList);
      assertTrue("the menu stays open", g.drawMini);
      assertArrayEquals("nothing dealt yet", table, g.scoreTable[2]);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("a new deal", () -> !g.drawMini && Phone.dealt(g));
   }

   @Test
   public void a_recordsTextFromTheStoredBlock() throws Exception {
      Phone.startToMenu();
      byte[] data = AppResources.saveData;
      int pos = GameScreen.versionCode;
      // each record: a name, 0, then three score bytes
      byte[] record = {'A', 'n', 'n', 0, 0, 0, 4, 'B', 'o', 0, 0, 0, 2, 0};
      System.arraycopy(record, 0, data, pos, record.length);
      String text = GameScreen.buildTitleText();
      assertEquals("sorted by score", "Bo!0/0/2\rAnn!0/0/4\r", text);
   }
}
