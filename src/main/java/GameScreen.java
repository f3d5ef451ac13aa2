/*
 * Runs a card game of attack and defence with a 36-card deck on a canvas, in a thread of its own.
 * run opens the menu, then loops tickFrame, processKey and processLinkData until running is
 * cleared. Each card is a column of pieces holding its suit, rank, place, destination place, drawn
 * and target positions, previous place and a flag, and counts holds how many cards each place has.
 * A move sets a card's destination and target, animateMoves slides the card there, and finishRound
 * acts only once every card has arrived. Key and touch events only record state (pendingKey, the
 * pointer fields) that the game thread and the paint methods read. In a two-phone game, 4-byte
 * command records queue in sendQueue, and processLinkData copies them into the link's send buffer
 * while it applies the other phone's records from the receive buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
   /**
    * Shared two-phone link: its serverMode, connected, responded and workerActive flags and its
    * send and receive buffers drive every link method here, and methods reached in a link game
    * read it without a null check.
    */
   static BluetoothLink link;
   int screenHeight;
   /**
    * The other phone's screen size, read back by decodeState from a byte holding a quarter of it
    * (176 is stored as 44); remapCells uses it to rescale table positions.
    */
   int remoteScreenHeight;
   /**
    * Key code that toggles the in-game menu: keyPressed maps the -7 soft key to it, and handleKey
    * compares pendingKey against it.
    */
   int softKeyCode;
   int screenWidth;
   int remoteScreenWidth;
   /**
    * Set by a press or drag. A release clears it only if a frame was painted since the press
    * (paintedSincePress); otherwise resetPaintFlags clears it after the next paint, so every press
    * is seen by at least one paint.
    */
   static boolean pointerDown;
   /**
    * Side that leads the current round; while showLeaderArrow is set, an arrow is drawn beside
    * that side's cards.
    */
   static int roundLeader;
   /**
    * Write position in sendQueue: the bytes below it are records still waiting to be copied into
    * the link's send buffer.
    */
   int queuedBytes;
   /**
    * Tip texts for the opening screen; tipShown marks the tips already used, so initGame picks an
    * unused one for each game.
    */
   String[] tips;
   boolean[] tipShown;
   /**
    * Text table indexed by group and entry: group 2 holds the menu labels, 5 the confirm line, 6
    * the theme names, 11 the two menu footer labels, and 60 upward the link status texts.
    */
   static String[][] texts;
   boolean ready;
   Image logoImage;
   /**
    * When only computers are playing, isAnimating keeps reporting motion until lastTime ms (777,
    * or 170 near the end) after the last frame in which a card moved, which paces the computers'
    * moves.
    */
   long startTime;
   long lastTime;
   static boolean pausedState;
   byte turnState;
   /**
    * Wrapped link status text: drawInfoPanel shows it in a band at the top, and null hides the
    * band.
    */
   String[] statusLines;
   /**
    * The two link icons: index 1 shows a connection, and indexes 0 and 1 alternate while searching
    * or hosting.
    */
   Image[] linkIcons;
   /**
    * iconTicks counts panel draws between icon frame flips; iconSlide and iconSlideStep move the
    * idle icon back and forth while linkStatus is 5.
    */
   int iconTicks;
   int iconSlideStep;
   int iconFrame;
   int iconSlide;
   /**
    * Both stored names in 128 bytes: each half starts with a 2-byte length followed by the name at
    * 2 bytes per character (storeNames, loadNames).
    */
   byte[] namesRecord;
   /**
    * Save block of a link game, saveBufferSize bytes long; it is sent to the other phone in
    * 32-byte chunks by sendSaveData and stored under linkRecordStoreName.
    */
   static byte[] saveBuffer;
   /**
    * Save data arriving from the other phone: command 23 with argument 0 allocates it, command 22
    * fills it, and command 23 with argument 1 decodes it and drops it.
    */
   byte[] incomingSave;
   /**
    * Picks a 4-neighbour outline around the menu labels in drawMenu instead of the 8-neighbour
    * one.
    */
   boolean cursorSide;
   /**
    * Together with drawnFlag, makes drawMenu darken the whole screen behind the menu box.
    */
   boolean selected;
   /**
    * When set, drawHud first fills the screen with backRed, backGreen and backBlue; initGame sets
    * it only when showBar is off.
    */
   boolean fullRedraw;
   /**
    * Enables the outline drawn around the menu labels (together with drawnFlag).
    */
   boolean touched;
   /**
    * Sprite table filled by loadSpriteTable, indexed [field][sprite]: fields 0 and 1 are the
    * source x and y, 2 and 3 the width and height, 4 and 5 a draw offset, and 6 the index into
    * spriteImages (see drawFrame).
    */
   byte[][] spriteTable;
   /**
    * The loop in run goes on while this is true; activate sets it and the quit item of the in-game
    * menu clears it.
    */
   boolean running;
   /**
    * Rows of the in-game menu, 11 of them (indexes 0 to 10), matching the cases of handleMenuKey.
    */
   int menuItemCount;
   /**
    * Outgoing records of a link game, 1024 bytes: sendPacket fills it and processLinkData drains
    * it, and a zero command byte marks the end of the records.
    */
   static byte[] sendQueue;
   int selectedMenuItem;
   boolean menuOpen;
   /**
    * Set by drawHud on every board draw and cleared by drawMenu, so the menu's backdrop darkening
    * and outline are applied once over a fresh board.
    */
   boolean drawnFlag;
   /**
    * Items 6 to 10 of the in-game menu need a second activation: after the first, this is set and
    * drawMenu shows only the confirm line until the menu key cancels it.
    */
   boolean confirmPending;
   /**
    * Bytes of the receive buffer that processLinkData parses; it starts at packetSize, and
    * runLinkHandshake lowers it to the length of the other phone's 127-filled packet.
    */
   static int receiveLimit;
   /**
    * Bytes of the send buffer that processLinkData fills; the other phone sets it with command 20,
    * and sendPacket limits a data record to sendLimit minus its 4-byte header.
    */
   static int sendLimit;
   /**
    * Sprite table laid out like spriteTable but for pieceImages, read from a separate resource as
    * shorts; drawSprite uses it for the score icons of a link game.
    */
   short[][] pieceSpriteTable;
   /**
    * Index into pieces of the hand card under the cursor, set while the hand is drawn; processMove
    * plays this card for the player.
    */
   int selectedIndex;
   /**
    * scrollHandLeft and scrollHandRight are set while drawing when the focused card lies off
    * screen on that side; clampCursor then moves handScroll one step towards it.
    */
   boolean scrollHandLeft;
   boolean cursorMoved;
   boolean scrollHandRight;
   /**
    * True for the frame after clampCursor changed handScroll, so drawTable also draws the cards
    * sliding in at the edges.
    */
   boolean handScrolling;
   /**
    * Menu box width in pixels, measured once from the widest label and later widened for the
    * footer; menuLabelsWidth keeps the first measurement.
    */
   int menuWidth;
   int menuLabelsWidth;
   /**
    * When set, loadBackground copies the background into a screen-wide image no taller than the
    * screen, centred horizontally.
    */
   static boolean cropBackground;
   int scrollX;
   /**
    * Level that initGame uses instead of AppResources.currentLevel when MenuScreen.useAltLevel is
    * set.
    */
   int altLevel;
   /**
    * In initGame this value (less 16 when it is 16 or more) is the type term of the skill formula,
    * adding 20 per unit to colorMode.
    */
   static byte volumeMin;
   static byte volumeMax;
   /**
    * Menu item 4: whether the computer's remarks are shown; initGame forces it off when the remark
    * table has at most one entry.
    */
   static boolean remarksOn;
   boolean dirty;
   int dragStartX;
   /**
    * Non-null once drawResult has built the result table's names and wins; initGame clears it for
    * the next result.
    */
   Image resultMarker;
   int tickCount;
   int tickLimit;
   int idleCounter;
   boolean inCaption;
   /**
    * resultShown starts the wipe of the result screen, resultTableShown follows once the wipe is
    * complete, and gameFinished marks a game that ended in finishRound.
    */
   boolean resultShown;
   boolean resultTableShown;
   boolean gameFinished;
   /**
    * Names and win counts of the result table, built on its first frame: two rows in a link game,
    * two or three otherwise.
    */
   String[] resultNames;
   String[] resultWins;
   /**
    * Set by paintOnce on its first call after initGame; later calls return at once.
    */
   boolean listDirty;
   /**
    * Width of each 8-px stripe of the result wipe; it grows by 1 on each frame with ready set, and
    * once above 8 the table replaces the wipe.
    */
   int wipeWidth;
   int resultTableY;
   /**
    * While actionLocked is set, switchTurn, discardTable and takeTableCards also set forceMode.
    */
   boolean actionLocked;
   boolean forceMode;
   /**
    * Side numbers: 1 is the player, firstComputer (2) and secondComputer (3) are the opponents,
    * and playerCount is 2, or 3 in a three-side (extended) game.
    */
   static int secondComputer;
   /**
    * defender and attacker are the two sides of the current exchange, set by assignRoles and
    * swapped by swapActivePlayer; turn is normally one of them.
    */
   static int defender;
   static int playerCount;
   static int firstComputer;
   long lastCheckTime;
   /**
    * Flash rectangle that drawFlash fills; flashAlpha drops by 80 on each draw until it is 0 or
    * less.
    */
   int flashAlpha;
   int fadeColor;
   int flashColor;
   int flashHeight;
   int flashWidth;
   int flashX;
   int flashY;
   /**
    * When set, or when loadFailed is set, handlePointer treats presses at the bottom-left and
    * bottom-right of the screen as the select and menu keys while the menu or the result is up.
    */
   boolean isAnimating;
   /**
    * Counts blink half-periods, from 0 upward, while it is not negative.
    */
   int blinkPhase;
   int backBlue;
   int backGreen;
   int backRed;
   static int gamesPlayed;
   /**
    * When set, drawResult paints no wipe stripes and leaves repaintFlag as it is on the table's
    * first frame.
    */
   boolean gameOver;
   /**
    * Height of the area the menu is centred in, from topOffset down.
    */
   int canvasHeight;
   /**
    * Graphics of buffer, used when paint double-buffers the frame (doubleBufferMode 1).
    */
   Graphics offscreen;
   /**
    * Percent chance that a computer joins the player's attack when offered; initGame sets it to
    * 87*(maxLevel-level)/maxLevel, at least 7.
    */
   int throwInChance;
   /**
    * Play advances in tickFrame and moves are read in handleKey only while this is set; initGame
    * sets it last, and the menu and a finished game clear it.
    */
   boolean canInput;
   /**
    * Set by the first press of the star key: the next key is swallowed, and drawHud stops after
    * the background while it is set.
    */
   boolean starPressed;
   /**
    * In a link game, processMove, dealNextCard, endAttack and takeTable do nothing until the other
    * phone's command 59 sets this, so neither phone plays before the other has finished initGame.
    */
   boolean forceDraw;
   static boolean pointerEvents;
   static boolean keyRepeat;
   static boolean touchScreen;
   /**
    * The table image drawn under the HUD; set it to null to make loadBackground load it again.
    */
   Image backgroundImage;
   /**
    * Rounds played this game, counted by resetPositions; in round 0 at most 5 attack cards may be
    * laid (mayAttackMore).
    */
   int roundNumber;
   /**
    * Height above the footer: screenHeight minus footerHeight at first, lowered to the
    * background's height and raised so that a card plus 4 px fits below it.
    */
   int barHeight;
   /**
    * Translucent image of the trump card and the place it was cached at, so drawTable can keep
    * showing the trump after it leaves the deck.
    */
   Image headerImage;
   int headerImageX;
   int headerImageY;
   Image arrowImage;
   Image cursorImage;
   /**
    * True when the header image loaded; drawResult passes its inverse to MenuScreen.drawTitle.
    */
   boolean cursorVisible;
   /**
    * Menu item 3: skips the frame sprites and uses a plain translucent footer instead of the
    * pattern.
    */
   static boolean decorationsOff;
   /**
    * XORed with the link's serverMode in isDealer; runLinkHandshake sets it on both phones when
    * the packet is shorter than packetSize, which moves dealing to the client.
    */
   boolean needsReset;
   /**
    * Images for pieceSpriteTable, loaded by loadImages.
    */
   Image[] pieceImages;
   boolean pendingRedraw;
   /**
    * Cards laid by the attacker this round; the table holds attackCards*2 cards once every attack
    * card is beaten (tableLimitReached).
    */
   int attackCards;
   /**
    * holdPending and pendingFrame record, for each key press, whether it was select, star, the
    * menu key or any key while the menu is open (hold), or some other key (frame).
    */
   boolean holdPending;
   boolean pendingFrame;
   /**
    * Rows of the touch hand layout (drawBoard): 1, up to 2 on screens 320 px high and up to 3 on
    * screens 400 px high.
    */
   static int handRows;
   /**
    * Cursor position among the player's cards, 0 to counts[1]-1 in pieces order; clampCursor keeps
    * it in range.
    */
   int focusIndex;
   /**
    * Cards in the deck (36); lastCard is the last index, where the trump card is kept.
    */
   int cardCount;
   int lastCard;
   /**
    * Rows of pieces and entries of counts (10). The places used are 0 for the beaten pile, 1 to 3
    * for the sides, 4 for the deck and tablePlace (7) for the table and for cards in flight.
    */
   int columnCount;
   /**
    * Key waiting for handleKey, already mapped to the digit codes; 0 means none.
    */
   int pendingKey;
   int bottomMargin;
   /**
    * Index of the trump card, -1 before one is turned up; swapCards keeps it pointing at the same
    * card.
    */
   int trumpCard;
   boolean trumpShown;
   /**
    * True when no key waits; run calls processKey only while it is false.
    */
   boolean keyIdle;
   /**
    * Set when the key was released, or injected by setKey, before handleKey ran, so processKey
    * drops it after one handling.
    */
   boolean keyReleasedFlag;
   boolean keyHeld;
   /**
    * Set while the hand is drawn when some cards lie off screen on that side; drawArrows marks
    * that side, and processSwipe only scrolls towards hidden cards.
    */
   boolean cardsHiddenLeft;
   int handY;
   boolean cardsHiddenRight;
   /**
    * Hand scroll in fixed point with handScrollShift fractional bits: a change of 1 moves the
    * keypad hand by half a card pitch.
    */
   int handScroll;
   int handScrollShift;
   /**
    * Toggled every 333 ms outside dealing; encodeState and decodeState save and restore it.
    */
   boolean slowBlink;
   /**
    * Toggled every 555 ms, so the cursor card is drawn 2 px up or down and bobs; a key move forces
    * it up.
    */
   boolean cursorCardUp;
   /**
    * Cards at each place code, indexed by the values of pieces row 2; cards in flight count under
    * tablePlace.
    */
   int[] counts;
   /**
    * Number of images loadSpriteImages loads, indexed by field 6 of spriteTable.
    */
   int spriteImageCount;
   int repeatLimit;
   /**
    * Sprites in spriteTable, set from the resource size.
    */
   int spriteCount;
   int scoreBase;
   /**
    * Cards the player laid while the attack stayed with them (blocked); each beating move of the
    * defender counts it down and the turn passes at 0.
    */
   int bonus;
   /**
    * Sound index from which playSound treats a request as a music track; lower indexes are effects
    * played only in a game.
    */
   static int menuTrack;
   /**
    * Cached number of table themes; negative until themeCount has scanned the resources.
    */
   int knownThemeCount;
   static byte currentSlot;
   int idleTicks;
   /**
    * Status shown by showLinkStatus: -1 for none, otherwise the text group less 60. Codes 0 and 1
    * animate the icon, and 5 slides it and, with an idle worker, hides the band.
    */
   int linkStatus;
   static int saveBufferSize;
   static int highScore;
   static int maxLevel;
   int lastDown;
   /**
    * Lines of the opening screen; while non-null, paintScreen draws only the opening and initGame
    * waits for a key.
    */
   String[] openingLines;
   /**
    * Games won in link games by the other phone's player and by this one (ownLinkWins), stored in
    * bytes 17 and 18 of the save header.
    */
   static byte otherLinkWins;
   boolean isRetreat;
   /**
    * Record name under which namesRecord is stored.
    */
   String namesRecordName;
   boolean wasPressed;
   boolean confirmVisible;
   /**
    * Card data indexed [field][card]: 0 suit, 1 rank (0 to 8), 2 place, 3 destination place, 4 and
    * 5 drawn position, 6 and 7 target position, 8 previous place (tablePlace once the card is
    * beaten), and 9 a flag that is 1 when the card was dealt to the player and tablePlace once it
    * was played.
    */
   int[][] pieces;
   /**
    * When non-zero, sendPlayerName acts as it does for a resumed game.
    */
   static int recordCount;
   /**
    * While set, keys, painting and key state go to mainMenu instead of the game.
    */
   static boolean inMainMenu;
   MenuScreen mainMenu;
   /**
    * Set by hideNotify outside a link game; tickFrame then only sleeps, and a key press or
    * showNotify clears it.
    */
   boolean screenHidden;
   /**
    * Touch hand scroll state of drawBoard: boardScroll is the pixel offset, boardDragX the last
    * pointer x, and boardScrollStep the direction of the last move, used to ease to a whole card.
    */
   int boardScrollStep;
   int boardDragX;
   int boardScroll;
   /**
    * Toggled every 133 ms in play; it bounces the leader arrows and pulses the menu highlight.
    */
   boolean fastBlink;
   /**
    * When set, a link game continues the saved game in saveBuffer: restoreState decodes it, and
    * runLinkHandshake sends it to the other phone.
    */
   boolean resumeLinkGame;
   static boolean linkGame;
   private Random random;
   static byte storedVersion;
   static String playerName;
   /**
    * Opening scroll position, advanced by animMax/8 per frame by updateLayout; the opening text is
    * at rest in the centre when it equals animMax.
    */
   int captionWidth;
   int animMax;
   int blinkCount;
   /**
    * Table theme (menu item 5): 0 is the level's own background and higher values pick a theme
    * image; it is at least 1 when lightsEnabled is set.
    */
   static int tableTheme;
   int menuIndex;
   int menuOffset;
   static String recordStoreName;
   /**
    * Record store for the link save block: recordStoreName with one letter added.
    */
   String linkRecordStoreName;
   int marginBottom;
   static boolean vibraEnabled;
   boolean drawEnabled;
   boolean throwInOver;
   static boolean lightsEnabled = true;
   /**
    * Menu items hidden always (hiddenMenuItems) and those hidden in a link game only
    * (hiddenInLinkGame), by item index.
    */
   static boolean[] hiddenMenuItems;
   static boolean[] hiddenInLinkGame;
   int cellSpacing;
   Image[] spriteImages;
   static boolean paintedSincePress;
   /**
    * Level whose images are loaded; a different level in initGame reloads the hint images and
    * drops the background.
    */
   int loadedLevel;
   int lastSelectedCell;
   /**
    * Times of the last toggles of slowBlink (lastChangeTime), fastBlink (lastBlinkTime) and
    * cursorCardUp (lastFlashTime).
    */
   long lastChangeTime;
   long lastBlinkTime;
   long lastFlashTime;
   /**
    * Swipe tracking of processSwipe: the start point of the press, and swipeAnchorX, the x from
    * which the next hand scroll step is measured.
    */
   int swipeStartX;
   int swipeAnchorX;
   int swipeStartY;
   static String opponentName;
   /**
    * Lower bound for the frame time, set by the other phone's command 6; tickFrame pads a frame to
    * the larger of 77 ms and this.
    */
   long minFrameMs;
   boolean imageLoaded;
   /**
    * Attacker saved while the player may add cards to a table the computer is taking;
    * restoreAttacker puts it back.
    */
   int attackerToRestore;
   static int attacker;
   /**
    * Skill bias in percent: chooseCard rigs a deal with probability |colorMode|, towards high
    * cards for the computers when positive. processMove resets it from baseSkill on each call.
    */
   int colorMode;
   int baseSkill;
   long frameTimeMs;
   long idleSince;
   long sleepFast;
   long sleepNormal;
   /**
    * Allows one throw-in offer per round in trySwitchTurn; finishRound opens it again.
    */
   boolean throwInOfferOpen;
   /**
    * Makes the next paint show the wait message texts[1][8]; requestRedraw sets it.
    */
   boolean messagePending;
   static boolean pointerTracking;
   boolean hintPending;
   static int recordsScanEnd;
   static boolean loadFailed;
   static boolean pressStarted;
   static boolean pointerLifted;
   boolean hintShown;
   static int bestTime;
   static int lastResult;
   /**
    * True while the side to move lays attack cards, false while it beats them; switchTurn flips it
    * together with turn.
    */
   boolean attacking;
   /**
    * Percent chance per move that trySwitchTurn considers letting a computer join the player's
    * attack; computerAttack also uses it as the floor of its keep chance.
    */
   static int joinChance;
   static boolean soundPlaying = false;
   static boolean musicPlaying;
   /**
    * Games won per side (index side-1), counted by finishRound and stored in save header bytes 6,
    * 7 and 3.
    */
   static byte[] gamesWon;
   static byte controlScheme;
   static byte difficultyLevel;
   /**
    * Gap below the hand: 3 px, or 5 px on screens 240 px wide or more.
    */
   int rowPadding;
   /**
    * Set by refillHands and cleared by animateMoves once nothing moves; the leader arrows are
    * hidden meanwhile.
    */
   boolean refilling;
   /**
    * Side to move, 1 to playerCount; 0 before the first attacker is chosen.
    */
   int turn;
   /**
    * Value of turn at the last paint.
    */
   int paintedTurn;
   /**
    * Enables drawHintArrow; quitting to the menu and starting a new game clear it.
    */
   boolean readyFlag;
   /**
    * Default record packet length in bytes (48).
    */
   static int packetSize;
   /**
    * Set by showNotify while the menu is open; after a finished game with checkFlag it makes
    * select start a new game instead of opening the main menu.
    */
   boolean quickDrop;
   /**
    * Makes paintScreen draw the HUD and the board; processLinkData also takes it, with canInput,
    * as the sign of a game in progress.
    */
   boolean repaintFlag;
   /**
    * In a link game, true while the other phone sends its save (from command 23 with argument 0 to
    * command 23 with argument 1); processQueue waits on it.
    */
   boolean layoutDirty;
   /**
    * Set during runLinkHandshake; paintScreen then draws the link screen.
    */
   boolean linkScreenShown;
   boolean redrawAll;
   /**
    * Marks a release that came before any paint: resetPaintFlags clears pointerDown at the next
    * paint.
    */
   static boolean releasePending;
   int offsetX;
   int offsetY;
   int startLevel;
   /**
    * Side the turn returns to after a computer was let into the player's attack or the player was
    * let into a computer's attack; 0 for none.
    */
   int returnTurn;
   /**
    * Cleared once the game was saved (saveState, stopTimer); openMenu saves through cleanup only
    * while it is set.
    */
   boolean canRender;
   Image buffer;
   /**
    * -1 until paint decides; 1 draws into buffer first, 0 draws straight to the screen.
    */
   int doubleBufferMode;
   boolean bufferReady;
   /**
    * Payload that a command-1 record copies its bytes from: a name encoded by encodeShortArray.
    */
   byte[] recordData;
   /**
    * While set, the opponents' cards are drawn as narrow stacks; moving a card clears it, and
    * tickFrame sets it again 1700 ms after the last card action.
    */
   boolean compact;
   boolean lastCompact;
   /**
    * Offset added to tableTheme when drawMenu looks up a theme name in texts[6].
    */
   static int recordId;
   /**
    * Correction added to every pointer y, adjusted by handlePointer so pointerY stays on the
    * screen.
    */
   static int pointerYOffset;
   static boolean storeOpened;
   /**
    * Icon sheet of 15-px cells; paintScreen draws the cell in column targetY-1 and row
    * hintOffset-1 above the footer.
    */
   Image shadowImage;
   /**
    * One byte per remark: when that remark is shown, its high nibble becomes targetY and its low
    * nibble hintOffset.
    */
   static byte[] defaultData;
   long lastActionTime;
   static boolean autoSave;
   /**
    * Card size in pixels, taken from sprite 0 of spriteTable in initGame; the remote values come
    * from the other phone's save header for remapCells.
    */
   int cardHeight;
   int halfCardHeight;
   int remoteCardHeight;
   int cardWidth;
   int halfCardWidth;
   int remoteCardWidth;
   /**
    * Order of the score icons in a link game: the server uses columnOrder, the client
    * altColumnOrder.
    */
   int[] columnOrder;
   int[] altColumnOrder;
   /**
    * Dealing rounds left (6 at the start); dealTo is the side the next dealt card goes to.
    */
   int dealRounds;
   /**
    * Offset in the app data where the name and score records begin; the two bytes before it hold
    * recordsEnd.
    */
   static int recordsStart;
   int firstShownMenuItem;
   int dealTo;
   /**
    * When set, paint and paintScreen draw nothing.
    */
   static boolean demoMode;
   /**
    * True from initGame until dealNextCard has dealt the last round; tickFrame deals instead of
    * playing while it is set.
    */
   boolean dealing;
   boolean handshakeDone;
   /**
    * Start of play, so drawHintArrow shows its first image for the first 2.5 s.
    */
   long hintStartTime;
   static boolean sortByRankToo;
   /**
    * Makes the next paint clear the screen once.
    */
   boolean painted;
   long lastDealTime;
   boolean scrolling;
   boolean scrollUp;
   /**
    * Place code of the table, and also the place of every card in flight: moveCard sets it until
    * animateMoves lands the card.
    */
   static int tablePlace;
   Image[] hintImages;
   /**
    * Offset read from the two bytes before recordsStart; writeRecord writes its record there.
    */
   static int recordsEnd;
   /**
    * Notice or remark image drawn centred over the board; the next key or a tap on it dismisses
    * it.
    */
   Image popupImage;
   Thread gameThread;
   long currentTime;
   long frameClock;
   /**
    * Times of the last press and release; isTapIn accepts only presses held 400 ms or less.
    */
   static long pressedAt;
   static long releasedAt;
   /**
    * Remark parameters, 3 fields for each of 7 kinds: the first remark index, the number of
    * remarks and the percent chance of showing one.
    */
   int[][] remarkTable;
   /**
    * Time the result table appeared.
    */
   long startMillis;
   long lastBlockTime;
   /**
    * Set by the first pointer press; the keypad hand then keeps a card-wide margin at both ends
    * and a wider minimum step.
    */
   static boolean touchLayout;
   /**
    * Set by a pointer press and cleared by a key press; while it is set the hand is laid out by
    * drawBoard for touch.
    */
   boolean pointerSupported;
   boolean menuEntered;
   /**
    * -1 until isFlyDevice checks the platform name, then 0 or 1.
    */
   int flyDeviceState;
   /**
    * Set by a press and cleared by flushVibration; while it is set, moves made by tapping vibrate
    * and drawHintArrow shows.
    */
   static boolean pointerUsed;
   /**
    * -1 until supportsAlpha has tested blending, then 0 or 1.
    */
   int alphaState;
   /**
    * Three-side game: playerCount is 3, and its save area starts 1024 bytes into the block.
    */
   static boolean extended;
   static boolean extendedCache;
   /**
    * Remark texts loaded in initGame; remarkShown marks the remarks already shown so showRemark
    * picks others first.
    */
   static String[][] remarks;
   static boolean[] remarkShown;
   boolean hasLevel;
   long lastMoveTime;
   /**
    * Vibration requests that flushVibration handles: a tap gives 77 ms, showTime 130 ms, and the
    * others 36 ms.
    */
   boolean vibrateOnTap;
   boolean levelFailed;
   boolean showScore;
   boolean showTime;
   static boolean firstLaunch = true;
   /**
    * Height of the footer under the board, recomputed by drawHud each frame.
    */
   int footerHeight = 32;
   int statusBarHeight;
   /**
    * Shows the arrow at the round leader's cards; dealing and refilling hide it.
    */
   boolean showLeaderArrow;
   boolean blinkOn;
   boolean flashOn;
   /**
    * When set, putOnTable places a defending card one card width left of the last card instead of
    * half a card above or below it.
    */
   boolean beatBeside;
   /**
    * Set when the mover must move again before the turn passes; it also stops the player's up key
    * from ending the attack.
    */
   boolean blocked;
   /**
    * Set when the defender takes the table while others may still add cards; the add or take
    * notice shows depending on whose turn it is.
    */
   boolean defenderTakes;
   boolean checkFlag;
   static byte ownLinkWins;
   /**
    * Sides that had no cards left when the last game ended (index side-1), kept in bits 1 to 3 of
    * save byte 8; chooseFirstAttacker uses them for the next game.
    */
   boolean[] playersOut;
   long blinkTime;
   long flashTime;
   /**
    * Right edge of the visible hand area, used to clip cards sliding in; set to -16 when a popup
    * is dismissed.
    */
   int scrollTarget;
   int scrollSpeed;
   /**
    * Last pointer position (pointerX, pointerY) and press position (pressX, pressY), static
    * because the event methods write them for the game thread and the paint methods to read.
    */
   static int pointerX;
   static int pressX;
   int targetX;
   /**
    * Left edge of the visible hand area: the smallest x at which a hand card has been drawn.
    */
   int leftEdge;
   /**
    * tableX and tableY are where the next table card goes; attackRowX and attackRowY hold the
    * current row of attack cards, and tableStartX and tableMidY the start values of a round.
    */
   int tableX;
   int attackRowX;
   int tableStartX;
   int targetY;
   int moveDX;
   int topOffset;
   /**
    * Bottom limit of the table area: drawHud and drawTable set it to the line above the hand, and
    * putOnTable keeps table rows above it.
    */
   int moveDY;
   static int pointerY;
   static int pressY;
   /**
    * Lowest y of the opponents' cards; putOnTable keeps table rows below it.
    */
   int tableTop;
   int animY;
   int tableY;
   int tableMidY;
   int attackRowY;
   /**
    * Y centre of the hint arrow, midway between the score text and the deck label.
    */
   int hintCenterY;
   int hintOffset;
   /**
    * Draws the background image and the footer; when off, initGame loads no background and the
    * screen is filled with a colour.
    */
   boolean showBar;
   /**
    * Keeps the trump card's slot at the deck reserved in drawTable.
    */
   boolean drawHeader;

   // a round has ended; the next one starts once every card has arrived (endRound, finishRound)
   boolean roundOver;
   static byte sessionId;
   static {
      // Defaults of the statics. Order matters where one feeds another: playerCount copies
      // firstComputer, saveBuffer is sized from saveBufferSize, recordsEnd and recordsScanEnd copy
      // recordsStart, and both link limits copy packetSize.
      decorationsOff = false;
      musicPlaying = false;
      remarksOn = true;
      pausedState = false;
      storeOpened = false;
      gamesPlayed = 0;
      demoMode = false;
      volumeMin = 0;
      volumeMax = 127;
      currentSlot = 0;
      gamesWon = new byte[3];
      tableTheme = 0;
      recordId = 0;
      linkGame = false;
      autoSave = true;
      pointerTracking = false;
      joinChance = 77;
      firstComputer = 2;
      secondComputer = 3;
      playerCount = firstComputer;
      defender = 2;
      attacker = 1;
      tablePlace = 7;
      vibraEnabled = true;
      saveBufferSize = 3072;
      recordStoreName = "Dr3b";
      menuTrack = 3;
      difficultyLevel = 0;
      controlScheme = 0;
      maxLevel = 9;
      pointerEvents = false;
      keyRepeat = false;
      touchScreen = false;
      inMainMenu = false;
      roundLeader = 1;
      handRows = 1;
      // In a link game items 4, 6, 7 and 8 are hidden as well; items 6 and 7 are hidden in every
      // game.
      hiddenInLinkGame = new boolean[]{false, false, false, false, true, false, true, true, true};
      hiddenMenuItems = new boolean[]{false, false, false, false, false, false, true, true};
      sortByRankToo = true;
      highScore = 0;
      extended = false;
      touchLayout = false;
      pointerDown = false;
      paintedSincePress = false;
      releasePending = false;
      pointerUsed = false;
      pressStarted = false;
      pointerLifted = false;
      loadFailed = false;
      extendedCache = extended;
      saveBuffer = new byte[saveBufferSize];
      recordsStart = 2050;
      recordsEnd = recordsStart;
      recordsScanEnd = recordsEnd;
      cropBackground = true;
      packetSize = 48;
      sendLimit = packetSize;
      receiveLimit = packetSize;
      sendQueue = new byte[1024];
      playerName = null;
      opponentName = null;
   }

   /**
    * Sets every default, measures the screen and derives the table positions from a placeholder 20
    * by 28 card, which initGame replaces from the sprite table; the game thread is created here
    * but started only by activate.
    */
   public GameScreen() {
      this.compact = true;
      this.bufferReady = false;
      this.resultShown = false;
      this.resultTableShown = false;
      this.gameFinished = false;
      this.confirmVisible = false;
      this.dealing = true;
      this.colorMode = 0;
      this.trumpShown = false;
      this.focusIndex = 0;
      this.slowBlink = false;
      this.idleCounter = 250;
      this.tickLimit = 180;
      this.tickCount = 10;
      this.inCaption = false;
      this.menuOpen = false;
      this.touched = false;
      this.cursorSide = true;
      this.selected = true;
      // All the layout values below are derived from this size.
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.cardWidth = 20;
      this.cardHeight = 28;
      this.halfCardWidth = this.cardWidth / 2;
      this.halfCardHeight = this.cardHeight / 2;
      this.showBar = true;
      this.fullRedraw = false;
      this.backRed = 0;
      this.backGreen = 100;
      this.backBlue = 255;
      this.columnCount = 10;
      this.cardCount = 36;
      this.lastCard = this.cardCount - 1;
      this.counts = new int[this.columnCount];
      this.trumpCard = -1;
      this.random = new Random();
      this.topOffset = 0;
      this.canvasHeight = this.screenHeight;
      this.spriteCount = 42;
      this.spriteImageCount = 10;
      this.headerImage = null;
      this.drawHeader = true;
      this.showLeaderArrow = false;
      this.rowPadding = 3;
      this.bottomMargin = 0;
      this.selectedIndex = 0;
      this.cardsHiddenLeft = false;
      this.cardsHiddenRight = false;
      this.scrollHandLeft = false;
      this.scrollHandRight = false;
      this.handScroll = 0;
      this.handScrollShift = 1;
      this.leftEdge = 300;
      this.statusBarHeight = 32;
      this.confirmPending = false;
      this.repeatLimit = 10;
      this.selectedMenuItem = 0;
      this.menuItemCount = 11;
      this.menuWidth = 0;
      this.drawnFlag = true;
      this.menuLabelsWidth = 0;
      this.startMillis = 0L;
      this.wipeWidth = 0;
      this.resultTableY = 0;
      this.ready = false;
      this.columnOrder = new int[]{0, 3, 1, 2};
      this.altColumnOrder = new int[]{3, 0, 1, 2};
      this.startLevel = 1;
      this.listDirty = false;
      this.hintPending = false;
      this.fadeColor = -1;
      this.painted = false;
      this.linkScreenShown = false;
      this.repaintFlag = false;
      this.flyDeviceState = -1;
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
      this.screenHidden = false;
      this.blinkOn = false;
      this.blinkTime = 0L;
      this.flashOn = false;
      this.flashTime = 0L;
      this.lastChangeTime = 0L;
      this.lastFlashTime = 0L;
      this.cursorCardUp = false;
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
      this.cursorMoved = false;
      this.scoreBase = 0;
      this.menuEntered = false;
      this.pointerSupported = false;
      this.beatBeside = false;
      this.idleSince = 3L;
      this.sleepFast = 70L;
      this.sleepNormal = 20L;
      this.canInput = false;
      this.running = false;
      this.altLevel = 2;
      this.lastDown = -1;
      this.forceDraw = false;
      this.handshakeDone = false;
      this.lastSelectedCell = -1;
      this.hintStartTime = 0L;
      this.frameClock = 0L;
      this.lastBlockTime = 0L;
      this.menuIndex = 0;
      this.lastDealTime = 0L;
      this.dealRounds = 6;
      this.dealTo = 1;
      this.throwInChance = 50;
      this.attackerToRestore = 0;
      this.returnTurn = 0;
      this.throwInOfferOpen = true;
      this.defenderTakes = false;
      this.throwInOver = false;
      this.bonus = 0;
      this.blocked = false;
      this.attacking = true;
      this.turn = 0;
      this.attackCards = 0;
      this.roundNumber = 0;
      this.blinkCount = 0;
      this.attackRowX = 0;
      // tableStartX is half a card left of the screen so that the first attack card, placed at
      // tableStartX + cardWidth, lands at halfCardWidth: with cardWidth 20 it sits at x 10.
      this.tableStartX = -this.halfCardWidth;
      this.tableMidY = this.screenHeight / 2 - this.halfCardHeight;
      this.attackRowY = this.tableMidY;
      this.tableX = this.tableStartX;
      this.tableY = this.tableMidY;
      this.refilling = false;
      this.lastTime = 777L;
      this.starPressed = false;
      this.softKeyCode = KEY_POUND;
      this.pendingFrame = false;
      this.holdPending = false;
      this.pendingKey = 0;
      this.keyHeld = false;
      this.keyIdle = true;
      this.keyReleasedFlag = false;
      this.quickDrop = false;
      this.readyFlag = false;
      this.canRender = true;
      this.linkRecordStoreName = recordStoreName + "m";
      this.playersOut = new boolean[3];
      this.turnState = 0;
      this.resumeLinkGame = false;
      this.barHeight = 96;
      this.loadedLevel = -1;
      this.knownThemeCount = -10;
      this.hasLevel = false;
      this.imageLoaded = true;
      this.alphaState = -1;
      this.needsReset = false;
      this.queuedBytes = 0;
      this.idleTicks = 0;
      this.iconSlideStep = 2;
      this.linkStatus = -1;
      this.namesRecord = new byte[128];
      this.namesRecordName = "mnmn";
      MenuScreen.init();
      // checkNoStrip may turn lightsEnabled on, hide menu item 4 and raise tableTheme to 1;
      // MenuScreen must be initialised before it reads resources.
      this.checkNoStrip();
      MenuScreen.width = this.screenWidth;
      MenuScreen.height = this.screenHeight;
      this.canvasHeight = this.screenHeight;
      // The board area is the screen less the 32-px footer; initGame and loadBackground adjust
      // barHeight later.
      this.barHeight = this.screenHeight - this.footerHeight;
      this.gameThread = new Thread(this);
   }

   final Image buildCardImage(int cell) {
      // The translucent version is preferred; the opaque fallback below is used only when
      // buildAlphaCardImage returns null.
      Image alphaImage = this.buildAlphaCardImage(cell);
      if(alphaImage != null) {
         return alphaImage;
      }

      Image image = Image.createImage(this.cardWidth, this.cardHeight);
      Graphics graphics = image.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      this.drawCard(graphics, cell, 0, 0);
      graphics.setColor(0x7F7F7F);

      // diagonal hatching over the cell
      for(int i = 0; i < this.cardHeight + this.cardWidth; i += 2) {
         graphics.drawLine(i, 0, i - this.cardHeight, this.cardHeight);
      }

      this.imageLoaded = image != null;
      return image;
   }

   /**
    * Renders the cell once on black and once on white so background pixels can be told apart from
    * drawn ones: a pixel that follows the backdrop was never painted by drawCard.
    */
   final Image buildAlphaCardImage(int cell) {
      int width = this.cardWidth;
      int height = this.cardHeight;
      Image onBlack = Image.createImage(width, height);
      Image onWhite = Image.createImage(width, height);
      Graphics blackGraphics = onBlack.getGraphics();
      blackGraphics.setColor(0);
      blackGraphics.fillRect(0, 0, width, height);
      this.drawCard(blackGraphics, cell, 0, 0);
      Graphics whiteGraphics = onWhite.getGraphics();
      whiteGraphics.setColor(0xFFFFFF);
      whiteGraphics.fillRect(0, 0, width, height);
      this.drawCard(whiteGraphics, cell, 0, 0);
      int[] pixels = new int[width * height];
      onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
      int[] whitePixels = new int[width * height];
      onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
      boolean hasAlpha = false;
      // 0x9B is 155 of 255, so every drawn pixel keeps its colour at about 61% opacity when the
      // display shows partial alpha.
      int alphaMask = 0x9B000000;

      try {
         // A display with more than two alpha levels can show partial alpha; otherwise, or if the
         // query throws, the checkerboard below is used.
         if(Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
            hasAlpha = true;
         }
      } catch (Exception e) {
         ;
      }

      // pixels dark on black and light on white were background: make them transparent
      for(int i = 0; i < pixels.length; ++i) {
         if((pixels[i] & 0xffffff) <= 0x202020 && (whitePixels[i] & 0xffffff) >= 0xDFDFDF) {
            pixels[i] = 0;
         } else if(hasAlpha) {
            pixels[i] &= 0xffffff;
            pixels[i] |= alphaMask;
         }
      }

      // without alpha support, fake translucency with a checkerboard
      if(!hasAlpha) {
         // start alternates between 0 and 1 from row to row, so row 0 clears x 0, 2, 4 and row 1
         // clears x 1, 3, 5, making half the drawn pixels transparent.
         int start = 0;

         for(int y = 0; y < height; ++y) {
            for(int x = start; x < width; x += 2) {
               int index = y * width + x;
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

      // processAlpha is true, so the pixels set to 0 (alpha 0) stay transparent.
      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * The server deals unless needsReset is set. When the packet is shorter than packetSize,
    * runLinkHandshake sets needsReset on the client directly and on the server through command 21,
    * which makes the client the dealer.
    */
   final boolean isDealer() {
      // True when exactly one of the link's server mode and needsReset is set.
      return link.serverMode ^ this.needsReset;
   }

   /**
    * Reads big-endian pairs: the bytes 0x04, 0x10 give 0x0410. An odd trailing byte is ignored,
    * since the result has bytes.length/2 entries.
    */
   private final short[] decodeShortArray(byte[] bytes) {
      short[] shorts = new short[bytes.length >> 1];

      try {
         int pos = 0;

         for(int i = 0; i < shorts.length; ++i) {
            int high = bytes[pos];
            // Bytes are signed in Java; adding 256 to a negative one gives 0..255 before the
            // shift.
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
    * One frame of the game thread: timers and blinking, dealing or the computer's move, card
    * animation, pointer handling, a synchronous paint, cursor clamping, and a sleep that pads the
    * frame to at least 77 ms or minFrameMs.
    */
   private final void tickFrame() {
      long frameStart = System.currentTimeMillis();
      this.currentTime = frameStart;
      this.frameClock = frameStart;
      // While hidden, no game state advances, and the 33-ms sleep keeps the loop from spinning.
      if(this.screenHidden) {
         try {
            Thread.sleep(33L);
         } catch (Exception e) {
            ;
         }

         return;
      }

      this.updateLayout();
      this.updateBlink();
      this.updateFlash();
      this.flushVibration();
      if(this.canInput) {
         // While dealing, each frame may turn up the trump and deal one card (dealNextCard paces
         // itself to one card per 377 ms); resetRound keeps attacking true until play starts.
         if(this.dealing) {
            this.turnUpTrump();
            this.dealNextCard();
            this.resetRound();
         } else {
            if(this.frameClock > this.lastBlinkTime + 133L) {
               this.lastBlinkTime = this.frameClock;
               this.fastBlink = !this.fastBlink;
            }

            if(this.frameClock > this.lastChangeTime + 333L) {
               this.lastChangeTime = this.frameClock;
               this.slowBlink = !this.slowBlink;
            }

            if(this.frameClock > this.lastFlashTime + 555L) {
               this.lastFlashTime = this.frameClock;
               this.cursorCardUp = !this.cursorCardUp;
            }

            // The computer moves through processMove(defender); when the turn is elsewhere
            // processMove only considers a throw-in, and in a link game it returns at once.
            this.processMove(defender);
         }

         this.animateMoves();
      }

      // the result wipe (drawResult) widens on frames with no card moving
      this.ready = this.resultShown && !this.isAnimating();
      // compact returns 1700 ms after the last card action: the first non-compact frame stores the
      // time, and moveCard, refillHands and pickDeckCard refresh lastActionTime while cards keep
      // moving.
      if(!this.compact) {
         if(this.lastCompact != this.compact) {
            this.lastActionTime = frameStart;
            this.lastCompact = this.compact;
         } else if(frameStart > this.lastActionTime + 1700L) {
            this.compact = true;
         }
      }

      this.handlePointer();
      // serviceRepaints finishes the paint within this frame, so the tap flags it consumes are
      // cleared (resetPaintFlags) before the next frame.
      this.repaint();
      this.serviceRepaints();
      // clampCursor runs after the paint because drawing the hand can move focusIndex and set
      // scrollHandLeft or scrollHandRight.
      this.clampCursor();
      long frameEnd = System.currentTimeMillis();
      this.frameClock = frameEnd;
      long elapsed = frameEnd - frameStart;
      this.frameTimeMs = elapsed;
      // A 30-ms frame sleeps 47 ms; a frame longer than 77 ms is not padded.
      long frameMs = 77L;
      if(frameMs < this.minFrameMs) {
         frameMs = this.minFrameMs;
      }

      if(elapsed < frameMs) {
         try {
            Thread.sleep(frameMs - elapsed);
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Writes each short as two bytes, high byte first, the layout decodeShortArray reads: 0x0410
    * becomes 0x04, 0x10.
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
    * Each short becomes one 16-bit char; stringToShorts is the inverse, so a name survives the
    * trip through encodeShortArray and decodeShortArray.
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
    * Copies bytes into sendQueue at the write position queuedBytes and advances queuedBytes; returns false
    * without writing anything if they would not fit.
    */
   private final boolean appendToBuffer(byte[] bytes) {
      // Records appended here go after those already queued, so processLinkData sends them in
      // order.
      byte[] target = sendQueue;
      int length = target.length;

      try {
         // The sum uses queuedBytes, so a buffer with queuedBytes at 1020 rejects a 5-byte write into the
         // 1024-byte buffer.
         if(this.queuedBytes + bytes.length <= length) {
            int pos = this.queuedBytes;

            for(int i = 0; i < bytes.length; ++i) {
               target[pos] = bytes[i];
               ++pos;
            }

            this.queuedBytes += bytes.length;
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
      // Used for checked packets: the new record goes ahead of everything queued and is sent
      // first; the fit check ensures that the bytes shifted past the end were free space.
      byte[] source = sendQueue;
      int length = source.length;

      try {
         if(this.queuedBytes + bytes.length <= length) {
            byte[] shifted = new byte[length];
            System.arraycopy(source, 0, shifted, bytes.length, length - bytes.length);

            for(int i = 0; i < bytes.length; ++i) {
               shifted[i] = bytes[i];
            }

            sendQueue = shifted;
            this.queuedBytes += bytes.length;
            return true;
         }

         return false;
      } catch (Exception e) {
         ;
      }

      return true;
   }

   /**
    * Reads a byte as 0..255: -1 gives 255, and 100 stays 100.
    */
   static final int toUnsignedByte(byte value) {
      int result = value;
      if(value < 0) {
         result = 256 + value;
      }

      return result;
   }

   /**
    * The status panel is drawn unless linkStatus is 5 or 6 while the link exists and its
    * worker is idle; drawing it also turns on the status icon.
    */
   void drawInfoPanel(Graphics graphics, Layout font) {
      // The icon shows whenever the link is connected, and also whenever the status band is drawn.
      boolean showIcon = link != null && link.connected;
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.statusLines != null && this.statusLines.length > 0 && (this.linkStatus != 5 && this.linkStatus != 6 || link == null || link.workerActive)) {
         showIcon = true;
         int lineHeight = font.getHeight();
         // The band fits all lines plus 2 px; sprite 64's size adds to the text start, and the
         // band is extended by the same vertical offset.
         int panelHeight = this.statusLines.length * lineHeight + 2;
         int textX = 2;
         int textY = 2;

         try {
            // spriteTable may be absent or too short; the lookups are wrapped so the text then
            // starts at 2,2.
            textX += this.spriteTable[2][64];
            textY += this.spriteTable[3][53];
         } catch (Exception e) {
            ;
         }

         // Half-transparent black band (alpha 128), or stripes where alpha blending is missing.
         this.drawPattern(graphics, 0, 0, this.screenWidth, panelHeight + textY, 0, 128);

         for(int i = 0; i < this.statusLines.length; ++i) {
            if(this.statusLines[i] != null) {
               font.drawString(graphics, this.statusLines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            textY += font.getHeight();
         }
      }

      if(this.linkIcons != null && this.linkIcons[0] != null && this.linkIcons[1] != null && showIcon) {
         int iconIndex = 0;
         if(link != null) {
            if(link.connected) {
               iconIndex = 1;
            } else if((this.linkStatus == 1 || this.linkStatus == 0) && link.workerActive) {
               // While searching or hosting, the icon alternates between its two frames on every
               // fourth draw.
               ++this.iconTicks;
               if(this.iconTicks > 3) {
                  this.iconTicks = 0;
                  ++this.iconFrame;
                  if(this.iconFrame > 1) {
                     this.iconFrame = 0;
                  }
               }

               iconIndex = this.iconFrame;
            }
         }

         int iconX = this.screenWidth - this.linkIcons[iconIndex].getWidth();
         // slide the icon back and forth
         if(iconIndex == 0 && this.linkStatus == 5) {
            // iconSlide runs from 0 up to the icon width and back in steps of iconSlideStep (2
            // px), pushing the icon partly off the right edge.
            this.iconSlide += this.iconSlideStep;
            if(this.iconSlide >= this.linkIcons[iconIndex].getWidth()) {
               this.iconSlideStep = -Math.abs(this.iconSlideStep);
               this.iconSlide += this.iconSlideStep;
            }

            if(this.iconSlide < 0) {
               this.iconSlideStep = Math.abs(this.iconSlideStep);
               this.iconSlide += this.iconSlideStep;
            }

            iconX += this.iconSlide;
         }

         // An icon slid fully past the edge is not drawn.
         if(iconX < this.screenWidth) {
            graphics.drawImage(this.linkIcons[iconIndex], iconX, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // zeroes up to 8 bytes after the write position
   private final void clearTail() {
      // The zeroed bytes after the queued records serve as an end marker, since readers stop at a
      // zero command byte.
      byte[] target = sendQueue;
      int length = target.length;
      if(this.queuedBytes < length) {
         int pos = this.queuedBytes - 1;
         int count = -1;

         while(++pos < length && ++count < 8) {
            target[pos] = 0;
         }
      }
   }

   /**
    * Only acts in linkGame. A connected client waits up to 777 ms, polling every 7 ms, and replies
    * 125 each time the link reports a response.
    */
   void finishSession() {
      if(!linkGame) {
         return;
      }

      boolean acknowledged = false;
      // Only a connected client waits: each exchange completed in the 777-ms window sends 125 as
      // the first byte, and processLinkData and runLinkHandshake on the server answer that byte by
      // ending their session.
      if(link != null && link.connected && !link.serverMode) {
         long waitStart = System.currentTimeMillis();

         do {
            if(!link.connected) {
               break;
            }

            if(link.responded && link.connected) {
               link.sendBuffer[0] = 125;
               link.responded = false;
               acknowledged = true;
            }

            try {
               Thread.sleep(7L);
            } catch (Exception e) {
               ;
            }
         } while(System.currentTimeMillis() - waitStart <= 777L);
      }

      // Both first buffer bytes are zeroed before the link is cancelled, whether or not an
      // acknowledgement arrived.
      if(link != null) {
         link.receiveBuffer[0] = 0;
         link.sendBuffer[0] = 0;
      }

      // releaseSession shows the lost-link text (3) if the link was still connected; a client that
      // got an exchange through then clears the band with showLinkStatus(-1).
      this.releaseSession();
      if(acknowledged) {
         this.showLinkStatus(-1);
      }
   }

   /**
    * Requires a non-null link; the hint index is set before cancel because cancel may change
    * connected.
    */
   void releaseSession() {
      if(link.connected) {
         this.showLinkStatus(3);
      }

      // After cancel, the device names and URLs are dropped so the next search starts empty.
      link.cancel();
      StringHistory.ready = false;
      link.deviceNames = null;
      link.connectionUrls = null;
   }

   final void clearImageCache() {
      // Frees at most the first 8 sprite images; loadSpriteImages reloads any null entry, so
      // callers free memory before a large load and reload afterwards.
      if(this.spriteImages != null) {
         for(int i = 0; i < 8 && i < this.spriteImages.length; ++i) {
            this.spriteImages[i] = null;
         }
      }
   }

   /**
    * Restores the starting positions computed in the constructor and counts one more round in
    * roundNumber.
    */
   private final void resetPositions() {
      this.tableX = this.tableStartX;
      this.attackRowX = this.tableX;
      this.tableY = this.tableMidY;
      this.attackRowY = this.tableMidY;
      // attackCards restarts at 0; finishRound and initGame call this, and initGame then sets
      // roundNumber back to 0.
      this.attackCards = 0;
      ++this.roundNumber;
   }

	/**
	 * Draws the in-game menu box centred in the canvas, with its items, the highlight and a footer
	 * of two soft-key labels, and turns presses and taps on it into key codes through setKey; an
	 * exception skips the rest of the frame.
	 */
	private final void drawMenu(Graphics g)
	{
		try
		{
			g.setClip(0, 0, screenWidth, screenHeight);

			// labelCount marks where the alternative labels sit at the end of texts[2]: entries
			// labelCount-1 to labelCount-4 replace items 1 to 4 when their option is off.
			int labelCount = texts[2].length;

			String confirmText = texts[5][0];

			// The menu width is measured once, from the widest option label, and then cached in
			// menuWidth. Later frames only grow it.
			if (menuWidth <= 0)
			{
				for (int i = 0; i < labelCount; i++)
				{
					int w = MenuScreen.boldFont.stringWidth(texts[2][i]);
					if (w > menuWidth)
						menuWidth = w;
				}
			}

			// menuLabelsWidth keeps the width measured from the option labels alone, before the
			// footer labels can widen menuWidth.
			if (menuLabelsWidth == 0)
				menuLabelsWidth = menuWidth;

			// footer row with the two soft-key labels
			int footer = 11;
			// The footer row holds both labels with two spaces between them, so the box is at
			// least that wide.
			int footerWidth = MenuScreen.boldFont.stringWidth(texts[footer][0] + texts[footer][1] + "  ");
			if (footerWidth > menuWidth)
				menuWidth = footerWidth;

			// Natural row height: the bold font plus 2 px.
			int itemHeight = MenuScreen.boldFont.getHeight() + 2;

			int shownRows = menuItemCount;

			// The mask must be at least as long as menuItemCount and hiddenMenuItems, so that every index
			// the loops below test has an entry.
			int hiddenLength = hiddenInLinkGame.length;
			if (hiddenLength < shownRows)
				hiddenLength = shownRows;
			if (hiddenLength < hiddenMenuItems.length)
				hiddenLength = hiddenMenuItems.length;
			if (hiddenLength < shownRows)
				hiddenLength = shownRows;
			boolean[] hidden = new boolean[hiddenLength];
			for (int i = 0; i < hidden.length; i++)
			{
				// hiddenInLinkGame only applies in linkGame, but hiddenMenuItems always applies. Each
				// hidden entry takes one row off the visible count shownRows.
				if (linkGame && i < hiddenInLinkGame.length && hiddenInLinkGame[i])
					hidden[i] = true;
				if (i < hiddenMenuItems.length && hiddenMenuItems[i])
					hidden[i] = true;
				if (hidden[i])
					shownRows--;
			}

			if (confirmPending)
			{
				shownRows = 1;
			}

			// Rows may stretch to fill 11/16 of the screen less 4 px, but never beyond twice their
			// natural height: on a 320-px screen with 16-px rows and 9 rows, 144 < 216, so the
			// rows become 216/9 = 24 px (limit 32).
			int maxHeight = screenHeight * 11 >> 4;
			maxHeight -= 4;
			final int maxItemHeight = itemHeight * 2;
			// This divides by shownRows. If every item is hidden, shownRows is 0, the division throws, and the
			// catch below skips the frame.
			if (itemHeight * shownRows < maxHeight)
				itemHeight = maxHeight / shownRows;
			if (itemHeight > maxItemHeight)
				itemHeight = maxItemHeight;
			int itemsHeight = itemHeight * shownRows;

			final int boxWidth = menuWidth;

			int boxX = (screenWidth - boxWidth) / 2;

			// drawnFlag is set by drawHud and cleared at the end of this method, so the backdrop
			// is darkened once over a fresh board rather than on every frame.
			if (drawnFlag && selected)
			{
				g.setColor(0X000000);
				if (!supportsAlpha())
				{
					int s = screenWidth;
					if (s < screenHeight)
						s = screenHeight;
					for (int i = 0; i < screenWidth; i += 2)
					{
						g.drawLine(i, 0, i + s, s);
					}
					for (int i = 0; i < screenHeight; i += 2)
					{
						g.drawLine(0, i, s, i + s);
					}
				}
				else
				{
					fillAlphaRect(g, 0, 0, screenWidth, screenHeight, g.getColor(), 128);
				}
			}

			final int PAD_Y = 7;

			// If the stretched rows would overflow the canvas, they go back to natural height; if
			// the footer row then does not fit with 7 px of padding above and below, it is
			// dropped.
			if (itemsHeight >= canvasHeight)
			{
				itemHeight = MenuScreen.boldFont.getHeight() + 2;
				itemsHeight = itemHeight * shownRows;
			}
			int footerRowHeight = itemHeight;
			if (itemsHeight + PAD_Y + PAD_Y + footerRowHeight >= canvasHeight)
			{
				footerRowHeight = 0;
			}
			int drawnItemsHeight = itemsHeight;
			int boxHeight = itemsHeight + footerRowHeight;

			// The box is centred vertically in the canvas below topOffset.
			int itemY = topOffset + (canvasHeight - boxHeight) / 2;

			g.setFont(MenuScreen.smallFont.face);
			g.setClip(0, topOffset, screenWidth, canvasHeight);

			int savedColor = g.getColor();
			g.setColor(102, 118, 98);
			g.fillRect(boxX - PAD_Y, itemY - PAD_Y, boxWidth + PAD_Y + PAD_Y, boxHeight + PAD_Y + PAD_Y);
			g.setColor(255, 247, 36);
			int footerY = itemY + drawnItemsHeight + PAD_Y - 1;
			g.drawRect(boxX - PAD_Y, itemY - PAD_Y, boxWidth + PAD_Y + PAD_Y - 1, boxHeight + PAD_Y + PAD_Y - 1);

			if (footerRowHeight > 0)
				g.drawRect(boxX - PAD_Y, footerY, boxWidth + PAD_Y + PAD_Y - 1, footerRowHeight);
			g.setColor(0X000000);
			g.drawRect(boxX - PAD_Y - 1, itemY - PAD_Y - 1, boxWidth + PAD_Y + PAD_Y - 1 + 2, boxHeight + PAD_Y + PAD_Y - 1 + 2);

			int boxTop = itemY - PAD_Y - 1;
			int boxBottom = itemY - PAD_Y + boxHeight + PAD_Y + PAD_Y - 1 + 1;
			int touchWidth = boxWidth + PAD_Y + PAD_Y;
			int touchX = screenWidth - touchWidth >> 1;

			// touching above or below the box acts as a key press
			if (isPointerIn(touchX, getOffsetY(), touchWidth, boxTop - getOffsetY()))
			{
				vibrateOnTap = true;
				setKey(KEY_NUM2);
			}

			if (isPointerIn(touchX, boxBottom, touchWidth, screenHeight - boxBottom))
			{
				vibrateOnTap = true;
				setKey(KEY_NUM8);
			}

			g.setColor(MenuScreen.textColor);
			if (footerRowHeight > 0)
			{
				footerY += 2;

				MenuScreen.boldFont.drawString(g, texts[footer][0], boxX - PAD_Y + 3,
						footerY + (footerRowHeight - (MenuScreen.boldFont.getHeight() - MenuScreen.boldFont.bottomPadding + 2) >> 1),
						Graphics.TOP | Graphics.LEFT);
				MenuScreen.boldFont.drawString(g, texts[footer][1],
						boxX - PAD_Y + boxWidth + PAD_Y + PAD_Y - 3 - MenuScreen.boldFont.stringWidth(texts[footer][1]),
						footerY + (footerRowHeight - (MenuScreen.boldFont.getHeight() - MenuScreen.boldFont.bottomPadding + 2) >> 1),
						Graphics.TOP | Graphics.LEFT);

				// Tapping the left footer label acts as select (5) and the right one as the menu
				// key (#).
				if (isTapIn(boxX - PAD_Y + 3, footerY, MenuScreen.boldFont.stringWidth(texts[footer][0]), footerRowHeight))
				{
					hasLevel = true;
					setKey(KEY_NUM5);
				}
				if (isTapIn(boxX - PAD_Y + boxWidth + PAD_Y + PAD_Y - 3 - MenuScreen.boldFont.stringWidth(texts[footer][1]), footerY,
						MenuScreen.boldFont.stringWidth(texts[footer][1]), footerRowHeight))
				{
					vibrateOnTap = true;
					setKey(KEY_POUND);
				}
			}

			int PAD_X = 2;
			// fastBlink toggles every 133 ms, so the highlight's inset alternates between 2 and 4
			// px and the bar pulses.
			if (fastBlink)
				PAD_X += 2;

			// scroll until the highlighted item is among the visible rows
			if (!confirmPending)
			{
				if (this.firstShownMenuItem > selectedMenuItem)
				{
					this.firstShownMenuItem = selectedMenuItem;
				}
				// It starts one lower because the loop increments first; the loop moves the first
				// shown item forward until the selected item lies among the next shownRows visible
				// items.
				this.firstShownMenuItem--;
				found: do
				{
					this.firstShownMenuItem++;
					int cnt = 0;
					for (int i = this.firstShownMenuItem; i < menuItemCount && cnt < shownRows; i++)
					{
						if (i == selectedMenuItem)
						{
							break found;
						}
						if (i < 0 || i > hidden.length || !hidden[i])
							cnt++;
					}
				}
				while (this.firstShownMenuItem < menuItemCount);
			}

			// While confirming, the list starts at item 0 and draws a single row whose label is
			// the confirm text.
			int shown = 0;
			int scrollIdx = this.firstShownMenuItem;
			if (confirmPending)
				scrollIdx = 0;

			for (int i = scrollIdx; i < menuItemCount && shown < shownRows; i++)
			{
				if (i < 0 || i > hidden.length || !hidden[i])
				{
					shown++;

					int labelIndex = i;
					String valueText = "";

					// Options that are off show their alternative label from the end of texts[2].
					if (i == 1 && !AppResources.soundEnabled)
						labelIndex = labelCount - 3;
					if (i == 2 && !AppResources.vibrationEnabled)
						labelIndex = labelCount - 4;
					if (i == 3 && decorationsOff)
						labelIndex = labelCount - 1;
					if (i == 4 && !remarksOn)
						labelIndex = labelCount - 2;

					// Item 5 shows the table theme. A positive tableTheme shows a number, one
					// higher while lightsEnabled is off. Otherwise a label from texts[6] is shown,
					// offset by recordId.
					if (i == 5)
					{
						int m = tableTheme;
						if (!lightsEnabled)
						{
							m++;
						}
						if (tableTheme > 0)
						{
							valueText = "" + m;
						}
						else
						{
							valueText = texts[6][tableTheme + recordId];
						}
					}

					g.setColor(0);
					String label = texts[2][labelIndex] + valueText;
					if (confirmPending)
						label = confirmText;

					// The selected row gets a green bar inset by PAD_X, with a black outline
					// starting 1 px above it.
					if (i == selectedMenuItem)
					{
						g.setColor(0, 209, 27);
						g.fillRect(boxX - PAD_Y + PAD_X, itemY - 1, boxWidth + PAD_Y + PAD_Y - PAD_X - PAD_X, itemHeight - 1);
						g.setColor(0X000000);
						g.drawRect(boxX - PAD_Y + PAD_X, itemY - 2, boxWidth + PAD_Y + PAD_Y - 1 - PAD_X - PAD_X, itemHeight);
					}

					// outline around the text, over the highlight
					if (drawnFlag && touched)
					{
						// Draws the text at the 8 surrounding offsets, or only the 4 orthogonal
						// ones when cursorSide is set, to give it an outline.
						for (int j = -1; j <= 1; j++)
							for (int k = -1; k <= 1; k++)
							{
								if ((k != 0 || j != 0) && (!cursorSide || k == 0 || j == 0))
									MenuScreen.boldFont.drawString(g, label,
											(screenWidth >> 1) - (MenuScreen.boldFont.stringWidth(label) >> 1) + k,
											itemY + (itemHeight - (MenuScreen.boldFont.getHeight() - MenuScreen.boldFont.bottomPadding + 2) >> 1) + j,
											Graphics.TOP | Graphics.LEFT);
							}
					}

					g.setColor(MenuScreen.textColor);

					MenuScreen.drawItemText(g, MenuScreen.boldFont, label,
							(screenWidth >> 1) - (boxWidth >> 1),
							0, boxWidth, screenHeight, i == selectedMenuItem, screenWidth >> 1,
							itemY + (itemHeight - (MenuScreen.boldFont.getHeight() - MenuScreen.boldFont.bottomPadding + 2) >> 1),
							Graphics.TOP | Graphics.HCENTER);

					int touchOffset = 2;

					// Each row's touch band starts 2 px below the row's top edge, matching the
					// highlight rectangle drawn at itemY - 2.
					if (isPressStartedIn(touchX, itemY - 2 + touchOffset, touchWidth, itemHeight))
					{
						vibrateOnTap = true;
						if (i != selectedMenuItem && !confirmPending)
						{
							selectedMenuItem = i;
						}
					}
					// A tap on a row selects it; a tap in the left half sends 4 and one in the
					// right half 5, which handleMenuKey treats alike except that the theme item
					// steps back on 4.
					if (isTapIn(touchX, itemY - 2 + touchOffset, touchWidth, itemHeight))
					{
						hasLevel = true;
						if (i != selectedMenuItem && !confirmPending)
						{
							selectedMenuItem = i;
						}
						if (pointerX < screenWidth >> 1)
						{
							setKey(KEY_NUM4);
						}
						else
						{
							setKey(KEY_NUM5);
						}
					}

					itemY += itemHeight;
				}
			}

			g.setColor(savedColor);
			// Clearing drawnFlag stops the darkening and the outline until drawHud sets it again.
			drawnFlag = false;
			return;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Used only in linkGame. Starts the link as a client, then blocks the calling thread, polling
	 * every 7 ms, until it connects, fails (status -1) or the user cancels with key 35 or -7.
	 * Returns whether the link is connected.
	 */
	boolean awaitSession()
	{
		if (!linkGame)
			return false;

		// Starts only when no worker runs and a device was found (connectionUrls); otherwise it
		// just reports the current connection state.
		if (!link.workerActive && link.connectionUrls != null)
		{
			link.serverMode = false;
			link.status = 0;
			link.start();
			if (!link.serverMode)
			{
				// Pending key state is cleared first, so a key pressed before waiting does not
				// cancel the wait at once.
				if (inMainMenu && mainMenu != null)
				{
					mainMenu.keyCode = 0;
					mainMenu.keyHandled = true;
					mainMenu.keyHeld = false;
				}
				else
				{
					clearKey();
				}
				for (;;)
				{
					try
					{
						Thread.sleep(7);
					}
					catch (Exception e)
					{
					}

					if (link.status == 1 && link.connected)
					{
						if (inMainMenu && mainMenu != null)
						{
							mainMenu.keyCode = 0;
							mainMenu.keyHandled = true;
							mainMenu.keyHeld = false;
						}
						else
						{
							clearKey();
						}
						break;
					}

					int key = pendingKey;
					if (inMainMenu && mainMenu != null)
						key = mainMenu.keyCode;
					// The menu key or the -7 soft key cancels: the session is released and the
					// band cleared.
					if (key == KEY_POUND || key == -7)
					{
						releaseSession();
						showLinkStatus(-1);
						return false;
					}
					if (link.status == -1)
					{
						return false;
					}
					// While the link is still searching, the screen is repainted and the loop
					// sleeps 33 ms more.
					if (link.searching)
					{
						repaint();
						serviceRepaints();
						try
						{
							Thread.sleep(33);
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			StringHistory.ready = false;
		}

		return link.connected;
	}

	/**
	 * Swaps attacker and defender when it is the attacker's turn, unless either of them is 1.
	 */
	private final void swapActivePlayer()
	{
		// Only when both sides of the exchange are computers and turn is the attacker: with
		// attacker 2, defender 3 and turn 2 the result is attacker 3 and defender 2, so turn
		// becomes the defender, the role in which the computer moves.
		if (defender != 1 && attacker != 1)
		{
			if (turn == attacker)
			{
				attacker = defender;
				defender = turn;
			}
		}
	}

	/**
	 * A pending returnTurn takes priority over the normal order and is used up here. A slot with
	 * no count left is skipped once.
	 */
	private final void advanceTurn()
	{
		if (returnTurn > 0)
			turn = returnTurn;
		returnTurn = 0;

		// With two sides, turn 1 becomes 2; if side 2 has no cards, it moves on again to 1.
		nextPlayer();

		boolean change_turn = true;
		if (counts[turn] <= 0 && change_turn)
		{
			nextPlayer();
		}

		// assignRoles(true) chooses partners that still hold cards, roundLeader marks the new
		// leader, and swapActivePlayer then adjusts the roles between two computers.
		assignRoles(change_turn);
		roundLeader = turn;
		swapActivePlayer();
	}

	/**
	 * Mirrors the board for the other side. It flips side codes in piece rows 2, 3 and 8,
	 * re-projects pieces on the table (tablePlace) from reference to screen size, mirrors them vertically
	 * inside the play area (where they lie and where they go), and swaps the per-side counts and
	 * the two header bytes.
	 */
	private final void remapCells()
	{
		boolean tableSeen = false;
		for (int i = 0; i < cardCount; i++)
		{
			// Rows 2, 3 and 8 hold place codes, so each is translated to this phone's numbering;
			// places other than the two players keep their codes.
			pieces[2][i] = flipSide(pieces[2][i]);
			pieces[3][i] = flipSide(pieces[3][i]);
			pieces[8][i] = flipSide(pieces[8][i]);

			if (pieces[2][i] == tablePlace || pieces[3][i] == tablePlace)
			{
				int centerX = pieces[4][i] + (remoteCardWidth >> 1);
				int centerY = pieces[5][i] + (remoteCardHeight >> 1);

				// Centres scale with the width ratio: a centre at x 88 on a 176-px screen becomes
				// x 120 on a 240-px screen.
				int invX = centerX * screenWidth / remoteScreenWidth;
				// The play height excludes cardHeight plus a 4 px margin, both on screen and in the
				// reference layout.
				int invY = centerY * (screenHeight - cardHeight - 4) / (remoteScreenHeight - remoteCardHeight - 4);

				int ih = screenHeight - cardHeight - 4;
				// flipY mirrors invY about the middle of the play height (about ih - invY), so a
				// card near the top of the other screen appears near the bottom of this one.
				int flipY = (ih >> 1) - (invY - (ih >> 1));

				pieces[4][i] = invX - (cardWidth >> 1);
				pieces[5][i] = flipY - (cardHeight >> 1);
				pieces[6][i] = pieces[4][i];
				pieces[7][i] = pieces[5][i];
				// table cards lie in the order they were laid: a card added goes in the row of the
				// first, a beating card by the last
				if (!tableSeen) {
					attackRowY = pieces[5][i];
					tableSeen = true;
				}
				tableY = pieces[5][i];
			}
		}

		// turn, roundLeader and dealTo are side codes too.
		turn = flipSide(turn);
		roundLeader = flipSide(roundLeader);
		dealTo = flipSide(dealTo);

		// Each count moves to its flipped slot, so counts[1] and counts[2] swap.
		int[] tmpData = new int[counts.length];
		for (int i = 0; i < counts.length; i++)
		{
			tmpData[flipSide(i)] = counts[i];
		}
		counts = tmpData;

		// The two players' win counters swap as well; the third slot stays.
		byte tmpByte = gamesWon[0];
		gamesWon[0] = gamesWon[1];
		gamesWon[1] = tmpByte;

		if (defenderTakes && turn == 1)
			showAddNotice();
		if (defenderTakes && turn != 1)
			showTakeNotice();
	}

	static final boolean charsMatch(char ch1, char ch2, boolean ignoreCase)
	{
		// Besides exact equality, with ignoreCase only ASCII letters and the basic Cyrillic range
		// U+0410 to U+044F match across case, by equal offset from the start of each case block.
		if (ch1 == ch2)
			return true;
		if (ignoreCase)
		{
			if (ch1 >= 'A' && ch1 <= 'Z' && ch2 >= 'a' && ch2 <= 'z' && (ch1 - 'A') == (ch2 - 'a'))
				return true;
			if (ch1 >= 'a' && ch1 <= 'z' && ch2 >= 'A' && ch2 <= 'Z' && (ch1 - 'a') == (ch2 - 'A'))
				return true;

			if (ch1 >= '\u0410' && ch1 <= '\u042f' && ch2 >= '\u0430' && ch2 <= '\u044f' && (ch1 - '\u0410') == (ch2 - '\u0430'))
				return true;
			if (ch1 >= '\u0430' && ch1 <= '\u044f' && ch2 >= '\u0410' && ch2 <= '\u042f' && (ch1 - '\u0430') == (ch2 - '\u0410'))
				return true;
		}

		return false;
	}

	final void showLinkStatus(int pp)
	{
		// The two link icons are loaded once, on first use; one that fails stays null, and
		// drawInfoPanel then draws no icon.
		if (linkIcons == null)
		{
			linkIcons = new Image[2];
			for (int i = 0; i < linkIcons.length; i++)
				try
				{
					linkIcons[i] = AppResources.loadImage("/bt" + i + ".png");
				}
				catch (Exception e)
				{
				}
		}

		linkStatus = pp;
		if (pp < 0)
		{
			statusLines = null;
			return;
		}

		// Status codes map to text groups from 60 on: code 3 reads texts[63][0].
		pp += 60;

		int rl = 4;
		try
		{
			// Sprite 64's width serves as the text indent, 4 px when the sprite table is not
			// loaded.
			rl = spriteTable[2][64];
		}
		catch (Exception e)
		{
		}

		try
		{
			// Wrap width: the screen less 4 px and the icon width, no wider than the screen less 4
			// px and the indent; the indent and 4 px more come off before wrapping.
			int w = screenWidth - 4;
			if (linkIcons != null && linkIcons[0] != null)
				w -= linkIcons[0].getWidth();

			int wmax = screenWidth - 4 - (rl);
			if (w > wmax)
			{
				w = wmax;
			}

			statusLines = AppResources.instance.wrapText(texts[pp][0], MenuScreen.boldFont, w - 4 - (rl), true);
		}
		catch (Exception e)
		{
			statusLines = null;
		}
	}

	private final void loadSpriteTable()
	{
		// Loaded once; initGame calls this twice, and drawing reads the table on every frame.
		if (spriteTable != null)
			return;

		byte[] data = AppResources.instance.readResource("cc", -1);
		int beginIdx = 7;
		int dataCount = data.length;
		// Seven bytes per sprite in sprite order, spread into seven rows so that
		// spriteTable[field][sprite] reads one value; a 70-byte resource gives 10 sprites.
		spriteCount = dataCount / beginIdx;

		spriteTable = new byte[beginIdx][dataCount + 2];

		int offset = 0;
		for (int i = 0; i < spriteCount; i++)
			for (int j = 0; j < beginIdx; j++)
			{
				// Bytes stay signed here; drawFrame masks the source and size fields with 255.
				spriteTable[j][i] = data[offset];
				offset++;
			}
	}

	private final void loadPieceSpriteTable()
	{
		pieceSpriteTable = readShortTable("cp");
	}

	/**
	 * Like loadSpriteTable, but the result is returned as shorts. Reading stops at the end of the
	 * data, so a short final row leaves zeros.
	 */
	private final short[][] readShortTable(String resName)
	{
		int beginIdx = 7;
		byte[] data = AppResources.instance.readResource(resName, -1);
		int dataCnt = data.length / beginIdx;
		short[][] arr = new short[beginIdx][dataCnt];

		int offset = 0;
		try
		{
			for (int i = 0; i < dataCnt; i++)
			{
				for (int j = 0; j < beginIdx; j++)
				{
					arr[j][i] = data[offset];
					// the first four columns are unsigned
					if (j >= 0 && j <= 3 && arr[j][i] < 0)
						arr[j][i] += 256;
					offset++;
					if (offset >= data.length)
						return arr;
				}
			}
			return arr;
		}
		catch (Exception ex)
		{
		}
		return arr;
	}

	void setServiceId(String id)
	{
		// Nothing changes without a link or with an empty id.
		if (link == null || id == null || id.length() <= 0)
			return;
		// keep only lowercase hex digits
		char[] arr = new char[id.length()];
		for (int i = 0; i < arr.length; i++)
		{
			// Each character is forced into 0-9 or a-f: anything below '0' becomes '0', A to F are
			// lower-cased, anything above 'f' becomes 'f', and the rest between '9' and 'a', such
			// as G to Z, become 'a'; so 'F1x9' becomes 'f1f9'.
			int c = id.charAt(i);
			if (c < '0')
				c = '0';
			if (c >= 'A' && c <= 'F')
				c = 'a' + (c - 'A');
			if (c > 'f')
				c = 'f';
			if (c > '9' && c < 'a')
				c = 'a';
			arr[i] = (char) c;
		}
		id = new String(arr);
		if (id.length() > 32)
			id = id.substring(0, 32);
		// The cleaned id, at most 32 characters, replaces the same number of characters at the end
		// of the link's service UUID, keeping the rest of it.
		link.serviceUuid = link.serviceUuid.substring(0, link.serviceUuid.length() - id.length()) + id;
	}

	void applyDefaultServiceId()
	{
		setServiceId("f109");
	}

	private final void loadImages()
	{
		if (pieceSpriteTable == null)
			loadPieceSpriteTable();
		if (pieceImages == null)
			pieceImages = loadImageArray(pieceImages, "p", 8);
	}

	/**
	 * Loads each missing entry from prefix + index + '.png' through resolvePath; an entry that
	 * fails stays null and is tried again on the next call.
	 */
	private final Image[] loadImageArray(Image[] images, String prefix, int cnt)
	{
		if (images == null)
			images = new Image[cnt];
		for (int i = 0; i < images.length; i++)
		{
			try
			{
				if (null == images[i])
				{
					String imgName = AppResources.resolvePath(prefix + i + ".png");
					images[i] = AppResources.loadImage(imgName);
				}
			}
			catch (Exception ex)
			{
			}
		}
		return images;
	}

	private final void initDeck()
	{
		counts[0] = 0;
		counts[1] = 0;

		counts[2] = 0;
		counts[3] = 0;
		counts[4] = 36;

		counts[5] = 0;
		counts[6] = 0;
		counts[7] = 0;

		byte column = 0;
		byte row = 0;
		for (int i = 0; i < cardCount; i++)
		{
			pieces[0][i] = row;
			pieces[1][i] = column;

			pieces[2][i] = 4;
			pieces[3][i] = 4;

			pieces[4][i] = tableStartX;
			pieces[5][i] = tableMidY;
			pieces[8][i] = 4;
			pieces[9][i] = 0;

			column++;
			if (column > 8)
			{
				column = 0;
				row++;
			}
			if (row > 3)
				row = 0;
		}
	}

	final void loadIcons()
	{
		if (storeOpened)
			resetBackground();

		if (headerImage == null)
			try
			{
				headerImage = AppResources.loadImage("/il0.png");
			}
			catch (Exception e)
			{
			}
		if (arrowImage == null)
			try
			{
				arrowImage = AppResources.loadImage("/il2.png");
			}
			catch (Exception e)
			{
			}

		cursorVisible = headerImage != null;

		blinkCount = 0;
		scrollX = cellSpacing + 1;
	}

	private final void buildVersusText()
	{
		String xyTag = "" + '"';

		if (playerName != null && opponentName != null)
		{
			openingLines = AppResources.instance.wrapText(xyTag + formatName(playerName) + xyTag + " vs " + xyTag + formatName(opponentName) + xyTag,
					MenuScreen.boldFont, screenWidth - MenuScreen.boldFont.stringWidth("   "), true);
		}
	}

	private final void loadSpriteImages()
	{
		loadSpriteTable();

		if (spriteImages == null)
			spriteImages = new Image[spriteImageCount];
		for (int i = 0; i < spriteImages.length; i++)
		{
			if (spriteImages[i] == null)
			{
				try
				{
					spriteImages[i] = AppResources.loadImage("/l" + i + ".png");
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private final void loadHintImages()
	{
		if (hintImages == null)
			hintImages = new Image[2];
		for (int i = 0; i < hintImages.length; i++)
		{
			try
			{
				hintImages[i] = AppResources.loadImage("/con" + (i + 1) + ".png");
			}
			catch (Exception e)
			{
			}
		}
	}

	private final void loadRemarkTable()
	{
		if (remarkTable != null)
			return;

		remarkTable = new int[3][7];
		byte[] data = AppResources.instance.readResource("tlkm", remarkTable[0].length * remarkTable.length);
		int offset = 0;
		for (int j = 0; j < remarkTable[0].length; j++)
			for (int i = 0; i < remarkTable.length; i++)
			{
				remarkTable[i][j] = toUnsignedByte(data[offset]);
				offset++;
			}
	}

	public final Image renderTextImage(String[] lines, Layout layout)
	{
		int fontHeight = screenWidth >= 240 ? 2 : 1;
		String text = "";
		for (int i = 0; i < lines.length; i++)
		{
			text += lines[i];
			if (i < lines.length - 1)
				text += "\r";
		}

		String[] formatted = AppResources.instance.wrapText(text, layout, (screenWidth * 6 >> 3) - 4, true);
		int lineCount = formatted.length;

		int pad_x = 3;
		int pad_y = 3;
		if (screenWidth >= 176)
		{
			pad_y++;
			pad_x++;
		}
		if (screenWidth >= 240)
		{
			pad_y++;
			pad_x++;
		}
		if (screenWidth >= 360)
		{
			pad_y++;
			pad_x++;
		}
		int pad_x2 = pad_x;

		int heightTmp = lineCount * (layout.getHeight() + fontHeight) - fontHeight - layout.bottomPadding;
		int maxWidth = 0;
		for (int i = 0; i < lineCount; i++)
		{
			int w = layout.stringWidth(formatted[i]);
			if (maxWidth < w)
				maxWidth = w;
		}

		final int IMG_W = maxWidth + pad_x + pad_x2;
		final int IMG_H = heightTmp + pad_y + pad_y;
		Image img = Image.createImage(IMG_W, IMG_H);
		Graphics ig = img.getGraphics();
		ig.setColor(0XFFFFFF);
		ig.fillRect(0, 0, img.getWidth(), img.getHeight());
		ig.setColor(0X000000);
		ig.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);

		int yTmp = 0;
		for (int i = 0; i < lineCount; i++)
		{
			layout.drawString(ig, formatted[i], pad_x, pad_y + yTmp, Graphics.TOP | Graphics.LEFT);
			yTmp += layout.getHeight() + fontHeight;
		}

		return img;
	}

	/**
	 * If the chosen cell does not belong to the defender, it is swapped with the defender's
	 * cheapest piece whose row 9 value is not positive. Returns -1 when there is none.
	 */
	private final int pickCard(int cellIdx)
	{
		if (cellIdx >= 0 && pieces[2][cellIdx] != defender)
		{
			int k2 = -1;
			int bestVal = 100;
			for (int i = 0; i < cardCount; i++)
			{
				if (pieces[2][i] == defender && pieces[3][i] == defender && pieces[9][i] <= 0 && cardValue(i) < bestVal)
				{
					bestVal = cardValue(i);
					k2 = i;
				}
			}

			if (cellIdx >= 0 && k2 >= 0)
			{
				swapPlaces(cellIdx, k2);
				return cellIdx;
			}
			return -1;
		}
		return cellIdx;
	}

	/**
	 * lightsEnabled and hiddenMenuItems[4] are turned on only when the "nostrp.png" resource exists and its
	 * first byte is above 32. In that case tableTheme is at least 1.
	 */
	private final void checkNoStrip()
	{
		lightsEnabled = false;
		recordId = 0;

		try
		{
			byte[] data = AppResources.instance.readResource("nostrp.png", -1);
			if (data.length > 0 && data[0] != 0 && data[0] > 32)
			{
				lightsEnabled = true;
				hiddenMenuItems[4] = true;
			}
			if (tableTheme == 0 && lightsEnabled)
				tableTheme++;
		}
		catch (Exception ex)
		{
		}
	}

	private final void passTurn()
	{
		switchTurn();

		sendCommand(49, 0, 0, 0);

		sendCommand(57, turn, returnTurn, roundLeader);

		sendCommand(52, attacking ? 1 : 0, blocked ? 1 : 0, bonus);
	}

	private final void switchTurn()
	{
		returnTurnIfDue();
		hintShown = true;

		if (turn == defender)
			turn = attacker;
		else
		{
			turn = defender;
		}

		attacking = !attacking;
		swapActivePlayer();
		showSituationRemark();

		if (actionLocked)
			forceMode = true;

		blocked = false;
	}

	private final void paintOnce(Graphics g)
	{
		if (listDirty)
			return;
		listDirty = true;
	}

	private final void drawResult(Graphics graphics) {
		graphics.setClip(0, topOffset, screenWidth, canvasHeight);
		try {
			if (resultTableShown) {
				if (resultMarker == null) {
					resultMarker = Image.createImage(1, 1);
					resultTableY = topOffset + 3;
					wipeWidth = 0;
					if (!gameOver) {
						repaintFlag = false;
					}
					clearImageCache();
					loadIcons();
					if (linkGame) {
						resultNames = new String[]{formatName(playerName), formatName(opponentName)};
						resultWins = new String[]{"" + ownLinkWins,
								"" + otherLinkWins};
					} else {
						String str = playerName;
						if (str == null) {
							str = buildRecordsText();
						}
						if (extended) {
							resultNames = new String[]{formatName(str), texts[4][4], texts[4][5]};
						} else {
							resultNames = new String[]{formatName(str), texts[4][4]};
						}
						resultWins = new String[]{"" + toUnsignedByte(gamesWon[0]),
								"" + toUnsignedByte(gamesWon[1]),
								"" + toUnsignedByte(gamesWon[2])};
					}
				}
				drawBackground(graphics);
				if (gameFinished) {
					MenuScreen.drawTitle(graphics, 59, 74, !cursorVisible);
				} else {
					MenuScreen.drawTitle(graphics, 74, 74, !cursorVisible);
				}
				drawResultTable(graphics);
				if (popupImage != null) {
					popupImage = null;
				}
			}
			if (isTapIn(0, 0, screenWidth, screenHeight)) {
				hasLevel = true;
				setKey(KEY_NUM5);
			}
			if (!resultTableShown) {
				graphics.setColor(102, 118, 98);
				int i = 8;
				if (!gameOver) {
					for (int i2 = 0; i2 < screenWidth; i2 += i) {
						graphics.fillRect(i2, 0, wipeWidth, screenHeight);
					}
				}
				if (ready) {
					wipeWidth++;
				}
				if (wipeWidth > i) {
					startMillis = System.currentTimeMillis();
					resultTableShown = true;
					repaintFlag = true;
				}
			}
		} catch (Exception e) {
		}
	}
	
	
	final void drawPattern(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		if (w <= 0 || h <= 0 || alpha <= 0) {
			return;
		}
		if (supportsAlpha()) {
			AlphaFillCanvas.fillAlphaRect(g, x, y, w, h, rgb, alpha);
			return;
		}
		drawStripedRect(g, x, y, w, h, rgb, alpha);
	}
	
	
	// Draws a diagonal line pattern as a substitute for alpha blending.
	final void drawStripedRect(Graphics g, int left, int top, int width, int height, int color, int alpha) {
        if (!(width <= 0 || height <= 0 || alpha <= 0)) {
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            try {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
                int x = left;
                int y = top;
                int w = width;
                int h = height;
                if (x < clipX) {
                    w -= clipX - x;
                    x = clipX;
                }
                if (y < clipY) {
                    h -= clipY - y;
                    y = clipY;
                }
                if (x + w > clipX + clipW) {
                    w = (clipX + clipW) - x;
                }
                if (y + h > clipY + clipH) {
                    h = (clipY + clipH) - y;
                }
                if (!(w <= 0 || h <= 0 || left < (-w))) {
                    g.setClip(x, y, w, h);
                    int offsetX = 0;
                    int offsetY = 0;
                    if ((left & 1) != (top & 1)) {
                        offsetX = 1;
                        offsetY = 1;
                    }
                    int size = w;
                    if (size > h) {
                        size = h;
                    }
                    g.setColor(color);
                    int loop4 = left + offsetX;
                    while (loop4 < left + w) {
                        g.drawLine(loop4, top, loop4 + size, top + size);
                        loop4 += 2;
                    }
                    loop4 = top + offsetY;
                    while (loop4 < top + h) {
                        g.drawLine(left, loop4, left + size, loop4 + size);
                        loop4 += 2;
                    }
                }
                g.setClip(clipX, clipY, clipW, clipH);
            } catch (Exception e) {
            }
        }
    }
	
	
	private final void drawFlash(Graphics g) {
		if (this.flashAlpha <= 0) {
			return;
		}
		try {
			if (supportsAlpha()) {
				AlphaFillCanvas.fillAlphaRect(g, this.flashX, this.flashY, this.flashWidth, this.flashHeight, this.flashColor, this.flashAlpha);
			} else {
				int col = g.getColor();
				g.setColor(this.flashColor);
				if (this.flashAlpha > 127) {
					g.fillRect(this.flashX, this.flashY, this.flashWidth, this.flashHeight);
				} else {
					drawStripedRect(g, this.flashX, this.flashY, this.flashWidth, this.flashHeight, this.flashColor, this.flashAlpha);
				}
				g.setColor(col);
			}
		} catch (Exception e) {
		}
		this.flashAlpha -= 80;
	}
	
	
	boolean startSearch() {
		if (!linkGame) {
			return false;
		}
		if (link.workerActive) {
			showLinkStatus(5);
			return false;
		}
		showLinkStatus(1);
        link.serverMode = false;
        link.deviceNames = null;
        link.connectionUrls = null;
        link.searching = true;
        link.start();
		return true;
	}
	
	
	private final void fadeOutScreen() {
		this.fadeColor = 0xFFFFFF;
		long fadeMillis = 777;
		long now = System.currentTimeMillis();
		long stopTime = now + fadeMillis;
		while (now < stopTime) {
			repaint();
			serviceRepaints();
			now = System.currentTimeMillis();
			try {
				Thread.sleep(7);
				int fadeAlpha = 255 * (int) (fadeMillis - (stopTime - now)) / (int) fadeMillis;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
				if (fadeAlpha > 255) {
					fadeAlpha = 255;
				}
				if (fadeAlpha >= 64) {
					this.fadeColor = (((fadeAlpha * 65536) + (fadeAlpha * 256)) + fadeAlpha);
					continue;
				}
			} catch (Exception e) {
			}
			break;
		}
		// A fadeColor of -1 ends the fade override.
		this.fadeColor = -1;
	}

	final void closeMainMenu() {
		inMainMenu = false;
	}

	final void activate() {
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		running = true;
		gameThread.start();
	}

	private final int randomDelay() {
		int delay = 2 + 5 * AppResources.difficulty / maxLevel
				+ Math.abs(random.nextInt() % (2 + 5 * AppResources.difficulty / maxLevel));
		if (delay < 1) {
			delay = 1;
		}
		return delay;
	}

	private final void assignRoles(boolean skipEmpty) {
		if (turn == 1) {
			attacker = turn;
			defender = firstComputer;
			if (counts[defender] <= 0 && skipEmpty && extended) {
				defender = secondComputer;
			}
		}
		if (turn == firstComputer) {
			defender = turn;
			attacker = secondComputer;
			if (counts[attacker] <= 0 && skipEmpty) {
				attacker = 1;
			}
		}
		if (turn == secondComputer) {
			defender = turn;
			attacker = 1;
			if (counts[attacker] <= 0 && skipEmpty) {
				attacker = firstComputer;
			}
		}
	}

	public void hideNotify() {
		if (!linkGame) {
			screenHidden = true;
		}
		pendingKey = 0;
		keyIdle = true;
		keyReleasedFlag = false;
		try {
			mainMenu.keyCode = 0;
			mainMenu.keyHandled = true;
			mainMenu.keyHeld = false;
		} catch (Exception e) {
		}
		stopMusic();
		super.hideNotify();
	}

	private final void nextPlayer() {
		turn++;
		// Players are numbered from 1 to playerCount, and index 0 of counts is never a player.
		if (turn > playerCount) {
			turn = 1;
		}
	}

	static final byte toSignedByte(int value) {
		int result = value;
		if (value > 127) {
			result = value - 256;
		}
		return (byte) result;
	}

	protected final void keyPressed(int keyCode) {
		int key = AlphaFillCanvas.mapKeyCode(keyCode);
		pointerSupported = false;
		screenHidden = false;
		if (Overlay.handleKeyPress(key)) {
			return;
		}
		if (inMainMenu) {
			if (mainMenu != null) {
				mainMenu.onKeyPressed(key);
			}
			return;
		}
		// Map navigation and soft keys onto the numeric keypad codes
		if (key == -1) {
			key = KEY_NUM2;
		}
		if (key == -2) {
			key = KEY_NUM8;
		}
		if (key == -3) {
			key = KEY_NUM4;
		}
		if (key == -4) {
			key = KEY_NUM6;
		}
		if (key == -6 || key == -5) {
			key = KEY_NUM5;
		}
		if (key == -7) {
			key = softKeyCode;
		}
		if (key != KEY_NUM5 && key != KEY_STAR && key != softKeyCode && !menuOpen) {
			pendingFrame = true;
			holdPending = false;
		} else {
			holdPending = true;
			pendingFrame = false;
		}
		keyIdle = false;
		pendingKey = key;
		onKeyActivity();
		keyHeld = true;
		frameTimeMs = 0L;
	}

	private final void setKey(int key) {
		if (popupImage != null) {
			popupImage = null;
			scrollTarget = -16;
		}
		keyIdle = false;
		this.pendingKey = key;
		keyReleasedFlag = true;
		keyHeld = true;
		frameTimeMs = 0L;
		holdPending = true;
	}

	protected final void keyReleased(int keyCode) {
		int key = AlphaFillCanvas.mapKeyCode(keyCode);
		if (Overlay.handleKeyRelease(key)) {
			return;
		}
		if (inMainMenu) {
			if (mainMenu != null) {
				mainMenu.onKeyReleased(key);
			}
			return;
		}
		if (keyIdle) {
			pendingKey = 0;
			frameTimeMs = 0L;
		} else {
			keyReleasedFlag = true;
		}
		keyHeld = false;
		frameTimeMs = 0L;
	}

	private final void clearKey() {
		pendingKey = 0;
		keyIdle = true;
		keyReleasedFlag = false;
	}

	private final void handleMenuKey() {
		canInput = false;
		switch (pendingKey) {
			case KEY_NUM2:
				selectedMenuItem--;
				while (linkGame && selectedMenuItem >= 0 && selectedMenuItem < hiddenInLinkGame.length && hiddenInLinkGame[selectedMenuItem]) {
					selectedMenuItem--;
				}
				while (selectedMenuItem >= 0 && selectedMenuItem < hiddenMenuItems.length && hiddenMenuItems[selectedMenuItem]) {
					selectedMenuItem--;
				}
				if (selectedMenuItem < 0) {
					selectedMenuItem = menuItemCount - 1;
				}
				break;
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
				layoutDirty = true;
				switch (selectedMenuItem) {
					case 0:
						menuOpen = false;
						canInput = true;
						break;
					case 1:
						AppResources.soundEnabled = !AppResources.soundEnabled;
						if (!AppResources.soundEnabled) {
							stopMusic();
						}
						saveSettings();
						break;
					case 2:
						AppResources.vibrationEnabled = !AppResources.vibrationEnabled;
						saveSettings();
						break;
					case 3:
						decorationsOff = !decorationsOff;
						saveSettings();
						break;
					case 4:
						remarksOn = !remarksOn;
						saveSettings();
						break;
					case 5:
						nextTableTheme();
						saveSettings();
						break;
					case 6:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishSession();
							menuOpen = false;
							break;
						}
						confirmPending = true;
						break;
					case 7:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							initGame(false);
							menuOpen = false;
							break;
						}
						confirmPending = true;
						break;
					case 8:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							AppResources.currentLevel = 0;
							byte[] data = AppResources.saveData;
							if (linkGame) {
								data = saveBuffer;
							}
							int offset = 0;
							if (extended) {
								offset = 1024;
							}
							data[8 + offset] = 0;
							initGame(true);
							menuOpen = false;
							break;
						}
						confirmPending = true;
						break;
					case 9:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishSession();
							readyFlag = false;
							quickDrop = false;
							fadeOutScreen();
							openMenu();
							return;
						}
						confirmPending = true;
						break;
					case 10:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishSession();
							running = false;
							return;
						}
						confirmPending = true;
						break;
					default:
						break;
				}
				repaintFlag = true;
				break;
			case KEY_NUM8:
				selectedMenuItem++;
				while (linkGame && selectedMenuItem >= 0 && selectedMenuItem < hiddenInLinkGame.length && hiddenInLinkGame[selectedMenuItem]) {
					selectedMenuItem++;
				}
				while (selectedMenuItem >= 0 && selectedMenuItem < hiddenMenuItems.length && hiddenMenuItems[selectedMenuItem]) {
					selectedMenuItem++;
				}
				if (selectedMenuItem >= menuItemCount) {
					selectedMenuItem = 0;
				}
				break;
			default:
				break;
		}
	}

	private final void handleKey() {
		keyIdle = true;
		AppResources.idleTicks = 0;
		if (popupImage != null) {
			popupImage = null;
			scrollTarget = -16;
			if (!gameFinished && (pendingKey != KEY_NUM2 || !defenderTakes) && pendingKey != softKeyCode) {
				return;
			}
		}
		if (resultShown) {
			if (gameFinished && (pendingKey == KEY_NUM5 || pendingKey == softKeyCode)) {
				if (MenuScreen.overlayEnabled && !Overlay.isVisible()) {
					Overlay.show();
					Overlay.showDelay = 3L;
					return;
				}
				resumeLinkGame = false;
				if (linkGame) {
					if (pendingKey == KEY_NUM5) {
						initGame(true);
					}
					return;
				}
				if (checkFlag) {
					if (quickDrop) {
						initGame(true);
					} else {
						openMenu();
					}
				} else {
					initGame(true);
				}
			}
			return;
		}
		// The star key is swallowed on its first press and acts on the next key
		boolean wasStarPressed = this.starPressed;
		if (pendingKey == KEY_STAR && !this.starPressed) {
			this.starPressed = true;
		} else {
			this.starPressed = false;
			if (wasStarPressed) {
				return;
			}
		}
		if (pendingKey == softKeyCode && menuOpen && confirmPending) {
			confirmPending = false;
			return;
		}
		if (pendingKey == softKeyCode) {
			confirmPending = false;
			menuOpen = !menuOpen;
			// closing the menu lets the game go on; handleMenuKey holds it while the menu is open
			canInput = true;
		}
		if (menuOpen) {
			handleMenuKey();
			return;
		}
		repaintFlag = true;
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		boolean fire = false;
		switch (pendingKey) {
			case KEY_NUM1:
				left = true;
				up = true;
				break;
			case KEY_NUM2:
				up = true;
				break;
			case KEY_NUM3:
				right = true;
				up = true;
				break;
			case KEY_NUM4:
				left = true;
				break;
			case KEY_NUM5:
				fire = true;
				break;
			case KEY_NUM6:
				right = true;
				break;
			case KEY_NUM7:
				left = true;
				down = true;
				break;
			case KEY_NUM8:
				down = true;
				break;
			case KEY_NUM9:
				right = true;
				down = true;
				break;
			default:
				break;
		}
		if (canInput && !dealing) {
			if (left) {
				focusIndex--;
				lastFlashTime = System.currentTimeMillis();
				cursorCardUp = true;
				cursorMoved = true;
			}
			if (right) {
				focusIndex++;
				lastFlashTime = System.currentTimeMillis();
				cursorCardUp = true;
				cursorMoved = true;
			}
			if (!isAnimating() && this.turn == 1) {
				if (up && attacking) {
					if (defenderTakes) {
						throwInOver = true;
						defenderTakes = false;
						passTurn();
						if (linkGame) {
							sendCommand(55, 0, 0, 0);
						}
					} else if (attacking && attackCards > 0 && !blocked && !tableLimitReached()) {
						endAttack(1);
						if (pointerUsed) {
							hasLevel = true;
						}
					}
				}
				if (down && !attacking) {
					if (linkGame && canThrowIn(2)) {
						sendCommand(54, 0, 0, 0);
						showTakeNotice();
						passTurn();
						bonus = 0;
						defenderTakes = true;
					} else {
						takeTable(1);
					}
				}
				if (fire) {
					// This captures the defending state before processMove changes it, so a
					// hand-over can be reported to the peer.
					boolean wasDefending = defenderTakes && attacking;
					processMove(1);
					if (wasDefending && this.turn != 1 && !attacking && linkGame) {
						sendCommand(56, 0, 0, 0);
					}
				}
			} else if (fire && attacking && this.turn != 1 && attacker != 1 && defender != 1 && counts[tablePlace] > 0) {
				// Temporarily act as the local player, then restore the turn state
				int savedPlayer = this.turn;
				int savedAttacker = attacker;
				int savedDefender = defender;
				this.turn = 1;
				defender = attacker;
				attacker = 1;
				attacking = true;
				processMove(1);
				this.turn = savedPlayer;
				attacker = savedAttacker;
				defender = savedDefender;
				attacking = true;
				passTurn();
			}
			if (up || down || fire) {
				flushVibration();
			}
		}
	}

	private final void processKey() {
		handleKey();
		if (keyReleasedFlag) {
			pendingKey = 0;
			keyReleasedFlag = false;
			frameTimeMs = 0L;
		}
	}

	private final void handlePointer() {
		try {
			if (loadFailed) {
				isAnimating = true;
			}
			if (isAnimating) {
				int buttonWidth = screenWidth >> 2;
				int buttonHeight = MenuScreen.smallFont.getHeight() + 2;
				try {
					if (spriteTable[2][67] > 0) {
						buttonWidth = spriteTable[2][67];
					}
					if (spriteTable[3][67] > 0) {
						buttonHeight = spriteTable[3][67];
					}
				} catch (Exception e) {
				}
				int barHeight = buttonHeight;
				int topHeight = MenuScreen.smallFont.getHeight() + 2;
				if (topHeight < lineHeight()) {
					topHeight = lineHeight();
				}
				int middle = screenHeight - barHeight - topHeight >> 1;
				if (menuOpen || resultShown) {
					if (isPressStartedIn(0, screenHeight - barHeight, buttonWidth, barHeight)) {
						pendingKey = KEY_NUM5;
						setKey(KEY_NUM5);
					}
					if (isPressStartedIn(screenWidth - buttonWidth, screenHeight - barHeight, buttonWidth, barHeight)) {
						pendingKey = KEY_POUND;
						setKey(KEY_POUND);
					}
				}
			}
			if (pointerLifted) {
				if (keyIdle) {
					pendingKey = 0;
				} else {
					keyReleasedFlag = true;
				}
				frameTimeMs = 0L;
				keyHeld = false;
				clearKey();
			}
		} catch (Exception e) {
		}
		if (canInput && !menuOpen) {
			processSwipe();
		}
	}

	private final void clampCursor() {
		if (cursorMoved) {
			if (focusIndex < 0) {
				focusIndex = counts[1] - 1;
			}
			if (focusIndex >= counts[1]) {
				focusIndex = 0;
			}
		} else {
			if (focusIndex < 0) {
				focusIndex = 0;
			}
			if (focusIndex >= counts[1]) {
				focusIndex = counts[1] - 1;
			}
		}
		cursorMoved = false;
		handScrolling = false;
		if (scrollHandLeft) {
			handScroll--;
			handScrolling = true;
		}
		if (scrollHandRight) {
			handScroll++;
			handScrolling = true;
		}
	}

	final void loadBackground(int index) {
		if (backgroundImage != null) {
			return;
		}
		if (index < 0) {
			index = 0;
		}
		boolean hadImages = spriteImages != null;
		if (hadImages) {
			clearImageCache();
		}
		backgroundImage = null;
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (Exception e) {
		}
		Image image = null;
		String name = imagePath(index, tableTheme);
		String path = AppResources.resolvePath(name);
		try {
			if (image == null) {
				image = AppResources.loadImage(path);
			}
		} catch (Exception e) {
		}
		try {
			if (barHeight > image.getHeight()) {
				barHeight = image.getHeight();
			}
		} catch (Exception e) {
		}
		if (image != null) {
			if (cropBackground) {
				int width = screenWidth;
				int height = image.getHeight();
				if (height > screenHeight) {
					height = screenHeight;
				}
				backgroundImage = Image.createImage(width, height);
				// The image is centred horizontally and its bottom is cropped to the screen.
				backgroundImage.getGraphics().drawImage(image, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			} else {
				backgroundImage = image;
			}
		}
		if (hadImages) {
			loadSpriteImages();
		}
	}

	final void loadDifficulty() {
		AppResources.difficulty = saveBuffer[9];
	}

	// Reads the stored name/score records and returns them as lines sorted by score.
	static final String buildRecordsText() {
		byte[] data = AppResources.saveData;
		if (data.length <= recordsStart) {
			return null;
		}
		recordsEnd = toShort(data[recordsStart - 2], data[recordsStart - 1]);
		if (recordsEnd < recordsStart) {
			recordsEnd = recordsStart;
		}
		String records = "";
		String name = "";
		String scores = "";
		String lastEntryName = "";
		String scoreText = "";
		int entry = 0;
		int[] sortKeys = new int[64];
		boolean readingName = true;
		int nameEnd = 0;

		for (int pos = recordsStart; pos < data.length; pos++) {
			int b = data[pos];
			if (b < 0) {
				b += 256;
			}
			if (readingName) {
				if (b != 0) {
					if (b >= 192 && b <= 255) {
						b += 848;
					}
					name += (char) b;
				} else if (name.length() <= 0) {
					recordsScanEnd = pos;
					break;
				} else {
					readingName = false;
					nameEnd = pos;
				}
			} else {
				if (b < 255) {
					scores += b + "/";
				}
				sortKeys[entry] = sortKeys[entry] * 100;
				if (sortKeys[entry] == 0) {
					sortKeys[entry] = sortKeys[entry] + b;
				} else {
					sortKeys[entry] = sortKeys[entry] - b;
				}
				if (pos >= nameEnd + 3) {
					if (entry < sortKeys.length - 1) {
						entry++;
					}
					scoreText = scores.substring(0, scores.length() - 1);
					records += name + "!" + scoreText + '\r';
					lastEntryName = name;
					name = "";
					scores = "";
					readingName = true;
				}
			}
		}
		if (lastEntryName != null && lastEntryName.length() > 0) {
			MenuScreen.lastRecordName = lastEntryName;
		}
		String[] lines = AppResources.instance.wrapText(records, MenuScreen.smallFont, MenuScreen.lineWidth, false);
		String[] sorted = new String[lines.length];
		for (int i = 0; i < sorted.length; i++) {
			int lowest = 20000;
			int lowestIndex = -1;
			// This is a selection sort by score, ascending. A chosen slot is set to 32000 so it is
			// not picked again. Scores of 20000 or more are never picked, which leaves null in sorted
			// for them.
			for (int j = 0; j < lines.length; j++) {
				if (sortKeys[j] < lowest) {
					lowest = sortKeys[j];
					lowestIndex = j;
				}
			}
			if (lowestIndex >= 0) {
				sorted[i] = lines[lowestIndex];
				sortKeys[lowestIndex] = 32000;
			}
		}
		String text = "";
		for (int i = 0; i < sorted.length; i++) {
			text += sorted[i] + "\r";
		}
		return text;
	}

	/**
	 * Restores a saved game from the given data. Returns {@code false} when a
	 * game was restored and {@code true} when there was nothing to restore.
	 */
	final boolean decodeState(byte[] data) {
		if (data == null) {
			return true;
		}
		int base = 0;
		if (extended) {
			base = 1024;
		}
		byte expectedLevel = (byte) AppResources.currentLevel;
		if (linkGame) {
			expectedLevel = 1;
		}
		gamesWon[0] = data[6 + base];
		gamesWon[1] = data[7 + base];
		gamesWon[2] = data[3 + base];
		ownLinkWins = data[17 + base];
		otherLinkWins = data[18 + base];
		setPlayersOut(data[8 + base]);
		if (data[9 + base] == expectedLevel && (data[8 + base] & 1) != 0) {
			drawHeader = true;
			int pos = 24 + base;
			for (int row = 0; row < cardCount; row++) {
				for (int col = 0; col < columnCount; col++) {
					byte first = data[pos];
					pos++;
					byte second = data[pos];
					pos++;
					pieces[col][row] = toShort(first, second);
				}
			}
			for (int col = 0; col < columnCount; col++) {
				byte first = data[pos];
				pos++;
				byte second = data[pos];
				pos++;
				counts[col] = toShort(first, second);
			}
			trumpCard = data[pos];
			pos++;
			focusIndex = data[pos];
			pos++;
			colorMode = data[pos];
			pos++;
			turn = data[pos];
			pos++;
			trumpShown = data[pos] > 0;
			slowBlink = data[++pos] > 0;
			dealing = data[++pos] > 0;
			attacking = data[++pos] > 0;
			pos++;
			roundNumber = toUnsignedByte(data[pos]);
			pos++;
			attackCards = data[pos];
			pos++;
			dealRounds = data[pos];
			pos++;
			dealTo = data[pos];
			pos++;
			byte scoreFirst = data[pos];
			pos++;
			byte scoreSecond = data[pos];
			pos++;
			tableX = toShort(scoreFirst, scoreSecond);
			byte bestFirst = data[pos];
			pos++;
			byte bestSecond = data[pos];
			pos++;
			tableY = toShort(bestFirst, bestSecond);
			bonus = data[pos];
			blocked = data[++pos] > 0;
			defenderTakes = data[++pos] > 0;
			throwInOver = data[++pos] > 0;
			showLeaderArrow = data[++pos] > 0;
			pos++;
			roundLeader = data[pos];
			pos++;
			dealTo = data[pos];
			refilling = data[++pos] > 0;
			pos++;
			attacker = data[pos];
			pos++;
			defender = data[pos];
			pos++;
			ownLinkWins = data[pos];
			pos++;
			otherLinkWins = data[pos];
			pos++;
			remoteScreenWidth = data[pos] << 2;
			if (remoteScreenWidth < 0) {
				remoteScreenWidth += 256;
			}
			pos++;
			remoteScreenHeight = data[pos] << 2;
			if (remoteScreenHeight < 0) {
				remoteScreenHeight += 256;
			}
			pos++;
			remoteCardWidth = data[pos];
			pos++;
			remoteCardHeight = data[pos];
			pos++;
			if (defenderTakes && turn == 1) {
				showAddNotice();
			}
			if (defenderTakes && turn != 1) {
				showTakeNotice();
			}
			return false;
		}
		return true;
	}

	/**
	 * Loads the stored app data and restores the game from it. When linked,
	 * the shared save buffer is used instead, if there is one.
	 */
	private final boolean restoreState() {
		AppResources.loadAppData();
		byte[] gameState = AppResources.saveData;
		if (linkGame) {
			if (resumeLinkGame) {
				gameState = saveBuffer;
			} else {
				gameState = null;
			}
		}
		return decodeState(gameState);
	}

	private final void loadNames() {
		namesRecord = AppResources.mergeSaveData(namesRecordName, namesRecord);
		String[] texts = new String[2];
		int pos = 0;
		try {
			for (int t = 0; t < texts.length; t++) {
				int length = toShort(namesRecord[pos], namesRecord[pos + 1]);
				if (length > 0) {
					pos += 2;
					byte[] chunk = new byte[length];
					for (int n = 0; n < chunk.length; n++) {
						chunk[n] = namesRecord[n + pos];
					}
					texts[t] = shortsToString(decodeShortArray(chunk));
				} else {
					texts[t] = "";
				}
				// the second text starts halfway through the data
				pos = namesRecord.length >> 1;
			}
			playerName = texts[0];
			opponentName = texts[1];
		} catch (Exception e) {
		}
	}

	/**
	 * Unpacks bits 1 to 3 of the saved header flags.
	 */
	final void setPlayersOut(int flags) {
		playersOut[0] = (flags & 2) != 0;
		playersOut[1] = (flags & 4) != 0;
		playersOut[2] = (flags & 8) != 0;
	}

	void processLinkData() {
		if (!linkGame) {
			return;
		}
		if (canInput && repaintFlag && !link.connected) {
			saveGame();
			// openMenu runs the menu until a new game starts, so the lost-link message goes up first
			showLinkStatus(3);
			openMenu();
		}
		// the other phone's commands wait while this side's round still ends (cards on their
		// way), so finishRound does not choose the next turn over the one they carry
		if (link.responded && link.connected && !roundOver) {
			if (link.receiveBuffer[0] == 125 && link.serverMode) {
				finishSession();
				return;
			}
			try {
				byte[] incoming = link.receiveBuffer;
				int length = incoming.length;
				if (length > receiveLimit) {
					length = receiveLimit;
				}
				// each record is a command byte, three arguments and optional payload
				for (int pos = 0; pos < length;) {
					byte command = incoming[pos];
					if (command == 0 || command >= 120) {
						break;
					}
					pos++;
					int arg1 = incoming[pos];
					pos++;
					int arg2 = incoming[pos];
					pos++;
					int arg3 = incoming[pos];
					pos++;
					byte[][] rows = null;
					byte[] target = incomingSave;
					if (command == 1) {
						if (arg3 < 0) {
							arg3 += 256;
						}
						target = new byte[arg3];
					}
					if (command == 22) {
						rows = new byte[1][];
						rows[0] = incomingSave;
						if (arg2 < 0) {
							arg2 += 256;
						}
						if (arg1 < 0) {
							arg1 += 256;
						}
						if (arg1 > 0) {
							arg2 += arg1 * 256;
						}
					}
					if (command == 6) {
						minFrameMs = toShort((byte) arg1, (byte) arg2);
					}
					if (command == 20) {
						sendLimit = toShort((byte) arg1, (byte) arg2);
					}
					if (command == 21) {
						needsReset = true;
						queuedBytes = 0;
						idleTicks = 0;
						if (!isDealer()) {
							byte[] queued = sendQueue;
							for (int n = 0; n < queued.length; n++) {
								queued[n] = 0;
							}
						}
					}
					int dataStart = pos;
					if (command < 20 && (rows != null || target != null)) {
						if (arg1 < 0) {
							arg1 += 256;
						}
						if (arg2 < 0) {
							arg2 += 256;
						}
						if (arg3 < 0) {
							arg3 += 256;
						}
						int column = arg1;
						if (command == 1) {
							column = 0;
						}
						for (; pos < dataStart + arg3; pos++) {
							int index = arg2 + pos - dataStart;
							if (rows != null) {
								rows[index][column] = incoming[pos];
							}
							if (target != null) {
								target[index] = incoming[pos];
							}
						}
					}
					if (command == 1) {
						// the sender's own name (1) is this side's opponent (opponentName), and back
						if (arg1 == 1) {
							setOpponentName(target);
						}
						if (arg1 == 2) {
							setPlayerName(target);
						}
					}
					if (command == 23) {
						layoutDirty = arg1 == 0;
						if (layoutDirty) {
							incomingSave = new byte[saveBufferSize];
						}
						if (!layoutDirty) {
							decodeState(incomingSave);
							incomingSave = null;
							remapCells();
							byte side = ownLinkWins;
							ownLinkWins = otherLinkWins;
							otherLinkWins = side;
						}
					}
					if (command == 22) {
						for (; pos < dataStart + arg3; pos++) {
							rows[0][arg2 + pos - dataStart] = incoming[pos];
						}
					}
					if (command == 43) {
						makeTrumpAt(arg1, arg2);
					}
					if (command == 44) {
						dealRounds = arg1;
						dealTo = flipSide(arg2);
					}
					if (command == 45) {
						moveCardTo(arg1, arg2, arg3);
					}
					if (command == 46) {
						turn = flipSide(arg1);
						roundLeader = flipSide(arg2);
						showLeaderArrow = arg3 > 0;
						if (turn == 1) {
							sortHand();
						}
					}
					if (command == 47) {
						turn = flipSide(arg1);
						roundLeader = turn;
						showLeaderArrow = true;
					}
					if (command == 48) {
						playCardAt(arg1, arg2);
					}
					if (command == 49) {
						switchTurn();
					}
					if (command == 50) {
						takeTableCards(flipSide(arg1));
					}
					if (command == 51) {
						discardTable(flipSide(arg1));
					}
					if (command == 52) {
						attacking = arg1 > 0;
					}
					if (command == 53) {
						attackCards = arg1;
					}
					if (command == 54) {
						offerToAdd();
					}
					if (command == 55) {
						takeAfterThrowIn();
					}
					if (command == 56) {
						handleFireKey();
					}
					if (command == 57) {
						turn = flipSide(arg1);
						returnTurn = flipSide(arg2);
						roundLeader = flipSide(arg3);
					}
					if (command == 59) {
						forceDraw = true;
					}
				}
			} catch (Exception e) {
			}
			try {
				clearTail();
			} catch (Exception e) {
			}
			try {
				byte[] outgoing = link.sendBuffer;
				byte[] queued = sendQueue;
				int sent = 0;
				int length = outgoing.length;
				if (length > sendLimit) {
					length = sendLimit;
				}
				int queuedLength = queued.length;
				if (queuedLength == length) {
					sent = length;
					for (int n = 0; n < length; n++) {
						outgoing[n] = queued[n];
					}
				} else {
					// copy whole records only
					int remaining = 0;
					for (int n = 0; n < length; n++) {
						if (remaining == 0) {
							if (queued[n] == 0 || queued[n] >= 120) {
								sent = n;
								break;
							}
							if ((queued[n] >= 1 && queued[n] <= 4 || queued[n] == 22) && n + 3 < queued.length) {
								remaining += toUnsignedByte(queued[n + 3]);
							}
							remaining += 4;
							if (n + remaining > length) {
								sent = n;
								break;
							}
							sent = n + remaining;
						}
						outgoing[n] = queued[n];
						remaining--;
					}
				}
				int cleared = -1;
				for (int n = sent; n < length && ++cleared < 8; n++) {
					outgoing[n] = 0;
				}
				for (int n = sent; n < outgoing.length; n++) {
					outgoing[n] = 0;
				}
				int left = queuedBytes - sent;
				if (left > 0) {
					byte[] rest = new byte[queuedLength];
					System.arraycopy(queued, sent, rest, 0, left);
					sendQueue = rest;
				}
				if (sent == 0) {
					queuedBytes = 0;
					idleTicks = 0;
				}
				queuedBytes -= sent;
				if (queuedBytes < 0) {
					queuedBytes = 0;
				}
				idleTicks -= sent;
				if (idleTicks < 0) {
					idleTicks = 0;
				}
			} catch (Exception e) {
			}
			link.responded = false;
		}
	}

	void clearLinkBuffers() {
		if (!linkGame) {
			return;
		}
		if (link.responded && link.connected) {
			byte[] incoming = link.receiveBuffer;
			for (int n = 0; n < incoming.length; n++) {
				incoming[n] = 0;
			}
			byte[] outgoing = link.sendBuffer;
			for (int n = 0; n < outgoing.length; n++) {
				outgoing[n] = 0;
			}
			link.responded = false;
		}
	}

	/**
	 * Returns the line that ends at the last '!' of the text, without the '!'.
	 */
	private final String stripComment(String text) {
		if (text != null) {
			int start = 0;
			int end = text.length();
			for (int n = 0; n < text.length(); n++) {
				if (text.charAt(n) == '!') {
					end = n;
				}
			}
			for (int n = 0; n < text.length(); n++) {
				if ((text.charAt(n) == '\n' || text.charAt(n) == '\r') && n < end) {
					start = n + 1;
				}
			}
			if (end > start) {
				return text.substring(start, end);
			}
			return text;
		}
		return text;
	}

	private final void processMove(int who) {
		if (linkGame && !forceDraw) {
			return;
		}
		if (linkGame && who != 1) {
			return;
		}
		int divisor = AppResources.currentLevel + 1;
		if (divisor < 1) {
			divisor = 1;
		}
		colorMode = baseSkill;
		if (attacker != 1 && defender != 1 && attacking) {
			colorMode /= divisor;
		}
		if (isAnimating()) {
			return;
		}
		if (who != turn && !linkGame) {
			if (!canThrowIn(1) || nextRandom100() < 27) {
				trySwitchTurn();
			}
			return;
		}
		boolean computerTurn = false;
		boolean moved = false;
		if (turn == defender && !linkGame) {
			computerTurn = true;
			if (attacking) {
				if (mayAttackMore()) {
					moved = computerAttack();
				}
				if (!moved) {
					if (defender != 1 && attacker != 1 && !throwInOver && counts[1] > 0) {
						if (returnTurn <= 0) {
							returnTurn = turn;
						}
						defender = attacker;
						attacker = 1;
						turn = 1;
						showAddNotice();
					} else {
						endAttack(defender);
					}
				} else {
					attackCards++;
				}
			} else {
				if (!throwInOver && !defenderTakes) {
					moved = computerBeat();
				}
				if (!moved) {
					if (canThrowIn(1) && !throwInOver) {
						attackerToRestore = attacker;
						attacker = 1;
						defenderTakes = true;
						showAddNotice();
						moved = true;
					} else {
						restoreAttacker();
						takeTable(defender);
						bonus = 0;
						throwInOver = false;
						defenderTakes = false;
					}
				}
			}
		}
		boolean playerMoved = false;
		if (turn == attacker && !computerTurn && (counts[who] > 0 && selectedIndex >= 0 && selectedIndex < cardCount
				&& pieces[2][selectedIndex] == pieces[3][selectedIndex] && pieces[2][selectedIndex] == who)) {
			playerMoved = true;
			if (attacking) {
				if (mayAttackMore() && mayAttackWith(selectedIndex)) {
					if (pointerUsed) {
						vibrateOnTap = true;
					}
					playCard(selectedIndex);
					attackCards++;
					moved = true;
					if (linkGame) {
						defenderTakes = false;
					}
				}
			} else if (beatsLastCard(selectedIndex)) {
				if (pointerUsed) {
					vibrateOnTap = true;
				}
				playCard(selectedIndex);
				moved = true;
				markLastBeaten();
			}
		}
		if (moved) {
			if (turn == 1 && attacking && confirmVisible) {
				blocked = true;
				bonus++;
			} else if (attacking) {
				passTurn();
			} else {
				bonus--;
				if (bonus <= 0) {
					passTurn();
					bonus = 0;
				} else {
					blocked = true;
				}
			}
		}
		if (moved && turn == 1) {
			sortHand();
		}
		if (linkGame && playerMoved && moved) {
			sendCommand(46, turn, roundLeader, showLeaderArrow ? 1 : 0);
			sendCommand(52, attacking ? 1 : 0, blocked ? 1 : 0, bonus);
			sendCommand(53, attackCards, 0, 0);
			sendCommand(57, turn, returnTurn, roundLeader);
		}
	}

	final void initGame(boolean startFresh) {
		rowPadding = 3;
		if (screenWidth >= 240) {
			rowPadding = 5;
		}
		if (AppResources.currentLevel < 1) {
			AppResources.currentLevel = 1;
		}
		openingLines = null;
		if (tips != null && tips.length > 0) {
			int length;
			// skip trailing entries that are missing or too short
			for (length = tips.length; length > 0
					&& (tips[length - 1] == null || tips[length - 1].length() <= 3); length--) {
			}
			int index = 0;
			int tries = 0;
			while (++tries < 128) {
				index = Math.abs(random.nextInt() % length);
				if (index > length - 1) {
					index = length - 1;
				}
				if (tries > 100) {
					for (int n = 0; n < tipShown.length; n++) {
						tipShown[n] = false;
					}
				}
				if (!tipShown[index]) {
					tipShown[index] = true;
					break;
				}
			}
			openingLines = AppResources.instance.wrapText(tips[index], MenuScreen.smallFont,
					screenWidth - MenuScreen.smallFont.stringWidth("   "), true);
		}
		if (linkGame || !isLocalGame()) {
			openingLines = new String[] { "" };
		}
		pendingKey = 0;
		keyIdle = true;
		keyReleasedFlag = false;
		if (extended) {
			playerCount = secondComputer;
		} else {
			playerCount = firstComputer;
		}
		int type = volumeMin;
		if (type >= 16) {
			type -= 16;
		}
		int level = AppResources.currentLevel;
		if (MenuScreen.useAltLevel) {
			level = altLevel;
		}
		if (linkGame) {
			level = 1;
		}
		if (!extended) {
			if (isLocalGame()) {
				colorMode = -24 + (level - 1) * 18 + type * 20;
				maxLevel = 9;
			} else {
				colorMode = -16 + (level - 1) * 6 + type * 20;
				maxLevel = 20;
			}
		} else if (isLocalGame()) {
			colorMode = -8 + (level - 1) * 18 + type * 20;
			maxLevel = 9;
		} else {
			colorMode = -5 + (level - 1) * 7 + type * 20;
			maxLevel = 20;
		}
		if (linkGame) {
			colorMode = 0;
		}
		baseSkill = colorMode;
		throwInChance = 87 * (maxLevel - level) / maxLevel;
		if (throwInChance < 7) {
			throwInChance = 7;
		}
		tableTop = 0;
		hintOffset = 0;
		if (MenuScreen.smallFont == null || MenuScreen.smallBoldFont == null) {
			MenuScreen.reloadFonts();
		}
		opponentName = null;
		scrolling = false;
		scrollUp = false;
		queuedBytes = 0;
		idleTicks = 0;
		sendLimit = packetSize;
		receiveLimit = packetSize;
		needsReset = false;
		layoutDirty = false;
		for (int n = 0; n < playersOut.length; n++) {
			playersOut[n] = false;
		}
		handScroll = 0;
		drawHeader = true;
		headerImage = null;
		popupImage = null;
		remarks = null;
		pieces = null;
		counts = null;
		cardsHiddenLeft = false;
		cardsHiddenRight = false;
		canInput = false;
		repaintFlag = false;
		menuOpen = false;
		dirty = true;
		quickDrop = false;
		readyFlag = false;
		canRender = true;
		resultShown = false;
		this.resultTableShown = false;
		gameFinished = false;
		forceMode = false;
		actionLocked = false;
		checkFlag = false;
		gameOver = false;
		isRetreat = false;
		forceDraw = false;
		listDirty = false;
		wipeWidth = 0;
		resultTableY = 0;
		lastBlockTime = 0L;
		resultMarker = null;
		dragStartX = 0;
		lastMoveTime = System.currentTimeMillis() + 999L;
		AppResources.loadAppData();
		dealing = true;
		trumpShown = false;
		focusIndex = 0;
		slowBlink = false;
		counts = new int[columnCount];
		trumpCard = -1;
		attacking = true;
		turn = 0;
		lastDealTime = 0L;
		dealRounds = 6;
		dealTo = 1;
		resetPositions();
		roundNumber = 0;
		if (level != loadedLevel || spriteImages == null) {
			loadHintImages();
			backgroundImage = null;
			loadedLevel = level;
		}
		loadSpriteTable();
		cardWidth = spriteTable[2][0];
		cardHeight = spriteTable[3][0];
		halfCardWidth = cardWidth / 2;
		halfCardHeight = cardHeight / 2;
		leftEdge = screenWidth - cardWidth;
		animY = barHeight - cardHeight;
		pieces = new int[columnCount][cardCount];
		initDeck();
		if (startFresh) {
			byte[] data = AppResources.saveData;
			if (linkGame) {
				data = saveBuffer;
			}
			int base = 0;
			if (extended) {
				base = 1024;
			}
			// clear the saved-game bit
			data[8 + base] = (byte) (data[8 + base] & 0x7e);
		}
		boolean restored = !restoreState();
		try {
			if (remarks == null) {
				backgroundImage = null;
				remarks = AppResources.instance.loadTable("tlk");
			}
			if (remarkShown == null) {
				remarkShown = new boolean[remarks.length];
			}
		} catch (Exception e) {
		}
		if (remarks == null || remarks.length <= 1) {
			hiddenMenuItems[4] = true;
			remarksOn = false;
		}
		if (backgroundImage == null && showBar) {
			loadHintImages();
		}
		loadRemarkTable();
		loadSpriteTable();
		recalculateDrawingPositions();
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}
		int margin = 4;
		if (spriteTable[3][0] + margin < screenHeight - barHeight) {
			barHeight = screenHeight - (spriteTable[3][0] + margin);
		}
		showLeaderArrow = !dealing;
		// A restored game keeps the turn as decodeState read it back (the side to move, attacking, the
		// attacker in roundLeader): defender is the computer's side in every round, so these lines would
		// give the turn of a player saved while defending to the computer.
		if (!restored) {
			roundLeader = turn;
			if (!attacking) {
				turn = defender;
			} else if (returnTurn > 0) {
				roundLeader = returnTurn;
			}
		}
		int overlayLevel = level;
		if (tableTheme > 0) {
			overlayLevel = tableTheme;
		}
		cacheScrollOverlays(overlayLevel);
		loadHintImages();
		pieceImages = null;
		backgroundImage = null;
		loadIcons();
		if (linkGame && link.serverMode && resumeLinkGame) {
			loadNames();
		}
		if (linkGame) {
			clearTail();
		}
		if (linkGame) {
			linkScreenShown = true;
			runLinkHandshake();
			linkScreenShown = false;
			if (!link.connected || !handshakeDone) {
				openMenu();
				return;
			}
		}
		if (linkGame) {
			clearTail();
		}
		while (captionWidth <= animMax) {
			tickFrame();
			processLinkData();
		}
		pendingKey = 0;
		keyIdle = true;
		keyReleasedFlag = false;
		if (openingLines != null && openingLines.length > 0) {
			captionWidth = animMax;
			tickFrame();
		}
		// show the hint until a key or a touch dismisses it
		while (openingLines != null && openingLines.length > 0) {
			try {
				Thread.sleep(33L);
			} catch (Exception e) {
			}
			handlePointer();
			if (pendingKey != 0) {
				break;
			}
			if (isTapIn(0, 0, screenWidth, screenHeight)) {
				vibrateOnTap = true;
				break;
			}
			if (linkGame && !link.connected) {
				openMenu();
				return;
			}
			processLinkData();
			captionWidth = animMax;
			tickFrame();
		}
		openingLines = null;
		pendingKey = 0;
		keyIdle = true;
		keyReleasedFlag = false;
		cursorImage = null;
		if (showBar) {
			loadBackground(level - 1);
			fullRedraw = false;
		} else {
			fullRedraw = true;
		}
		loadSpriteImages();
		loadImages();
		handRows = 1;
		showLinkStatus(-1);
		pendingKey = 0;
		clearKey();
		resetPointer();
		repaintFlag = true;
		canInput = true;
		hintStartTime = System.currentTimeMillis();
		frameClock = hintStartTime;
		lastDealTime = hintStartTime;
		menuIndex = 0;
		if (linkGame) {
			if (link != null) {
				AppResources.saveData[15] = (byte) link.transportType;
			}
			sendCommand(59, 0, 0, 0);
		}
	}

    private final void openMenu() {
        hintImages = null;
        pieceImages = null;
        backgroundImage = null;
        clearImageCache();
        if (link != null && link.connected) {
            finishSession();
        }
        if (canRender) {
            cleanup();
        }
        if (mainMenu == null) {
            mainMenu = new MenuScreen(this);
        } else {
            mainMenu.reset();
        }
        inMainMenu = true;
        mainMenu.start();
    }

    private final void animateMoves() {
        if (counts[tablePlace] <= 0) {
            refilling = false;
            return;
        }
        boolean anyMoved = false;
        int step = halfCardWidth;
        if (screenWidth >= 176) {
            step = cardWidth;
        }
        int skipOwner = -1;
        for (int i = 0; i < cardCount; i++) {
            if (pieces[8][i] == tablePlace && pieces[2][i] == tablePlace
                    && (pieces[2][i] != pieces[3][i] || pieces[4][i] != pieces[6][i] || pieces[5][i] != pieces[7][i])) {
                skipOwner = 4;
            }
        }
        for (int i = 0; i < cardCount; i++) {
            if (pieces[8][i] != skipOwner && pieces[2][i] == tablePlace
                    && (pieces[2][i] != pieces[3][i] || pieces[4][i] != pieces[6][i] || pieces[5][i] != pieces[7][i])) {
                anyMoved = true;
                int dx = pieces[6][i] - pieces[4][i];
                int dy = pieces[7][i] - pieces[5][i];
                if (dx > 0) {
                    if (dx > step) {
                        dx = step;
                    }
                } else if (dx < -step) {
                    dx = -step;
                }
                if (dy > 0) {
                    if (dy > step) {
                        dy = step;
                    }
                } else if (dy < -step) {
                    dy = -step;
                }
                pieces[4][i] = pieces[4][i] + dx;
                pieces[5][i] = pieces[5][i] + dy;
                if (pieces[4][i] == pieces[6][i] && pieces[5][i] == pieces[7][i]) {
                    int oldOwner = pieces[2][i];
                    pieces[2][i] = pieces[3][i];
                    if (oldOwner != pieces[2][i]) {
                        counts[oldOwner]--;
                        counts[pieces[2][i]]++;
                        finishRound();
                    }
                    if (pieces[3][i] == tablePlace) {
                        playSound(0);
                    }
                }
            }
        }
        if (!anyMoved) {
            refilling = false;
        }
        if (anyMoved) {
            lastMoveTime = System.currentTimeMillis();
        }
    }

    private final void updateBlink() {
        long now = System.currentTimeMillis();
        if (now < blinkTime + 533L) {
            return;
        }
        blinkTime = now;
        if (blinkPhase >= 0) {
            blinkPhase++;
        }
        blinkOn = !blinkOn;
        if (blinkOn) {
            blinkCount++;
        }
    }

    private final void updateFlash() {
        long now = System.currentTimeMillis();
        if (now < flashTime + 133L) {
            return;
        }
        flashTime = now;
        flashOn = !flashOn;
    }

    private final void playCard(int cell) {
        if (linkGame) {
            sendCommand(48, pieces[0][cell], pieces[1][cell], 0);
        }
        putOnTable(cell);
    }

    private final void playCardAt(int columnArg, int rowArg) {
        putOnTable(findCard(columnArg, rowArg));
    }

    private final void putOnTable(int cell) {
        pieces[9][cell] = tablePlace;
        int step = this.halfCardHeight;
        int previousOwner = pieces[2][cell];
        counts[previousOwner]--;
        counts[tablePlace]++;
        pieces[8][cell] = previousOwner;
        if (pieces[2][cell] == defender) {
            step = -step;
        }
        if (attacking) {
            this.tableY = attackRowY;
            if (tableX < attackRowX) {
                tableX = attackRowX;
            }
            tableX += cardWidth;
            if (tableX >= screenWidth - cardWidth - halfCardWidth) {
                // Row is full: start a new one and shift the stacked pieces so they stay on screen
                tableX = tableStartX + cardWidth;
                int minY = this.tableY;
                int maxY = this.tableY;
                for (int i = 0; i < cardCount; i++) {
                    if (pieces[2][i] == tablePlace && pieces[3][i] == tablePlace) {
                        if (minY > pieces[5][i]) {
                            minY = pieces[5][i];
                        }
                        if (maxY < pieces[5][i]) {
                            maxY = pieces[5][i];
                        }
                    }
                }
                int margin = (cardHeight >> 3) + 1;
                int rowStep = cardHeight + (cardHeight >> 1) + margin;
                int shift = -rowStep;
                int newTop = minY + shift;
                int newBottom = maxY + shift;
                if (newTop < tableTop + margin) {
                    shift = tableTop + margin - minY;
                }
                if (newBottom > moveDY - margin - cardHeight) {
                    shift = moveDY - margin - cardHeight - maxY;
                }
                int advance = rowStep + shift;
                for (int i = 0; i < cardCount; i++) {
                    if (pieces[2][i] == tablePlace && pieces[3][i] == tablePlace) {
                        pieces[5][i] += shift;
                        pieces[7][i] += shift;
                    }
                }
                this.tableY += advance;
                if (this.tableY > moveDY - margin - cardHeight) {
                    this.tableY = moveDY - margin - cardHeight;
                }
                attackRowY = this.tableY;
            }
            attackRowX = tableX;
        } else if (beatBeside) {
            tableX -= cardWidth;
        } else {
            this.tableY += step;
        }
        pieces[2][cell] = tablePlace;
        pieces[3][cell] = tablePlace;
        pieces[6][cell] = tableX;
        pieces[7][cell] = this.tableY;
        for (int i = cell; i < cardCount; i++) {
            if (pieces[2][i] == tablePlace && pieces[3][i] == tablePlace && i > cell) {
                swapCards(cell, i);
                cell = i;
            }
        }
    }

    final String imagePath(int imageIndex, int themeIndex) {
        if (isLocalMode(themeIndex)) {
            return "/s" + imageIndex + ".png";
        }
        return "/th" + themeIndex + ".png";
    }

    final int lineHeight() {
        try {
            if (spriteTable[3][67] <= MenuScreen.smallFont.getHeight()) {
                return 10;
            }
            return spriteTable[3][67];
        } catch (Exception ex) {
            try {
                return MenuScreen.smallFont.getHeight();
            } catch (Exception ex2) {
                return 10;
            }
        }
    }

    static final void resetPaintFlags() {
        if (pointerLifted) {
            pointerTracking = false;
        }
        pressStarted = false;
        pointerLifted = false;
        paintedSincePress = true;
        if (releasePending) {
            pointerDown = false;
        }
    }

    private final void endAttack(int side) {
        if (linkGame && !forceDraw) {
            return;
        }
        discardTable(side);
        if (linkGame) {
            sendCommand(51, side, 0, 0);
        }
    }

    private final void discardTable(int side) {
        if (side != turn) {
            return;
        }
        for (int i = 0; i < cardCount; i++) {
            if (pieces[2][i] == tablePlace && pieces[3][i] == tablePlace) {
                moveCard(0, i);
            }
        }
        resetRound();
        refillHands(true);
        attacking = true;
        if (actionLocked) {
            forceMode = true;
        }
        endRound();
    }

    private final void resetRound() {
        setState(1);
        bonus = 0;
        throwInOver = false;
        blocked = false;
    }

    public final void paint(Graphics graphics) {
        if (demoMode) {
            return;
        }
        try {
            if (doubleBufferMode < 0) {
                doubleBufferMode = 0;
                if (isFlyDevice() && !isDoubleBuffered()) {
                    doubleBufferMode = 1;
                }
            }
            if (doubleBufferMode > 0) {
                if (buffer == null) {
                    buffer = Image.createImage(screenWidth, screenHeight);
                }
                if (offscreen == null) {
                    offscreen = buffer.getGraphics();
                }
                paintFrame(offscreen);
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                paintFrame(graphics);
            }
        } catch (Exception ex) {}
    }

    public final void paintFrame(Graphics graphics) {
        paintScreen(graphics);
        paintedTurn = turn;
        resetPaintFlags();
        if (linkGame) {
            try {
                drawInfoPanel(graphics, MenuScreen.smallFont);
            } catch (Exception ex) {}
        }
    }

    public final void paintScreen(Graphics graphics) {
        try {
            if (demoMode) {
                return;
            }
            if (Overlay.drawIfActive(graphics)) {
                return;
            }
            if (fadeColor >= 0) {
                graphics.setColor(fadeColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            if (painted || messagePending) {
                try {
                    if (painted) {
                        MenuScreen.clearScreen(graphics);
                    }
                    if (messagePending) {
                        MenuScreen.drawMessage(graphics, texts[1][8], false);
                    }
                } catch (Exception ex) {}
                painted = false;
                messagePending = false;
                if (!linkScreenShown) {
                    return;
                }
            }
            if (inMainMenu) {
                try {
                    mainMenu.paintMenu(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (inCaption) {
                return;
            }
            if (linkScreenShown) {
                drawLinkScreen(graphics);
                return;
            }
            if (openingLines != null) {
                drawOpening(graphics);
                return;
            }
            if (repaintFlag) {
                drawHud(graphics);
            }
            if (menuOpen) {
                drawMenu(graphics);
            }
            if (resultShown) {
                drawResult(graphics);
            }
            if (resultTableShown) {
                paintOnce(graphics);
            }
            if (gameFinished) {
                drawFlash(graphics);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (popupImage != null) {
                int overlayX = screenWidth - popupImage.getWidth() >> 1;
                int overlayY = screenHeight - popupImage.getHeight() >> 1;
                graphics.drawImage(popupImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                if (isTapIn(overlayX, overlayY, popupImage.getWidth(), popupImage.getHeight())) {
                    vibrateOnTap = true;
                    setKey(KEY_NUM5);
                }
            }
            int iconSize = 15;
            int iconX = screenWidth - iconSize;
            int iconY = screenHeight - footerHeight - MenuScreen.smallFont.getHeight() - 1 - iconSize;
            try {
                graphics.setClip(iconX, iconY, iconSize, iconSize);
                graphics.drawImage(shadowImage, iconX - (targetY - 1) * iconSize, iconY - (hintOffset - 1) * iconSize, Graphics.TOP | Graphics.LEFT);
            } catch (Exception ex) {}
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {}
    }

    final void requestRedraw() {
        messagePending = true;
        repaint();
        serviceRepaints();
    }

    private final boolean trySwitchTurn() {
        if (turn == 1 && attacking) {
            if (nextRandom100() >= joinChance) {
                return false;
            }
            int nextSide = firstComputer;
            if (nextSide == defender) {
                nextSide = secondComputer;
            }
            if (defender != 1 && attacker == 1 && !throwInOver && canThrowIn(nextSide) && throwInOfferOpen) {
                throwInOfferOpen = false;
                if (nextRandom100() < throwInChance) {
                    if (returnTurn <= 0) {
                        returnTurn = roundLeader;
                    }
                    attacker = defender;
                    defender = nextSide;
                    turn = defender;
                    attacking = true;
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean computerAttack() {
        boolean moved = false;
        int bestCell = -1;
        int lowestScore = 100;
        byte[] preferred = getTableCards();
        int preferredCount = preferred.length;
        boolean hasPreferred = preferredCount > 0;
        int nextSide = firstComputer;
        if (nextSide == defender) {
            nextSide = secondComputer;
        }
        byte[] turnCells = getCardsAt(attacker);
        byte[] firstSideCells = getCardsAt(1);
        int threshold = colorMode + 36 - counts[1] * 2 - counts[4];
        int keepLimit = joinChance;
        if (keepLimit < threshold) {
            keepLimit = threshold;
        }
        int weight = 18 - counts[4] + counts[tablePlace];
        if (weight < 0) {
            weight = 0;
        }
        int avoidChance = threshold * weight / 18;
        if (avoidChance > threshold) {
            avoidChance = threshold;
        }
        if (!extended && isLocalGame()) {
            avoidChance = avoidChance * (20 + AppResources.difficulty) / 30;
        }
        if (extended) {
            avoidChance = avoidChance * (20 + AppResources.difficulty) / 16;
        }
        boolean avoid = attacker == 1 && threshold > 0 && nextRandom100() < avoidChance;
        if (extended && attacker != 1 && defender != 1 && threshold > 0 && nextRandom100() < avoidChance) {
            avoid = true;
        }
        int firstPass = 0;
        if (avoid) {
            firstPass = -1;
        }
        boolean keep = nextRandom100() < keepLimit;
        int startPass = firstPass;
        // Pass -1 skips cells that would leave an opening; later passes accept any takeable cell
        for (int pass = firstPass; pass < 2; pass++) {
            for (int cell = 0; cell < cardCount; cell++) {
                if (isSelectable(cell, keep, true)) {
                    if (pass < 0 && extended && attacker != 1 && defender != 1) {
                        boolean isBlocked = false;
                        for (int j = 0; j < firstSideCells.length; j++) {
                            if (pieces[1][firstSideCells[j]] == pieces[1][cell] && (trumpCard < 0 || pieces[0][trumpCard] != pieces[0][firstSideCells[j]])) {
                                isBlocked = true;
                                break;
                            }
                        }
                        if (isBlocked) {
                            continue;
                        }
                    } else if (attacker == 1 && pass < 0) {
                        boolean isBlocked = false;
                        for (int j = 0; j < turnCells.length; j++) {
                            if (pieces[0][turnCells[j]] == pieces[0][cell] && pieces[1][turnCells[j]] > pieces[1][cell]) {
                                isBlocked = true;
                                break;
                            }
                        }
                        if (isBlocked) {
                            continue;
                        }
                    }
                    int score = cardValue(cell);
                    if (score < lowestScore) {
                        boolean allowed = !hasPreferred;
                        if (hasPreferred) {
                            for (int j = 0; j < preferredCount; j++) {
                                if (pieces[1][preferred[j]] == pieces[1][cell]) {
                                    allowed = true;
                                    break;
                                }
                            }
                        }
                        if (allowed) {
                            lowestScore = score;
                            bestCell = cell;
                        }
                    }
                }
            }
            if (bestCell >= 0 && (pieces[2][bestCell] != defender && pieces[2][bestCell] != nextSide || counts[tablePlace] <= 0 || pieces[2][bestCell] == attacker)) {
                bestCell = pickCard(bestCell);
            }
            if (bestCell > 0) {
                break;
            }
        }
        if (bestCell >= 0) {
            if (counts[tablePlace] > 1) {
                int delayChance = 30;
                try {
                    if (attacker == 1) {
                        delayChance = 32 * (maxLevel - AppResources.difficulty) / maxLevel - 1;
                    } else {
                        delayChance = (counts[tablePlace] + AppResources.difficulty - 2) * 32;
                        delayChance = delayChance * cardValue(bestCell) / 8;
                        if (delayChance > 85) {
                            delayChance = 85;
                        }
                    }
                } catch (Exception ex) {}
                if (nextRandom100() < delayChance) {
                    return false;
                }
            }
            playCard(bestCell);
            moved = true;
        }
        return moved;
    }

    private final void showTakeNotice() {
        popupImage = null;
        try {
            popupImage = renderTextImage(new String[]{texts[4][7]}, MenuScreen.smallFont);
        } catch (Exception ex) {}
    }

    private final void showAddNotice() {
        popupImage = null;
        try {
            popupImage = renderTextImage(new String[]{texts[4][6]}, MenuScreen.smallFont);
        } catch (Exception ex) {}
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        pointerSupported = true;
        handlePointer(x, y, true, false, false);
        touchLayout = true;
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    private final void refillHands(boolean initial) {
        refilling = true;
        int firstCount = 0;
        int playerSideCount = 0;
        int neutralCount = 0;
        for (int i = 0; i < cardCount; i++) {
            if (pieces[3][i] == 1) {
                firstCount++;
            }
            if (pieces[3][i] == firstComputer) {
                playerSideCount++;
            }
            if (pieces[3][i] == secondComputer) {
                neutralCount++;
            }
        }
        // Each side is topped up to six pieces
        int[] missing = {6 - firstCount, 6 - playerSideCount, 6 - neutralCount};
        int side = 0;
        if (initial && turn == defender) {
            side = 1;
        }
        for (int round = 0; round < 3; round++) {
            int toAdd = missing[side];
            if (side + 1 <= playerCount) {
                for (int i = 0; i < toAdd; i++) {
                    if (!linkGame || isDealer()) {
                        compact = false;
                        lastActionTime = System.currentTimeMillis();
                        int cellIndex = chooseCard(4, side + 1);
                        if (cellIndex >= 0) {
                            moveCard(side + 1, cellIndex);
                        }
                        if (linkGame && cellIndex >= 0) {
                            sendCommand(45, side + 1, pieces[0][cellIndex], pieces[1][cellIndex]);
                        }
                    }
                }
            }
            if (++side > 2) {
                side = 0;
            }
        }
    }

    final int getOffsetX() {
        return offsetX;
    }

    final int getOffsetY() {
        return offsetY;
    }

    private final boolean mayAttackMore() {
        boolean allowed = true;
        if (roundNumber == 0 && attackCards >= 5) {
            allowed = false;
        }
        if (turn != 1 && !linkGame && attackCards >= maxRounds()) {
            allowed = false;
        }
        if (counts[attacker] <= 0 || counts[defender] <= 0) {
            allowed = false;
        }
        return allowed;
    }

    private final void drawHud(Graphics graphics) {
        if (resultTableShown) {
            return;
        }
        if (inCaption) {
            return;
        }
        drawnFlag = true;
        if (menuOpen) {
            repaintFlag = false;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (fullRedraw) {
            graphics.setColor(backRed, backGreen, backBlue);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (showBar) {
            try {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception ex) {}
            int barSpace = spriteTable[3][0] + 8 + rowPadding + 2;
            if (handRows > 1) {
                barSpace += (handRows - 1) * spriteTable[3][0];
            }
            int minSpace = screenHeight - barHeight;
            if (barSpace < minSpace) {
                barSpace = minSpace;
            }
            footerHeight = barSpace;
            graphics.setColor(19, 150, 19);
            if (!isLocalGame()) {
                graphics.setColor(0);
            }
            int extra = 0;
            try {
                extra = screenHeight - backgroundImage.getHeight();
                if (extra > 0) {
                    graphics.fillRect(0, screenHeight - extra, screenWidth, extra);
                }
                if (footerHeight > extra) {
                    extra = footerHeight;
                }
                footerHeight = extra;
            } catch (Exception ex) {}
            int baseHudHeight = extra;
            if (starPressed) {
                return;
            }
            if (decorationsOff) {
                AlphaFillCanvas.fillAlphaRect(graphics, 0, screenHeight - extra, screenWidth, extra, 0, 128);
            } else {
                drawPattern(graphics, 0, screenHeight - extra, screenWidth, extra, graphics.getColor(), 155);
            }
            if (backgroundImage == null) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        if (starPressed) {
            return;
        }
        if (paintedTurn != turn && turn == 1) {
            redrawRegion(0, screenHeight - footerHeight, screenWidth, footerHeight, 0xFFFFFF, 60);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (dealRounds <= 0) {
            try {
                int index = 4;
                if (turn == firstComputer) {
                    index++;
                }
                if (counts[firstComputer] > 0) {
                    drawSprite(graphics, index, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (extended) {
                    int rightIndex = 7;
                    if (turn == secondComputer) {
                        rightIndex++;
                    }
                    if (counts[secondComputer] > 0) {
                        drawSprite(graphics, rightIndex, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } catch (Exception ex) {}
        }
        if (!decorationsOff) {
            graphics.setColor(87, 36, 36);
            graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            graphics.drawRect(2, 2, screenWidth - 1 - 4, screenHeight - 1 - 4);
            int lineY = screenHeight - footerHeight;
            int dividerY = lineY;
            graphics.drawLine(0, lineY, screenWidth, lineY);
            lineY += 2;
            graphics.drawLine(0, lineY, screenWidth, lineY);
            graphics.setColor(255, 247, 36);
            graphics.drawRect(1, 1, screenWidth - 1 - 2, screenHeight - 1 - 2);
            lineY--;
            graphics.drawLine(0, lineY, screenWidth, lineY);
            moveDY = lineY;
            try {
                int corner = 48;
                int edge = 53;
                drawFrame(graphics, corner, 0, 0);
                drawFrame(graphics, edge, 0 + spriteTable[2][corner], 0);
                corner++;
                drawFrame(graphics, corner, 0, screenHeight - spriteTable[3][corner]);
                drawFrame(graphics, edge, 0 + spriteTable[2][corner], screenHeight - spriteTable[3][edge]);
                corner++;
                edge++;
                drawFrame(graphics, corner, screenWidth - spriteTable[2][corner], 0);
                drawFrame(graphics, edge, screenWidth - spriteTable[2][corner] - spriteTable[2][edge], 0);
                corner++;
                drawFrame(graphics, corner, screenWidth - spriteTable[2][corner], screenHeight - spriteTable[3][corner]);
                drawFrame(graphics, edge, screenWidth - spriteTable[2][corner] - spriteTable[2][edge], screenHeight - spriteTable[3][edge]);
                int joint = 55;
                edge--;
                drawFrame(graphics, joint, 0, dividerY - (spriteTable[3][joint] - 3 >> 1));
                drawFrame(graphics, edge, 0 + spriteTable[2][joint], dividerY);
                joint++;
                edge++;
                drawFrame(graphics, joint, screenWidth - spriteTable[2][joint], dividerY - (spriteTable[3][joint] - 3 >> 1));
                drawFrame(graphics, edge, screenWidth - spriteTable[2][joint] - spriteTable[2][edge], dividerY);
                int bottomSprite = 52;
                drawFrame(graphics, bottomSprite, screenWidth - spriteTable[2][bottomSprite] >> 1, screenHeight - spriteTable[3][bottomSprite]);
                bottomMargin = -2;
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } catch (Exception ex) {}
        }
        graphics.setColor(0, 150, 255);
        graphics.setColor(0);
        drawTable(graphics);
        int rowWidth = this.cardWidth;
        int boardBottom = screenHeight - footerHeight;
        int firstSprite = 41;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawHintArrow(graphics);
        drawArrows(graphics);
    }

    private final void setPlayerName(byte[] data) {
        short[] decoded = decodeShortArray(data);
        playerName = shortsToString(decoded);
        buildVersusText();
    }

    private final void setOpponentName(byte[] data) {
        short[] decoded = decodeShortArray(data);
        opponentName = shortsToString(decoded);
        buildVersusText();
    }

    private final void processQueue() {
        for (int attempt = 0; attempt < 3 && !layoutDirty && link.connected; attempt++) {
            sendCommand(33, 0, 0, 0);
            while (queuedBytes > 0 && link.connected) {
                idleTicks = 1;
                processLinkData();
                try {
                    Thread.sleep(3L);
                } catch (Exception ex) {}
            }
        }
        if (layoutDirty && link.connected) {
            requestRedraw();
        }
        while (layoutDirty && link.connected) {
            sendCommand(33, 0, 0, 0);
            while (queuedBytes > 0 && link.connected) {
                idleTicks = 1;
                processLinkData();
                try {
                    Thread.sleep(3L);
                } catch (Exception ex) {}
            }
        }
    }

  // Serializes the header, the board and the game flags into state; the extended area starts 1024 bytes in.
  final void encodeState(byte[] state) {
    if (state == null) {
      return;
    }
    byte flag = (byte) AppResources.currentLevel;
    if (linkGame) {
      flag = 1;
    }
    int base = 0;
    if (extended) {
      base = 1024;
    }
    // The clear loop stops at the first of three bounds: the end of the 1024-byte area, the saved
    // length, and two bytes before recordsStart, where writeRecord keeps the caption offset.
    for (int i = 24 + base;
         i < base + 1024
                 && i < AppResources.saveLength
                 && i < recordsStart - 2;
         i++) {
      state[i] = 0;
    }
    state[6 + base] = gamesWon[0];
    state[7 + base] = gamesWon[1];
    state[3 + base] = gamesWon[2];
    state[4 + base] = flag;
    state[8 + base] = 1;
    state[9 + base] = flag;
    // This marker goes into AppResources.saveData, not into state, so it lands in the shared
    // storage even when state is saveBuffer.
    if (extended) {
      AppResources.saveData[12 + base] = 1;
    } else {
      AppResources.saveData[12 + base] = 0;
    }
    state[17 + base] = ownLinkWins;
    state[18 + base] = otherLinkWins;
    if (resultShown) {
      state[8 + base] = packPlayersOut();
      if (!linkGame) {
        AppResources.lastSlot = AppResources.currentLevel;
        AppResources.saveStatus = 0;
      }
      return;
    }
    // The board starts at offset 24 and takes two bytes per value, cardCount rows by columnCount
    // columns; with 5 columns and 40 rows that is 400 bytes, so the fields after it start at 424.
    int pos = 24 + base;
    for (int row = 0; row < cardCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        byte[] pair = encodeShort(pieces[col][row]);
        state[pos] = pair[0];
        pos++;
        state[pos] = pair[1];
        pos++;
      }
    }
    for (int i = 0; i < columnCount; i++) {
      byte[] pair = encodeShort(counts[i]);
      state[pos] = pair[0];
      pos++;
      state[pos] = pair[1];
      pos++;
    }
    state[pos] = (byte) trumpCard;
    pos++;
    state[pos] = (byte) focusIndex;
    pos++;
    state[pos] = (byte) colorMode;
    pos++;
    state[pos] = (byte) turn;
    pos++;
    if (trumpShown) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (slowBlink) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (dealing) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (attacking) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    state[pos] = (byte) roundNumber;
    pos++;
    state[pos] = (byte) attackCards;
    pos++;
    state[pos] = (byte) dealRounds;
    pos++;
    state[pos] = (byte) dealTo;
    pos++;
    byte[] currentBytes = encodeShort(tableX);
    state[pos] = currentBytes[0];
    pos++;
    state[pos] = currentBytes[1];
    pos++;
    byte[] bestBytes = encodeShort(tableY);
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
    if (defenderTakes) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (throwInOver) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    if (showLeaderArrow) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    // dealTo is written twice, here and a few bytes earlier, so both positions must be kept
    // when the layout changes.
    state[pos] = (byte) roundLeader;
    pos++;
    state[pos] = (byte) dealTo;
    pos++;
    if (refilling) {
      state[pos] = 1;
    } else {
      state[pos] = 0;
    }
    pos++;
    state[pos] = (byte) attacker;
    pos++;
    state[pos] = (byte) defender;
    pos++;
    state[pos] = ownLinkWins;
    pos++;
    state[pos] = otherLinkWins;
    pos++;
    state[pos] = (byte) (screenWidth >> 2);
    pos++;
    state[pos] = (byte) (screenHeight >> 2);
    pos++;
    state[pos] = (byte) cardWidth;
    pos++;
    state[pos] = (byte) cardHeight;
    pos++;
    // saveStatus 1 marks a full save, while the animating branch above leaves 0.
    if (!linkGame) {
      AppResources.lastSlot = AppResources.currentLevel;
      AppResources.saveStatus = 1;
    }
  }

  private final void saveState() {
    if (linkGame) {
      saveGame();
      return;
    }
    byte[] target = AppResources.saveData;
    if (linkGame) {
      target = null;
    }
    encodeState(target);
    AppResources.commit();
    canRender = false;
  }

  // Stores both text entries, each prefixed by its length, into the two halves of namesRecord.
  private final void storeNames() {
    byte[] first = encodeShortArray(stringToShorts(playerName));
    byte[] second = encodeShortArray(stringToShorts(opponentName));
    int pos = 0;
    // Slot 0 starts at offset 0 and slot 1 at half of namesRecord, so each entry with its two length
    // bytes and two zero bytes must fit in half the buffer.
    for (int slot = 0; slot < 2; slot++) {
      byte[] lenBytes = encodeShort(first.length);
      namesRecord[pos] = lenBytes[0];
      pos++;
      namesRecord[pos] = lenBytes[1];
      pos++;
      for (int i = 0; i < first.length; i++) {
        namesRecord[pos] = first[i];
        pos++;
      }
      namesRecord[pos] = 0;
      pos++;
      namesRecord[pos] = 0;
      pos++;
      pos = namesRecord.length >> 1;
      first = second;
    }
    AppResources.store(namesRecordName, namesRecord);
  }

  final void saveGame() {
    byte[] state = saveBuffer;
    if (!link.serverMode) {
      return;
    }
    encodeState(state);
    if (state != null) {
      AppResources.store(linkRecordStoreName, state);
    }
    storeNames();
  }

  final void stopTimer() {
    canRender = false;
    AppResources.commit();
  }

  static final void writeRecord() {
    playerName = new String(MenuScreen.ownName);
    byte[] storageArr = AppResources.saveData;
    // The header is written only when storage reaches past recordsStart, because its two offset
    // bytes go just below recordsStart.
    if (storageArr.length <= recordsStart) {
      return;
    }
    // The two bytes before recordsStart record where the caption begins, so a reader can find it at
    // recordsEnd.
    byte[] offsetBytes = encodeShort(recordsEnd);
    storageArr[recordsStart - 2] = offsetBytes[0];
    storageArr[recordsStart - 1] = offsetBytes[1];
    int pos = recordsEnd;
    for (int i = 0; i < MenuScreen.ownName.length(); i++) {
      int ch = MenuScreen.ownName.charAt(i);
      // Shift Cyrillic letters down into the single-byte code page range
      if (ch >= 848) {
        ch -= 848;
      }
      storageArr[pos] = (byte) ch;
      pos++;
    }
    storageArr[pos] = 0;
    pos++;
    storageArr[pos] = gamesWon[0];
    pos++;
    storageArr[pos] = gamesWon[1];
    pos++;
    storageArr[pos] = gamesWon[2];
    if (!extended) {
      storageArr[pos] = -1;
    }
    pos++;
    AppResources.saveData = storageArr;
  }

  final byte packPlayersOut() {
    byte flags = 0;
    if (playersOut[0]) {
      flags |= 2;
    }
    if (playersOut[1]) {
      flags |= 4;
    }
    if (playersOut[2]) {
      flags |= 8;
    }
    return flags;
  }

  private final int findCard(int group, int order) {
    for (int i = 0; i < cardCount; i++) {
      if (pieces[0][i] == group && pieces[1][i] == order) {
        return i;
      }
    }
    // A missing cell returns 0, not -1, so callers such as makeTrumpAt swap cell 0 when nothing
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

  private final void makeTrumpAt(int group, int order) {
    swapCards(findCard(group, order), lastCard);
    trumpCard = lastCard;
    trumpShown = true;
    dealing = false;
  }

  private final void makeTrump(int index) {
    swapCards(index, lastCard);
    trumpCard = lastCard;
  }

  private final void turnUpTrump() {
    if (trumpCard >= 0) {
      return;
    }
    if (linkGame && !isDealer()) {
      return;
    }
    int cell = 0;
    // The loop only ends when a cell of kind 4 is drawn; if no such cell lies within 0..lastCard
    // it never returns.
    while (true) {
      cell = Math.abs(random.nextInt() % cardCount);
      // Draws above lastCard are clamped to it, which makes lastCard more likely than other
      // cells.
      if (cell > lastCard) {
        cell = lastCard;
      }
      if (pieces[2][cell] == 4) {
        break;
      }
    }
    if (linkGame) {
      if (!isDealer()) {
        return;
      }
      sendCommand(43, pieces[0][cell], pieces[1][cell], 0);
    }
    makeTrump(cell);
  }

  // Builds a packet of a 4-byte header (kind, p1, p2, count) followed by up to count data bytes.
  private final boolean sendPacket(int kind, int p1, int p2, int count, boolean checked) {
    if (!linkGame) {
      return true;
    }
    byte[][] rows = null;
    byte[] levelBytes = null;
    // Data packets of kinds 1 to 4 and 22 are limited so that header plus data fit in sendLimit;
    // with a size of 64, count becomes at most 60.
    if ((kind >= 1 && kind <= 4 || kind == 22) && count > sendLimit - 4) {
      count = sendLimit - 4;
    }
    if (kind == 1) {
      levelBytes = recordData;
      if (levelBytes == null) {
        count = 0;
      } else if (levelBytes.length < count) {
        count = levelBytes.length;
      }
    }
    if (kind == 22) {
      rows = new byte[1][];
      rows[0] = saveBuffer;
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
    if ((kind < 1 || kind > 4) && kind != 22) {
      packet = new byte[4];
    }
    if (kind == 20) {
      byte[] pair = encodeShort(receiveLimit);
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
    if (kind < 10) {
      if (rows != null) {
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
      return appendGrowing(packet);
    }
    return appendToBuffer(packet);
  }

  private final boolean sendCommand(int kind, int p1, int p2, int count) {
    return sendPacket(kind, p1, p2, count, false);
  }

  private final void sendPlayerName() {
    if (resumeLinkGame || recordCount != 0) {
      if (!link.serverMode) {
        return;
      }
      sendOpponentName();
    }
    byte[] bytes = encodeShortArray(stringToShorts(playerName));
    recordData = bytes;
    sendCommand(1, 1, 0, bytes.length);
  }

  private final void sendOpponentName() {
    byte[] bytes = encodeShortArray(stringToShorts(opponentName));
    recordData = bytes;
    sendCommand(1, 2, 0, bytes.length);
  }

  public void showNotify() {
    super.showNotify();
    screenHidden = false;
    if (menuOpen) {
      quickDrop = true;
    }
    try {
      if (inMainMenu) {
        repaint();
        serviceRepaints();
      } else {
        loadState();
      }
    } catch (Exception ex) {
    }
  }

  private final int cardValue(int cell) {
    int cost = 1 + pieces[1][cell];
    if (trumpCard >= 0 && pieces[0][cell] == pieces[0][trumpCard]) {
      cost += 9;
    }
    return cost;
  }

  // Waits for the link handshake, then exchanges the level data with the other device.
  private final void runLinkHandshake() {
    long startMillis = System.currentTimeMillis();
    int loops = 0;
    boolean wasMenuOpen = repaintFlag;
    handshakeDone = false;
    if (inMainMenu && mainMenu != null) {
      mainMenu.keyCode = 0;
      mainMenu.redraw = true;
      mainMenu.active = false;
    } else {
      clearKey();
    }
    StringHistory.ready = true;
    while (!link.connected || !handshakeDone) {
      int key = pendingKey;
      if (inMainMenu && mainMenu != null) {
        key = mainMenu.keyCode;
      }
      boolean stop = false;
      if (key == KEY_POUND || key == -7) {
        if (++loops >= 2 && System.currentTimeMillis() > startMillis + 2300L) {
          stop = true;
        } else {
          pendingKey = 0;
          if (inMainMenu && mainMenu != null) {
            mainMenu.keyCode = 0;
          }
        }
      }
      if (stop || !link.workerActive || !link.connected) {
        if (!link.workerActive) {
          showLinkStatus(3);
        } else {
          showLinkStatus(-1);
        }
        if (link != null && link.connected) {
          finishSession();
        }
        return;
      }
      if (resultShown && !link.connected) {
        break;
      }
      if (link.connected && (link.responded && link.connected)) {
        for (int i = 0; i < sendQueue.length; i++) {
          sendQueue[i] = 0;
        }
        for (int i = 0; i < link.sendBuffer.length; i++) {
          link.sendBuffer[i] = 0;
        }
        link.sendBuffer[0] = 127;
        for (int i = 0; i < link.sendBuffer.length; i++) {
          link.sendBuffer[i] = 127;
        }
        if (link.receiveBuffer[0] == 127) {
          handshakeDone = true;
          receiveLimit = link.receiveBuffer.length;
          for (int i = 0; i < link.receiveBuffer.length; i++) {
            if (link.receiveBuffer[i] != 127) {
              receiveLimit = i;
              break;
            }
          }
        }
        if (link.connected && link.receiveBuffer[0] == 125 && link.serverMode) {
          finishSession();
          break;
        }
        // the handshake's buffer is cleared before the next exchange may come in: that one can
        // carry the other phone's first commands (its name) once it has left this loop
        link.receiveBuffer[0] = 0;
        for (int i = 0; i < link.receiveBuffer.length; i++) {
          link.receiveBuffer[i] = 0;
        }
        link.responded = false;
      }
      handlePointer();
      if (!link.connected || !handshakeDone) {
        redrawAll = true;
      }
      repaint();
      serviceRepaints();
      redrawAll = false;
      try {
        Thread.sleep(7L);
      } catch (Exception ex) {
      }
    }
    StringHistory.ready = false;
    if (inMainMenu && mainMenu != null) {
      mainMenu.keyCode = 0;
      mainMenu.redraw = true;
      mainMenu.active = false;
    } else {
      clearKey();
    }
    sendQueue[0] = 0;
    for (int i = 0; i < sendQueue.length; i++) {
      sendQueue[i] = 0;
    }
    if (link.connected && receiveLimit < packetSize && !resultShown) {
      sendCommand(20, 0, 0, 0);
      if (!link.serverMode) {
        sendCommand(21, 0, 0, 0);
        needsReset = true;
      }
      idleTicks = 1;
    }
    if (link.connected && !resultShown) {
      // Each wait drains pending messages until queuedBytes reaches zero, so the level data is sent only
      // after earlier traffic has gone.
      while (queuedBytes > 0 && link.connected) {
        idleTicks = 1;
        processLinkData();
        try {
          Thread.sleep(3L);
        } catch (Exception ex) {
        }
      }
      sendPlayerName();
      // the second wait also lasts until the other phone's name (command 1) is in, so the opening
      // shows both names however late the other phone starts
      while ((queuedBytes > 0 || opponentName == null) && link.connected) {
        idleTicks = 1;
        processLinkData();
        try {
          Thread.sleep(3L);
        } catch (Exception ex) {
        }
      }
    }
    if (link.connected && !resultShown && resumeLinkGame) {
      sendSaveData();
    }
    if (link.connected && !resultShown && !resumeLinkGame && !link.serverMode) {
      processQueue();
    }
    try {
      Thread.sleep(47L);
    } catch (Exception ex) {
    }
  }

  private final void sortBySuit(int kind) {
    int[] weights = {0, 1, 2, 3, 4};
    if (trumpCard >= 0) {
      weights[pieces[0][trumpCard]] = 7;
    }
    for (int i = 0; i < cardCount; i++) {
      if (pieces[2][i] == kind) {
        int best = -1;
        int bestKey = 100000;
        for (int j = i; j < cardCount; j++) {
          if (pieces[2][j] == kind) {
            int key = weights[pieces[0][j]] * 10 + pieces[1][j];
            if (key < bestKey) {
              bestKey = key;
              best = j;
            }
          }
        }
        if (best >= 0) {
          swapCards(i, best);
        }
      }
    }
  }

  private final void sortByRank(int kind) {
    int[] weights = {0, 1, 2, 3, 4};
    if (trumpCard >= 0) {
      weights[pieces[0][trumpCard]] = 1000;
    }
    for (int i = 0; i < cardCount; i++) {
      if (pieces[2][i] == kind) {
        int best = -1;
        int bestKey = 100000;
        for (int j = i; j < cardCount; j++) {
          if (pieces[2][j] == kind) {
            int key = pieces[1][j] * 10 + weights[pieces[0][j]];
            if (key < bestKey) {
              bestKey = key;
              best = j;
            }
          }
        }
        if (best >= 0) {
          swapCards(i, best);
        }
      }
    }
  }

  public static final void playSound(int lvl, boolean checked) {
    if (AppResources.currentLevel < 1 && lvl < menuTrack) {
      return;
    }
    if (!checked && lvl >= menuTrack) {
      return;
    }
    if (AppResources.soundEnabled) {
      if (SoundPlayer.instance == null) {
        boolean busyPrev = inMainMenu;
        inMainMenu = false;
        NET_Lizard.game.requestRedraw();
        inMainMenu = busyPrev;
        SoundPlayer.init(NET_Lizard.game);
      }
      if (checked) {
        lvl = menuTrack;
      }
      SoundPlayer.queueTrack(lvl);
    }
  }

  public static final void playSound(int lvl) {
    playSound(lvl, false);
  }

  public static void stopMusic() {
    SoundPlayer.reset();
  }

  public static void resumeMusic() {
    SoundPlayer.stopAllPlayers();
  }

  private final void redrawRegion(int left, int top, int right, int bottom, int cols, int rows) {}

  // Picks the side with the lowest piece level in the current item's group, skipping sides without a group flag.
  private final void chooseFirstAttacker() {
    int group = pieces[0][trumpCard];
    int depth = playerCount;
    // bestLevels has depth entries, so depth must be at least 2; slots without a matching
    // piece keep 100.
    int[] bestLevels = new int[depth];
    bestLevels[0] = 100;
    bestLevels[1] = 100;
    if (depth >= 3) {
      bestLevels[2] = 100;
    }
    for (int slot = 0; slot < depth; slot++) {
      for (byte cell : getCardsAt(slot + 1)) {
        if (pieces[0][cell] == group) {
          int lvl = pieces[1][cell];
          if (lvl < bestLevels[slot]) {
            bestLevels[slot] = lvl;
          }
        }
      }
    }
    if (bestLevels[0] < bestLevels[1]) {
      turn = 1;
    } else {
      turn = 2;
    }
    if (3 <= playerCount && bestLevels[2] < bestLevels[0] && bestLevels[2] < bestLevels[1]) {
      turn = 3;
    }
    if ((playersOut[0] || playersOut[1] || playersOut[2] && depth >= 3)
        && (!playersOut[0] || !playersOut[1] || !playersOut[2] && depth >= 3)) {
      if (depth == 2) {
        if (!playersOut[0]) {
          turn = 2;
        }
        if (!playersOut[1]) {
          turn = 1;
        }
      }
      if (depth == 3) {
        if (!playersOut[0]) {
          turn = 3;
        }
        if (!playersOut[1]) {
          turn = 1;
        }
        if (!playersOut[2]) {
          turn = 2;
        }
      }
    }
    returnTurn = 0;
    assignRoles(true);
    roundLeader = turn;
    swapActivePlayer();
    // roundLeader is set again after swapActivePlayer so that turn is kept whatever the swap
    // leaves behind.
    roundLeader = turn;
    showLeaderArrow = true;
    if (linkGame && isDealer()) {
      sendCommand(47, turn, roundLeader, 0);
    }
  }

  void startHosting() {
    if (!linkGame) {
      return;
    }
    if (!link.workerActive) {
      showLinkStatus(0);
      link.serverMode = true;
      link.start();
    } else {
      showLinkStatus(5);
    }
  }

  // Deals one piece per side every 377 ms while rounds remain, then chooses the direction.
  private final void dealNextCard() {
    if (linkGame && !forceDraw) {
      return;
    }
    if (dealRounds <= 0) {
      return;
    }
    // Deals at most one piece per 377 ms measured with frameClock.
    if (frameClock < lastDealTime + 377L) {
      return;
    }
    lastDealTime = frameClock;
    showRemark(5);
    if (linkGame && !isDealer()) {
      return;
    }
    int freeCell = pickDeckCard(dealTo);
    if (freeCell >= 0) {
      moveCard(dealTo, freeCell);
      if (linkGame && isDealer()) {
        sendCommand(45, dealTo, pieces[0][freeCell], pieces[1][freeCell]);
      }
    }
    dealTo++;
    // After the last side the group goes back to 1, and one dealing round, counted down by
    // dealRounds, is finished.
    if (dealTo < 1 || dealTo > playerCount) {
      if (dealTo > playerCount) {
        dealTo = 1;
      } else {
        dealTo = secondComputer;
      }
      dealRounds--;
      if (dealRounds <= 0) {
        if (trumpCard < 0) {
          turnUpTrump();
        }
        trumpShown = true;
        dealing = false;
        chooseFirstAttacker();
      }
    }
    sendCommand(44, dealRounds, dealTo, 0);
  }

  final void flushStorage() {
    AppResources.clear();
  }

  private final void swapPlaces(int first, int second) {
    int[] saved = new int[4];
    for (int i = 0; i < saved.length; i++) {
      saved[i] = pieces[i + 2][first];
    }
    for (int i = 0; i < saved.length; i++) {
      pieces[i + 2][first] = pieces[i + 2][second];
    }
    for (int i = 0; i < saved.length; i++) {
      pieces[i + 2][second] = saved[i];
    }
  }

  private final void swapCards(int from, int to) {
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
    // trumpCard follows the moved piece, so it keeps pointing to the same piece after the swap.
    if (trumpCard == from || trumpCard == to) {
      if (trumpCard == from) {
        trumpCard = to;
      } else {
        trumpCard = from;
      }
    }
  }

  private final void nextTableTheme() {
    if (pendingKey == KEY_NUM4) {
      tableTheme--;
    } else {
      tableTheme++;
    }
    int min = 0;
    if (lightsEnabled) {
      min = 1;
    }
    if (tableTheme < min) {
      tableTheme = themeCount() - 1;
    }
    if (tableTheme > themeCount() - 1) {
      tableTheme = min;
    }
    backgroundImage = null;
    loadBackground(AppResources.currentLevel - 1);
    cacheScrollOverlays(tableTheme);
  }

  // Moves the piece at index to the given side and sets its start position for the move animation.
  private final void moveCard(int side, int index) {
    compact = false;
    lastActionTime = System.currentTimeMillis();
    // Moving to the table (tablePlace) does nothing but update the timing.
    if (side == tablePlace) {
      return;
    }
    int oldState = pieces[2][index];
    int dx = -cardWidth;
    int dy = screenHeight / 2 - halfCardHeight;
    if (side == 1) {
      dx = screenWidth / 2;
      dy = screenHeight - cardHeight - 2 - rowPadding + bottomMargin;
    }
    // Later side checks override earlier ones, so secondComputer wins over firstComputer and both win over
    // side 1.
    if (side == firstComputer) {
      dx = halfCardWidth;
      dy = 2;
    }
    if (side == secondComputer) {
      dx = screenWidth - cardWidth - halfCardWidth;
      dy = 2;
    }
    pieces[3][index] = side;
    pieces[2][index] = tablePlace;
    pieces[6][index] = dx;
    pieces[7][index] = dy;
    // Counts keep one total per state; the old state loses one and tablePlace gains one, so both
    // must be valid indexes.
    counts[oldState]--;
    pieces[8][index] = oldState;
    counts[tablePlace]++;
    if (side == 1) {
      pieces[9][index] = 1;
    }
  }

  final void moveCardTo(int side, int row, int column) {
    moveCard(flipSide(side), findCard(row, column));
  }

  private final int pickDeckCard(int group) {
    compact = false;
    lastActionTime = System.currentTimeMillis();
    return chooseCard(4, group);
  }

    private final void showSituationRemark() {
        int count1 = counts[1];
        int count2 = counts[2];
        boolean showDefault = true;
        if (count1 > 0 && count2 > 0 && (counts[4] <= 0 && count2 > count1 && (count2 >= count1 << 1 || count2 >= count1 + 2))) {
            showRemark(6);
            showDefault = false;
        }
        if (showDefault) {
            showRemark(0);
        }
    }

    private final void showRemark(int kind) {
        if (popupImage == null && remarks != null && remarkShown != null) {
            long now = System.currentTimeMillis();
            if (now < lastBlockTime + 1000L) {
                return;
            }
            lastBlockTime = now;
            if (remarksOn && isLocalGame() && !linkGame) {
                Layout layout = MenuScreen.boldFont;
                int maxChars = 60;
                int rowOffset = kind * 11;
                int rowSize = 11;
                loadRemarkTable();
                int first = remarkTable[0][kind];
                int span = remarkTable[1][kind];
                int chance = remarkTable[2][kind];
                // remarkTable[2][kind] is a percentage; a roll above it skips the hint for this call.
                if (nextRandom100() > chance) {
                    return;
                }
                int index = 0;
                boolean used = true;
                int tries = 0;
                while (used) {
                    int offset = Math.abs(random.nextInt() % span);
                    if (offset >= span) {
                        offset = span - 1;
                    }
                    index = offset + first;
                    try {
                        // An index outside remarkShown leaves used at its last value; on the first
                        // try that is true, so the loop draws again.
                        used = remarkShown[index];
                    } catch (Exception e) {}
                    tries++;
                    // every hint of this kind was shown: start over
                    if (used && tries > span * 2) {
                        for (int j = first; j < first + span; j++) {
                            try {
                                remarkShown[j] = false;
                            } catch (Exception e) {}
                        }
                    }
                }
                try {
                    String[] lines = remarks[index];
                    if (lines.length == 1) {
                        lines = AppResources.instance.wrapText(lines[0], layout, screenWidth - 4 - (screenWidth >> 3) - layout.stringWidth(" "), true);
                    }
                    popupImage = renderTextImage(lines, layout);
                } catch (Exception e) {}
                try {
                    remarkShown[index] = true;
                } catch (Exception e) {}
                try {
                    int param = toUnsignedByte(defaultData[index]);
                    targetY = param / 16;
                    hintOffset = param - 16 * targetY;
                } catch (Exception e) {}
                return;
            }
            return;
        }
    }

    final int themeCount() {
        if (this.knownThemeCount < 0) {
            requestRedraw();
            for (int level = 0; level < 32; level++) {
                if (!themeImageExists(0, level)) {
                    this.knownThemeCount = level;
                    break;
                }
            }
        }
        int firstMissingLevel = this.knownThemeCount;
        // The count never exceeds the number of entries in texts[6].
        if (firstMissingLevel > texts[6].length) {
            firstMissingLevel = texts[6].length;
        }
        if (firstMissingLevel >= 0) {
            return firstMissingLevel;
        }
        return this.knownThemeCount;
    }

    final boolean supportsAlpha() {
        if (alphaState < 0) {
            alphaState = 0;
            try {
                // blend half-transparent black over white and check the result
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 1, 1);
                AlphaFillCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixels = new int[1];
                image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
                int blue = pixels[0] & 0xff;
                int tolerance = 32;
                if (blue > 128 - tolerance && blue < 128 + tolerance) {
                    alphaState = 1;
                }
            } catch (Exception e) {}
        }
        return alphaState > 0;
    }

    final boolean isFlyDevice() {
        if (flyDeviceState < 0) {
            flyDeviceState = 0;
            if (isPlatform("Nokia_S40.2_208x208", "Fly", false)) {
                flyDeviceState = 1;
            }
        }
        return flyDeviceState > 0;
    }

    static final boolean isPointerIn(int x, int y, int width, int height) {
        if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    static final boolean isTapIn(int x, int y, int width, int height) {
        if (pointerLifted && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x && pointerX < x + width && pointerY >= y
                && pointerY < y + height && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10 && releasedAt - pressedAt <= 400L) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartedIn(int x, int y, int width, int height) {
        if (pointerDown && pressStarted && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    final boolean isLocalGame() {
        return isLocalMode(tableTheme);
    }

    final boolean isLocalMode(int mode) {
        return mode == 0;
    }

    final boolean themeImageExists(int group, int level) {
        boolean found = false;
        String name = imagePath(group, level);
        String path = AppResources.resolvePath(name);
        try {
            if (!found && AppResources.instance.resourceSize(path.substring(0, path.length() - 4) + ".png") > 0) {
                found = true;
            }
        } catch (Exception e) {}
        try {
            if (!found && AppResources.instance.resourceSize(path.substring(0, path.length() - 4) + ".jpg") > 0) {
                found = true;
            }
        } catch (Exception e) {}
        return found;
    }

    final boolean detectPointer() {
        try {
            try {
                boolean hasPointerEvents = hasPointerEvents();
                pointerSupported = hasPointerEvents;
                menuEntered = hasPointerEvents;
                return hasPointerEvents;
            } catch (Exception e) {
                pointerSupported = false;
                return false;
            }
        } catch (Throwable e) {
            pointerSupported = false;
            return false;
        }
    }

    static void resetPointer() {
        pointerDown = false;
        paintedSincePress = false;
        releasePending = false;
        pressStarted = false;
        pointerLifted = false;
        pointerTracking = false;
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean lifted, boolean moved) {
        if (pressed) {
            pointerUsed = true;
        }
        if (pressed || moved) {
            if (!pointerTracking) {
                pressed = true;
            }
            pointerTracking = true;
            pointerX = x;
            pointerY = y + pointerYOffset;
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY = NET_Lizard.game.screenHeight - 1;
                if (maxY > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception e) {}
            if (pressed) {
                pointerDown = true;
                paintedSincePress = false;
                releasePending = false;
                pressStarted = true;
                bestTime = 0;
                lastResult = 0;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressedAt = System.currentTimeMillis();
            }
        }
        if (lifted) {
            pointerLifted = true;
            releasedAt = System.currentTimeMillis();
            if (paintedSincePress) {
                pointerDown = false;
            } else {
                releasePending = true;
            }
        }
    }

    private final void processSwipe() {
        if (pressStarted) {
            swipeStartY = pointerY;
            swipeStartX = pointerX;
            swipeAnchorX = pointerX;
            return;
        }
        moveDY = screenHeight - 2 - footerHeight;
        if (pointerTracking && (pointerY >= moveDY && swipeStartY >= moveDY)) {
            int steps = 0;
            int distance = Math.abs(pointerX - swipeAnchorX);
            int direction = 1;
            if (pointerX < swipeAnchorX) {
                direction = -1;
            }
            int dragStep = this.statusBarHeight;
            for (; distance >= dragStep && dragStep > 0; distance -= dragStep) {
                steps += direction;
            }
            swipeAnchorX += steps * dragStep;
            if (steps > 0 && cardsHiddenLeft || steps < 0 && cardsHiddenRight) {
                // Each step scrolls by 2^handScrollShift, opposite to the drag direction, and only
                // where scrolling that way is allowed.
                handScroll -= (1 << handScrollShift) * steps;
            }
        }
        if (pointerLifted && (swipeStartY >= 0 && swipeStartY < screenHeight && pointerY >= 0 && pointerY < screenHeight)) {
            int width = screenWidth;
            if (width > moveDY) {
                width = moveDY;
            }
            int minSwipe = width * 2 >> 4;
            if (minSwipe < 4) {
                minSwipe = 4;
            }
            // vertical swipes are turned into the key codes '8', '5' and '2'
            if (Math.abs(swipeStartY - pointerY) >= minSwipe && Math.abs(swipeStartY - pointerY) > Math.abs(swipeStartX - pointerX)) {
                if (pointerY > swipeStartY) {
                    if (swipeStartY < moveDY) {
                        setKey(KEY_NUM8);
                    }
                } else if (swipeStartY >= moveDY) {
                    setKey(KEY_NUM5);
                } else {
                    setKey(KEY_NUM2);
                }
            }
            int minSideSwipe = width * 2 >> 4;
            if (minSideSwipe < 4) {
                minSideSwipe = 4;
            }
            if (swipeStartY < moveDY && pointerY < moveDY && Math.abs(swipeStartX - pointerX) >= minSideSwipe && pointerX <= swipeStartX) {
                setKey(KEY_NUM2);
            }
        }
    }

    private final int chooseCard(int owner, int target) {
        byte result = -1;
        byte[] ownCells = getCardsAt(owner);
        byte[] targetCells = getCardsAt(target);
        int length = ownCells.length;
        if (owner == 4 && length > 1 && trumpCard >= 0) {
            length--;
        }
        int colorMode = this.colorMode;
        if (owner == 4) {
            int minCount = 12;
            if (extended) {
                minCount += 6;
            }
            int maxCount = 36;
            int range = maxCount - minCount;
            int middle = range + (range >> 1) >> 1;
            int nearScale = 100 * (middle - counts[4]) / middle;
            int farScale = 100 * (maxCount - (counts[4] >> 1)) / maxCount;
            if (nearScale < 31) {
                nearScale = 31;
            }
            if (farScale < 43) {
                farScale = 43;
            }
            colorMode = this.colorMode * nearScale / 100;
            if (target != 1) {
                colorMode = this.colorMode * farScale / 100;
            }
        }
        if (!extended) {
            // Outside extended mode the field itself, not the local copy, is shifted by difficulty
            // around the middle of maxLevel; this builds up on every call.
            this.colorMode += (AppResources.difficulty - (maxLevel >> 1)) * 2 * 16 / maxLevel;
        }
        if (length > 0) {
            if ((target == 1 || target == 2 || target == 3) && nextRandom100() < Math.abs(colorMode) && !linkGame) {
                boolean wantHighest = (target != 1) ^ (colorMode < 0);
                int bestCost = 100;
                if (wantHighest) {
                    bestCost = -1;
                }
                int best = -1;
                for (int idx = 0; idx < length; idx++) {
                    int cost = cardValue(ownCells[idx]);
                    if (wantHighest) {
                        if (cost > bestCost) {
                            bestCost = cost;
                            best = idx;
                        }
                    } else if (cost < bestCost) {
                        bestCost = cost;
                        best = idx;
                    }
                }
                if (best >= 0) {
                    if (target == 1) {
                        int firstCost = bestCost;
                        int firstBest = best;
                        int otherCost = 100;
                        if (wantHighest) {
                            otherCost = -1;
                        }
                        best = -1;
                        int idx = 0;
                        // prefer cells that share no column with the target's cells
                        while (idx < length) {
                            int targetIdx = 0;
                            while (true) {
                                if (targetIdx >= targetCells.length) {
                                    int cost = cardValue(ownCells[idx]);
                                    if (wantHighest) {
                                        if (cost > otherCost) {
                                            otherCost = cost;
                                            best = idx;
                                        }
                                    } else if (cost < otherCost) {
                                        otherCost = cost;
                                        best = idx;
                                    }
                                } else if (pieces[1][ownCells[idx]] != pieces[1][targetCells[targetIdx]]) {
                                    targetIdx++;
                                    continue;
                                }
                                idx++;
                                break;
                            }
                        }
                        if (best < 0 || Math.abs(otherCost - firstCost) > 1) {
                            best = firstBest;
                        }
                    }
                    if (best >= 0) {
                        return ownCells[best];
                    }
                }
                return result;
            }
            int pick = Math.abs(random.nextInt() % length);
            if (pick >= length) {
                pick = length - 1;
            }
            result = ownCells[pick];
        }
        return result;
    }

    private final void resetClip(Graphics graphics) {
        if (logoImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private final void sendSaveData() {
        requestRedraw();
        int chunkSize = 32;
        sendCommand(23, 0, 0, 0);
        for (int offset = 0; offset < saveBuffer.length && link.connected; offset += chunkSize) {
            int size = chunkSize;
            if (offset + size > saveBuffer.length) {
                size = saveBuffer.length - offset;
            }
            if (!sendCommand(22, 0, offset, size)) {
                while (queuedBytes > 0 && link.connected) {
                    idleTicks = 1;
                    processLinkData();
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {}
                }
                sendCommand(22, 0, offset, size);
            }
        }
        while (queuedBytes > 0 && link.connected) {
            idleTicks = 1;
            processLinkData();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
        sendCommand(23, 1, 0, 0);
        while (queuedBytes > 0 && link.connected) {
            idleTicks = 1;
            processLinkData();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
        try {
            Thread.sleep(47L);
        } catch (Exception e) {}
    }

    private final void markLastBeaten() {
        for (int index = this.lastCard; index >= 0; index--) {
            if (pieces[2][index] == tablePlace && pieces[3][index] == tablePlace && pieces[8][index] != turn && pieces[8][index] != tablePlace) {
                pieces[8][index] = tablePlace;
                break;
            }
        }
    }

    private final boolean computerBeat() {
        boolean moved = false;
        int bestCost = 100;
        int best = -1;
        int colorMode = this.colorMode;
        if (attacker != 1) {
            colorMode /= 2;
        } else if (extended) {
            colorMode = 3 * colorMode >> 1;
        }
        boolean aggressive = colorMode > 0 && nextRandom100() < colorMode;
        for (int pass = 0; pass < 2; pass++) {
            for (int cell = 0; cell < cardCount; cell++) {
                if (isSelectable(cell, aggressive, false) && beatsLastCard(cell) && cardValue(cell) < bestCost) {
                    bestCost = cardValue(cell);
                    best = cell;
                }
            }
            best = pickCard(best);
            if (best > 0) {
                break;
            }
            if (pass > 0) {
                aggressive = false;
            }
        }
        if (best >= 0) {
            playCard(best);
            moved = true;
        }
        if (moved) {
            markLastBeaten();
        }
        return moved;
    }

    private final void sortHand() {
        sortBySuit(1);
        if (sortByRankToo) {
            sortByRank(1);
        }
    }

    final boolean hasSaveData() {
        byte[] data = saveBuffer;
        return !lightsEnabled & (data[4] > 0 || data[9] > 1);
    }

    private final boolean isSelectable(int cell, boolean aggressive, boolean allowOpponent) {
        if (pieces[2][cell] != pieces[3][cell]) {
            return false;
        }
        if (pieces[2][cell] == defender) {
            return true;
        }
        int rival = firstComputer;
        // When the defender is firstComputer, secondComputer is the rival.
        if (rival == defender) {
            rival = secondComputer;
        }
        if (allowOpponent && pieces[2][cell] == rival && counts[tablePlace] > 0 && attacker == 1) {
            return true;
        }
        if (!aggressive) {
            return false;
        }
        if (pieces[2][cell] == 4 && cell == trumpCard) {
            return false;
        }
        if (pieces[9][cell] > 0) {
            return false;
        }
        return pieces[2][cell] == rival || pieces[2][cell] == 4;
    }

    private final boolean isAnimating() {
        boolean cardMoving = false;
        for (int cell = 0; cell < cardCount; cell++) {
            if (pieces[2][cell] == tablePlace && (pieces[2][cell] != pieces[3][cell] || pieces[4][cell] != pieces[6][cell] || pieces[5][cell] != pieces[7][cell])) {
                cardMoving = true;
                break;
            }
        }
        long moveDelay = this.lastTime;
        if (counts[4] <= 0 && counts[1] <= 0) {
            moveDelay = 170L;
        }
        if (attacker != 1 && defender != 1) {
            if (cardMoving) {
                startTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() < startTime + moveDelay) {
                cardMoving = true;
            }
        }
        return cardMoving;
    }

    private final boolean canThrowIn(int owner) {
        if (counts[owner] <= 0) {
            return false;
        }
        int turn = this.turn;
        if (attacking) {
            turn = defender;
            if (turn == this.turn) {
                turn = attacker;
            }
        }
        if (turn != owner && counts[turn] <= 0) {
            return false;
        }
        // Capture fails when the turn's side has no more than attackCards*2 minus the player's count.
        if (turn != owner && counts[turn] <= attackCards * 2 - counts[tablePlace]) {
            return false;
        }
        for (int playerCell = 0; playerCell < cardCount; playerCell++) {
            if (pieces[2][playerCell] == tablePlace && pieces[3][playerCell] == tablePlace) {
                for (int cell = 0; cell < cardCount; cell++) {
                    if (pieces[2][cell] == owner && pieces[3][cell] == owner && pieces[1][cell] == pieces[1][playerCell]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final boolean mayAttackWith(int cell) {
        boolean shares = false;
        int playerCells = 0;
        for (int other = 0; other < cardCount; other++) {
            if (pieces[2][other] == tablePlace && pieces[3][other] == tablePlace) {
                if (pieces[1][other] == pieces[1][cell]) {
                    shares = true;
                    break;
                }
                playerCells++;
            }
        }
        if (playerCells <= 0) {
            shares = true;
        }
        return shares;
    }

    private final boolean beatsLastCard(int cell) {
        boolean better = false;
        int last = -1;
        for (int index = this.lastCard; index >= 0; index--) {
            if (pieces[2][index] == tablePlace && pieces[3][index] == tablePlace && pieces[8][index] != turn && pieces[8][index] != tablePlace) {
                last = index;
                break;
            }
        }
        // trumpCard must be a valid index here, since pieces[0][trumpCard] is read when the
        // first comparison fails.
        if (last >= 0 && cell >= 0 && (cardValue(cell) > cardValue(last) && (pieces[0][last] == pieces[0][cell] || pieces[0][cell] == pieces[0][trumpCard]))) {
            better = true;
        }
        return better;
    }

    final void vibrateBriefly() {
        if (AppResources.vibrationEnabled) {
            try {
                SoundPlayer.vibrateBriefly();
            } catch (Exception e) {}
        }
    }

    final void flushVibration() {
        if (showScore || levelFailed || vibrateOnTap || showTime) {
            pointerUsed = false;
            int duration = 36;
            if (vibrateOnTap) {
                duration = 77;
            }
            if (showTime) {
                duration = 130;
            }
            if (AppResources.vibrationEnabled) {
                try {
                    SoundPlayer.vibrate(35, duration);
                } catch (Exception e) {}
            }
            showTime = false;
            vibrateOnTap = false;
            levelFailed = false;
            showScore = false;
        }
    }

    private final byte[] getCardsAt(int owner) {
        int total = counts[owner];
        byte[] cells = new byte[total];
        byte found = 0;
        for (byte cell = 0; cell < cardCount; cell++) {
            if (pieces[2][cell] == owner) {
                cells[found] = cell;
                found++;
                if (found >= total) {
                    return cells;
                }
            }
        }
        return cells;
    }

    private final byte[] getTableCards() {
        int total = 0;
        int side = tablePlace;
        for (byte cell = 0; cell < cardCount; cell++) {
            if (pieces[2][cell] == side && pieces[3][cell] == side) {
                total++;
            }
        }
        byte[] cells = new byte[total];
        byte found = 0;
        for (byte cell = 0; cell < cardCount; cell++) {
            if (pieces[2][cell] == side && pieces[3][cell] == side) {
                cells[found] = cell;
                found++;
                if (found >= total) {
                    return cells;
                }
            }
        }
        return cells;
    }

    private final void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor) {
        drawSprite(graphics, pieceImages, pieceSpriteTable, sprite, x, y, anchor);
    }

	// pieces[2] holds each card's place, pieces[4] and pieces[5] its drawn position
	private final void drawTable(Graphics graphics) {
		int clipExtra = 3;
		int margin = 3;
		int topY = rowPadding + margin;
		int centerX = screenWidth / 2 + 3;
		int deckLeft = screenWidth - cardWidth - this.halfCardWidth - topY - 2;
		int deckRight = screenWidth - cardWidth - topY - 2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int deckSpan = deckRight - deckLeft;
		int deckRemaining = counts[4];
		int step = 2;
		int deckX = deckLeft;
		int deckY = screenHeight - footerHeight - cardHeight - margin;
		int deckOffset = 0;
		boolean showHeldImage = true;
		// The drawn card is shown on top of the deck at its first slot only while it is still in
		// zone 4. When it has left, the slot is still reserved while drawHeader holds, so
		// the deck does not jump.
		if (trumpCard >= 0 && trumpShown && (pieces[2][trumpCard] == 4 || drawHeader)) {
			if (pieces[2][trumpCard] == 4) {
				showHeldImage = false;
				drawCard(graphics, trumpCard, deckX, deckY);
				pieces[4][trumpCard] = deckX;
				pieces[5][trumpCard] = deckY;
			}
			// The drawn card's image is cached once, with its position, so it can keep being
			// painted after it leaves the deck. The cache is filled only while headerImage is
			// null.
			if (imageLoaded && headerImage == null) {
				headerImage = buildCardImage(trumpCard);
				headerImageX = deckX;
				headerImageY = deckY;
			}
			deckX += this.halfCardWidth;
			deckRemaining--;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (showHeldImage && headerImage != null && (counts[1] > 0 || counts[4] > 0)) {
			graphics.drawImage(headerImage, headerImageX, deckY, Graphics.TOP | Graphics.LEFT);
		}
		if (deckRemaining > 0) {
			step = deckSpan / deckRemaining;
			if (step < 2) {
				step = 2;
			}
			int deckEndX = deckX + step * deckRemaining;
			if (deckEndX > deckRight) {
				deckEndX = deckRight;
			}
			byte card;
			for (card = 0; card < cardCount; card++) {
				if (pieces[2][card] == 4) {
					if (deckX + step <= deckRight && deckRemaining - 1 > 0) {
						graphics.setClip(deckX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					drawFrame(graphics, 0, deckX, deckY);
					pieces[4][card] = deckEndX;
					pieces[5][card] = deckY;
					deckX += step;
					deckRemaining--;
					if (deckX > deckRight || deckRemaining <= 0) {
						break;
					}
				}
			}
			// cards left over after the visible stack share its end position
			for (; card < cardCount; card++) {
				if (pieces[2][card] == 4) {
					pieces[4][card] = deckEndX;
					pieces[5][card] = deckY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int deckLabelTop = deckY - 2 - MenuScreen.smallFont.getHeight();
		if (counts[4] > 0) {
			MenuScreen.smallFont.drawString(graphics, "" + counts[4], deckX - step + this.halfCardWidth, deckY - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		int deckLabelLine = deckY - 2 - (MenuScreen.smallFont.getHeight() - MenuScreen.smallFont.bottomPadding);
		int sideY = topY;
		int leftStart = topY;
		int leftEnd = (3 * screenWidth >> 3) - cardWidth - 1;
		if (compact) {
			leftEnd = leftStart + cardWidth + this.halfCardWidth;
		}
		int leftSpan = leftEnd - leftStart;
		int leftRemaining = counts[firstComputer];
		int leftX = leftStart;
		int highlightEnd = leftStart;
		if (leftRemaining > 0) {
			step = leftSpan / leftRemaining;
			if (step < 2) {
				step = 2;
			}
			if (compact && step > 2) {
				step = 2;
			}
			byte card;
			for (card = 0; card < cardCount; card++) {
				if (pieces[2][card] == firstComputer) {
					if (leftX + step <= leftEnd && leftRemaining - 1 > 0) {
						graphics.setClip(leftX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					highlightEnd = leftX + cardWidth;
					drawFrame(graphics, 0, leftX, sideY);
					pieces[4][card] = leftX;
					pieces[5][card] = sideY;
					leftX += step;
					leftRemaining--;
					if (leftX > leftEnd || leftRemaining <= 0) {
						break;
					}
				}
			}
			for (; card < cardCount; card++) {
				if (pieces[2][card] == firstComputer) {
					pieces[4][card] = leftStart;
					pieces[5][card] = sideY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (paintedTurn != turn && turn == firstComputer && highlightEnd - leftStart > 0) {
			redrawRegion(leftStart, sideY, highlightEnd - leftStart, cardHeight, 0xFFFFFF, 60);
		}
		tableTop = sideY + cardHeight;
		int hintBeside = 61;
		int arrowOffset = cardWidth >> 2;
		int bounce = -1;
		if (fastBlink) {
			bounce = 1;
		}
		if (showLeaderArrow && !refilling && roundLeader == firstComputer && counts[firstComputer] > 0) {
			if (counts[secondComputer] <= 0 && counts[4] <= 0 || !extended) {
				int hintBelow = 58;
				drawFrame(graphics, hintBelow, leftX + (cardWidth - spriteTable[2][hintBelow] >> 1), sideY + cardHeight + arrowOffset + bounce);
			} else {
				drawFrame(graphics, hintBeside, leftX + cardWidth + arrowOffset + bounce, sideY + (cardHeight - spriteTable[3][hintBeside] >> 1));
			}
		}
		int rightStart = (5 * screenWidth >> 3) + this.halfCardWidth;
		int rightEnd = screenWidth - cardWidth - 1 - margin;
		if (compact) {
			rightStart = rightEnd - cardWidth - this.halfCardWidth;
		}
		int rightSpan = rightEnd - rightStart;
		int rightRemaining = counts[secondComputer];
		int rightX = rightStart;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (rightRemaining > 0) {
			step = rightSpan / rightRemaining;
			if (step < 2) {
				step = 2;
			}
			if (compact && step > 2) {
				step = 2;
			}
			// keep the stack aligned to the right edge
			if (rightStart < rightEnd - rightRemaining * step) {
				rightStart = rightEnd - rightRemaining * step;
			}
			rightX = rightStart;
			byte card;
			for (card = 0; card < cardCount; card++) {
				if (pieces[2][card] == secondComputer) {
					if (rightX + step <= rightEnd && rightRemaining - 1 > 0) {
						graphics.setClip(rightX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					highlightEnd = rightX + cardWidth;
					drawFrame(graphics, 0, rightX, sideY);
					pieces[4][card] = rightX;
					pieces[5][card] = sideY;
					rightX += step;
					rightRemaining--;
					if (rightX > rightEnd || rightRemaining <= 0) {
						break;
					}
				}
			}
			for (; card < cardCount; card++) {
				if (pieces[2][card] == secondComputer) {
					pieces[4][card] = rightStart;
					pieces[5][card] = sideY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (paintedTurn != turn && turn == secondComputer && highlightEnd - rightStart > 0) {
			redrawRegion(rightStart, sideY, highlightEnd - rightStart, cardHeight, 0xFFFFFF, 60);
		}
		drawFlash(graphics);
		int hintSprite = 58;
		if (showLeaderArrow && !refilling && roundLeader == secondComputer && counts[secondComputer] > 0) {
			drawFrame(graphics, hintSprite, rightX + (cardWidth - spriteTable[2][hintSprite] >> 1), sideY + cardHeight - (spriteTable[3][hintSprite] >> 1) + bounce);
		}
		int[] scoreSprites = {76, 77};
		String scoreText = toUnsignedByte(gamesWon[0]) + "/" + toUnsignedByte(gamesWon[1]);
		int shift = 0;
		if (extended) {
			scoreSprites = new int[]{76, 77, 78};
			scoreText = scoreText + "/" + toUnsignedByte(gamesWon[2]);
			sideY += cardHeight - (spriteTable[3][hintSprite] >> 1) + 2 + spriteTable[3][hintSprite];
		} else {
			int overlap = spriteTable[3][50] - sideY;
			if (overlap > 0) {
				sideY += overlap;
				shift += overlap;
			}
		}
		int scoreBottom = sideY + 2 + 2;
		if (!linkGame) {
			int textWidth = MenuScreen.smallFont.stringWidth(scoreText);
			int iconsWidth = 0;
			for (int index = 0; index < scoreSprites.length; index++) {
				iconsWidth += spriteTable[2][scoreSprites[index]];
			}
			int spacing = (textWidth - iconsWidth) / (scoreSprites.length - 1);
			if (spacing < 1) {
				spacing = 1;
			}
			int totalWidth = iconsWidth + spacing * (scoreSprites.length - 1);
			if (totalWidth < textWidth) {
				totalWidth = textWidth;
			}
			int iconX = rightEnd + cardWidth - totalWidth - shift;
			int textX = iconX;
			if (sideY + spriteTable[3][scoreSprites[0]] + 2 + MenuScreen.smallFont.getHeight() + 2 < deckLabelTop) {
				for (int index = 0; index < scoreSprites.length; index++) {
					drawFrame(graphics, scoreSprites[index], iconX, sideY);
					iconX += spriteTable[2][scoreSprites[index]] + spacing;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (textWidth < totalWidth) {
					textX += totalWidth - textWidth >> 1;
				}
				int textY = sideY + (spriteTable[3][scoreSprites[0]] + 2);
				MenuScreen.smallFont.drawString(graphics, scoreText, textX, textY, Graphics.TOP | Graphics.LEFT);
				scoreBottom = textY + (MenuScreen.smallFont.getHeight() - MenuScreen.smallFont.bottomPadding);
			}
		} else {
			int iconCount = 2;
			if (extended) {
				iconCount = 3;
			}
			int minSpacing = 2;
			int textWidth = MenuScreen.smallFont.stringWidth(scoreText);
			int iconsWidth = 0;
			for (int index = 0; index < iconCount; index++) {
				iconsWidth += pieceSpriteTable[2][0];
			}
			int spacing = (textWidth - iconsWidth) / (iconCount - 1);
			if (spacing < minSpacing) {
				spacing = minSpacing;
			}
			int totalWidth = iconsWidth + spacing * (iconCount - 1);
			if (totalWidth < textWidth) {
				totalWidth = textWidth;
			}
			int alignedX = rightEnd + cardWidth - totalWidth - shift;
			int[] icons = this.columnOrder;
			if (linkGame && !link.serverMode) {
				icons = altColumnOrder;
			}
			if (0 + pieceSpriteTable[3][0] + 2 + MenuScreen.smallFont.getHeight() + 2 < deckLabelTop) {
				int iconX = screenWidth - totalWidth;
				if (linkGame) {
					iconX -= linkIcons[0].getWidth() + minSpacing;
				}
				int textX = iconX;
				int iconY = 0;
				for (int index = 0; index < iconCount; index++) {
					drawSprite(graphics, icons[index], iconX, iconY, Graphics.TOP | Graphics.LEFT);
					iconX += pieceSpriteTable[2][icons[index]] + spacing;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (textWidth < totalWidth) {
					textX += totalWidth - textWidth >> 1;
				}
				int textY = iconY + (pieceSpriteTable[3][icons[0]] + 2);
				MenuScreen.smallFont.drawString(graphics, scoreText, textX, textY, Graphics.TOP | Graphics.LEFT);
				scoreBottom = textY + (MenuScreen.smallFont.getHeight() - MenuScreen.smallFont.bottomPadding);
			}
		}
		hintCenterY = (deckLabelLine - scoreBottom >> 1) + scoreBottom;
		int handLeft = 2;
		int handRight = screenWidth - cardWidth - 2;
		int minStep = this.halfCardWidth;
		if (touchLayout) {
			handLeft += cardWidth - 2;
			handRight -= cardWidth - 2;
			minStep = cardWidth;
		}
		int handSpan = handRight - handLeft;
		int handRemaining = counts[1];
		int cardY = screenHeight - cardHeight - 2 - rowPadding + bottomMargin;
		handY = cardY;
		int firstX = handLeft;
		int rowY = cardY;
		int handIndex = 0;
		int halfWidth = screenWidth / 2;
		int hintX = handLeft;
		moveDY = cardY;
		cardsHiddenLeft = false;
		cardsHiddenRight = false;
		scrollHandLeft = false;
		scrollHandRight = false;
		if (handRemaining > 0 && pointerSupported) {
			drawBoard(graphics);
		} else if (handRemaining > 0) {
			cardsHiddenLeft = false;
			cardsHiddenRight = false;
			scrollHandLeft = false;
			scrollHandRight = false;
			int edge = handLeft * 2 >> 2;
			step = (handSpan - 2) / handRemaining;
			int slots = handRemaining;
			if (step < minStep) {
				step = minStep;
				if (cardWidth + step * (slots - 1) > screenWidth - cardWidth - edge - edge && 2 * (slots >> 1) != slots) {
					slots++;
				}
			}
			// handScroll is fixed point with handScrollShift fractional bits, scaled by step. For
			// example, position 3 with shift 1 and step 10 scrolls 15 px.
			int scroll = handScroll * step >> handScrollShift;
			int cardX = (screenWidth - (cardWidth + step * (slots - 1)) >> 1) - scroll;
			boolean firstVisible = true;
			boolean cardTapped = false;
			int firstShownX = -1;
			int lastShownX = -1;
			int firstDrawnX = -1;
			int lastDrawnX = -1;
			scrollSpeed = step;
			boolean resetLeft = true;
			for (byte card = 0; card < cardCount; card++) {
				if (pieces[2][card] == 1) {
					cardY = rowY;
					if (handIndex == focusIndex) {
						selectedIndex = card;
						if (turn == 1) {
							if (cursorCardUp) {
								cardY -= 2;
							} else {
								cardY += 2;
							}
						}
					}
					if (cardX >= edge && cardX <= screenWidth - cardWidth - edge) {
						if (firstShownX < 0) {
							firstShownX = cardX;
						}
						lastShownX = cardX;
						if (cardX + step <= handRight && handRemaining - 1 > 0) {
							graphics.setClip(cardX, 0, step + clipExtra, screenHeight);
						} else {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							if (scrollTarget < cardX + cardWidth) {
								scrollTarget = cardX + cardWidth;
							}
						}
						if (resetLeft && leftEdge > cardX) {
							leftEdge = cardX;
						}
						resetLeft = false;
						if (firstDrawnX < 0) {
							firstDrawnX = cardX;
						}
						lastDrawnX = cardX;
						drawCard(graphics, card, cardX, cardY);
						if (isPointerIn(cardX, cardY, cardWidth, cardHeight) && handIndex != focusIndex) {
							focusIndex = handIndex;
							lastFlashTime = System.currentTimeMillis();
							cursorCardUp = true;
							cursorMoved = true;
							selectedIndex = card;
						}
						if (isTapIn(cardX, cardY, cardWidth, cardHeight)) {
							vibrateOnTap = true;
							if (handIndex != focusIndex) {
								focusIndex = handIndex;
								lastFlashTime = System.currentTimeMillis();
								cursorCardUp = true;
								cursorMoved = true;
								selectedIndex = card;
							}
							cardTapped = true;
						}
						if (firstVisible) {
							hintX = cardX;
						}
						firstVisible = false;
					} else {
						if (cardX < halfWidth) {
							cardsHiddenLeft = true;
						} else {
							cardsHiddenRight = true;
						}
						if (handIndex == focusIndex) {
							if (cardX < halfWidth) {
								scrollHandLeft = true;
							} else {
								scrollHandRight = true;
							}
						}
						// Cards sliding in during a scroll are drawn clipped to the visible hand
						// area (leftEdge..scrollTarget) so they do not spill over the margins.
						if ((scrollHandLeft || scrollHandRight || handScrolling) && cardX + cardWidth >= edge && cardX <= screenWidth - edge) {
							graphics.setClip(leftEdge, 0, scrollTarget - leftEdge, screenHeight);
							drawCard(graphics, card, cardX, cardY);
						}
					}
					pieces[4][card] = cardX;
					pieces[5][card] = cardY;
					cardX += step;
					handIndex++;
					if (--handRemaining <= 0) {
						break;
					}
				}
			}
			if (firstDrawnX >= 0 && lastDrawnX >= 0 && !scrollHandLeft && !scrollHandRight) {
				if (firstDrawnX >= edge + step && !cardsHiddenLeft && cardsHiddenRight) {
					scrollHandRight = true;
				}
				if (lastDrawnX <= screenWidth - cardWidth - edge - step && !cardsHiddenRight && cardsHiddenLeft) {
					scrollHandLeft = true;
				}
			}
			if (cardTapped) {
				setKey(KEY_NUM5);
			}
			// taps beside the visible cards
			if (firstShownX >= 0 && lastShownX >= 0) {
				if (isTapIn(0, cardY, firstShownX, cardHeight)) {
					vibrateOnTap = true;
					setKey(KEY_NUM4);
				}
				int afterLast = lastShownX + cardWidth;
				if (isTapIn(afterLast, cardY, screenWidth - afterLast, cardHeight)) {
					vibrateOnTap = true;
					setKey(KEY_NUM6);
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int handHint = 60;
		if (showLeaderArrow && !refilling && roundLeader == 1 && counts[1] > 0) {
			drawFrame(graphics, handHint, hintX + (cardWidth - spriteTable[2][handHint] >> 1), screenHeight - footerHeight - spriteTable[3][handHint] - arrowOffset - bounce);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int tableRemaining = counts[tablePlace];
		if (tableRemaining > 0) {
			for (byte card = 0; card < cardCount; card++) {
				if (pieces[2][card] == tablePlace) {
					int x = pieces[4][card];
					int y = pieces[5][card];
					// A card whose pieces[3] also equals tablePlace is drawn face up and can be
					// tapped while the hand has focus. Otherwise frame 0 is drawn in its place.
					if (pieces[3][card] == tablePlace) {
						drawCard(graphics, card, x, y);
						// The tap queues action 50 or 56 and resets frameTimeMs, so the action
						// starts from time 0.
						if (isTapIn(x, y, cardWidth, cardHeight) && turn == 1) {
							vibrateOnTap = true;
							if (attacking) {
								pendingKey = KEY_NUM2;
							} else {
								pendingKey = KEY_NUM8;
							}
							keyIdle = false;
							keyHeld = true;
							frameTimeMs = 0L;
							keyReleasedFlag = true;
							holdPending = true;
						}
					} else {
						drawFrame(graphics, 0, x, y);
					}
					tableRemaining--;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private final void drawSprite(Graphics graphics, Image[] images, short[][] s,
			int i, int x, int y, int anchor) {
		if (graphics == null) {
			return;
		}

		int tempClipX = graphics.getClipX();
		int tempClipY = graphics.getClipY();
		int tempClipWidth = graphics.getClipWidth();
		int tempClipHeight = graphics.getClipHeight();
		try {
			int anchorX = x;
			int anchorY = y;
			if ((anchor & Graphics.RIGHT) != 0) {
				anchorX -= s[2][i];
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				anchorY -= s[3][i];
			}
			if ((anchor & Graphics.HCENTER) != 0) {
				anchorX -= s[2][i] >> 1;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				anchorY -= s[3][i] >> 1;
			}
			anchorX     += s[4][i];
			anchorY    += s[5][i];

			int spriteW = s[2][i];
			int spriteH = s[3][i];

			int npx = anchorX;
			int npy = anchorY;

			if (npx < tempClipX) {
				spriteW  -= tempClipX - npx;
				npx      = tempClipX;
			}

			if (npy < tempClipY) {
				spriteH -= tempClipY - npy;
				npy     = tempClipY;
			}

			if (npx + spriteW > tempClipX + tempClipWidth) {
				spriteW = tempClipX + tempClipWidth - npx;
			}

			if (npy + spriteH > tempClipY + tempClipHeight) {
				spriteH = tempClipY + tempClipHeight - npy;
			}

			if (spriteW > 0 && spriteH > 0 && anchorX >= -spriteW) {
				graphics.setClip(npx, npy, spriteW, spriteH);
				graphics.drawImage(images[(s[6][i])], anchorX     - (s[0][i]), anchorY    - (s[1][i]), Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception e) { }

		graphics.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);
	}


    private final void drawBoard(Graphics g) {
        int pieceCount = 0;
        for (int i = 0; i < cardCount; i++) if (pieces[2][i] == 1) ++pieceCount;
        if (pieceCount <= 0) return;

        int arrowMargin = 2;
        int sideMargin = arrowMargin + 2 * spriteTable[2][37];
        // Width is rounded down to whole cells, after leaving room for an arrow sprite plus margin
        // on each side. E.g. screenWidth 240, arrow width 10 (sideMargin 22), cardWidth 30:
        // (240-44)/30*30 = 180.
        int drawWidth = (screenWidth - 2 * sideMargin) / cardWidth * cardWidth;

        int boardLeft = screenWidth - drawWidth >> 1;
        int startX = boardLeft;
        // Start y stacks handRows rows upward from the bottom margin, so the top row's y moves
        // up by cardHeight for each extra row.
        int rowY = screenHeight - cardHeight - 2 - rowPadding + bottomMargin - (handRows - 1) * cardHeight;
        int rowsShown = handRows;
        if (pieceCount <= drawWidth / cardWidth) {
            rowY = rowY + (handRows * cardHeight >> 1) - (cardHeight >> 1);
            rowsShown = 1;
        }
        int boardTop = rowY;

        int gap = cardWidth;
        // With fewer pieces than fit, the spare width is spread between them. E.g. drawWidth 180,
        // cardWidth 30, 4 pieces: (180-120)/3+30 = 50 px pitch.
        if (pieceCount < drawWidth / cardWidth && pieceCount > 1) {
            gap = drawWidth - pieceCount * cardWidth;
            gap = gap / (pieceCount - 1) + cardWidth;
        }

        if (pieceCount == 1) {
            startX += drawWidth - cardWidth >> 1;
        }

        int rowsUsed = 0;
        g.setClip(boardLeft, 0, drawWidth, screenHeight);

        boolean touchScrolled = false;
        boolean tapped = false;
        int cardX = startX - boardScroll;

        // lay the cells out left to right, wrapping onto the next row
        for (int i = 0; i < cardCount; i++) {
            if (pieces[2][i] == 1) {

                int clipL = cardX;
                int clipW = cardWidth;
                if (clipL < boardLeft) { clipL = boardLeft; clipW = cardX + cardWidth - clipL; }
                if (clipL + clipW > boardLeft + drawWidth) { clipW = boardLeft + drawWidth - clipL; }
                if (clipW > 0) {
                    drawCard(g, i, cardX, rowY);
                    if (isPointerIn(clipL, rowY, clipW, cardHeight)) {
                        focusIndex = i;
                        lastFlashTime = System.currentTimeMillis();
                        cursorCardUp = true;
                        cursorMoved = true;
                        clampCursor();
                        selectedIndex = i;
                    }
                    if (isTapIn(clipL, rowY, clipW, cardHeight)) {
                        vibrateOnTap = true;
                        focusIndex = i;
                        lastFlashTime = System.currentTimeMillis();
                        cursorCardUp = true;
                        cursorMoved = true;
                        clampCursor();
                        selectedIndex = i;
                        tapped = true;
                    }
                }
                pieces[4][i] = cardX;
                pieces[5][i] = rowY;
                int wrapShift = 0;
                // a cell cut at the right edge is drawn again at the start of the next row
                if (cardX + cardWidth - 1 >= boardLeft + drawWidth) { i--; wrapShift = cardWidth; }

                cardX += gap;
                if (cardX >= boardLeft + drawWidth) {
                    cardX -= drawWidth + wrapShift;
                    rowY += cardHeight;
                    rowsUsed++;
                    // Stops once the row count in use (rowsShown) is filled; later pieces are not laid
                    // out this frame.
                    if (rowsUsed >= rowsShown) break;
                }
            }
        }
        if (tapped) {
            setKey(KEY_NUM5);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // drag scrolling
        boolean touchedArea = isPointerIn(0, boardTop, screenWidth, cardHeight * handRows);
        if (touchedArea) {
            if (pressStarted) {
                boardDragX = pointerX;
            } else {
                int dx = pointerX - boardDragX;
                touchScrolled = true;
                if (dx != 0) {
                    boardScroll -= dx;
                    boardScrollStep = -dx;
                    boardDragX = pointerX;
                }
            }
        }

        int scrollMax = (pieceCount - rowsShown * drawWidth / cardWidth) * cardWidth;
        if (scrollMax < 0) scrollMax = 0;
        // ease the offset towards a whole cell
        if (!touchScrolled) {
            int t = boardScroll / cardWidth * cardWidth;
            if (boardScroll != t) {
                if (boardScrollStep > 0) t += cardWidth;
                if (t < 0) t = 0;
                if (t > scrollMax) t = scrollMax;
                if (boardScroll < t) {
                    boardScroll += halfCardWidth;
                    if (boardScroll > t) boardScroll = t;
                }
                if (boardScroll > t) {
                    boardScroll -= halfCardWidth;
                    if (boardScroll < t) boardScroll = t;
                }
            }
        }

        if (boardScroll != 0) {
            if (!touchScrolled) {
                if (scrollMax >= 0 && boardScroll > scrollMax) {
                    boardScroll -= halfCardWidth;
                    boardScrollStep = -halfCardWidth;
                    if (boardScroll < scrollMax) boardScroll = scrollMax;
                }
                if (boardScroll < 0) {
                    boardScroll += halfCardWidth;
                    boardScrollStep = halfCardWidth;
                    if (boardScroll > 0) boardScroll = 0;
                }
            }
        }

        // grow or shrink the number of rows, limited by the screen height
        if (pieceCount > drawWidth * handRows / cardWidth) handRows++;
        if (pieceCount <= drawWidth * (handRows - 1) / cardWidth) handRows--;
        int maxRows = 1;
        if (screenHeight >= 320) maxRows = 2;
        if (screenHeight >= 400) maxRows = 3;
        if (handRows < 1) handRows = 1;
        if (handRows > maxRows) handRows = maxRows;
        // scroll arrows when not all cells fit
        if (pieceCount > drawWidth * handRows / cardWidth) {
            int idx = 37;
            int y = boardTop + (handRows * cardHeight >> 1) - (spriteTable[3][idx] >> 1);
            int x = ((boardLeft - arrowMargin >> 1) + arrowMargin);
            drawFrame(g, idx, x - (spriteTable[2][idx] >> 1), y);
            idx++;
            drawFrame(g, idx, screenWidth - x - (spriteTable[2][idx] >> 1), y);
            touchedArea = isTapIn(0, boardTop, boardLeft, cardHeight * handRows);
            if (touchedArea) {
                boardScroll += halfCardWidth;
                if (boardScroll > scrollMax) boardScroll = scrollMax;
                boardScrollStep = halfCardWidth;
                touchScrolled = true;
            }
            touchedArea = isTapIn(screenWidth - boardLeft, boardTop, boardLeft, cardHeight * handRows);
            if (touchedArea) {
                boardScroll -= halfCardWidth;
                if (boardScroll < 0) boardScroll = 0;
                boardScrollStep = -halfCardWidth;
                touchScrolled = true;
            }
        }
    }

    private final void drawHintArrow(Graphics g) {
        if (menuOpen || resultShown || !readyFlag || !pointerUsed) return;
        try {
            int a = 0;
            if (currentTime - hintStartTime <= 2500L || blinkCount <= 5) a = 1;
            Image hintImg = hintImages[a];
            if (hintImg == null) {
                if (a <= 0) a++;
                else a--;
                hintImg = hintImages[a];
            }
            int x = screenWidth - hintImg.getWidth();
            int y = hintCenterY - (hintImg.getHeight() >> 1);
            if (a == 0 || blinkOn) {
                g.drawImage(hintImg, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x = hintImg.getWidth() << 1;
            if (isPointerIn(screenWidth - x, y, x, hintImg.getHeight())) {
                vibrateOnTap = true;
                setKey(KEY_POUND);
            }
        } catch (Exception exception) {}
    }

    private final void returnTurnIfDue() {
        // After a card added by the computer that trySwitchTurn let join the player's attack (an
        // attacking move), the turn goes back to the player.
        if (attacking && returnTurn == 1 && turn != 1 && turn == defender) {
            turn = returnTurn;
            returnTurn = 0;
            assignRoles(true);
        }
    }

    private final void restoreAttacker() {
        if (attackerToRestore > 0) {
            attacker = attackerToRestore;
        }
        attackerToRestore = 0;
    }

    private final void offerToAdd() {
        defenderTakes = true;
        showAddNotice();
    }

    private final void takeTable(int key) {
        // Online, input is ignored unless forceDraw is set; the move is applied locally before
        // command 50 is sent.
        if (linkGame && !forceDraw) return;
        takeTableCards(key);
        if (linkGame) {
            sendCommand(50, key, 0, 0);
        }
    }

    private final void takeTableCards(int act) {
        int i;
        // Only the side whose turn it is takes the table.
        if (act != turn) return;

        for (i = 0; i < cardCount; i++) {
            // Moves every cell whose rows 2 and 3 both equal tablePlace.
            if (pieces[2][i] == tablePlace && pieces[3][i] == tablePlace) {
                moveCard(act, i);
            }
        }

        if (turn == 1) vibrateBriefly();
        resetRound();
        refillHands(false);

        attacking = true;

        // A pending returnTurn becomes the taker's turn.
        if (returnTurn > 0) {
            returnTurn = turn;
        }

        if (act == 1) showRemark(1);
        else showRemark(2);

        if (actionLocked) {
            forceMode = true;
        }
        endRound();
    }

    private final void handleFireKey() {
        bonus = 0;
        throwInOver = false;
        defenderTakes = false;

        if (linkGame && canThrowIn(2)) {
            sendCommand(54, 0, 0, 0);
            showTakeNotice();
            passTurn();
            bonus = 0;
            defenderTakes = true;
        } else {
            takeTable(1);
        }
    }

   private final int nextRandom100() {
      return Math.abs(random.nextInt() % 100);
   }

   // the most cards the computer puts on the table in one round
   private final int maxRounds() {
      return 6;
   }

   // an attack card on the table is not beaten yet
   private final boolean tableLimitReached() {
      return attackCards * 2 - counts[tablePlace] > 0;
   }

   // state 1: the new round starts with an attack
   private final void setState(int state) {
      attacking = state == 1;
   }

   private final void endRound() {
      roundOver = true;
      finishRound();
   }

   // Once no card is moving: after a finished round the next attacker is chosen, and when the
   // deck is empty and at most one player holds cards the game ends (winners scored and flagged).
   private final void finishRound() {
      for (int i = 0; i < cardCount; i++) {
         if (pieces[2][i] != pieces[3][i]) {
            return;
         }
      }
      if (!roundOver) {
         return;
      }
      roundOver = false;
      resetPositions();
      defenderTakes = false;
      throwInOfferOpen = true;
      advanceTurn();
      showLeaderArrow = true;
      if (counts[4] > 0) {
         return;
      }
      int holding = 0;
      for (int p = 1; p <= playerCount; p++) {
         if (counts[p] > 0) {
            holding++;
         }
      }
      if (holding > 1) {
         return;
      }
      for (int p = 1; p <= playerCount; p++) {
         playersOut[p - 1] = counts[p] <= 0;
         if (counts[p] <= 0 && holding > 0) {
            gamesWon[p - 1]++;
         }
      }
      if (linkGame && holding > 0) {
         if (counts[1] <= 0) {
            ownLinkWins++;
         } else {
            otherLinkWins++;
         }
      }
      canInput = false;
      resultShown = true;
      gameFinished = true;
      saveState();
   }

   // Maps a side or place code of the other phone to this phone's: the two players (1 and 2)
   // swap, the third player, the deck, the table and the beaten pile keep their codes.
   final int flipSide(int side) {
      if(side == 1) {
         return 2;
      }
      if(side == 2) {
         return 1;
      }
      return side;
   }

   // Command 55: the attacker on the other phone ended the throw-in and has handed the turn
   // back (49, 57, 52), so this side, the defender, takes the table.
   private final void takeAfterThrowIn() {
      throwInOver = true;
      defenderTakes = false;
      takeTable(1);
   }

   // The two bytes of a 16-bit value, high byte first; toShort reads them back.
   static final byte[] encodeShort(int value) {
      return new byte[] {(byte) (value >> 8), (byte) value};
   }

   // The signed 16-bit value of two bytes, high byte first: the inverse of encodeShort.
   static final int toShort(byte high, byte low) {
      return high << 8 | low & 255;
   }

   // Keeps the switched options: AppResources.commit writes them with the stored block.
   final void saveSettings() {
      AppResources.commit();
   }

   // A player name as shown in the result table and the "A vs B" line: its first line, trimmed.
   final String formatName(String name) {
      if(name == null) {
         return "";
      }
      int end = name.indexOf('\r');
      if(end >= 0) {
         name = name.substring(0, end);
      }
      return name.trim();
   }

   /**
    * The game thread. openMenu runs the menu screen in this thread until the menu has set up the
    * chosen game (MenuScreen.start returns with inMainMenu cleared); then frames run until running
    * is cleared (the in-game exit item, the menu's exit, destroyApp).
    */
   public void run() {
      this.openMenu();

      while(this.running) {
         this.tickFrame();
         // a key waits until handleKey has taken it (keyIdle)
         if(!this.keyIdle) {
            this.processKey();
         }
         this.processLinkData();
      }

      this.cleanup();
      // destroyApp clears NET_Lizard.game, so a MIDlet already being destroyed is not destroyed twice
      if(NET_Lizard.game == this) {
         NET_Lizard.shutdown();
      }
   }

   // Advances the opening scroll of a game: initGame runs frames until captionWidth passes animMax.
   private final void updateLayout() {
      if(this.captionWidth <= this.animMax) {
         this.captionWidth += this.animMax >> 3;
      }
   }

   // The deck position follows the card size read from the cell table (as in the constructor).
   private final void recalculateDrawingPositions() {
      this.tableStartX = -this.halfCardWidth;
      this.tableMidY = this.screenHeight / 2 - this.halfCardHeight;
   }

   // The scroll overlays need nothing prepared for a level.
   private final void cacheScrollOverlays(int level) {
   }

   // Drops the title images so loadIcons loads them again.
   private final void resetBackground() {
      this.headerImage = null;
      this.arrowImage = null;
   }

   private final void onKeyActivity() {
      AppResources.idleTicks = 0;
   }

   // True when the phone's platform name contains model or vendor.
   private final boolean isPlatform(String model, String vendor, boolean ignoreCase) {
      String platform = System.getProperty("microedition.platform");
      return containsSequence(platform, model, ignoreCase) || containsSequence(platform, vendor, ignoreCase);
   }

   // Back from hidden with the game on screen: draw it again.
   private final void loadState() {
      this.repaint();
      this.serviceRepaints();
   }

   private static final String[] RANK_NAMES = {"6", "7", "8", "9", "10", "J", "Q", "K", "A"};

   /**
    * Draws card face up, top-left at x, y, cardWidth x cardHeight: white with a border, the rank
    * (pieces row 1) at the top left and the suit mark (row 0: spades, clubs, diamonds, hearts;
    * the last two red) below it, with plain Graphics.
    */
   final void drawCard(Graphics g, int card, int x, int y) {
      int suit = pieces[0][card];
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, cardWidth - 1, cardHeight - 1);
      g.setColor(0);
      g.drawRect(x, y, cardWidth - 1, cardHeight - 1);
      if(suit >= 2) {
         g.setColor(0xCC0000);
      }
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.drawString(RANK_NAMES[pieces[1][card]], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
      int r = cardWidth / 8 + 1;
      int cx = x + (cardWidth >> 1);
      int cy = y + cardHeight - 3 * r - 2;
      if(suit == 0 || suit == 3) {
         // spade: a heart upside down; heart: two round lobes over a point
         int d = suit == 0 ? -1 : 1;
         g.fillArc(cx - 2 * r, cy - d * r - r, 2 * r, 2 * r, 0, 360);
         g.fillArc(cx, cy - d * r - r, 2 * r, 2 * r, 0, 360);
         g.fillTriangle(cx - 2 * r, cy - d * r + d, cx + 2 * r, cy - d * r + d, cx, cy + 2 * d * r);
      } else if(suit == 1) {
         g.fillArc(cx - r, cy - 2 * r, 2 * r, 2 * r, 0, 360);
         g.fillArc(cx - 2 * r, cy - r / 2, 2 * r, 2 * r, 0, 360);
         g.fillArc(cx, cy - r / 2, 2 * r, 2 * r, 0, 360);
      } else {
         g.fillTriangle(cx - 2 * r, cy, cx + 2 * r, cy, cx, cy - 2 * r);
         g.fillTriangle(cx - 2 * r, cy, cx + 2 * r, cy, cx, cy + 2 * r);
      }
      if(suit == 0 || suit == 1) {
         g.fillRect(cx - (r >> 1), cy + r, r, 2 * r);
      }
   }

   /**
    * Draws sprite n of the "cc" table top-left at x, y: spriteTable rows 0/1 are its source x/y
    * (unsigned) in spriteImages[row 6], rows 2/3 its width/height, rows 4/5 a draw offset. The
    * frame is cut out by narrowing the clip; the caller's clip is restored.
    */
   final void drawFrame(Graphics g, int n, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      x += spriteTable[4][n];
      y += spriteTable[5][n];
      g.clipRect(x, y, spriteTable[2][n] & 255, spriteTable[3][n] & 255);
      try {
         g.drawImage(spriteImages[spriteTable[6][n]], x - (spriteTable[0][n] & 255), y - (spriteTable[1][n] & 255), Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
      }
      g.setClip(clipX, clipY, clipW, clipH);
   }

   // The hand's scroll marks: sprite 41 left and 42 right of the hand row while cards are hidden on that side.
   private final void drawArrows(Graphics g) {
      int y = handY + (cardHeight - spriteTable[3][41] >> 1);
      if(cardsHiddenLeft) {
         drawFrame(g, 41, 0, y);
      }
      if(cardsHiddenRight) {
         drawFrame(g, 42, screenWidth - spriteTable[2][42], y);
      }
   }

   // The link screen (linkScreenShown): a clear screen under the status lines that paintFrame draws.
   private final void drawLinkScreen(Graphics g) {
      MenuScreen.clearScreen(g);
   }

   // The opening of a game: openingLines (a tip, or the two players' names in a link game) slide in
   // with captionWidth; initGame then waits for a key under them.
   private final void drawOpening(Graphics g) {
      MenuScreen.clearScreen(g);
      int x = (screenWidth >> 1) + captionWidth - animMax;
      int y = screenHeight - openingLines.length * MenuScreen.smallFont.getHeight() >> 1;
      for(int i = 0; i < openingLines.length; i++) {
         MenuScreen.smallFont.drawString(g, openingLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
         y += MenuScreen.smallFont.getHeight();
      }
      MenuScreen.smallFont.drawString(g, texts[3][8], x, screenHeight - MenuScreen.smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
   }

   // The result screen's background: the table image over black.
   private final void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if(backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   // The result table: each name (resultNames) with its games won (resultWins), one a line from resultTableY down.
   private final void drawResultTable(Graphics g) {
      int y = resultTableY;
      for(int i = 0; i < resultNames.length && i < resultWins.length; i++) {
         MenuScreen.smallFont.drawString(g, resultNames[i], 4, y, Graphics.TOP | Graphics.LEFT);
         MenuScreen.smallFont.drawString(g, resultWins[i], screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
         y += MenuScreen.smallFont.getHeight();
      }
   }

   // Keeps the game in play before the menu comes up; at the first start there is no game yet.
   private final void cleanup() {
      if(this.pieces != null) {
         this.saveState();
      }
   }
}
