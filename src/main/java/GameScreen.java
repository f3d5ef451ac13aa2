import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
   static Engine engine;
   int screenHeight;
   int contentHeight;
   int softKeyCode;
   int screenWidth;
   int contentWidth;
   static boolean optionEnabled;
   static int gameMode;
   int tick;
   String[] menuItems;
   boolean[] menuEnabled;
   static String[][] texts;
   boolean ready;
   Image logoImage;
   long startTime;
   long lastTime;
   static boolean pausedState;
   byte turnState;
   String[] names;
   Image[] buttonIcons;
   int row;
   int column;
   int offsetY2;
   int cursorY;
   byte[] mapData;
   static byte[] saveBuffer;
   byte[] packetData;
   boolean cursorSide;
   boolean selected;
   boolean fullRedraw;
   boolean touched;
   byte[][] imageSizes;
   boolean running;
   int itemCount;
   static byte[] dataBuffer;
   int lastScore;
   boolean drawMini;
   boolean drawnFlag;
   boolean compactList;
   static int gridHeight;
   static int gridWidth;
   short[][] levelData;
   int selectedIndex;
   boolean inMenu;
   boolean isDragging;
   boolean ended;
   boolean scrollEnabled;
   int cellSize;
   int selectedItem;
   static boolean musicOn;
   int scrollX;
   int lastFocus2;
   static byte volumeMin;
   static byte volumeMax;
   static boolean firstRun;
   boolean dirty;
   int dragStartX;
   Image backgroundImage;
   int tickCount;
   int tickLimit;
   int idleCounter;
   boolean inCaption;
   boolean menuVisible;
   boolean dialogVisible;
   boolean helpVisible;
   String[] leftCommands;
   String[] rightCommands;
   boolean listDirty;
   int lastKey;
   int repeatCounter;
   boolean actionLocked;
   boolean forceMode;
   static int maxSpeed;
   static int opponent;
   static int speed;
   static int defaultSpeed;
   long lastCheckTime;
   int animFrame;
   int lastFocus;
   int animStep;
   int scrollY;
   int dragX;
   int dragY;
   int dragOffset;
   boolean isAnimating;
   int blinkPhase;
   int colorB;
   int colorR;
   int colorG;
   static int gamesPlayed;
   boolean gameOver;
   int canvasHeight;
   Graphics offscreen;
   int pressTime;
   boolean canInput;
   boolean busy;
   boolean forceDraw;
   static boolean pointerEvents;
   static boolean keyRepeat;
   static boolean touchScreen;
   Image frameImage;
   int difficulty;
   int barHeight;
   Image headerImage;
   int headerY;
   int headerX;
   Image arrowImage;
   Image cursorImage;
   boolean cursorVisible;
   static boolean debugMode;
   boolean needsReset;
   Image[] pieceImages;
   boolean pendingRedraw;
   int countLeft;
   boolean holdPending;
   boolean pendingFrame;
   static int playerCount;
   int focusIndex;
   int cellCount;
   int lastIndex2;
   int columnCount;
   int pendingKey;
   int bottomMargin;
   int currentItem;
   boolean hasSelection;
   boolean keyIdle;
   boolean keyReleasedFlag;
   boolean keyHeld;
   boolean hasLeftItems;
   int leftItemCount;
   boolean hasRightItems;
   int scaleMultiplier;
   int scaleShift;
   boolean isRecording;
   boolean pressedShift;
   int[] counts;
   int levelCount;
   int repeatLimit;
   int rowCount;
   int scoreBase;
   int bonus;
   static int livesDefault;
   int lastLevelCount;
   static byte currentSlot;
   int idleTicks;
   int selectedPlayer;
   static int saveBufferSize;
   static int highScore;
   static int maxLevel;
   int lastDown;
   String[] helpLines;
   static byte languageIndex;
   boolean isRetreat;
   String saveFileName;
   boolean wasPressed;
   boolean confirmVisible;
   int[][] scoreTable;
   static int recordCount;
   static boolean recordLoaded;
   Display2 displayHelper;
   boolean hiddenFlag;
   int pointerX;
   int pointerY;
   int pointerState;
   boolean flipped;
   boolean bonusFlag;
   static boolean fastMode;
   private Random random;
   static byte storedVersion;
   static String captionText;
   int captionWidth;
   int animMax;
   int spinCount;
   static int saveOffset;
   int menuIndex;
   int menuOffset;
   static String saveKeyBase;
   String saveKey;
   int marginBottom;
   static boolean vibraEnabled;
   boolean drawEnabled;
   boolean timerArmed;
   static boolean lightsEnabled = true;
   static boolean[] modeFlags;
   static boolean[] levelFlags;
   int cellSpacing;
   Image[] cachedImages;
   static boolean loadingDone;
   int pendingCell;
   int lastSelectedCell;
   long lastChangeTime;
   long lastBlinkTime;
   long lastFlashTime;
   int messageX;
   int messageY;
   int messageWidth;
   static String statusText;
   long minFrameMs;
   boolean imageLoaded;
   int repeatCounter2;
   static int speedStep;
   int colorMode;
   int colorIndex;
   long frameTimeMs;
   long idleSince;
   long sleepFast;
   long sleepNormal;
   boolean pointerActive;
   static boolean alertShown;
   boolean hintPending;
   static int loadedVersion;
   static boolean loadFailed;
   static boolean saveFailed;
   static boolean resetRequested;
   boolean hintShown;
   static int bestTime;
   static int lastResult;
   boolean moving;
   static int frameDelay;
   static boolean soundPlaying = false;
   static boolean musicPlaying;
   static byte[] settings;
   static byte controlScheme;
   static byte difficultyLevel;
   int rowPadding;
   boolean busy3;
   int phase;
   int phaseTimer;
   boolean readyFlag;
   static int gridDefault;
   boolean quickDrop;
   boolean repaintFlag;
   boolean layoutDirty;
   boolean painted2;
   boolean redrawAll;
   static boolean introShown;
   int offsetX;
   int offsetY;
   int startLevel;
   int pendingScroll;
   boolean canRender;
   Image buffer;
   int doubleBufferMode;
   boolean bufferReady;
   byte[] recordData;
   boolean compact;
   boolean lastCompact;
   static int recordId;
   static int recordSize;
   static boolean storeOpened;
   Image shadowImage;
   static byte[] defaultData;
   long lastActionTime;
   static boolean autoSave;
   int rowHeight;
   int cursorOffset;
   int cursorX;
   int cellWidth;
   int cellPad;
   int cursorRow;
   int[] columnOrder;
   int[] altColumnOrder;
   int hudAlpha;
   static int versionCode;
   int selectedColumn;
   int currentGroup;
   static boolean demoMode;
   boolean hasMoved;
   boolean isSolved;
   long hintStartTime;
   static boolean showHints;
   boolean painted;
   long lastTickTime;
   boolean scrolling;
   boolean scrollUp;
   static int colorCount;
   Image[] digitImages;
   static int savedVersion;
   Image splashImage;
   Thread gameThread;
   long currentTime;
   long currentTime2;
   static long totalTime;
   static long sessionTime;
   int[][] moveTable;
   long startMillis;
   long lastBlockTime;
   static boolean cheatEnabled;
   boolean pointerSupported;
   boolean menuEntered;
   int backColor;
   static boolean suspended;
   int antialiasState;
   static boolean extended;
   static boolean extendedCache;
   static String[][] menuTexts;
   static boolean[] unlocked;
   boolean hasLevel;
   long lastMoveTime;
   boolean levelComplete;
   boolean levelFailed;
   boolean showScore;
   boolean showTime;
   static boolean firstLaunch = true;
   int footerHeight = 32;
   int statusBarHeight;
   boolean isFocused;
   boolean blinkOn;
   boolean flashOn;
   boolean enabledFlag2;
   boolean blocked;
   boolean flipped2;
   boolean checkFlag;
   static byte storedLanguage;
   boolean[] groupFlags;
   long blinkTime;
   long flashTime;
   int scrollTarget;
   int scrollSpeed;
   static int screenMode;
   static int orientation;
   int targetX;
   int leftEdge;
   int currentScore;
   int savedY;
   int topLimit;
   int targetY;
   int moveDX;
   int topOffset;
   int moveDY;
   static int storedScore;
   static int storedLevel;
   int animX;
   int animY;
   int bestScore;
   int midY;
   int savedX;
   int hintCenterY;
   int hintOffset;
   boolean showBar;
   boolean drawHeader;

   static {
      debugMode = false;
      musicPlaying = false;
      firstRun = true;
      pausedState = false;
      storeOpened = false;
      gamesPlayed = 0;
      demoMode = false;
      volumeMin = 0;
      volumeMax = 127;
      currentSlot = 0;
      settings = new byte[3];
      saveOffset = 0;
      recordId = 0;
      fastMode = false;
      autoSave = true;
      alertShown = false;
      frameDelay = 77;
      defaultSpeed = 2;
      maxSpeed = 3;
      speed = defaultSpeed;
      opponent = 2;
      speedStep = 1;
      colorCount = 7;
      vibraEnabled = true;
      saveBufferSize = 3072;
      saveKeyBase = "Dr3b";
      livesDefault = 3;
      difficultyLevel = 0;
      controlScheme = 0;
      maxLevel = 9;
      pointerEvents = false;
      keyRepeat = false;
      touchScreen = false;
      recordLoaded = false;
      gameMode = 1;
      playerCount = 1;
      levelFlags = new boolean[]{false, false, false, false, true, false, true, true, true};
      modeFlags = new boolean[]{false, false, false, false, false, false, true, true};
      showHints = true;
      highScore = 0;
      extended = false;
      cheatEnabled = false;
      optionEnabled = false;
      loadingDone = false;
      introShown = false;
      suspended = false;
      saveFailed = false;
      resetRequested = false;
      loadFailed = false;
      extendedCache = extended;
      saveBuffer = new byte[saveBufferSize];
      versionCode = 2050;
      savedVersion = versionCode;
      loadedVersion = savedVersion;
      musicOn = true;
      gridDefault = 48;
      gridWidth = gridDefault;
      gridHeight = gridDefault;
      dataBuffer = new byte[1024];
      captionText = null;
      statusText = null;
   }

   public GameScreen() {
      this.compact = true;
      this.bufferReady = false;
      this.menuVisible = false;
      this.dialogVisible = false;
      this.helpVisible = false;
      this.confirmVisible = false;
      this.hasMoved = true;
      this.colorMode = 0;
      this.hasSelection = false;
      this.focusIndex = 0;
      this.isRecording = false;
      this.idleCounter = 250;
      this.tickLimit = 180;
      this.tickCount = 10;
      this.inCaption = false;
      this.drawMini = false;
      this.touched = false;
      this.cursorSide = true;
      this.selected = true;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.cellWidth = 20;
      this.rowHeight = 28;
      this.cellPad = this.cellWidth / 2;
      this.cursorOffset = this.rowHeight / 2;
      this.showBar = true;
      this.fullRedraw = false;
      this.colorG = 0;
      this.colorR = 100;
      this.colorB = 255;
      this.columnCount = 10;
      this.cellCount = 36;
      this.lastIndex2 = this.cellCount - 1;
      this.counts = new int[this.columnCount];
      this.currentItem = -1;
      this.random = new Random();
      this.topOffset = 0;
      this.canvasHeight = this.screenHeight;
      this.rowCount = 42;
      this.levelCount = 10;
      this.headerImage = null;
      this.drawHeader = true;
      this.isFocused = false;
      this.rowPadding = 3;
      this.bottomMargin = 0;
      this.selectedIndex = 0;
      this.hasLeftItems = false;
      this.hasRightItems = false;
      this.inMenu = false;
      this.ended = false;
      this.scaleMultiplier = 0;
      this.scaleShift = 1;
      this.leftEdge = 300;
      this.statusBarHeight = 32;
      this.compactList = false;
      this.repeatLimit = 10;
      this.lastScore = 0;
      this.itemCount = 10;
      this.cellSize = 0;
      this.drawnFlag = true;
      this.selectedItem = 0;
      this.startMillis = 0L;
      this.lastKey = 0;
      this.repeatCounter = 0;
      this.ready = false;
      this.columnOrder = new int[]{0, 3, 1, 2};
      this.altColumnOrder = new int[]{3, 0, 1, 2};
      this.startLevel = 1;
      this.listDirty = false;
      this.hintPending = false;
      this.lastFocus = -1;
      this.painted = false;
      this.painted2 = false;
      this.repaintFlag = false;
      this.backColor = -1;
      this.doubleBufferMode = -1;
      this.buffer = null;
      this.offscreen = null;
      this.drawEnabled = true;
      this.offsetY = 0;
      this.offsetX = 0;
      this.isAnimating = false;
      this.wasPressed = false;
      this.hintShown = false;
      this.pendingRedraw = false;
      this.hintCenterY = this.screenHeight >> 1;
      this.hiddenFlag = false;
      this.blinkOn = false;
      this.blinkTime = 0L;
      this.flashOn = false;
      this.flashTime = 0L;
      this.lastChangeTime = 0L;
      this.lastFlashTime = 0L;
      this.pressedShift = false;
      this.dirty = true;
      this.lastActionTime = 0L;
      this.lastCompact = true;
      this.cellSpacing = 4;
      this.marginBottom = 4;
      this.animMax = this.screenWidth;
      this.blinkPhase = 0;
      this.lastCheckTime = 0L;
      this.actionLocked = false;
      this.forceMode = false;
      this.checkFlag = false;
      this.gameOver = false;
      this.isRetreat = false;
      this.lastMoveTime = 0L;
      this.isDragging = false;
      this.scoreBase = 0;
      this.menuEntered = false;
      this.pointerSupported = false;
      this.enabledFlag2 = false;
      this.idleSince = 3L;
      this.sleepFast = 70L;
      this.sleepNormal = 20L;
      this.canInput = false;
      this.running = false;
      this.lastFocus2 = 2;
      this.lastDown = -1;
      this.forceDraw = false;
      this.isSolved = false;
      this.lastSelectedCell = -1;
      this.hintStartTime = 0L;
      this.currentTime2 = 0L;
      this.lastBlockTime = 0L;
      this.menuIndex = 0;
      this.lastTickTime = 0L;
      this.hudAlpha = 6;
      this.currentGroup = 1;
      this.pressTime = 50;
      this.repeatCounter2 = 0;
      this.pendingScroll = 0;
      this.pointerActive = true;
      this.flipped2 = false;
      this.timerArmed = false;
      this.bonus = 0;
      this.blocked = false;
      this.moving = true;
      this.phase = 0;
      this.countLeft = 0;
      this.difficulty = 0;
      this.spinCount = 0;
      this.savedY = 0;
      this.topLimit = -this.cellPad;
      this.midY = this.screenHeight / 2 - this.cursorOffset;
      this.savedX = this.midY;
      this.currentScore = this.topLimit;
      this.bestScore = this.midY;
      this.busy3 = false;
      this.lastTime = 777L;
      this.busy = false;
      this.softKeyCode = 35;
      this.pendingFrame = false;
      this.holdPending = false;
      this.pendingKey = 0;
      this.keyHeld = false;
      this.keyIdle = true;
      this.keyReleasedFlag = false;
      this.quickDrop = false;
      this.readyFlag = false;
      this.canRender = true;
      this.saveKey = saveKeyBase + "m";
      this.groupFlags = new boolean[3];
      this.turnState = 0;
      this.bonusFlag = false;
      this.barHeight = 96;
      this.pendingCell = -1;
      this.lastLevelCount = -10;
      this.hasLevel = false;
      this.imageLoaded = true;
      this.antialiasState = -1;
      this.needsReset = false;
      this.tick = 0;
      this.idleTicks = 0;
      this.column = 2;
      this.selectedPlayer = -1;
      this.mapData = new byte[128];
      this.saveFileName = "mnmn";
      Display2.init();
      Display2.width = this.screenWidth;
      Display2.height = this.screenHeight;
      this.canvasHeight = this.screenHeight;
      this.barHeight = this.screenHeight - this.footerHeight;
      this.gameThread = new Thread(this);
   }

   /**
    * Returns the alpha-blended version when one can be built; the opaque hatched fallback below is
    * only reached if that returns null.
    */
   final Image buildCellImage(int cell) {
      Image alphaImage = this.buildAlphaCellImage(cell);
      if(alphaImage != null) {
         return alphaImage;
      }

      Image image = Image.createImage(this.cellWidth, this.rowHeight);
      Graphics graphics = image.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      this.drawCell(graphics, cell, 0, 0);
      graphics.setColor(8355711);

      // diagonal hatching over the cell
      for(int i = 0; i < this.rowHeight + this.cellWidth; i += 2) {
         graphics.drawLine(i, 0, i - this.rowHeight, this.rowHeight);
      }

      this.imageLoaded = image != null;
      return image;
   }

   /**
    * Renders the cell once on black and once on white so background pixels can be told apart from
    * drawn ones: a pixel that follows the backdrop was never painted by drawCell.
    */
   final Image buildAlphaCellImage(int cell) {
      int width = this.cellWidth;
      int height = this.rowHeight;
      Image onBlack = Image.createImage(width, height);
      Image onWhite = Image.createImage(width, height);
      Graphics blackGraphics = onBlack.getGraphics();
      blackGraphics.setColor(0);
      blackGraphics.fillRect(0, 0, width, height);
      this.drawCell(blackGraphics, cell, 0, 0);
      Graphics whiteGraphics = onWhite.getGraphics();
      whiteGraphics.setColor(16777215);
      whiteGraphics.fillRect(0, 0, width, height);
      this.drawCell(whiteGraphics, cell, 0, 0);
      int[] pixels = new int[width * height];
      onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
      int[] whitePixels = new int[width * height];
      onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
      boolean hasAlpha = false;
      // Alpha 0x9B is 155 of 255, roughly 61% opaque, applied to every kept pixel when the display
      // has more than two alpha levels.
      int alphaMask = 0x9B000000;

      // A failure to query the display is treated like a display without alpha, so the
      // checkerboard path is used instead.
      try {
         if(Display.getDisplay(NET_Lizard.shutdown).numAlphaLevels() > 2) {
            hasAlpha = true;
         }
      } catch (Exception e) {
         ;
      }

      // pixels dark on black and light on white were background: make them transparent
      for(int i = 0; i < pixels.length; ++i) {
         // A pixel counts as background only if it is at most 0x202020 on black and at least
         // 0xDFDFDF on white; the channels are compared as one packed integer, so this tests the
         // red byte first and is only a rough per-channel check.
         if((pixels[i] & 0xffffff) <= 2105376 && (whitePixels[i] & 0xffffff) >= 14671839) {
            // Zero is fully transparent black in ARGB, because createRGBImage below is told to
            // process alpha.
            pixels[i] = 0;
         } else if(hasAlpha) {
            pixels[i] &= 0xffffff;
            pixels[i] |= alphaMask;
         }
      }

      // without alpha support, fake translucency with a checkerboard
      if(!hasAlpha) {
         // The start column alternates 0,1,0,... per row, clearing every other pixel in a diagonal
         // checkerboard, e.g. row 0 clears x=0,2,4 and row 1 clears x=1,3,5.
         int start = 0;

         for(int y = 0; y < height; ++y) {
            for(int x = start; x < width; x += 2) {
               int index = y * width + x;
               // The index is always in range for these loops; the check only guards against a
               // later change to the bounds.
               if(index >= 0 && index < pixels.length) {
                  pixels[index] = 0;
               }
            }

            if(start == 0) {
               start = 1;
            } else {
               start = 0;
            }
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   final boolean checkEngineFlag() {
      // True when exactly one of the engine's server mode and needsReset is set.
      return engine.serverMode ^ this.needsReset;
   }

   /**
    * Reads big-endian unsigned byte pairs into shorts; an odd trailing byte is dropped because the
    * length is halved with a shift. Example: bytes 0x12, 0xF0 give 0x12F0.
    */
   private final short[] decodeShortArray(byte[] bytes) {
      short[] shorts = new short[bytes.length >> 1];

      try {
         int pos = 0;

         for(int i = 0; i < shorts.length; ++i) {
            // Bytes are signed in Java, so negatives are lifted by 256 to recover 0..255.
            int high = bytes[pos];
            if(high < 0) {
               high += 256;
            }

            ++pos;
            int low = bytes[pos];
            if(low < 0) {
               low += 256;
            }

            ++pos;
            shorts[i] = (short)((high << 8) + low);
         }

         return shorts;
      } catch (Exception e) {
         ;
      }

      return shorts;
   }

   /**
    * One frame of the main loop: update state, paint synchronously, then sleep so the frame lasts
    * at least 77 ms or minFrameMs, whichever is larger (about 13 frames a second at 77 ms).
    */
   private final void tickFrame() {
      long frameStart = System.currentTimeMillis();
      this.currentTime = frameStart;
      this.currentTime2 = frameStart;
      // While hidden, nothing is updated or painted; the fixed 33 ms sleep keeps the loop from
      // spinning.
      if(this.hiddenFlag) {
         try {
            Thread.sleep(33L);
         } catch (Exception e) {
            ;
         }

         return;
      }

      this.updateLayout();
      this.tickBlink();
      this.tickFlash();
      this.advanceState();
      if(this.canInput) {
         if(this.hasMoved) {
            this.pickRandomCell();
            this.tickAnimation();
            this.resetCounters();
         } else {
            // Three independent toggles with different periods (133, 333 and 555 ms) so they blink
            // out of step.
            if(this.currentTime2 > this.lastBlinkTime + 133L) {
               this.lastBlinkTime = this.currentTime2;
               this.flipped = !this.flipped;
            }

            if(this.currentTime2 > this.lastChangeTime + 333L) {
               this.lastChangeTime = this.currentTime2;
               this.isRecording = !this.isRecording;
            }

            if(this.currentTime2 > this.lastFlashTime + 555L) {
               this.lastFlashTime = this.currentTime2;
               this.pressedShift = !this.pressedShift;
            }

            this.setSpeedLevel(opponent);
         }

         this.animateBlocks();
      }

      // Once compact is cleared, the first frame records the time and compact is restored 1700 ms
      // later.
      if(!this.compact) {
         if(this.lastCompact != this.compact) {
            this.lastActionTime = frameStart;
            this.lastCompact = this.compact;
         } else if(frameStart > this.lastActionTime + 1700L) {
            this.compact = true;
         }
      }

      this.checkTouchButtons();
      this.repaint();
      // serviceRepaints blocks until paint has run, so the frame time measured below includes
      // drawing.
      this.serviceRepaints();
      this.clampCursor();
      long frameEnd = System.currentTimeMillis();
      this.currentTime2 = frameEnd;
      long elapsed = frameEnd - frameStart;
      this.frameTimeMs = elapsed;
      long frameMs = 77L;
      if(frameMs < this.minFrameMs) {
         frameMs = this.minFrameMs;
      }

      // Frames that already took longer than the target are not slept at all; no time is carried
      // over to later frames.
      if(elapsed < frameMs) {
         try {
            Thread.sleep(frameMs - elapsed);
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Writes each short as two bytes, high first. Negative values are first raised by 32768, which
    * does not give the same pattern decodeShortArray reverses: -1 is stored as 0x7F, 0xFF and read
    * back as 32767.
    */
   private final byte[] encodeShortArray(short[] shorts) {
      byte[] bytes = new byte[shorts.length * 2];

      try {
         int pos = 0;

         for(int i = 0; i < shorts.length; ++i) {
            int value = shorts[i];
            if(value < 0) {
               value += 32768;
            }

            int high = value >> 8;
            int low = value - (high << 8);
            bytes[pos] = (byte)high;
            ++pos;
            bytes[pos] = (byte)low;
            ++pos;
         }

         return bytes;
      } catch (Exception e) {
         ;
      }

      return bytes;
   }

   /**
    * Each short becomes one char by two's-complement conversion, so negative shorts map to chars
    * at or above 0x8000.
    */
   private final String shortsToString(short[] shorts) {
      char[] chars = new char[shorts.length];

      for(int i = 0; i < shorts.length; ++i) {
         chars[i] = (char)shorts[i];
      }

      return new String(chars);
   }

   private final short[] stringToShorts(String text) {
      short[] shorts = new short[text.length()];

      for(int i = 0; i < shorts.length; ++i) {
         shorts[i] = (short)text.charAt(i);
      }

      return shorts;
   }

   /**
    * Copies bytes into dataBuffer at the write position tick and advances tick; returns false
    * without writing anything if they would not fit.
    */
   private final boolean appendToBuffer(byte[] bytes) {
      byte[] target = dataBuffer;
      int length = target.length;

      try {
         // The sum uses tick, so a buffer with tick at 1020 rejects a 5-byte write into the
         // 1024-byte buffer.
         if(this.tick + bytes.length <= length) {
            int pos = this.tick;

            for(int i = 0; i < bytes.length; ++i) {
               target[pos] = bytes[i];
               ++pos;
            }

            this.tick += bytes.length;
            return true;
         }

         return false;
      } catch (Exception e) {
         ;
      }

      return true;
   }

   // inserts the bytes at the front of the buffer, shifting the rest back
   private final boolean appendGrowing(byte[] bytes) {
      byte[] source = dataBuffer;
      int length = source.length;

      try {
         if(this.tick + bytes.length <= length) {
            byte[] shifted = new byte[length];
            System.arraycopy(source, 0, shifted, bytes.length, length - bytes.length);

            for(int i = 0; i < bytes.length; ++i) {
               shifted[i] = bytes[i];
            }

            dataBuffer = shifted;
            this.tick += bytes.length;
            return true;
         }

         return false;
      } catch (Exception e) {
         ;
      }

      return true;
   }

   /**
    * Maps a signed byte to 0..255, e.g. -1 becomes 255.
    */
   static final int toUnsignedByte(byte value) {
      int result = value;
      if(value < 0) {
         result = 256 + value;
      }

      return result;
   }

   /**
    * The names panel is drawn unless selectedPlayer is 5 or 6 while the engine exists and its
    * worker is idle; drawing it also turns on the status icon.
    */
   void drawInfoPanel(Graphics graphics, Layout font) {
      boolean showIcon = engine.connected;
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.names != null && this.names.length > 0 && (this.selectedPlayer != 5 && this.selectedPlayer != 6 || engine == null || engine.workerActive)) {
         showIcon = true;
         int lineHeight = font.getLineHeight();
         int panelHeight = this.names.length * lineHeight + 2;
         int textX = 2;
         int textY = 2;

         try {
            // imageSizes may be absent or too short; the lookups are wrapped so the text then
            // starts at 2,2.
            textX += this.imageSizes[2][64];
            textY += this.imageSizes[3][53];
         } catch (Exception e) {
            ;
         }

         this.drawPattern(graphics, 0, 0, this.screenWidth, panelHeight + textY, 0, 128);

         for(int i = 0; i < this.names.length; ++i) {
            if(this.names[i] != null) {
               font.drawString(graphics, this.names[i], textX, textY, 20);
            }

            textY += font.getLineHeight();
         }
      }

      if(this.buttonIcons != null && this.buttonIcons[0] != null && this.buttonIcons[1] != null && showIcon) {
         int iconIndex = 0;
         if(engine != null) {
            if(engine.connected) {
               iconIndex = 1;
            } else if((this.selectedPlayer == 1 || this.selectedPlayer == 0) && engine.workerActive) {
               // The icon alternates between frames 0 and 1 once every four calls, giving a slow
               // blink while the worker runs.
               ++this.row;
               if(this.row > 3) {
                  this.row = 0;
                  ++this.offsetY2;
                  if(this.offsetY2 > 1) {
                     this.offsetY2 = 0;
                  }
               }

               iconIndex = this.offsetY2;
            }
         }

         int iconX = this.screenWidth - this.buttonIcons[iconIndex].getWidth();
         // slide the icon back and forth
         if(iconIndex == 0 && this.selectedPlayer == 5) {
            this.cursorY += this.column;
            if(this.cursorY >= this.buttonIcons[iconIndex].getWidth()) {
               this.column = -Math.abs(this.column);
               this.cursorY += this.column;
            }

            if(this.cursorY < 0) {
               this.column = Math.abs(this.column);
               this.cursorY += this.column;
            }

            iconX += this.cursorY;
         }

         // Skips drawing once the icon has slid fully past the right edge.
         if(iconX < this.screenWidth) {
            graphics.drawImage(this.buttonIcons[iconIndex], iconX, 0, 20);
         }
      }
   }

   // zeroes up to 8 bytes after the write position
   private final void clearTail() {
      byte[] target = dataBuffer;
      int length = target.length;
      if(this.tick < length) {
         int pos = this.tick - 1;
         int count = -1;

         while(++pos < length && ++count < 8) {
            target[pos] = 0;
         }
      }
   }

   /**
    * Only acts in fastMode. A connected client waits up to 777 ms, polling every 7 ms, and replies
    * 125 each time the engine reports a response.
    */
   void finishSession() {
      if(!fastMode) {
         return;
      }

      boolean acknowledged = false;
      if(engine != null && engine.connected && !engine.serverMode) {
         long waitStart = System.currentTimeMillis();

         do {
            if(!engine.connected) {
               break;
            }

            if(engine.responded && engine.connected) {
               engine.sendBuffer[0] = 125;
               engine.responded = false;
               acknowledged = true;
            }

            try {
               Thread.sleep(7L);
            } catch (Exception e) {
               ;
            }
         } while(System.currentTimeMillis() - waitStart <= 777L);
      }

      // Both first buffer bytes are zeroed before the engine is cancelled, whether or not an
      // acknowledgement arrived.
      if(engine != null) {
         engine.receiveBuffer[0] = 0;
         engine.sendBuffer[0] = 0;
      }

      this.releaseSession();
      if(acknowledged) {
         this.setHintIndex(-1);
      }
   }

   /**
    * Requires a non-null engine; the hint index is set before cancel because cancel may change
    * connected.
    */
   void releaseSession() {
      if(engine.connected) {
         this.setHintIndex(3);
      }

      engine.cancel();
      StringHistory.ready = false;
      engine.deviceNames = null;
      engine.connectionUrls = null;
   }

   private final void emptyHook() {
   }

   final void clearImageCache() {
      if(this.cachedImages != null) {
         // Only the first 8 cached images are released; further entries stay cached.
         for(int i = 0; i < 8 && i < this.cachedImages.length; ++i) {
            this.cachedImages[i] = null;
         }
      }
   }

   /**
    * Restores the starting positions computed in the constructor and counts one more round in
    * difficulty.
    */
   private final void resetPositions() {
      this.currentScore = this.topLimit;
      this.savedY = this.currentScore;
      this.bestScore = this.midY;
      this.savedX = this.midY;
      this.countLeft = 0;
      ++this.difficulty;
   }
}
