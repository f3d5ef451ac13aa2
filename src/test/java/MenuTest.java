import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (the menu key) through the real GameScreen, a tap on the main menu, and the records of the stored block. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @Test
   public void b_tableStandsStillWhileTheMenuIsOpen() throws Exception {
      GameScreen g = Phone.startToMenu();
      Phone.press(Canvas.KEY_NUM5);
      // the menu opens while the cards of the deal are on their way
      Phone.waitFor("the deal under way", () -> g.canInput && g.counts != null && g.counts[1] > 0);
      Phone.press(Canvas.KEY_POUND);
      Phone.waitFor("the in-game menu", () -> g.menuOpen);
      // Rows 2 to 5 of pieces, as the end of copyOfRange is exclusive.
      String table = Arrays.deepToString(Arrays.copyOfRange(g.pieces, 2, 6));
      Thread.sleep(3000L);
      assertEquals("no card moves", table, Arrays.deepToString(Arrays.copyOfRange(g.pieces, 2, 6)));
      Phone.press(Canvas.KEY_POUND);
      Phone.waitFor("the deal goes on to its end", () -> Phone.dealt(g));
   }

   @Test
   public void a_tapOnAMainMenuItemStartsIt() throws Exception {
      GameScreen g = Phone.startToMenu();
      // labels.length - 2 is the last item but one.
      tapItem(g, g.mainMenu.labels.length - 2);
      Phone.waitFor("the Options page (the last item but one)", () -> g.mainMenu.page == 1);
      tapItem(g, 3);
      Phone.waitFor("Back to the main menu", () -> g.mainMenu.page == 0);
   }

   /** Taps the middle of item i of the menu page shown: paintMenu's rows are the title, then the items. */
   static void tapItem(GameScreen g, int i) throws InterruptedException {
      int h = g.mainMenu.rowHeight();
      // The shift binds after the subtraction, so title and items are centred: with screenHeight
      // 208, h 20 and 7 labels the top is (208 - 160) >> 1 = 24, and item 0's middle is at 24 + 20
      // + 10 = 54.
      PlayTest.tap(g, g.screenWidth / 2, (g.screenHeight - h * (g.mainMenu.labels.length + 1) >> 1) + h * (i + 1) + h / 2);
   }

   @Test
   public void a_recordsTextFromTheStoredBlock() throws Exception {
      Phone.startToMenu();
      byte[] data = AppResources.saveData;
      int pos = GameScreen.recordsStart;
      // each record: a name, 0, then three score bytes
      byte[] record = {'A', 'n', 'n', 0, 0, 0, 4, 'B', 'o', 0, 0, 0, 2, 0};
      System.arraycopy(record, 0, data, pos, record.length);
      String text = GameScreen.buildRecordsText();
      // The lower score comes first.
      assertEquals("sorted by score", "Bo!0/0/2\rAnn!0/0/4\r", text);
   }
}
