import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
    static BluetoothLink engine;
    int screenHeight;
    int screenWidth;
    int boardHeight;
    static boolean hintVisible;
    static int selectedOption;
    int pendingReplies;
    String[] lines;
    boolean[] flags;
    static String[][] texts;
    boolean optionEnabled;
    Image logoImage;
    long startTime;
    long pauseTime;
    static boolean enabledFlag;
    byte stateByte;
    String[] namesList;
    int widthOffset;
    int cursorX;
    static byte[] saveBuffer;
    boolean showExtras;
    boolean fullRedraw;
    boolean gridVisible;
    byte[][] imageSizes;
    boolean drawMini;
    boolean drawnFlag;
    static int sessionMode;
    short[][] patterns;
    int scrollX;
    boolean autoFill;
    boolean exitRequested;
    boolean showPanel;
    boolean drawTop;
    boolean showOverlay;
    String[] menuItems;
    String[] choicesList;
    boolean resourcesReady;
    int cursorCol;
    int cursorRow;
    boolean autoPlay;
    boolean autoPlayTriggered;
    static int neutral;
    static int opponent;
    static int maxDepth;
    static int playerSide;
    int fillColor;
    int blinkCounter;
    int colorB;
    int colorG;
    int colorR;
    Graphics offscreen;
    int switchChance;
    boolean stageDone;
    boolean busy;
    boolean localTurnAllowed;
    Image titleImage;
    int difficulty;
    int barHeight;
    static boolean useSoftFill;
    Image[] pieceImages;
    int countLeft;
    static int frameStart;
    int cellCount;
    int selectedCell;
    int bottomMargin;
    int lastMovedCell;
    int[] counts;
    int moveCount;
    int idleState;
    static int maxLevel;
    // Rows: 0/1 grid position, 2 owner, 3 target owner, 4/5 drawn position,
    // 6/7 target position, 8 previous owner, 9 taking side.
    int[][] pieces;
    static boolean menuShown;
    Display2 menu;
    static boolean fastMode;
    static String captionText;
    int blinkTicks;
    boolean turnSwitched;
    static boolean framePainted;
    static String altDataKey;
    static int turnSide;
    int aggression;
    boolean canSwitch;
    boolean messagePending;
    static boolean alertShown;
    static boolean flashPending;
    static boolean dismissAlert;
    boolean freshStack;
    static int keepChance;
    int rowPadding;
    boolean moving;
    int phase;
    int previousSection;
    boolean hudDirty;
    boolean waitingForPeer;
    boolean fullScreenMode;
    static boolean autoHideHint;
    int offsetX;
    int offsetY;
    int firstPhase;
    boolean cleanupNeeded;
    Image buffer;
    int doubleBufferMode;
    boolean compact;
    Image icon;
    long lastActionTime;
    int cellHeight;
    int cellStep;
    int cellWidth;
    int cellPad;
    int hudAlpha;
    static boolean suspended;
    boolean clearPending;
    static int activeSide;
    Image[] conImages;
    Image overlayImage;
    static boolean touchUsed;
    boolean touched;
    static boolean extended;
    long lastMoveTime;
    boolean overlayTapped;
    int footerHeight;
    boolean blinkOn;
    boolean flashOn;
    boolean stackUp;
    boolean pendingFlag;
    long blinkTime;
    long flashTime;
    int stackX;
    int lastStackX;
    int stackStartX;
    int iconFrameX;
    int bottomLimit;
    int topLimit;
    int stackY;
    int stackBaseY;
    int iconFrameY;
    boolean showBar;

    private final void openMenu() {
        conImages = null;
        pieceImages = null;
        titleImage = null;
        releaseResources();
        if (engine != null && engine.connected) {
            resetView();
        }
        if (cleanupNeeded) {
            cleanup();
        }
        if (menu == null) {
            menu = new Display2(this);
        } else {
            menu.reset();
        }
        menuShown = true;
        menu.start();
    }

    private final void animateMoves() {
        if (counts[activeSide] <= 0) {
            moving = false;
            return;
        }
        boolean anyMoved = false;
        int step = cellPad;
        if (screenWidth >= 176) {
            step = cellWidth;
        }
        int skipOwner = -1;
        for (int i = 0; i < cellCount; i++) {
            if (pieces[8][i] == activeSide && pieces[2][i] == activeSide
                    && (pieces[2][i] != pieces[3][i] || pieces[4][i] != pieces[6][i] || pieces[5][i] != pieces[7][i])) {
                skipOwner = 4;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (pieces[8][i] != skipOwner && pieces[2][i] == activeSide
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
                        updateScores();
                    }
                    if (pieces[3][i] == activeSide) {
                        onArrived(0);
                    }
                }
            }
        }
        if (!anyMoved) {
            moving = false;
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
        if (blinkCounter >= 0) {
            blinkCounter++;
        }
        blinkOn = !blinkOn;
        if (blinkOn) {
            blinkTicks++;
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

    private final void takeCell(int cell) {
        if (fastMode) {
            sendCommand(48, pieces[0][cell], pieces[1][cell], 0);
        }
        moveToStack(cell);
    }

    private final void takeCellAt(int column, int row) {
        moveToStack(findCellIndex(column, row));
    }

    private final void moveToStack(int cell) {
        pieces[9][cell] = activeSide;
        int step = this.cellStep;
        int previousOwner = pieces[2][cell];
        counts[previousOwner]--;
        counts[activeSide]++;
        pieces[8][cell] = previousOwner;
        if (pieces[2][cell] == opponent) {
            step = -step;
        }
        if (freshStack) {
            this.stackY = stackBaseY;
            if (stackX < lastStackX) {
                stackX = lastStackX;
            }
            stackX += cellWidth;
            if (stackX >= screenWidth - cellWidth - cellPad) {
                // Row is full: start a new one and shift the stacked pieces so they stay on screen
                stackX = stackStartX + cellWidth;
                int minY = this.stackY;
                int maxY = this.stackY;
                for (int i = 0; i < cellCount; i++) {
                    if (pieces[2][i] == activeSide && pieces[3][i] == activeSide) {
                        if (minY > pieces[5][i]) {
                            minY = pieces[5][i];
                        }
                        if (maxY < pieces[5][i]) {
                            maxY = pieces[5][i];
                        }
                    }
                }
                int margin = (cellHeight >> 3) + 1;
                int rowStep = cellHeight + (cellHeight >> 1) + margin;
                int shift = -rowStep;
                int newTop = minY + shift;
                int newBottom = maxY + shift;
                if (newTop < topLimit + margin) {
                    shift = topLimit + margin - minY;
                }
                if (newBottom > bottomLimit - margin - cellHeight) {
                    shift = bottomLimit - margin - cellHeight - maxY;
                }
                int advance = rowStep + shift;
                for (int i = 0; i < cellCount; i++) {
                    if (pieces[2][i] == activeSide && pieces[3][i] == activeSide) {
                        pieces[5][i] += shift;
                        pieces[7][i] += shift;
                    }
                }
                this.stackY += advance;
                if (this.stackY > bottomLimit - margin - cellHeight) {
                    this.stackY = bottomLimit - margin - cellHeight;
                }
                stackBaseY = this.stackY;
            }
            lastStackX = stackX;
        } else if (stackUp) {
            stackX -= cellWidth;
        } else {
            this.stackY += step;
        }
        pieces[2][cell] = activeSide;
        pieces[3][cell] = activeSide;
        pieces[6][cell] = stackX;
        pieces[7][cell] = this.stackY;
        for (int i = cell; i < cellCount; i++) {
            if (pieces[2][i] == activeSide && pieces[3][i] == activeSide && i > cell) {
                swapCells(cell, i);
                cell = i;
            }
        }
    }

    final String imagePath(int imageIndex, int themeIndex) {
        if (isSpecial(themeIndex)) {
            return new StringBuffer().append("/s").append(imageIndex).append(".png").toString();
        }
        return new StringBuffer().append("/th").append(themeIndex).append(".png").toString();
    }

    final int lineHeight() {
        try {
            if (imageSizes[3][67] <= Display2.font.getHeight()) {
                return 10;
            }
            return imageSizes[3][67];
        } catch (Exception ex) {
            try {
                return Display2.font.getHeight();
            } catch (Exception ex2) {
                return 10;
            }
        }
    }

    static final void resetPaintFlags() {
        if (dismissAlert) {
            alertShown = false;
        }
        flashPending = false;
        dismissAlert = false;
        framePainted = true;
        if (autoHideHint) {
            hintVisible = false;
        }
    }

    private final void endTurn(int side) {
        if (fastMode && !localTurnAllowed) {
            return;
        }
        finishTurn(side);
        if (fastMode) {
            sendCommand(51, side, 0, 0);
        }
    }

    private final void finishTurn(int side) {
        if (side != phase) {
            return;
        }
        for (int i = 0; i < cellCount; i++) {
            if (pieces[2][i] == activeSide && pieces[3][i] == activeSide) {
                moveCell(0, i);
            }
        }
        settleBoard();
        fillQueue(true);
        freshStack = true;
        if (autoPlay) {
            autoPlayTriggered = true;
        }
        afterTurn();
    }

    private final void resetRound() {
        setState(1);
        moveCount = 0;
        turnSwitched = false;
        pendingFlag = false;
    }

    public final void paint(Graphics graphics) {
        if (suspended) {
            return;
        }
        try {
            if (doubleBufferMode < 0) {
                doubleBufferMode = 0;
                if (needsBuffer() && !isDoubleBuffered()) {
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
                graphics.drawImage(buffer, 0, 0, 20);
            } else {
                paintFrame(graphics);
            }
        } catch (Exception ex) {}
    }

    public final void paintFrame(Graphics graphics) {
        paintScreen(graphics);
        previousSection = phase;
        resetPaintFlags();
        if (fastMode) {
            try {
                drawStatus(graphics, Display2.font);
            } catch (Exception ex) {}
        }
    }

    public final void paintScreen(Graphics graphics) {
        try {
            if (suspended) {
                return;
            }
            if (PopupLayer.drawIfActive(graphics)) {
                return;
            }
            if (fillColor >= 0) {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            if (clearPending || messagePending) {
                try {
                    if (clearPending) {
                        Display2.clearScreen(graphics);
                    }
                    if (messagePending) {
                        Display2.drawMessage(graphics, texts[1][8], false);
                    }
                } catch (Exception ex) {}
                clearPending = false;
                messagePending = false;
                if (!fullScreenMode) {
                    return;
                }
            }
            if (menuShown) {
                try {
                    menu.paintMenu(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (exitRequested) {
                return;
            }
            if (fullScreenMode) {
                drawFullScreen(graphics);
                return;
            }
            if (hudDirty) {
                drawHud(graphics);
            }
            if (drawMini) {
                drawMiniView(graphics);
            }
            if (showPanel) {
                drawPanel(graphics);
            }
            if (drawTop) {
                drawTopView(graphics);
            }
            if (showOverlay) {
                drawOverlay(graphics);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (overlayImage != null) {
                int overlayX = screenWidth - overlayImage.getWidth() >> 1;
                int overlayY = screenHeight - overlayImage.getHeight() >> 1;
                graphics.drawImage(overlayImage, screenWidth >> 1, screenHeight >> 1, 3);
                if (hitTest(overlayX, overlayY, overlayImage.getWidth(), overlayImage.getHeight())) {
                    overlayTapped = true;
                    handleKey(53);
                }
            }
            int iconSize = 15;
            int iconX = screenWidth - iconSize;
            int iconY = screenHeight - footerHeight - Display2.font.getHeight() - 1 - iconSize;
            try {
                graphics.setClip(iconX, iconY, iconSize, iconSize);
                graphics.drawImage(icon, iconX - (iconFrameX - 1) * iconSize, iconY - (iconFrameY - 1) * iconSize, 20);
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
        if (phase == 1 && freshStack) {
            if (nextRandom100() >= keepChance) {
                return false;
            }
            int nextSide = playerSide;
            if (nextSide == opponent) {
                nextSide = neutral;
            }
            if (opponent != 1 && turnSide == 1 && !turnSwitched && hasMoves(nextSide) && canSwitch) {
                canSwitch = false;
                if (nextRandom100() < switchChance) {
                    if (firstPhase <= 0) {
                        firstPhase = phase;
                    }
                    turnSide = opponent;
                    opponent = nextSide;
                    phase = opponent;
                    freshStack = true;
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean computerMove() {
        boolean moved = false;
        int bestCell = -1;
        int bestScore = 100;
        byte[] preferred = preferredCells();
        int preferredCount = preferred.length;
        boolean hasPreferred = preferredCount > 0;
        int nextSide = playerSide;
        if (nextSide == opponent) {
            nextSide = neutral;
        }
        byte[] turnCells = cellsOf(turnSide);
        byte[] firstSideCells = cellsOf(1);
        int threshold = aggression + 36 - counts[1] * 2 - counts[4];
        int keepLimit = keepChance;
        if (keepLimit < threshold) {
            keepLimit = threshold;
        }
        int weight = 18 - counts[4] + counts[activeSide];
        if (weight < 0) {
            weight = 0;
        }
        int avoidChance = threshold * weight / 18;
        if (avoidChance > threshold) {
            avoidChance = threshold;
        }
        if (!extended && isNormalMode()) {
            avoidChance = avoidChance * (20 + AppResources.skillLevel) / 30;
        }
        if (extended) {
            avoidChance = avoidChance * (20 + AppResources.skillLevel) / 16;
        }
        boolean avoid = turnSide == 1 && threshold > 0 && nextRandom100() < avoidChance;
        if (extended && turnSide != 1 && opponent != 1 && threshold > 0 && nextRandom100() < avoidChance) {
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
            for (int cell = 0; cell < cellCount; cell++) {
                if (canTake(cell, keep, true)) {
                    if (pass < 0 && extended && turnSide != 1 && opponent != 1) {
                        boolean blocked = false;
                        for (int j = 0; j < firstSideCells.length; j++) {
                            if (pieces[1][firstSideCells[j]] == pieces[1][cell] && (lastMovedCell < 0 || pieces[0][lastMovedCell] != pieces[0][firstSideCells[j]])) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) {
                            continue;
                        }
                    } else if (turnSide == 1 && pass < 0) {
                        boolean blocked = false;
                        for (int j = 0; j < turnCells.length; j++) {
                            if (pieces[0][turnCells[j]] == pieces[0][cell] && pieces[1][turnCells[j]] > pieces[1][cell]) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) {
                            continue;
                        }
                    }
                    int score = cellScore(cell);
                    if (score < bestScore) {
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
                            bestScore = score;
                            bestCell = cell;
                        }
                    }
                }
            }
            if (bestCell >= 0 && (pieces[2][bestCell] != opponent && pieces[2][bestCell] != nextSide || counts[activeSide] <= 0 || pieces[2][bestCell] == turnSide)) {
                bestCell = pickCell(bestCell);
            }
            if (bestCell > 0) {
                break;
            }
            if (pass > 0) {
                int unusedPass = 0;
            }
        }
        if (bestCell >= 0) {
            if (counts[activeSide] > 1) {
                int delayChance = 30;
                try {
                    if (turnSide == 1) {
                        delayChance = 32 * (maxLevel - AppResources.skillLevel) / maxLevel - 1;
                    } else {
                        delayChance = (counts[activeSide] + AppResources.skillLevel - 2) * 32;
                        delayChance = delayChance * cellScore(bestCell) / 8;
                        if (delayChance > 85) {
                            delayChance = 85;
                        }
                    }
                } catch (Exception ex) {}
                if (nextRandom100() < delayChance) {
                    return false;
                }
            }
            takeCell(bestCell);
            moved = true;
        }
        return moved;
    }

    private final void loadResultOverlay() {
        overlayImage = null;
        try {
            overlayImage = renderText(new String[]{texts[4][7]}, Display2.font);
        } catch (Exception ex) {}
    }

    private final void loadNoticeOverlay() {
        overlayImage = null;
        try {
            overlayImage = renderText(new String[]{texts[4][6]}, Display2.font);
        } catch (Exception ex) {}
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        touched = true;
        handlePointer(x, y, true, false, false);
        touchUsed = true;
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    private final void fillQueue(boolean initial) {
        moving = true;
        int firstCount = 0;
        int playerCount = 0;
        int neutralCount = 0;
        for (int i = 0; i < cellCount; i++) {
            if (pieces[3][i] == 1) {
                firstCount++;
            }
            if (pieces[3][i] == playerSide) {
                playerCount++;
            }
            if (pieces[3][i] == neutral) {
                neutralCount++;
            }
        }
        // Each side is topped up to six pieces
        int[] missing = {6 - firstCount, 6 - playerCount, 6 - neutralCount};
        int side = 0;
        if (initial && phase == opponent) {
            side = 1;
        }
        for (int round = 0; round < 3; round++) {
            int toAdd = missing[side];
            if (side + 1 <= maxDepth) {
                for (int i = 0; i < toAdd; i++) {
                    if (!fastMode || isHost()) {
                        compact = false;
                        lastActionTime = System.currentTimeMillis();
                        int cellIndex = chooseCell(4, side + 1);
                        if (cellIndex >= 0) {
                            moveCell(side + 1, cellIndex);
                        }
                        if (fastMode && cellIndex >= 0) {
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

    private final boolean canSpawn() {
        boolean allowed = true;
        if (difficulty == 0 && countLeft >= 5) {
            allowed = false;
        }
        if (phase != 1 && !fastMode && countLeft >= maxRounds()) {
            allowed = false;
        }
        if (counts[turnSide] <= 0 || counts[opponent] <= 0) {
            allowed = false;
        }
        return allowed;
    }

    private final void drawHud(Graphics graphics) {
        if (drawTop) {
            return;
        }
        if (exitRequested) {
            return;
        }
        drawnFlag = true;
        if (drawMini) {
            hudDirty = false;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (fullRedraw) {
            graphics.setColor(colorR, colorG, colorB);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (showBar) {
            try {
                graphics.drawImage(titleImage, 0, 0, 20);
            } catch (Exception ex) {}
            int barSpace = imageSizes[3][0] + 8 + rowPadding + 2;
            if (frameStart > 1) {
                barSpace += (frameStart - 1) * imageSizes[3][0];
            }
            int minSpace = screenHeight - barHeight;
            if (barSpace < minSpace) {
                barSpace = minSpace;
            }
            footerHeight = barSpace;
            graphics.setColor(19, 150, 19);
            if (!isNormalMode()) {
                graphics.setColor(0);
            }
            int extra = 0;
            try {
                extra = screenHeight - titleImage.getHeight();
                if (extra > 0) {
                    graphics.fillRect(0, screenHeight - extra, screenWidth, extra);
                }
                if (footerHeight > extra) {
                    extra = footerHeight;
                }
                footerHeight = extra;
            } catch (Exception ex) {}
            int baseHudHeight = extra;
            if (busy) {
                return;
            }
            if (useSoftFill) {
                AlphaFillCanvas.fillAlphaRect(graphics, 0, screenHeight - extra, screenWidth, extra, 0, 128);
            } else {
                drawPattern(graphics, 0, screenHeight - extra, screenWidth, extra, graphics.getColor(), 155);
            }
            if (titleImage == null) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        if (busy) {
            return;
        }
        if (previousSection != phase && phase == 1) {
            redrawRegion(0, screenHeight - footerHeight, screenWidth, footerHeight, 16777215, 60);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (hudAlpha <= 0) {
            try {
                int index = 4;
                if (phase == playerSide) {
                    index++;
                }
                if (counts[playerSide] > 0) {
                    drawBoard(graphics, index, 0, 0, 20);
                }
                if (extended) {
                    int rightIndex = 7;
                    if (phase == neutral) {
                        rightIndex++;
                    }
                    if (counts[neutral] > 0) {
                        drawBoard(graphics, rightIndex, screenWidth, 0, 24);
                    }
                }
            } catch (Exception ex) {}
        }
        if (!useSoftFill) {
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
            bottomLimit = lineY;
            try {
                int corner = 48;
                int edge = 53;
                drawSpriteAt(graphics, corner, 0, 0);
                drawSpriteAt(graphics, edge, 0 + imageSizes[2][corner], 0);
                corner++;
                drawSpriteAt(graphics, corner, 0, screenHeight - imageSizes[3][corner]);
                drawSpriteAt(graphics, edge, 0 + imageSizes[2][corner], screenHeight - imageSizes[3][edge]);
                corner++;
                edge++;
                drawSpriteAt(graphics, corner, screenWidth - imageSizes[2][corner], 0);
                drawSpriteAt(graphics, edge, screenWidth - imageSizes[2][corner] - imageSizes[2][edge], 0);
                corner++;
                drawSpriteAt(graphics, corner, screenWidth - imageSizes[2][corner], screenHeight - imageSizes[3][corner]);
                drawSpriteAt(graphics, edge, screenWidth - imageSizes[2][corner] - imageSizes[2][edge], screenHeight - imageSizes[3][edge]);
                int joint = 55;
                edge--;
                drawSpriteAt(graphics, joint, 0, dividerY - (imageSizes[3][joint] - 3 >> 1));
                drawSpriteAt(graphics, edge, 0 + imageSizes[2][joint], dividerY);
                joint++;
                edge++;
                drawSpriteAt(graphics, joint, screenWidth - imageSizes[2][joint], dividerY - (imageSizes[3][joint] - 3 >> 1));
                drawSpriteAt(graphics, edge, screenWidth - imageSizes[2][joint] - imageSizes[2][edge], dividerY);
                int bottomSprite = 52;
                drawSpriteAt(graphics, bottomSprite, screenWidth - imageSizes[2][bottomSprite] >> 1, screenHeight - imageSizes[3][bottomSprite]);
                bottomMargin = -2;
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } catch (Exception ex) {}
        }
        graphics.setColor(0, 150, 255);
        graphics.setColor(0);
        paintSections(graphics);
        int rowWidth = this.cellWidth;
        int boardBottom = screenHeight - footerHeight;
        int firstSprite = 41;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawHintArrow(graphics);
        drawArrows(graphics);
    }

    private final void setCaption(byte[] data) {
        short[] decoded = decodeShorts(data);
        captionText = decodeText(decoded);
        buildVersusText();
    }

    private final void setTitle(byte[] data) {
        short[] decoded = decodeShorts(data);
        altDataKey = decodeText(decoded);
        buildVersusText();
    }

    private final void processQueue() {
        for (int attempt = 0; attempt < 3 && !waitingForPeer && engine.connected; attempt++) {
            sendCommand(33, 0, 0, 0);
            while (pendingReplies > 0 && engine.connected) {
                idleState = 1;
                processMessages();
                try {
                    Thread.sleep(3L);
                } catch (Exception ex) {}
            }
        }
        if (waitingForPeer && engine.connected) {
            requestRedraw();
        }
        while (waitingForPeer && engine.connected) {
            sendCommand(33, 0, 0, 0);
            while (pendingReplies > 0 && engine.connected) {
                idleState = 1;
                processMessages();
                try {
                    Thread.sleep(3L);
                } catch (Exception ex) {}
            }
        }
    }
}
