import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
    static GameData gameData;
    int newheight;
    int newwidth;
    int displayMode;
    static String[][] texts;
    boolean overlayShown;
    byte[] levelData;
    static byte[] resourceData;
    boolean primaryFlag;
    boolean secondaryFlag;
    byte[][] imageSizes;
    static byte[] cacheData;
    boolean drawMini;
    static int globalCounter;
    short[][] shortTable;
    int cellIndex;
    boolean preOnflag3;
    static byte currentMode;
    boolean isPerformingAction;
    boolean countDown;
    boolean countDownStarted;
    static int globalIndex;
    static int readyFlag;
    boolean updatePending;
    boolean forkTwoLeft;
    static boolean sharedFlag;
    static boolean globalFlag;
    static int cellRowCount;
    int selectedIndex;
    int cellCount;
    int cellGap;
    boolean preOnflag2;
    int actionCounter;
    int[][] pieces;
    int scrollVelocity;
    int drawableY;
    int roundedScroll;
    static boolean isOnline;
    int blinkCount;
    boolean actionPending;
    long preOnflag;
    int pendingScroll;
    static int savedScroll;
    static boolean pointerPressed;
    boolean triggered;
    int bottomMargin;
    int headSquareId;
    boolean hintEnabled;
    int nextStep;
    int cellHeight;
    int cellWidth;
    int render;
    long hintStartTime;
    static int newRow;
    Image[] conImages;
    long currentTime;
    static boolean isReady;
    boolean blinkOn;
    boolean blinkVisible;
    boolean readyRow;
    static int pointerX;
    int frameStart;

    private final void drawBoard(Graphics g) {
        int[][] pieces = this.pieces;
        int pieceCount = 0;
        for (int i = 0; i < cellCount; i++) if (pieces[2][i] == 1) ++pieceCount;
        if (pieceCount <= 0) return;

        int arrowMargin = 2;
        int colFlag = arrowMargin + 2 * imageSizes[2][37];
        // Width is rounded down to whole cells, after leaving room for an arrow sprite plus margin
        // on each side. E.g. newwidth 240, arrow width 10 (colFlag 22), cellWidth 30:
        // (240-44)/30*30 = 180.
        int drawWidth = (newwidth - 2 * colFlag) / cellWidth * cellWidth;

        int currentIdWidth = newwidth - drawWidth >> 1;
        int startX = currentIdWidth;
        // Start y stacks cellRowCount rows upward from the bottom margin, so the top row's y moves
        // up by cellHeight for each extra row.
        int currentIdHeight = newheight - cellHeight - 2 - bottomMargin + cellGap - (cellRowCount - 1) * cellHeight;
        int kind = cellRowCount;
        // When every piece fits in one row, the row is centred vertically in the space the rows
        // would take and only one row is laid out.
        if (pieceCount <= drawWidth / cellWidth) {
            currentIdHeight = currentIdHeight + (cellRowCount * cellHeight >> 1) - (cellHeight >> 1);
            kind = 1;
        }
        int mainHeight = currentIdHeight;

        int gap = cellWidth;
        // With fewer pieces than fit, the spare width is spread between them. E.g. drawWidth 180,
        // cellWidth 30, 4 pieces: (180-120)/3+30 = 50 px pitch.
        if (pieceCount < drawWidth / cellWidth && pieceCount > 1) {
            gap = drawWidth - pieceCount * cellWidth;
            gap = gap / (pieceCount - 1) + cellWidth;
        }

        if (pieceCount == 1) {
            startX += drawWidth - cellWidth >> 1;
        }

        int colFlag2 = 0;
        g.setClip(currentIdWidth, 0, drawWidth, newheight);

        int kind2 = 0;
        boolean changeUp = false;
        int scrollSelfDefined = startX - roundedScroll;
        int count = 0;

        // lay the cells out left to right, wrapping onto the next row
        for (int i = 0; i < cellCount; i++) {
            if (pieces[2][i] == 1) {

                int clipL = scrollSelfDefined;
                int clipW = cellWidth;
                // Clip rectangle for hit testing only: the visible part of a cell partly scrolled
                // past the left or right edge of the board.
                if (clipL < currentIdWidth) { clipL = currentIdWidth; clipW = scrollSelfDefined + cellWidth - clipL; }
                if (clipL + clipW > currentIdWidth + drawWidth) { clipW = currentIdWidth + drawWidth - clipL; }
                ++count;
                // Cells fully outside the board are neither drawn nor hit-tested, but their
                // positions are still stored below.
                if (clipW > 0) {
                    drawCell(g, i, scrollSelfDefined, currentIdHeight);
                    if (isPressedIn(clipL, currentIdHeight, clipW, cellHeight)) {
                        selectedIndex = i;
                        preOnflag = System.currentTimeMillis();
                        preOnflag2 = true;
                        preOnflag3 = true;
                        clampCursor();
                        cellIndex = i;
                    }
                    if (isSwipeIn(clipL, currentIdHeight, clipW, cellHeight)) {
                        blinkOn = true;
                        selectedIndex = i;
                        preOnflag = System.currentTimeMillis();
                        preOnflag2 = true;
                        preOnflag3 = true;
                        clampCursor();
                        cellIndex = i;
                        changeUp = true;
                    }
                }
                // Rows 4 and 5 of pieces keep each cell's last drawn x and y.
                pieces[4][i] = scrollSelfDefined;
                pieces[5][i] = currentIdHeight;
                int a = 0;
                // a cell cut at the right edge is drawn again at the start of the next row
                if (scrollSelfDefined + cellWidth - 1 >= currentIdWidth + drawWidth) { i--; a = cellWidth; }

                scrollSelfDefined += gap;
                if (scrollSelfDefined >= currentIdWidth + drawWidth) {
                    scrollSelfDefined -= drawWidth + a;
                    currentIdHeight += cellHeight;
                    colFlag2++;
                    // Stops once the row count in use (kind) is filled; later pieces are not laid
                    // out this frame.
                    if (colFlag2 >= kind) break;
                }
            }
        }
        // Key 53 is issued after the loop so the swipe acts once, with selectedIndex set to the
        // last swiped cell.
        if (changeUp) {
            setKey(53);
        }
        g.setClip(0, 0, newwidth, newheight);

        // drag scrolling
        boolean isOnInArea = isPressedIn(0, mainHeight, newwidth, cellHeight * cellRowCount);
        if (isOnInArea) {
            // While pressed, only the anchor x is recorded; the offset moves by the drag distance
            // on later frames.
            if (pointerPressed) {
                drawableY = pointerX;
            } else {
                int dx = pointerX - drawableY;
                kind2 = 1;
                if (dx != 0) {
                    roundedScroll -= dx;
                    scrollVelocity = -dx;
                    drawableY = pointerX;
                }
            }
        }

        // Largest scroll offset: pieces beyond what the visible rows hold, in pixels. Negative
        // means everything fits, so it is clamped to 0.
        int scrollMax = (pieceCount - kind * drawWidth / cellWidth) * cellWidth;
        if (scrollMax < 0) scrollMax = 0;
        // ease the offset towards a whole cell
        if (kind2 == 0) {
            int t = roundedScroll / cellWidth * cellWidth;
            if (roundedScroll != t) {
                if (scrollVelocity > 0) t += cellWidth;
                if (t < 0) t = 0;
                if (t > scrollMax) t = scrollMax;
                if (roundedScroll < t) {
                    roundedScroll += render;
                    if (roundedScroll > t) roundedScroll = t;
                }
                if (roundedScroll > t) {
                    roundedScroll -= render;
                    if (roundedScroll < t) roundedScroll = t;
                }
            }
        }

        if (roundedScroll != 0) {
            if (kind2 == 0) {
                // Pulls an offset outside 0..scrollMax back by render per frame, not beyond the
                // limit.
                if (scrollMax >= 0 && roundedScroll > scrollMax) {
                    roundedScroll -= render;
                    scrollVelocity = -render;
                    if (roundedScroll < scrollMax) roundedScroll = scrollMax;
                }
                if (roundedScroll < 0) {
                    roundedScroll += render;
                    scrollVelocity = render;
                    if (roundedScroll > 0) roundedScroll = 0;
                }
            }
        }

        // grow or shrink the number of rows, limited by the screen height
        if (pieceCount > drawWidth * cellRowCount / cellWidth) cellRowCount++;
        if (pieceCount <= drawWidth * (cellRowCount - 1) / cellWidth) cellRowCount--;
        int o = 1;
        if (newheight >= 320) o = 2;
        if (newheight >= 400) o = 3;
        if (cellRowCount < 1) cellRowCount = 1;
        if (cellRowCount > o) cellRowCount = o;
        // scroll arrows when not all cells fit
        if (pieceCount > drawWidth * cellRowCount / cellWidth) {
            int idx = 37;
            // Sprites 37 and 38 are the left and right arrows, centred vertically on the rows and
            // horizontally in the side margins.
            int y = mainHeight + (cellRowCount * cellHeight >> 1) - (imageSizes[3][idx] >> 1);
            int x = ((currentIdWidth - arrowMargin >> 1) + arrowMargin);
            drawSpriteAt(g, idx, x - (imageSizes[2][idx] >> 1), y);
            idx++;
            drawSpriteAt(g, idx, newwidth - x - (imageSizes[2][idx] >> 1), y);
            isOnInArea = isSwipeIn(0, mainHeight, currentIdWidth, cellHeight * cellRowCount);
            if (isOnInArea) {
                roundedScroll += render;
                if (roundedScroll > scrollMax) roundedScroll = scrollMax;
                scrollVelocity = render;
                kind2 = 1;
            }
            isOnInArea = isSwipeIn(newwidth - currentIdWidth, mainHeight, currentIdWidth, cellHeight * cellRowCount);
            if (isOnInArea) {
                roundedScroll -= render;
                if (roundedScroll < 0) roundedScroll = 0;
                scrollVelocity = -render;
                kind2 = 1;
            }
        }
    }

    private final void drawHintArrow(Graphics g) {
        if (drawMini || isPerformingAction || !hintEnabled || !isReady) return;
        try {
            int a = 0;
            // Image 1 is used for the first 2.5 s or the first few blinks; if that slot is null
            // the other one is used.
            if (currentTime - hintStartTime <= 2500L || blinkCount <= 5) a = 1;
            Image hintImg = conImages[a];
            if (hintImg == null) {
                if (a <= 0) a++;
                else a--;
                hintImg = conImages[a];
            }
            int x = newwidth - hintImg.getWidth();
            int y = frameStart - (hintImg.getHeight() >> 1);
            // Image 1 is drawn only on blink-visible frames; image 0 always.
            if (a == 0 || blinkVisible) {
                g.drawImage(hintImg, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The touch area is twice the image width, measured from the right edge.
            x = hintImg.getWidth() << 1;
            if (isPressedIn(newwidth - x, y, x, hintImg.getHeight())) {
                blinkOn = true;
                setKey(35);
            }
        } catch (Exception exception) {}
    }

    private final void resetModeIfReady() {
        // Moves on to the next slot only after a move was made in step 1, and the head square
        // matches readyFlag and is not 1.
        if (triggered && nextStep == 1 && headSquareId != 1 && headSquareId == readyFlag) {
            headSquareId = nextStep;
            nextStep = 0;
            selectNextSlot(true);
        }
    }

    private final void saveScrollPosition() {
        // Only a positive pending value replaces the saved scroll; the pending value is always
        // cleared.
        if (pendingScroll > 0) {
            savedScroll = pendingScroll;
        }
        pendingScroll = 0;
    }

    private final void markReady() {
        readyRow = true;
        loadOverlayImage();
    }

    private final void handleAction(int key) {
        // Online, input is ignored unless forkTwoLeft is set; the move is applied locally before
        // command 50 is sent.
        if (isOnline && !forkTwoLeft) return;
        commitSelection(key);
        if (isOnline) {
            sendCommand(50, key, 0, 0);
        }
    }

    private final void commitSelection(int act) {
        int i;
        // Only the key matching the current head square is accepted.
        if (act != headSquareId) return;

        for (i = 0; i < cellCount; i++) {
            // Moves every cell whose rows 2 and 3 both equal newRow.
            if (pieces[2][i] == newRow && pieces[3][i] == newRow) {
                moveCell(act, i);
            }
        }

        if (headSquareId == 1) flushSound();
        applyMove();
        fillQueue(false);

        triggered = true;

        // If a further step is pending, it follows the current head square.
        if (nextStep > 0) {
            nextStep = headSquareId;
        }

        if (act == 1) loadHint(1);
        else loadHint(2);

        if (countDown) {
            countDownStarted = true;
        }
        refreshLayout();
    }

    private final void handleFireKey() {
        actionCounter = 0;
        actionPending = false;
        readyRow = false;

        // Online with a match for 2, command 54 is sent and the row is marked ready instead of
        // applying action 1 locally.
        if (isOnline && hasMatchFor(2)) {
            sendCommand(54, 0, 0, 0);
            loadHintImage();
            saveState2();
            actionCounter = 0;
            readyRow = true;
        } else {
            handleAction(1);
        }
    }
}
