import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads images, raw bytes and text tables from the jar, wraps text to a width, and holds the
 * settings the menus switch and the stored block kept in the record store.
 */
public class AppResources {
   /**
    * readResource finds the jar's resources through this object's class, and the table and
    * wrapping methods are called on it.
    */
   static final AppResources instance = new AppResources();
   // The text table of /texts.txt; also GameScreen.texts.
   static String[][] bundle;

   static boolean soundEnabled = true;
   static boolean vibrationEnabled = true;
   // The computer's skill, 0..GameScreen.maxLevel; the middle by default.
   static int difficulty = 4;
   // The level played; a saved game is tagged with it (byte 9) and restored only at that level.
   static int currentLevel = 1;
   static int lastSlot;
   static int saveStatus;
   static int idleTicks;

   // The stored block: the saved game at 0 (1024 in the extended mode), the records from
   // GameScreen.recordsStart, and the settings at SETTINGS, below the 24 bytes header end.
   static int saveLength = 3072;
   static byte[] saveData = new byte[saveLength];
   /**
    * Settings bytes: SETTINGS holds the flag bits, +1 the table theme, +2 the difficulty, +3 the
    * level.
    */
   static final int SETTINGS = 19;

   // Reads the texts, the stored block and the settings kept in it.
   static void load() {
      bundle = instance.loadTable("texts");
      GameScreen.texts = bundle;
      // The record is copied onto a zeroed block. With no store or a short record, the flags byte
      // stays 0 and the defaults above stay.
      saveData = mergeSaveData(GameScreen.recordStoreName, new byte[saveLength]);
      int flags = saveData[SETTINGS];
      // Bit 0 marks settings that were stored once.
      if((flags & 1) != 0) {
         soundEnabled = (flags & 2) != 0;
         vibrationEnabled = (flags & 4) != 0;
         GameScreen.decorationsOff = (flags & 8) != 0;
         GameScreen.remarksOn = (flags & 16) != 0;
         // Each of these is kept in one signed byte, so it comes back right only within -128..127.
         GameScreen.tableTheme = saveData[SETTINGS + 1];
         difficulty = saveData[SETTINGS + 2];
         currentLevel = saveData[SETTINGS + 3];
      }
   }

   static void release() {
      // Commits first, so the settings are stored before the texts are dropped.
      commit();
      bundle = null;
   }

   // Writes the settings into the stored block and keeps the block in the record store.
   static void commit() {
      // Bit 0 is always set here, so the next load() takes these settings over the defaults.
      int flags = 1;
      if(soundEnabled) {
         flags |= 2;
      }
      if(vibrationEnabled) {
         flags |= 4;
      }
      if(GameScreen.decorationsOff) {
         flags |= 8;
      }
      if(GameScreen.remarksOn) {
         flags |= 16;
      }
      saveData[SETTINGS] = (byte) flags;
      saveData[SETTINGS + 1] = (byte) GameScreen.tableTheme;
      saveData[SETTINGS + 2] = (byte) difficulty;
      saveData[SETTINGS + 3] = (byte) currentLevel;
      store(GameScreen.recordStoreName, saveData);
   }

   // The block was read by load(); the copy in memory is the newer one (every change is made
   // there and commit() keeps it), so it stays as it stands: initGame clears the saved-game bit
   // in it for a new game and then calls this again through restoreState.
   static void loadAppData() {
   }

   // Empties the stored block; the settings stay.
   static void clear() {
      // A zeroed block. commit() then writes the settings back into it, which is why they survive
      // a clear.
      saveData = new byte[saveLength];
      commit();
   }

   // Keeps data as the record of its own record store name.
   static void store(String name, byte[] data) {
      try {
         // Creates the store if needed. Any failure is swallowed, and the block then lives only in
         // memory.
         RecordStore rs = RecordStore.openRecordStore(name, true);
         // The store holds one record. In a new store the first add gets id 1, and later writes
         // replace record 1.
         if(rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // Copies the stored record name over the start of buffer and returns buffer.
   static byte[] mergeSaveData(String name, byte[] buffer) {
      try {
         // Without create, a missing store throws, and the buffer comes back as it was passed.
         RecordStore rs = RecordStore.openRecordStore(name, false);
         byte[] data = rs.getRecord(1);
         rs.closeRecordStore();
         // A longer record is cut to the buffer. A shorter one leaves the rest of the buffer
         // untouched.
         System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
      } catch (Exception e) {
      }
      return buffer;
   }

   static String resolvePath(String name) {
      // Names are taken from the jar root, with or without a leading slash.
      if(name.startsWith("/")) {
         return name;
      }
      return "/" + name;
   }

   static Image loadImage(String name) {
      try {
         return Image.createImage(resolvePath(name));
      } catch (Exception e) {
         return null;
      }
   }

   // The bytes of resource name, the first size of them (-1: all); null when it is missing.
   byte[] readResource(String name, int size) {
      try {
         // A missing resource gives a null stream. The read then throws, and the method returns
         // null.
         InputStream in = getClass().getResourceAsStream(resolvePath(name));
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for(int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
         in.close();
         byte[] data = out.toByteArray();
         // A size of -1, or one not below the length, returns every byte.
         if(size >= 0 && size < data.length) {
            byte[] part = new byte[size];
            System.arraycopy(data, 0, part, 0, size);
            data = part;
         }
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   int resourceSize(String name) {
      byte[] data = readResource(name, -1);
      if(data == null) {
         return 0;
      }
      return data.length;
   }

   // Reads /name.txt (UTF-8): row i is line i, its entries separated by '|'.
   String[][] loadTable(String name) {
      try {
         // A missing file throws inside new String, so the table is null.
         String[] lines = split(new String(readResource(name + ".txt", -1), "UTF-8"), '\n');
         int count = lines.length;
         // A newline at the end opens no row.
         if(count > 1 && lines[count - 1].length() == 0) {
            count--;
         }
         String[][] table = new String[count][];
         for(int i = 0; i < count; i++) {
            String line = lines[i];
            // Lines ending in CRLF lose the '\r' before the split on '|'.
            if(line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }
            table[i] = split(line, '|');
         }
         return table;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Breaks text into lines no wider than width: at each '\r', and where a line is too wide,
    * after the last space that fits when words is set, else after the last character that fits.
    * A break at the very end opens no line.
    */
   String[] wrapText(String text, Layout layout, int width, boolean words) {
      String[] paragraphs = split(text, '\r');
      int count = paragraphs.length;
      if(count > 1 && paragraphs[count - 1].length() == 0) {
         count--;
      }
      Vector lines = new Vector();
      for(int i = 0; i < count; i++) {
         String rest = paragraphs[i];
         do {
            // At least one character goes on each line.
            int end = Math.min(1, rest.length());
            while(end < rest.length() && layout.stringWidth(rest.substring(0, end + 1)) <= width) {
               end++;
            }
            int next = end;
            if(words && end < rest.length()) {
               // The search starts at end itself. A space just past the fitting part still breaks
               // there and is dropped, e.g. rest "ab cd" with "ab" fitting gives "ab", then "cd".
               int space = rest.lastIndexOf(' ', end);
               // A space at index 0 would leave an empty line, so the line breaks by characters
               // instead.
               if(space > 0) {
                  end = space;
                  next = space + 1;
               }
            }
            lines.addElement(rest.substring(0, end));
            // Only the one space at the break is dropped; further spaces begin the next line.
            rest = rest.substring(next);
         } while(rest.length() > 0);
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      // Empty parts are kept: "a||b" gives three parts, "" gives one empty part, and a trailing
      // separator adds a final empty part.
      for(int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
         parts.addElement(text.substring(start, i));
         start = i + 1;
      }
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
