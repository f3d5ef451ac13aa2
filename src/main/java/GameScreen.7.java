import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
    static Session session;
    int screenHeight;
    int screenWidth;
    static boolean pointerActive;
    int pendingWrites;
    String[] messageLines;
    boolean[] options;
    static String[][] textTable;
    boolean finished;
    Image overlayImage;
    long lastMoveTime;
    long moveDelay;
    static boolean suspended;
    String[] menuItems;
    int offsetX;
    int offsetY;
    int areaWidth;
    int areaHeight;
    byte[] buffer;
    static byte[] saveData;
    byte[] receiveBuffer;
    boolean redrawNeeded;
    boolean inputLocked;
    boolean loaded;
    boolean started;
    byte[][] levelData;
    boolean gameOver;
    int frameCount;
    static byte[] sharedBytes;
    int selection;
    short[][] frameRects;
    int state;
    static boolean hintsEnabled;
    static int secondOpponent;
    static int neutral;
    static int opponent;
    int cursorX;
    int cursorY;
    static int globalState;
    boolean repaintPending;
    int timer;
    Graphics bufferGraphics;
    int animationFrame;
    boolean showCursor;
    Image[] spriteFrames;
    int countLeft;
    int cellCount;
    int lastIndex2;
    int selectedIndex;
    int currentItem;
    boolean scrollForwardAllowed;
    boolean scrollBackAllowed;
    int scrollOffset;
    int scrollShift;
    int[] counts;
    int firstMissingLevel;
    int waitState;
    static int difficultySpan;
    int[][] pieces;
    static boolean simpleAi;
    private Random random;
    static int gameMode;
    static boolean saveDisabled;
    static boolean pointerConsumed;
    int swipeStartX;
    int swipeAnchorX;
    int swipeStartY;
    static int turnSide;
    int colorMode;
    static boolean pointerDown;
    static boolean pressStarted;
    static boolean released;
    static int dragX;
    static int dragY;
    boolean useNeutralPhase;
    int phase;
    static boolean releasePending;
    static int pointerYOffset;
    static byte[] hintParams;
    static boolean sortColumns;
    static int playerSide;
    Image hintImage;
    static long pressTime;
    static long releaseTime;
    int[][] hintData;
    long lastHintTime;
    boolean hasPointer;
    boolean pointerSupported;
    int flyDevice;
    static boolean pointerPressed;
    int alphaSupport;
    static boolean extended;
    static String[][] hintTexts;
    static boolean[] hintUsed;
    boolean vibrateMedium;
    boolean vibrateBasic;
    boolean vibrateSmall;
    boolean vibrateLong;
    int menuBarHeight;
    int dragStep;
    static int pointerX;
    static int pressX;
    int hintParamHigh;
    int menuBarTop;
    static int pointerY;
    static int pressY;
    int hintParamLow;

    private final void showSituationHint() {
        int count1 = counts[1];
        int count2 = counts[2];
        int showDefault = 1;
        // Hint 6 needs both counts positive, counts[4] empty, and count2 at least double count1 or
        // at least two ahead; e.g. 3 vs 5 qualifies, 1 vs 2 qualifies, 4 vs 5 does not. Otherwise
        // hint 0 is shown.
        if (count1 > 0 && count2 > 0 && (counts[4] <= 0 && count2 > count1 && (count2 >= count1 << 1 || count2 >= count1 + 2))) {
            showHint(6);
            showDefault = 0;
        }
        if (showDefault != 0) {
            showHint(0);
        }
    }

    private final void showHint(int kind) {
        // Nothing new is shown while a hint image is still up, and the throttle below keeps hints
        // at most one per second.
        if (hintImage == null && hintTexts != null && hintUsed != null) {
            long now = System.currentTimeMillis();
            if (now < lastHintTime + 1000L) {
                return;
            }
            // The timestamp is taken before the enable and mode checks, so a rejected call still
            // restarts the one-second wait.
            lastHintTime = now;
            if (hintsEnabled && isLocalGame() && !simpleAi) {
                Layout layout = Display2.layout;
                int maxChars = 60;
                int rowOffset = kind * 11;
                int rowSize = 11;
                loadTlkmTable();
                int first = hintData[0][kind];
                int span = hintData[1][kind];
                int chance = hintData[2][kind];
                // hintData[2][kind] is a percentage; a roll above it skips the hint for this call.
                if (nextRandom100() > chance) {
                    return;
                }
                int index = 0;
                boolean used = true;
                int tries = 0;
                while (used) {
                    // The modulo result can be negative, hence the abs; the clamp keeps offset
                    // below span. A span of zero would throw here.
                    int offset = Math.abs(random.nextInt() % span);
                    if (offset >= span) {
                        offset = span - 1;
                    }
                    index = offset + first;
                    try {
                        // An index outside hintUsed leaves used at its last value; on the first
                        // try that is true, so the loop draws again.
                        used = hintUsed[index];
                    } catch (Exception e) {}
                    tries++;
                    // every hint of this kind was shown: start over
                    if (used && tries > span * 2) {
                        for (int j = first; j < first + span; j++) {
                            try {
                                hintUsed[j] = false;
                            } catch (Exception e) {}
                        }
                    }
                }
                try {
                    String[] lines = hintTexts[index];
                    // A single-line entry is wrapped to fit the screen minus a 4 px margin, an
                    // eighth of the width and one space; e.g. width 240 gives 240-4-30-space
                    // width.
                    if (lines.length == 1) {
                        lines = AppResources.instance.wrapText(lines[0], layout, screenWidth - 4 - (screenWidth >> 3) - layout.measureWidth(" "), true);
                    }
                    hintImage = renderTextImage(lines, layout);
                } catch (Exception e) {}
                try {
                    // Marked only after rendering, so a hint is recorded as used even when
                    // rendering threw.
                    hintUsed[index] = true;
                } catch (Exception e) {}
                try {
                    // The decoded byte holds two 4-bit values: e.g. 0x5A (90) gives high 5 and low
                    // 10.
                    int param = decodeByte(hintParams[index]);
                    hintParamHigh = param / 16;
                    hintParamLow = param - 16 * hintParamHigh;
                } catch (Exception e) {}
                return;
            }
            return;
        }
    }

    final int levelCount() {
        // The scan for the first missing level image runs once; a negative value means not yet
        // scanned. With all 32 present it stays negative.
        if (this.firstMissingLevel < 0) {
            requestRedraw();
            for (int level = 0; level < 32; level++) {
                if (!levelImageExists(0, level)) {
                    this.firstMissingLevel = level;
                    break;
                }
            }
        }
        int firstMissingLevel = this.firstMissingLevel;
        // The count never exceeds the number of entries in textTable[6].
        if (firstMissingLevel > textTable[6].length) {
            firstMissingLevel = textTable[6].length;
        }
        if (firstMissingLevel >= 0) {
            return firstMissingLevel;
        }
        // Reached only when all 32 level images exist, so the negative sentinel is returned.
        return this.firstMissingLevel;
    }

    final boolean supportsAlpha() {
        // Cached: negative means untested, 0 unsupported, 1 supported. Set to 0 first so a failed
        // test counts as unsupported.
        if (alphaSupport < 0) {
            alphaSupport = 0;
            try {
                // blend half-transparent black over white and check the result
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                AlphaFillCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixels = new int[1];
                image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
                int blue = pixels[0] & 0xff;
                int tolerance = 32;
                // Black at alpha 127 over white should leave blue near 128; anything outside
                // 97..159 means blending was ignored.
                if (blue > 128 - tolerance && blue < 128 + tolerance) {
                    alphaSupport = 1;
                }
            } catch (Exception e) {}
        }
        return alphaSupport > 0;
    }

    final boolean isFlyDevice() {
        // Same cached tri-state as alphaSupport: negative means not checked yet.
        if (flyDevice < 0) {
            flyDevice = 0;
            if (isPlatform("Nokia_S40.2_208x208", "Fly", false)) {
                flyDevice = 1;
            }
        }
        return flyDevice > 0;
    }

    static final boolean isPointerIn(int x, int y, int width, int height) {
        if (pointerActive && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    static final boolean isTapIn(int x, int y, int width, int height) {
        // A tap needs a release with both the press and the current point inside the box, at most
        // 10 px of movement on each axis and at most 400 ms held.
        if (released && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x && pointerX < x + width && pointerY >= y
                && pointerY < y + height && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 400L) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartedIn(int x, int y, int width, int height) {
        if (pointerActive && pressStarted && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    final boolean isLocalGame() {
        return isLocalMode(gameMode);
    }

    final boolean isLocalMode(int mode) {
        return mode == 0;
    }

    final boolean levelImageExists(int group, int level) {
        boolean found = false;
        String name = levelImageName(group, level);
        AppResources resources = AppResources.instance;
        String path = AppResources.resolvePath(name);
        try {
            // The resolved path's 4-character extension is swapped for ".png", then ".jpg"; a
            // lookup error counts as not found.
            if (!found && AppResources.instance.resourceSize(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".png").toString()) > 0) {
                found = true;
            }
        } catch (Exception e) {}
        try {
            if (!found && AppResources.instance.resourceSize(new StringBuffer().append(path.substring(0, path.length() - 4)).append(".jpg").toString()) > 0) {
                found = true;
            }
        } catch (Exception e) {}
        return found;
    }

    final boolean detectPointer() {
        try {
            // The inner catch covers exceptions; the outer also covers errors such as a missing
            // method on older devices.
            try {
                boolean hasPointerEvents = hasPointerEvents();
                hasPointer = hasPointerEvents;
                pointerSupported = hasPointerEvents;
                return hasPointerEvents;
            } catch (Exception e) {
                hasPointer = false;
                return false;
            }
        } catch (Throwable e) {
            hasPointer = false;
            return false;
        }
    }

    static void resetPointer() {
        pointerActive = false;
        pointerConsumed = false;
        releasePending = false;
        pressStarted = false;
        released = false;
        pointerDown = false;
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean lifted, boolean moved) {
        if (pressed) {
            pointerPressed = true;
        }
        if (pressed || moved) {
            // A move with no prior press is treated as a press, so press position and time always
            // get set.
            if (!pointerDown) {
                pressed = true;
            }
            pointerDown = true;
            pointerX = x;
            pointerY = y + pointerYOffset;
            // pointerYOffset is shifted so the adjusted Y stays within 0..screenHeight-1; the
            // offset carries over to later events.
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY = NET_Lizard.screen.screenHeight - 1;
                if (maxY > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception e) {}
            if (pressed) {
                pointerActive = true;
                pointerConsumed = false;
                releasePending = false;
                pressStarted = true;
                dragX = 0;
                dragY = 0;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (lifted) {
            released = true;
            releaseTime = System.currentTimeMillis();
            // A release already handled by the UI clears activity at once; otherwise
            // releasePending lets the next frame see it.
            if (pointerConsumed) {
                pointerActive = false;
            } else {
                releasePending = true;
            }
        }
    }

    private final void processSwipe() {
        // On the first frame of a press only the swipe origin and anchor are recorded.
        if (pressStarted) {
            swipeStartY = pointerY;
            swipeStartX = pointerX;
            swipeAnchorX = pointerX;
            return;
        }
        menuBarTop = screenHeight - 2 - menuBarHeight;
        if (pointerDown && (pointerY >= menuBarTop && swipeStartY >= menuBarTop)) {
            int steps = 0;
            int distance = Math.abs(pointerX - swipeAnchorX);
            int direction = 1;
            if (pointerX < swipeAnchorX) {
                direction = -1;
            }
            int dragStep = this.dragStep;
            // Each whole dragStep of horizontal travel in the menu bar is one scroll step; the
            // anchor advances by those steps so the leftover carries over. E.g. 25 px with step 10
            // gives 2 steps and 5 px kept.
            for (; distance >= dragStep && dragStep > 0; distance -= dragStep) {
                steps += direction;
            }
            swipeAnchorX += steps * dragStep;
            if (steps > 0 && scrollForwardAllowed || steps < 0 && scrollBackAllowed) {
                // Each step scrolls by 2^scrollShift, opposite to the drag direction, and only
                // where scrolling that way is allowed.
                scrollOffset -= (1 << scrollShift) * steps;
            }
        }
        if (released && (swipeStartY >= 0 && swipeStartY < screenHeight && pointerY >= 0 && pointerY < screenHeight)) {
            int width = screenWidth;
            if (width > menuBarTop) {
                width = menuBarTop;
            }
            // Minimum swipe is width/8, at least 4 px; e.g. width 176 needs 22 px.
            int minSwipe = width * 2 >> 4;
            if (minSwipe < 4) {
                minSwipe = 4;
            }
            // vertical swipes are turned into the key codes '8', '5' and '2'
            if (Math.abs(swipeStartY - pointerY) >= minSwipe && Math.abs(swipeStartY - pointerY) > Math.abs(swipeStartX - pointerX)) {
                if (pointerY > swipeStartY) {
                    if (swipeStartY < menuBarTop) {
                        setKey(56);
                    }
                } else if (swipeStartY >= menuBarTop) {
                    setKey(53);
                } else {
                    setKey(50);
                }
            }
            int minSideSwipe = width * 2 >> 4;
            if (minSideSwipe < 4) {
                minSideSwipe = 4;
            }
            // A leftward swipe above the menu bar also sends key '2'.
            if (swipeStartY < menuBarTop && pointerY < menuBarTop && Math.abs(swipeStartX - pointerX) >= minSideSwipe && pointerX <= swipeStartX) {
                setKey(50);
            }
        }
    }

    private final int chooseCell(int owner, int target) {
        byte result = -1;
        byte[] ownCells = getCellsOfKind(owner);
        byte[] targetCells = getCellsOfKind(target);
        int length = ownCells.length;
        // For owner 4, the last cell is left out while an item is selected.
        if (owner == 4 && length > 1 && currentItem >= 0) {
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
            // With minCount 12 (18 when extended) and max 36: range 24 gives middle 18, range 18
            // gives 13. nearScale falls as counts[4] grows, floored at 31%.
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
            // around the middle of difficultySpan; this builds up on every call.
            this.colorMode += (AppResources.difficulty - (difficultySpan >> 1)) * 2 * 16 / difficultySpan;
        }
        if (length > 0) {
            // The chance of a deliberate pick is |colorMode| percent; otherwise a random own cell
            // is taken.
            if ((target == 1 || target == 2 || target == 3) && nextRandom100() < Math.abs(colorMode) && !simpleAi) {
                // Targets other than 1 look for the highest cost and target 1 for the lowest; a
                // negative colorMode flips this.
                int wantHighest = (target != 1 ? 1 : 0) ^ (colorMode < 0 ? 1 : 0);
                int bestCost = 100;
                if (wantHighest != 0) {
                    bestCost = -1;
                }
                int best = -1;
                for (int idx = 0; idx < length; idx++) {
                    int cost = cellCost(ownCells[idx]);
                    if (wantHighest != 0) {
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
                        if (wantHighest != 0) {
                            otherCost = -1;
                        }
                        best = -1;
                        int idx = 0;
                        // prefer cells that share no column with the target's cells
                        while (idx < length) {
                            int targetIdx = 0;
                            while (true) {
                                if (targetIdx >= targetCells.length) {
                                    int cost = cellCost(ownCells[idx]);
                                    if (wantHighest != 0) {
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
                        // The column-free pick is kept only if its cost is within 1 of the overall
                        // best.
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
        if (overlayImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private final void sendSaveData() {
        requestRedraw();
        int chunkSize = 32;
        sendCommand(23, 0, 0, 0);
        // Save data is sent in chunks of 32 bytes between start (23,0) and end (23,1) markers.
        // When a send is refused, the loop waits for pending writes to drain and retries once. It
        // stops early if the session ends.
        for (int offset = 0; offset < saveData.length && session.active; offset += chunkSize) {
            int size = chunkSize;
            if (offset + size > saveData.length) {
                size = saveData.length - offset;
            }
            if (!sendCommand(22, 0, offset, size)) {
                while (pendingWrites > 0 && session.active) {
                    waitState = 1;
                    processNetwork();
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {}
                }
                sendCommand(22, 0, offset, size);
            }
        }
        while (pendingWrites > 0 && session.active) {
            waitState = 1;
            processNetwork();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
        sendCommand(23, 1, 0, 0);
        while (pendingWrites > 0 && session.active) {
            waitState = 1;
            processNetwork();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
        try {
            Thread.sleep(47L);
        } catch (Exception e) {}
    }

    private final void markLastCell() {
        for (int index = this.lastIndex2; index >= 0; index--) {
            if (pieces[2][index] == playerSide && pieces[3][index] == playerSide && pieces[8][index] != phase && pieces[8][index] != playerSide) {
                pieces[8][index] = playerSide;
                break;
            }
        }
    }

    private final boolean makeAiMove() {
        boolean moved = false;
        int bestCost = 100;
        int best = -1;
        int colorMode = this.colorMode;
        if (turnSide != 1) {
            // Off-turn the aggression chance is halved; in extended mode on turn 1 it is raised by
            // half, e.g. 40 becomes 60.
            colorMode /= 2;
        } else if (extended) {
            colorMode = 3 * colorMode >> 1;
        }
        boolean aggressive = colorMode > 0 && nextRandom100() < colorMode;
        for (int pass = 0; pass < 2; pass++) {
            for (int cell = 0; cell < cellCount; cell++) {
                if (isSelectable(cell, aggressive, false) && isBetterThanLast(cell) && cellCost(cell) < bestCost) {
                    bestCost = cellCost(cell);
                    best = cell;
                }
            }
            best = pickCell(best);
            // Only an index above 0 ends the passes early; a pick of cell 0 still runs the second
            // pass but is placed afterwards.
            if (best > 0) {
                break;
            }
            if (pass > 0) {
                aggressive = false;
            }
        }
        if (best >= 0) {
            placePiece(best);
            moved = true;
        }
        if (moved) {
            markLastCell();
        }
        return moved;
    }

    private final void sortGroups() {
        sortGroupByLevel(1);
        if (sortColumns) {
            sortGroupByColumn(1);
        }
    }

    final boolean hasSaveData() {
        byte[] data = saveData;
        // Non-short-circuit & evaluates both sides, so saveData must be non-null with at least 10
        // bytes even when saving is disabled.
        return !saveDisabled & (data[4] > 0 || data[9] > 1);
    }

    private final boolean isSelectable(int cell, boolean aggressive, boolean allowOpponent) {
        // Cells whose current and target owner differ are in motion and never selectable.
        if (pieces[2][cell] != pieces[3][cell]) {
            return false;
        }
        if (pieces[2][cell] == neutral) {
            return true;
        }
        int rival = opponent;
        // When opponent is the neutral side, secondOpponent acts as the rival.
        if (rival == neutral) {
            rival = secondOpponent;
        }
        if (allowOpponent && pieces[2][cell] == rival && counts[playerSide] > 0 && turnSide == 1) {
            return true;
        }
        if (!aggressive) {
            return false;
        }
        if (pieces[2][cell] == 4 && cell == currentItem) {
            return false;
        }
        if (pieces[9][cell] > 0) {
            return false;
        }
        return pieces[2][cell] == rival || pieces[2][cell] == 4;
    }

    private final boolean isAnimating() {
        boolean moving = false;
        for (int cell = 0; cell < cellCount; cell++) {
            if (pieces[2][cell] == playerSide && (pieces[2][cell] != pieces[3][cell] || pieces[4][cell] != pieces[6][cell] || pieces[5][cell] != pieces[7][cell])) {
                moving = true;
                break;
            }
        }
        long moveDelay = this.moveDelay;
        // With counts[4] and counts[1] both empty, a fixed 170 ms pause replaces moveDelay.
        if (counts[4] <= 0 && counts[1] <= 0) {
            moveDelay = 170L;
        }
        // Off-turn, the display counts as moving until moveDelay has passed since the last real
        // movement.
        if (turnSide != 1 && neutral != 1) {
            if (moving) {
                lastMoveTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() < lastMoveTime + moveDelay) {
                moving = true;
            }
        }
        return moving;
    }

    private final boolean canCapture(int owner) {
        if (counts[owner] <= 0) {
            return false;
        }
        int phase = this.phase;
        if (useNeutralPhase) {
            phase = neutral;
            if (phase == this.phase) {
                phase = turnSide;
            }
        }
        if (phase != owner && counts[phase] <= 0) {
            return false;
        }
        // Capture fails when the phase side has no more than countLeft*2 minus the player's count.
        if (phase != owner && counts[phase] <= countLeft * 2 - counts[playerSide]) {
            return false;
        }
        for (int playerCell = 0; playerCell < cellCount; playerCell++) {
            if (pieces[2][playerCell] == playerSide && pieces[3][playerCell] == playerSide) {
                for (int cell = 0; cell < cellCount; cell++) {
                    if (pieces[2][cell] == owner && pieces[3][cell] == owner && pieces[1][cell] == pieces[1][playerCell]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final boolean sharesColumnWithPlayer(int cell) {
        boolean shares = false;
        int playerCells = 0;
        for (int other = 0; other < cellCount; other++) {
            if (pieces[2][other] == playerSide && pieces[3][other] == playerSide) {
                if (pieces[1][other] == pieces[1][cell]) {
                    shares = true;
                    break;
                }
                playerCells++;
            }
        }
        // With no settled player cells at all, every cell counts as sharing a column.
        if (playerCells <= 0) {
            shares = true;
        }
        return shares;
    }

    private final boolean isBetterThanLast(int cell) {
        boolean better = false;
        int last = -1;
        for (int index = this.lastIndex2; index >= 0; index--) {
            if (pieces[2][index] == playerSide && pieces[3][index] == playerSide && pieces[8][index] != phase && pieces[8][index] != playerSide) {
                last = index;
                break;
            }
        }
        // currentItem must be a valid index here, since pieces[0][currentItem] is read when the
        // first comparison fails.
        if (last >= 0 && cell >= 0 && (cellCost(cell) > cellCost(last) && (pieces[0][last] == pieces[0][cell] || pieces[0][cell] == pieces[0][currentItem]))) {
            better = true;
        }
        return better;
    }

    final void stopVibration() {
        if (AppResources.soundOn) {
            try {
                SoundPlayer.stopVibration();
            } catch (Exception e) {}
        }
    }

    final void flushVibration() {
        if (vibrateSmall || vibrateBasic || vibrateMedium || vibrateLong) {
            pointerPressed = false;
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (AppResources.soundOn) {
                try {
                    SoundPlayer.vibrate2(35, duration);
                } catch (Exception e) {}
            }
            vibrateLong = false;
            vibrateMedium = false;
            vibrateBasic = false;
            vibrateSmall = false;
        }
    }

    private final byte[] getCellsOfKind(int owner) {
        int total = counts[owner];
        // The array is sized from counts[owner]; if fewer cells match, the trailing entries stay
        // 0.
        byte[] cells = new byte[total];
        byte found = 0;
        for (byte cell = 0; cell < cellCount; cell++) {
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

    private final byte[] getPlayerCells() {
        int total = 0;
        int side = playerSide;
        // Two passes: one counts settled player cells, the next fills an array of exactly that
        // size. Cell indices must fit in a byte.
        for (byte cell = 0; cell < cellCount; cell++) {
            if (pieces[2][cell] == side && pieces[3][cell] == side) {
                total++;
            }
        }
        byte[] cells = new byte[total];
        byte found = 0;
        for (byte cell = 0; cell < cellCount; cell++) {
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

    private final void drawSprite(Graphics graphics, int x, int y, int frame, int flags) {
        drawFrame(graphics, spriteFrames, frameRects, x, y, frame, flags);
    }
}
