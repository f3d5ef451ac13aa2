import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas
  implements Runnable
{
  static BluetoothLink engine;
  int screenHeight;
  int screenWidth;
  int cellGap;
  static int activeSection;
  int tick;
  String[] labels;
  static String[][] texts;
  String[] names;
  Image[] buttonIcons;
  int row;
  int column;
  int offsetY2;
  int cursorY;
  byte[] mapData;
  static byte[] saveBuffer;
  byte[] scratchBuffer;
  boolean flatShadow;
  boolean selected;
  static byte[] dataBuffer;
  boolean drawMini;
  static int level;
  static int maxDataSize;
  Image background;
  boolean exitRequested;
  boolean animating;
  static int neutral;
  static int opponent;
  static int maxDepth;
  static int playerSide;
  int backColor;
  int flashRgb;
  int marginX;
  int marginY;
  int hudOffset;
  int flashH;
  boolean flashVisible;
  int flashW;
  int flashX;
  static int lastLevelCount;
  boolean forceDraw;
  Image titleImage;
  int difficulty;
  boolean needsReset;
  int countLeft;
  int focusIndex;
  int cellCount;
  int lastIndex2;
  int columnCount;
  int pendingKey;
  int bottomMargin;
  int currentItem;
  boolean hasSelection;
  boolean isRecording;
  int[] counts;
  int bonus;
  static int levelLimit;
  int idleTicks;
  static byte saveVersion;
  String saveFileName;
  int[][] pieces;
  static int cacheFlags;
  static boolean busy2;
  Display2 menu;
  boolean hiddenFlag;
  boolean bonusFlag;
  static boolean fastMode;
  private Random random;
  static String captionText;
  static int currentMenu;
  String saveKey;
  boolean pendingFlag;
  static boolean musicOn = true;
  static String altDataKey;
  static int turnSide;
  int colorMode;
  boolean moving;
  static byte[] headerBytes;
  int rowPadding;
  boolean busy3;
  int phase;
  static int targetLevel;
  boolean hudDirty;
  boolean menuOpen;
  boolean isRendering;
  int markedTurn;
  boolean canRender;
  byte[] levelData;
  boolean compact;
  long lastActionTime;
  int rowHeight;
  int cursorOffset;
  int cellWidth;
  int cellPad;
  int hudAlpha;
  static int dataOffset;
  int currentGroup;
  boolean hasMoved;
  boolean isSolved;
  long lastTickTime;
  static int movedState;
  static int dataOffset2;
  long currentTime2;
  static boolean extended;
  boolean isFocused;
  boolean blocked;
  boolean flipped2;
  static byte attackCount;
  boolean[] groupFlags;
  int currentScore;
  int bestScore;

  // Serializes the header, the board and the game flags into state; the extended area starts 1024 bytes in.
  final void encodeState(byte[] state) {
    if (state == null) {
      return;
    }
    // The flag byte holds the save slot, but in fast mode it is forced to 1, so networked saves
    // always report slot 1.
    byte flag = (byte) AppResources.saveSlot;
    if (fastMode) {
      flag = 1;
    }
    int base = 0;
    if (extended) {
      base = 1024;
    }
    // The clear loop stops at the first of three bounds: the end of the 1024-byte area, the saved
    // length, and two bytes before dataOffset, where writeHeader keeps the caption offset.
    for (int i = 24 + base;
         i < base + 1024
                 && i < AppResources.saveLength
                 && i < dataOffset - 2;
         i++) {
      state[i] = 0;
    }
    state[6 + base] = headerBytes[0];
    state[7 + base] = headerBytes[1];
    state[3 + base] = headerBytes[2];
    state[4 + base] = flag;
    state[8 + base] = 1;
    state[9 + base] = flag;
    // This marker goes into AppResources.storage, not into state, so it lands in the shared
    // storage even when state is saveBuffer.
    if (extended) {
      AppResources.storage[12 + base] = 1;
    } else {
      AppResources.storage[12 + base] = 0;
    }
    state[17 + base] = attackCount;
    state[18 + base] = saveVersion;
    // While animating only the header and the group flags are written; the board and the counters
    // after offset 24 keep whatever the clear loop left, which is zeros.
    if (animating) {
      state[8 + base] = buildFlags();
      if (!fastMode) {
        AppResources.lastSlot = AppResources.saveSlot;
        AppResources.saveStatus = 0;
      }
      return;
    }
    // The board starts at offset 24 and takes two bytes per value, cellCount rows by columnCount
    // columns; with 5 columns and 40 rows that is 400 bytes, so the fields after it start at 424.
    int pos = 24 + base;
    for (int row = 0; row < cellCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        // Pieces is indexed [column][row], so the outer loop walks rows and each row's columns are
        // written together.
        byte[] pair = encodeUnsignedShort(pieces[col][row]);
        state[pos] = pair[0];
        pos++;
        state[pos] = pair[1];
        pos++;
      }
    }
    for (int i = 0; i < columnCount; i++) {
      byte[] pair = encodeUnsignedShort(counts[i]);
      state[pos] = pair[0];
      pos++;
      state[pos] = pair[1];
      pos++;
    }
    state[pos] = (byte) currentItem;
    pos++;
    state[pos] = (byte) focusIndex;
    pos++;
    state[pos] = (byte) colorMode;
    pos++;
    state[pos] = (byte) phase;
    pos++;
    if (hasSelection) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (isRecording) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (hasMoved) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (moving) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    state[pos] = (byte) difficulty;
    pos++;
    state[pos] = (byte) countLeft;
    pos++;
    state[pos] = (byte) hudAlpha;
    pos++;
    state[pos] = (byte) currentGroup;
    pos++;
    byte[] currentBytes = encodeUnsignedShort(currentScore);
    state[pos] = currentBytes[0];
    pos++;
    state[pos] = currentBytes[1];
    pos++;
    byte[] bestBytes = encodeUnsignedShort(bestScore);
    state[pos] = bestBytes[0];
    pos++;
    state[pos] = bestBytes[1];
    pos++;
    state[pos] = (byte) bonus;
    pos++;
    if (blocked) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (flipped2) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (pendingFlag) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (isFocused) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    // CurrentGroup is written twice, here and a few bytes earlier, so both positions must be kept
    // when the layout changes.
    state[pos] = (byte) activeSection;
    pos++;
    state[pos] = (byte) currentGroup;
    pos++;
    if (busy3) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    state[pos] = (byte) turnSide;
    pos++;
    state[pos] = (byte) opponent;
    pos++;
    state[pos] = attackCount;
    pos++;
    state[pos] = saveVersion;
    pos++;
    // Screen sizes are stored divided by 4 so they fit in one byte; a 240-pixel width is stored as
    // 60, and widths up to 1020 stay in range.
    state[pos] = (byte) (screenWidth >> 2);
    pos++;
    state[pos] = (byte) (screenHeight >> 2);
    pos++;
    state[pos] = (byte) cellWidth;
    pos++;
    state[pos] = (byte) rowHeight;
    pos++;
    // SaveStatus 1 marks a full save, while the animating branch above leaves 0.
    if (!fastMode) {
      AppResources.lastSlot = AppResources.saveSlot;
      AppResources.saveStatus = 1;
    }
  }

  private final void saveState() {
    if (fastMode) {
      saveGame();
      return;
    }
    byte[] target = AppResources.storage;
    // This test can never pass, because fast mode has already returned above, so target is always
    // the shared storage.
    if (fastMode) {
      target = null;
    }
    encodeState(target);
    AppResources.commit();
    canRender = false;
  }

  // Stores both text entries, each prefixed by its length, into the two halves of mapData.
  private final void writeSaveSlots() {
    byte[] first = packShorts(readShortRow(captionText));
    byte[] second = packShorts(readShortRow(altDataKey));
    int pos = 0;
    // Slot 0 starts at offset 0 and slot 1 at half of mapData, so each entry with its two length
    // bytes and two zero bytes must fit in half the buffer.
    for (int slot = 0; slot < 2; slot++) {
      // Both slots take their length from first, which is reassigned to second at the end of the
      // first pass, so each slot records its own length.
      byte[] lenBytes = encodeShortPair(first.length);
      mapData[pos] = lenBytes[0];
      pos++;
      mapData[pos] = lenBytes[1];
      pos++;
      for (int i = 0; i < first.length; i++) {
        mapData[pos] = first[i];
        pos++;
      }
      mapData[pos] = 0;
      pos++;
      mapData[pos] = 0;
      pos++;
      pos = mapData.length >> 1;
      first = second;
    }
    AppResources.store(saveFileName, mapData);
  }

  final void saveGame() {
    byte[] state = saveBuffer;
    // Only the server side writes saves; a client returns without touching any buffer.
    if (!engine.serverMode) {
      return;
    }
    encodeState(state);
    if (state != null) {
      AppResources resources = AppResources.instance;
      AppResources.store(saveKey, state);
    }
    writeSaveSlots();
  }

  final void stopTimer() {
    canRender = false;
    AppResources.commit();
  }

  static final void writeHeader() {
    captionText = new String(Display2.captionChars);
    byte[] storageArr = AppResources.storage;
    // The header is written only when storage reaches past dataOffset, because its two offset
    // bytes go just below dataOffset.
    if (storageArr.length <= dataOffset) {
      return;
    }
    // The two bytes before dataOffset record where the caption begins, so a reader can find it at
    // dataOffset2.
    byte[] offsetBytes = encodeShortPair(dataOffset2);
    storageArr[dataOffset - 2] = offsetBytes[0];
    storageArr[dataOffset - 1] = offsetBytes[1];
    int pos = dataOffset2;
    for (int i = 0; i < Display2.captionChars.length(); i++) {
      int ch = Display2.captionChars.charAt(i);
      // Shift Cyrillic letters down into the single-byte code page range
      if (ch >= 848) {
        ch -= 848;
      }
      // Characters still above 255 after the shift are cut to their low byte.
      storageArr[pos] = (byte) ch;
      pos++;
    }
    storageArr[pos] = 0;
    pos++;
    storageArr[pos] = headerBytes[0];
    pos++;
    storageArr[pos] = headerBytes[1];
    pos++;
    // Without the extended area, the third header byte is overwritten with -1 at the same
    // position, because pos is not advanced between the two writes.
    storageArr[pos] = headerBytes[2];
    if (!extended) {
      storageArr[pos] = -1;
    }
    pos++;
    AppResources.storage = storageArr;
  }

  final byte buildFlags() {
    byte flags = 0;
    if (groupFlags[0]) {
      flags |= 2;
    }
    if (groupFlags[1]) {
      flags |= 4;
    }
    if (groupFlags[2]) {
      flags |= 8;
    }
    return flags;
  }

  private final int findCellIndex(int group, int order) {
    int[][] pieces = this.pieces;
    for (int i = 0; i < cellCount; i++) {
      if (pieces[0][i] == group && pieces[1][i] == order) {
        return i;
      }
    }
    // A missing cell returns 0, not -1, so callers such as moveToCell swap cell 0 when nothing
    // matches.
    return 0;
  }

  static final boolean containsSequence(String s1, String s2, boolean ignoreCase) {
    if (s1 == null || s2 == null) {
      return false;
    }
    if (s1.length() < s2.length()) {
      return false;
    }
    int matched = 0;
    // An empty s2 never enters the matching branch, so the method returns false for it.
    for (int i = 0; i < s1.length() && matched < s2.length(); i++) {
      if (charsMatch(s1.charAt(i), s2.charAt(matched), ignoreCase)) {
        matched++;
        if (matched >= s2.length()) {
          return true;
        }
      } else {
        // Restart the match one character after the previous start
        i -= matched;
        matched = 0;
      }
    }
    return false;
  }

  private final void moveToCell(int group, int order) {
    swapCells(findCellIndex(group, order), lastIndex2);
    currentItem = lastIndex2;
    hasSelection = true;
    hasMoved = false;
  }

  private final void moveToIndex(int index) {
    swapCells(index, lastIndex2);
    currentItem = lastIndex2;
  }

  private final void pickRandomCell() {
    if (currentItem >= 0) {
      return;
    }
    if (fastMode && !hasOnline()) {
      return;
    }
    int looping = 1;
    int cell = 0;
    // The loop only ends when a cell of kind 4 is drawn; if no such cell lies within 0..lastIndex2
    // it never returns.
    while (looping != 0) {
      cell = Math.abs(random.nextInt() % cellCount);
      // Draws above lastIndex2 are clamped to it, which makes lastIndex2 more likely than other
      // cells.
      if (cell > lastIndex2) {
        cell = lastIndex2;
      }
      if (pieces[2][cell] == 4) {
        break;
      }
    }
    if (fastMode) {
      if (!hasOnline()) {
        return;
      }
      sendCommand(43, pieces[0][cell], pieces[1][cell], 0);
    }
    moveToIndex(cell);
  }

  // Builds a packet of a 4-byte header (kind, p1, p2, count) followed by up to count data bytes.
  private final boolean sendPacket(int kind, int p1, int p2, int count, boolean checked) {
    if (!fastMode) {
      return true;
    }
    Object[] intArrays = null;
    byte[][] rows = null;
    byte[] levelBytes = null;
    // Data packets of kinds 1 to 4 and 22 are limited so that header plus data fit in maxDataSize;
    // with a size of 64, count becomes at most 60.
    if ((kind >= 1 && kind <= 4 || kind == 22) && count > maxDataSize - 4) {
      count = maxDataSize - 4;
    }
    if (kind == 1) {
      levelBytes = levelData;
      if (levelBytes == null) {
        count = 0;
      } else if (levelBytes.length < count) {
        count = levelBytes.length;
      }
    }
    if (kind == 22) {
      rows = new byte[1][];
      rows[0] = saveBuffer;
      // For kind 22 an offset of 256 or more also goes into p1 as its high part, because packet
      // byte 2 only holds the low byte.
      if (p2 >= 256) {
        p1 = p2 / 256;
      }
    }
    byte[] packet;
    if (count >= 0) {
      packet = new byte[4 + count];
    } else {
      packet = new byte[4];
    }
    if (kind == 11) {
      packet = new byte[4];
    }
    // Every other kind is sent as a bare 4-byte header, whatever count says.
    if ((kind < 1 || kind > 4) && kind != 22) {
      packet = new byte[4];
    }
    // Kind 20 carries the level in the two parameter bytes instead of p1 and p2.
    if (kind == 20) {
      byte[] pair = encodeShort(level);
      p1 = pair[0];
      p2 = pair[1];
    }
    packet[0] = (byte) kind;
    packet[1] = (byte) p1;
    packet[2] = (byte) p2;
    packet[3] = (byte) count;
    int sub = p1;
    if (kind == 1) {
      sub = 0;
    }
    // IntArrays is never set here, so the int-array branch never runs.
    if (kind < 10) {
      if (intArrays != null) {
        for (int i = 0; i < count; i++) {
          packet[4 + i] = (byte) ((int[]) intArrays[p2 + i])[sub];
        }
      } else if (rows != null) {
        for (int i = 0; i < count; i++) {
          packet[4 + i] = rows[p2 + i][sub];
        }
      } else if (levelBytes != null) {
        for (int i = 0; i < count; i++) {
          packet[4 + i] = levelBytes[p2 + i];
        }
      }
    }
    if (kind == 22) {
      for (int i = 0; i < count; i++) {
        packet[4 + i] = rows[0][p2 + i];
      }
    }
    if (checked) {
      return sendBytesChecked(packet);
    }
    return sendBytes(packet);
  }

  private final boolean sendCommand(int kind, int p1, int p2, int count) {
    return sendPacket(kind, p1, p2, count, false);
  }

  private final void loadLevelData() {
    // When the bonus or cache flags are set, the server sends the second entry first and then
    // falls through to send the first as well.
    if (bonusFlag || cacheFlags != 0) {
      if (!engine.serverMode) {
        return;
      }
      loadAltLevelData();
    }
    byte[] bytes = packShorts(readShortRow(captionText));
    levelData = bytes;
    sendCommand(1, 1, 0, bytes.length);
  }

  private final void loadAltLevelData() {
    byte[] bytes = packShorts(readShortRow(altDataKey));
    levelData = bytes;
    sendCommand(1, 2, 0, bytes.length);
  }

  public void showNotify() {
    super.showNotify();
    hiddenFlag = false;
    if (drawMini) {
      hudDirty = true;
    }
    try {
      if (busy2) {
        repaint();
        serviceRepaints();
      } else {
        loadState();
      }
    } catch (Exception ex) {
    }
  }

  private final int cellCost(int cell) {
    // Cost is the piece's level plus 1, with 9 added when it shares the current item's group.
    int cost = 1 + pieces[1][cell];
    if (currentItem >= 0 && pieces[0][cell] == pieces[0][currentItem]) {
      cost += 9;
    }
    return cost;
  }

  // Waits for the link handshake, then exchanges the level data with the other device.
  private final void runGameLoop() {
    long startMillis = System.currentTimeMillis();
    int loops = 0;
    boolean wasMenuOpen = menuOpen;
    isSolved = false;
    if (busy2 && menu != null) {
      menu.focus = 0;
      menu.redraw = true;
      menu.active = false;
    } else {
      clearKey();
    }
    StringHistory.ready = true;
    // The loop ends only after the link is up and the other side has answered with the 127 marker.
    while (!engine.connected || !isSolved) {
      int key = pendingKey;
      if (busy2 && menu != null) {
        key = menu.focus;
      }
      int stop = 0;
      if (key == 35 || key == -7) {
        // Exiting by key needs a second press and more than 2.3 seconds in the loop; an earlier
        // press is discarded.
        if (++loops >= 2 && System.currentTimeMillis() > startMillis + 2300L) {
          stop = 1;
        } else {
          pendingKey = 0;
          if (busy2 && menu != null) {
            menu.focus = 0;
          }
        }
      }
      if (stop != 0 || !engine.workerActive || !engine.connected) {
        if (!engine.workerActive) {
          setHintIndex(3);
        } else {
          setHintIndex(-1);
        }
        if (engine != null && engine.connected) {
          finishGame();
        }
        return;
      }
      if (animating && !engine.connected) {
        break;
      }
      if (engine.connected && (engine.responded && engine.connected)) {
        for (int i = 0; i < dataBuffer.length; i++) {
          dataBuffer[i] = 0;
        }
        for (int i = 0; i < engine.sendBuffer.length; i++) {
          engine.sendBuffer[i] = 0;
        }
        engine.sendBuffer[0] = 127;
        // The send buffer is filled with 127 as the handshake marker; receiving 127 in byte 0
        // counts as the reply.
        for (int i = 0; i < engine.sendBuffer.length; i++) {
          engine.sendBuffer[i] = 127;
        }
        if (engine.receiveBuffer[0] == 127) {
          isSolved = true;
          // The level is the number of leading 127 bytes received, or the whole buffer length when
          // all of them are 127.
          level = engine.receiveBuffer.length;
          for (int i = 0; i < engine.receiveBuffer.length; i++) {
            if (engine.receiveBuffer[i] != 127) {
              level = i;
              break;
            }
          }
        }
        // A 125 marker received by the server ends the game at once.
        if (engine.connected && engine.receiveBuffer[0] == 125 && engine.serverMode) {
          finishGame();
          break;
        }
        engine.responded = false;
      }
      checkTouchButtons();
      if (!engine.connected || !isSolved) {
        isRendering = true;
      }
      repaint();
      serviceRepaints();
      isRendering = false;
      try {
        Thread.sleep(7L);
      } catch (Exception ex) {
      }
    }
    StringHistory.ready = false;
    if (busy2 && menu != null) {
      menu.focus = 0;
      menu.redraw = true;
      menu.active = false;
    } else {
      clearKey();
    }
    engine.receiveBuffer[0] = 0;
    for (int i = 0; i < engine.receiveBuffer.length; i++) {
      engine.receiveBuffer[i] = 0;
    }
    dataBuffer[0] = 0;
    for (int i = 0; i < dataBuffer.length; i++) {
      dataBuffer[i] = 0;
    }
    if (engine.connected && level < targetLevel && !animating) {
      sendCommand(20, 0, 0, 0);
      if (!engine.serverMode) {
        sendCommand(21, 0, 0, 0);
        needsReset = true;
      }
      idleTicks = 1;
    }
    if (engine.connected && !animating) {
      // Each wait drains pending messages until tick reaches zero, so the level data is sent only
      // after earlier traffic has gone.
      while (tick > 0 && engine.connected) {
        idleTicks = 1;
        pumpMessages();
        try {
          Thread.sleep(3L);
        } catch (Exception ex) {
        }
      }
      loadLevelData();
      while (tick > 0 && engine.connected) {
        idleTicks = 1;
        pumpMessages();
        try {
          Thread.sleep(3L);
        } catch (Exception ex) {
        }
      }
    }
    if (engine.connected && !animating && bonusFlag) {
      sendSaveData();
    }
    if (engine.connected && !animating && !bonusFlag && !engine.serverMode) {
      processQueue();
    }
    if (engine.connected && !animating && engine.serverMode) {
    }
    try {
      Thread.sleep(47L);
    } catch (Exception ex) {
    }
  }

  private final void sortGroupByLevel(int kind) {
    int[] weights = {0, 1, 2, 3, 4};
    if (currentItem >= 0) {
      // The current item's group gets weight 7, so its pieces sort after the other groups, whose
      // weights are 0 to 4.
      weights[pieces[0][currentItem]] = 7;
    }
    for (int i = 0; i < cellCount; i++) {
      if (pieces[2][i] == kind) {
        int best = -1;
        int bestKey = 100000;
        for (int j = i; j < cellCount; j++) {
          if (pieces[2][j] == kind) {
            // The key is group weight times 10 plus level, so the group decides first and level
            // only breaks ties while levels stay below 10.
            int key = weights[pieces[0][j]] * 10 + pieces[1][j];
            if (key < bestKey) {
              bestKey = key;
              best = j;
            }
          }
        }
        if (best >= 0) {
          swapCells(i, best);
        }
      }
    }
  }

  private final void sortGroupByColumn(int kind) {
    int[] weights = {0, 1, 2, 3, 4};
    if (currentItem >= 0) {
      // Weight 1000 makes the key exceed the 100000 start value once the level reaches about 90.
      weights[pieces[0][currentItem]] = 1000;
    }
    for (int i = 0; i < cellCount; i++) {
      if (pieces[2][i] == kind) {
        int best = -1;
        int bestKey = 100000;
        for (int j = i; j < cellCount; j++) {
          if (pieces[2][j] == kind) {
            // Here the level is the main key and the group weight breaks ties.
            int key = pieces[1][j] * 10 + weights[pieces[0][j]];
            if (key < bestKey) {
              bestKey = key;
              best = j;
            }
          }
        }
        if (best >= 0) {
          swapCells(i, best);
        }
      }
    }
  }

  public static final void setLevelChecked(int lvl, boolean checked) {
    // Without a save slot, levels below the limit are ignored; the unchecked path also drops
    // levels at or above the limit.
    if (AppResources.saveSlot < 1 && lvl < levelLimit) {
      return;
    }
    if (!checked && lvl >= levelLimit) {
      return;
    }
    if (AppResources.storageReady) {
      if (SoundPlayer.instance == null) {
        boolean busyPrev = busy2;
        busy2 = false;
        NET_Lizard.game.openGame();
        busy2 = busyPrev;
        SoundPlayer.init(NET_Lizard.game);
      }
      if (checked) {
        lvl = levelLimit;
      }
      SoundPlayer.queueTrack(lvl);
    }
  }

  public static final void showLevel(int lvl) {
    setLevelChecked(lvl, false);
  }

  public static void stopMusic() {
    SoundPlayer.reset();
  }

  public static void resumeMusic() {
    SoundPlayer.stopAllPlayers();
  }

  private final void redrawRegion(int left, int top, int right, int bottom, int cols, int rows) {}

  // Picks the side with the lowest piece level in the current item's group, skipping sides without a group flag.
  private final void chooseDirection() {
    int group = pieces[0][currentItem];
    int depth = maxDepth;
    // BestLevels has maxDepth entries, so maxDepth must be at least 2; slots without a matching
    // piece keep 100.
    int[] bestLevels = new int[depth];
    bestLevels[0] = 100;
    bestLevels[1] = 100;
    if (depth >= 3) {
      bestLevels[2] = 100;
    }
    for (int slot = 0; slot < depth; slot++) {
      for (byte cell : getCellsOfKind(slot + 1)) {
        if (pieces[0][cell] == group) {
          int lvl = pieces[1][cell];
          if (lvl < bestLevels[slot]) {
            bestLevels[slot] = lvl;
          }
        }
      }
    }
    if (bestLevels[0] < bestLevels[1]) {
      phase = 1;
    } else {
      phase = 2;
    }
    if (3 <= maxDepth && bestLevels[2] < bestLevels[0] && bestLevels[2] < bestLevels[1]) {
      phase = 3;
    }
    // The flag override applies only when some sides are flagged and some are not; when all or
    // none are flagged, the lowest level wins.
    if ((groupFlags[0] || groupFlags[1] || groupFlags[2] && depth >= 3)
        && (!groupFlags[0] || !groupFlags[1] || !groupFlags[2] && depth >= 3)) {
      if (depth == 2) {
        if (!groupFlags[0]) {
          phase = 2;
        }
        if (!groupFlags[1]) {
          phase = 1;
        }
      }
      if (depth == 3) {
        if (!groupFlags[0]) {
          phase = 3;
        }
        if (!groupFlags[1]) {
          phase = 1;
        }
        if (!groupFlags[2]) {
          phase = 2;
        }
      }
    }
    markedTurn = 0;
    selectNextSlot(true);
    activeSection = phase;
    swapActivePlayer();
    // ActiveSection is set again after swapActivePlayer so that phase is kept whatever the swap
    // leaves behind.
    activeSection = phase;
    isFocused = true;
    if (fastMode && hasOnline()) {
      sendCommand(47, phase, activeSection, 0);
    }
  }

  void endGame() {
    if (!fastMode) {
      return;
    }
    if (!engine.workerActive) {
      setHintIndex(0);
      engine.serverMode = true;
      engine.start();
    } else {
      setHintIndex(5);
    }
  }

  // Deals one piece per side every 377 ms while rounds remain, then chooses the direction.
  private final void tickAnimation() {
    if (fastMode && !forceDraw) {
      return;
    }
    if (hudAlpha <= 0) {
      return;
    }
    // Deals at most one piece per 377 ms measured with currentTime2.
    if (currentTime2 < lastTickTime + 377L) {
      return;
    }
    lastTickTime = currentTime2;
    loadHint(5);
    if (fastMode && !hasOnline()) {
      return;
    }
    int freeCell = findFreeCell(currentGroup);
    if (freeCell >= 0) {
      moveCell(currentGroup, freeCell);
      if (fastMode && hasOnline()) {
        sendCommand(45, currentGroup, pieces[0][freeCell], pieces[1][freeCell]);
      }
    }
    currentGroup++;
    // After the last side the group goes back to 1, and one dealing round, counted down by
    // hudAlpha, is finished.
    if (currentGroup < 1 || currentGroup > maxDepth) {
      if (currentGroup > maxDepth) {
        currentGroup = 1;
      } else {
        currentGroup = neutral;
      }
      hudAlpha--;
      if (hudAlpha <= 0) {
        if (currentItem < 0) {
          pickRandomCell();
        }
        hasSelection = true;
        hasMoved = false;
        chooseDirection();
      }
    }
    sendCommand(44, hudAlpha, currentGroup, 0);
  }

  final void flushStorage() {
    AppResources.clear();
  }

  private final void swapGroups(int first, int second) {
    int[] saved = new int[4];
    for (int i = 0; i < saved.length; i++) {
      // Only rows 2 to 5 of the two cells are swapped; group, level and the rows from 6 up stay in
      // place.
      saved[i] = pieces[i + 2][first];
    }
    for (int i = 0; i < saved.length; i++) {
      pieces[i + 2][first] = pieces[i + 2][second];
    }
    for (int i = 0; i < saved.length; i++) {
      pieces[i + 2][second] = saved[i];
    }
  }

  private final void swapCells(int from, int to) {
    if (from == to) {
      return;
    }
    int[] saved = new int[columnCount];
    for (int i = 0; i < columnCount; i++) {
      saved[i] = pieces[i][from];
    }
    for (int i = 0; i < columnCount; i++) {
      pieces[i][from] = pieces[i][to];
    }
    for (int i = 0; i < columnCount; i++) {
      pieces[i][to] = saved[i];
    }
    // CurrentItem follows the moved piece, so it keeps pointing to the same piece after the swap.
    if (currentItem == from || currentItem == to) {
      if (currentItem == from) {
        currentItem = to;
      } else {
        currentItem = from;
      }
    }
  }

  private final void changeSelection() {
    if (pendingKey == 52) {
      currentMenu--;
    } else {
      currentMenu++;
    }
    int min = 0;
    if (musicOn) {
      min = 1;
    }
    if (currentMenu < min) {
      // The menu wraps at both ends, with the range from min to one below the first free slot.
      currentMenu = findFreeSlot() - 1;
    }
    if (currentMenu > findFreeSlot() - 1) {
      currentMenu = min;
    }
    titleImage = null;
    loadBackground(AppResources.saveSlot - 1);
    copySpriteSlot(currentMenu);
  }

  // Moves the piece at index to the given side and sets its start position for the move animation.
  private final void moveCell(int side, int index) {
    compact = false;
    lastActionTime = System.currentTimeMillis();
    // Moving to the side already marked as movedState does nothing but update the timing.
    if (side == movedState) {
      return;
    }
    int oldState = pieces[2][index];
    int dx = -cellWidth;
    int dy = screenHeight / 2 - cursorOffset;
    if (side == 1) {
      dx = screenWidth / 2;
      dy = screenHeight - rowHeight - 2 - rowPadding + bottomMargin;
    }
    // Later side checks override earlier ones, so neutral wins over playerSide and both win over
    // side 1.
    if (side == playerSide) {
      dx = cellPad;
      dy = 2;
    }
    if (side == neutral) {
      dx = screenWidth - cellWidth - cellPad;
      dy = 2;
    }
    pieces[3][index] = side;
    pieces[2][index] = movedState;
    pieces[6][index] = dx;
    pieces[7][index] = dy;
    // Counts keep one total per state; the old state loses one and movedState gains one, so both
    // must be valid indexes.
    counts[oldState]--;
    pieces[8][index] = oldState;
    counts[movedState]++;
    if (side == 1) {
      pieces[9][index] = 1;
    }
  }

  final void moveCellTo(int side, int row, int column) {
    moveCell(flipSide(side), findCellIndex(row, column));
  }

  private final int findFreeCell(int group) {
    compact = false;
    lastActionTime = System.currentTimeMillis();
    return chooseCell(4, group);
  }
}
