/*
 * Checks AppResources against a running phone: wrapText with a real small font, the text table
 * that load reads, and the round trip of settings and the stored block through commit, load and
 * clear. All tests share AppResources' static fields and the one record store, so the round-trip
 * test restores the sound, difficulty and level settings it changes and commits them again at the
 * end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppResourcesTest {
   static Layout layout;

   // Fonts and the record store need the phone: start the MIDlet once (it loads the texts itself).
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.startToMenu();
      layout = new Layout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   }

   /**
    * Puts separator between entries and none before the first; an empty array gives an empty
    * string.
    */
   static String join(String[] lines, String separator) {
      StringBuffer b = new StringBuffer();
      for(int i = 0; i < lines.length; i++) {
         b.append(i > 0 ? separator : "").append(lines[i]);
      }
      return b.toString();
   }

   @Test
   public void wrapsAtSpacesWithinTheWidthKeepingEveryWord() {
      String text = "The opponent takes the cards and you may add more of the same rank";
      // The width of the first three words, so the text cannot fit on one line and each break has
      // to fall at a space.
      int width = layout.stringWidth("The opponent takes");
      String[] lines = AppResources.instance.wrapText(text, layout, width, true);
      assertTrue("wrapped into several lines", lines.length > 2);
      for(int i = 0; i < lines.length; i++) {
         assertTrue("'" + lines[i] + "' fits", layout.stringWidth(lines[i]) <= width);
         assertFalse("'" + lines[i] + "' is not cut inside a word", lines[i].startsWith(" ") || lines[i].endsWith(" "));
      }
      // Rejoining with single spaces gives back the text only if each break dropped exactly one
      // space and no other character.
      assertEquals(text, join(lines, " "));
   }

   @Test
   public void textTableHasARowPerLineAndAnEntryPerBar() {
      AppResources.load();
      String[][] texts = AppResources.bundle;
      assertSame(texts, GameScreen.texts);
      assertArrayEquals(new String[]{"Play vs computer", "Play vs two computers", "Continue", "Host Bluetooth game",
            "Join Bluetooth game", "Options", "Exit"}, texts[0]);
      // split keeps the empty entries between bars, so the row's length counts them: 9 entries,
      // the last at index 8.
      assertEquals("empty entries are kept", 9, texts[1].length);
      assertEquals("Please wait...", texts[1][8]);

      // readResource gives null for a missing file, the String constructor then throws, and
      // loadTable returns null.
      assertNull("a missing table", AppResources.instance.loadTable("no-such-table"));
   }

   @Test
   public void settingsAndStoredBlockComeBackFromTheRecordStore() throws Exception {
      boolean sound = AppResources.soundEnabled;
      int difficulty = AppResources.difficulty;
      int level = AppResources.currentLevel;
      try {
         AppResources.saveData[100] = 11;
         AppResources.commit();
         // the second commit replaces the record
         AppResources.soundEnabled = false;
         AppResources.vibrationEnabled = true;
         AppResources.difficulty = 7;
         AppResources.currentLevel = 3;
         AppResources.saveData[100] = 42;
         AppResources.commit();

         // Opening without create fails if no commit made the store; a single record holding 42
         // shows setRecord replaced the record rather than adding a second.
         RecordStore rs = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
         assertEquals(1, rs.getNumRecords());
         assertEquals(42, rs.getRecord(1)[100]);
         rs.closeRecordStore();

         AppResources.soundEnabled = true;
         AppResources.vibrationEnabled = false;
         AppResources.difficulty = 0;
         AppResources.currentLevel = 1;
         // A fresh empty block and contrary settings, so each value checked after load must come
         // from the record.
         AppResources.saveData = new byte[AppResources.saveLength];
         AppResources.load();
         assertFalse(AppResources.soundEnabled);
         assertTrue(AppResources.vibrationEnabled);
         assertEquals(7, AppResources.difficulty);
         assertEquals(3, AppResources.currentLevel);
         assertEquals(42, AppResources.saveData[100]);

         // clear empties the block and keeps the settings
         AppResources.clear();
         AppResources.difficulty = 0;
         // difficulty is zeroed in memory only; load reads 7 back because clear committed the
         // settings along with the empty block.
         AppResources.load();
         assertEquals(0, AppResources.saveData[100]);
         assertEquals(7, AppResources.difficulty);
      } finally {
         AppResources.soundEnabled = sound;
         AppResources.difficulty = difficulty;
         AppResources.currentLevel = level;
         AppResources.commit();
      }
   }
}
