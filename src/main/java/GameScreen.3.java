import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends AlphaFillCanvas implements Runnable {
	static BluetoothLink engine;
	int screenHeight;
	int menuKey;
	int screenWidth;
	int marginX;
	static int frameCounter;
	int marginY;
	String[] lines;
	boolean[] flags;
	static String[][] texts;
	boolean ready;
	Image bufferImage;
	static boolean started;
	byte mode;
	int cellWidth;
	int cellHeight;
	byte[] buffer;
	static byte[] multiplayerData;
	boolean enabled;
	boolean finished;
	byte[][] layout;
	boolean running;
	int menuCount;
	int menuIndex;
	boolean menuOpen;
	boolean confirmPending;
	boolean scrollUp;
	boolean cursorWrap;
	boolean scrollDown;
	boolean scrolled;
	int stepCount;
	static boolean cropBackground;
	static byte signal;
	static boolean hintsEnabled;
	boolean paused;
	int timer;
	Image bgScreen;
	int textX;
	int textY;
	int textWidth;
	boolean loaded;
	boolean resultShown;
	boolean drawTop;
	boolean playerWon;
	String[] resultNames;
	String[] resultValues;
	int wipeWidth;
	int textTop;
	boolean waiting;
	static int thirdPlayer;
	static int defender;
	static int playerCount;
	static int secondPlayer;
	int flashAlpha;
	int backColor;
	int flashColor;
	int flashHeight;
	int flashWidth;
	int flashX;
	int flashY;
	boolean softKeysVisible;
	int animFrame;
	int animStep;
	boolean interruptLoop;
	int contentHeight;
	Graphics bufferGraphics;
	int tick;
	boolean playerTurn;
	boolean starPressed;
	boolean busy;
	Image backgroundImage;
	int scrollLimit;
	boolean altTitle;
	static boolean backlightEnabled;
	int tableCount;
	boolean actionKey;
	boolean moveKey;
	int cursorIndex;
	int currentKey;
	boolean keyHandled;
	boolean releasePending;
	boolean keyDown;
	int scrollOffset;
	boolean cursorMoved;
	int[] handSizes;
	int passCount;
	static int difficultyScale;
	static byte opponentScore;
	static boolean dialogActive;
	Display2 dialog;
	boolean pauseRequested;
	boolean resultPending;
	static boolean multiplayerMode;
	private Random random;
	static String playerName;
	static int imageSet;
	boolean tookCards;
	static boolean[] hiddenItems;
	static boolean[] hiddenInMultiplayer;
	Image[] spriteImages;
	long cursorMoveTime;
	static String opponentName;
	static int attacker;
	long repeatTime;
	static int recordsEnd;
	static boolean touchControls;
	static boolean pointerReleased;
	boolean attackTurn;
	static byte[] statistics;
	int currentPlayer;
	boolean levelStarted;
	boolean continueGame;
	boolean redrawNeeded;
	boolean menuChanged;
	static int recordsStart;
	boolean actionLocked;
	static int tablePlayer;
	static int recordsPointer;
	Image popupImage;
	Thread thread;
	long startTime;
	boolean idle;
	static boolean autoMode;
	static boolean extendedMode;
	boolean forceAction;
	boolean blocked;
	boolean defending;
	boolean campaign;
	static byte ownScore;
	int popupOffset;
	int scrollY;

	private final void drawMenu2(Graphics graphics) {
		graphics.setClip(0, scrollY, screenWidth, contentHeight);
		try {
			if (drawTop) {
				if (bgScreen == null) {
					// A 1x1 placeholder marks the result texts as built, so this setup runs only
					// once.
					bgScreen = Image.createImage(1, 1);
					textTop = scrollY + 3;
					wipeWidth = 0;
					if (!interruptLoop) {
						redrawNeeded = false;
					}
					releaseImages();
					loadIcons();
					if (multiplayerMode) {
						resultNames = new String[]{prepareText(playerName), prepareText(opponentName)};
						resultValues = new String[]{new StringBuffer().append("").append(ownScore).toString(),
								new StringBuffer().append("").append(opponentScore).toString()};
					} else {
						String str = playerName;
						if (str == null) {
							str = buildTitleText();
						}
						if (extendedMode) {
							resultNames = new String[]{prepareText(str), texts[4][4], texts[4][5]};
						} else {
							resultNames = new String[]{prepareText(str), texts[4][4]};
						}
						resultValues = new String[]{new StringBuffer().append("").append(unsignedByte(statistics[0])).toString(),
								new StringBuffer().append("").append(unsignedByte(statistics[1])).toString(),
								new StringBuffer().append("").append(unsignedByte(statistics[2])).toString()};
					}
				}
				drawBackground(graphics);
				if (playerWon) {
					Display2.drawTitle(graphics, 59, 74, !altTitle);
				} else {
					Display2.drawTitle(graphics, 74, 74, !altTitle);
				}
				drawMenu3(graphics);
				if (popupImage != null) {
					popupImage = null;
				}
			}
			// A swipe anywhere on the screen acts as a fire press.
			if (isSwipeIn(0, 0, screenWidth, screenHeight)) {
				forceAction = true;
				setKey(53);
			}
			if (!drawTop) {
				graphics.setColor(102, 118, 98);
				int i = 8;
				if (!interruptLoop) {
					// The wipe fills 8-pixel-spaced columns that widen by one pixel per ready
					// frame. Once wider than 8, they cover the screen and the result view begins.
					for (int i2 = 0; i2 < screenWidth; i2 += i) {
						graphics.fillRect(i2, 0, wipeWidth, screenHeight);
					}
				}
				if (ready) {
					wipeWidth++;
				}
				if (wipeWidth > i) {
					startTime = System.currentTimeMillis();
					drawTop = true;
					redrawNeeded = true;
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
                // This skips drawing when clipping leaves nothing visible. The old clip is still
                // restored below.
                if (!(w <= 0 || h <= 0 || left < (-w))) {
                    g.setClip(x, y, w, h);
                    int offsetX = 0;
                    int offsetY = 0;
                    // The stripe phase is set by the parity of left XOR the parity of top. This
                    // keeps the diagonals on one global checkerboard, so rectangles that touch
                    // each other line up.
                    if (((left != ((left >> 1) << 1) ? 1 : 0) ^ (top != ((top >> 1) << 1) ? 1 : 0)) != 0) {
                        offsetX = 0 + 1;
                        offsetY = 0 + 1;
                    }
                    int size = w;
                    if (size > h) {
                        size = h;
                    }
                    g.setColor(color);
                    int loop4 = left + offsetX;
                    // Lines start from the unclipped left and top edges. The clip set above trims
                    // them to the visible part, and setting the clip is restored afterwards.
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
	
	
	private final void drawFadeRect(Graphics g) {
		if (this.flashAlpha <= 0) {
			return;
		}
		try {
			if (supportsAlpha()) {
				AlphaFillCanvas.fillAlphaRect(g, this.flashX, this.flashY, this.flashWidth, this.flashHeight, this.flashColor, this.flashAlpha);
			} else {
				int col = g.getColor();
				g.setColor(this.flashColor);
				// Without alpha support, a fade above half strength is drawn solid and a weaker
				// one is drawn as stripes.
				if (this.flashAlpha > 127) {
					g.fillRect(this.flashX, this.flashY, this.flashWidth, this.flashHeight);
				} else {
					drawStripedRect(g, this.flashX, this.flashY, this.flashWidth, this.flashHeight, this.flashColor, this.flashAlpha);
				}
				g.setColor(col);
			}
		} catch (Exception e) {
		}
		// Each call fades by 80, so a flash starting at 255 is drawn about four times before it
		// stops.
		this.flashAlpha -= 80;
	}
	
	
	boolean exitToMenu() {
		if (!multiplayerMode) {
			return false;
		}
		if (engine.workerActive) {
			setHintIndex(5);
			return false;
		}
		setHintIndex(1);
        engine.serverMode = false;
        engine.deviceNames = null;
        engine.connectionUrls = null;
        engine.searching = true;
        engine.start();
		return true;
	}
	
	
	private final void fadeOutScreen() {
		this.backColor = 16777215;
		long f_time = 777;
		long currTime = System.currentTimeMillis();
		long stopTime = currTime + f_time;
		while (currTime < stopTime) {
			repaint();
			serviceRepaints();
			currTime = System.currentTimeMillis();
			try {
				Thread.sleep(7);
				// This maps elapsed time onto 0..255. Sleep and repaint add to the time, so the
				// value is clamped both ways.
				int fadeAlpha = 255 * (int) (f_time - (stopTime - currTime)) / (int) f_time;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
				if (fadeAlpha > 255) {
					fadeAlpha = 255;
				}
				// Below 64 the loop breaks early, which ends the fade before the full 777 ms have
				// passed.
				if (fadeAlpha >= 64) {
					// This packs the same level into R, G and B to make a grey, for example 128
					// becomes 0x808080.
					this.backColor = (((fadeAlpha * 65536) + (fadeAlpha * 256)) + fadeAlpha);
					continue;
				}
			} catch (Exception e) {
			}
			break;
		}
		// A backColor of -1 ends the fade override.
		this.backColor = -1;
	}

	final void closeDialog() {
		dialogActive = false;
	}

	final void activate() {
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		running = true;
		thread.start();
	}

	private final int randomDelay() {
		// The delay range grows with difficulty. With difficulty 3 and scale 5, the base is 2+15/5
		// = 5, so the result falls in 5..9.
		int delay = 2 + 5 * AppResources.difficulty / difficultyScale
				+ Math.abs(random.nextInt() % (2 + 5 * AppResources.difficulty / difficultyScale));
		if (delay < 1) {
			delay = 1;
		}
		return delay;
	}

	private final void assignRoles(boolean skipEmpty) {
		if (currentPlayer == 1) {
			attacker = currentPlayer;
			defender = secondPlayer;
			// Only in extended three-player mode is an empty-handed defender passed over to the
			// third player.
			if (handSizes[defender] <= 0 && skipEmpty && extendedMode) {
				defender = thirdPlayer;
			}
		}
		if (currentPlayer == secondPlayer) {
			defender = currentPlayer;
			attacker = thirdPlayer;
			// When the chosen attacker has no cards and skipEmpty is set, the attack moves to the
			// other player.
			if (handSizes[attacker] <= 0 && skipEmpty) {
				attacker = 1;
			}
		}
		if (currentPlayer == thirdPlayer) {
			defender = currentPlayer;
			attacker = 1;
			if (handSizes[attacker] <= 0 && skipEmpty) {
				attacker = secondPlayer;
			}
		}
	}

	public void hideNotify() {
		if (!multiplayerMode) {
			pauseRequested = true;
		}
		currentKey = 0;
		keyHandled = true;
		releasePending = false;
		try {
			dialog.pressedKey = 0;
			dialog.keyHandled = true;
			dialog.releasePending = false;
		} catch (Exception e) {
		}
		stopSound();
		super.hideNotify();
	}

	private final void nextPlayer() {
		currentPlayer++;
		// Players are numbered from 1 to playerCount, and index 0 of handSizes is never a player.
		if (currentPlayer > playerCount) {
			currentPlayer = 1;
		}
	}

	static final byte toSignedByte(int value) {
		int result = value;
		// Values above 127 are wrapped into the signed byte range, so 200 becomes -56.
		if (value > 127) {
			result = value - 256;
		}
		return (byte) result;
	}

	protected final void keyPressed(int keyCode) {
		int key = AlphaFillCanvas.mapKeyCode(keyCode);
		idle = false;
		pauseRequested = false;
		if (Overlay.handleKeyPress(key)) {
			return;
		}
		if (dialogActive) {
			if (dialog != null) {
				dialog.onKeyPressed(key);
			}
			return;
		}
		// Map navigation and soft keys onto the numeric keypad codes
		if (key == -1) {
			key = 50;
		}
		if (key == -2) {
			key = 56;
		}
		if (key == -3) {
			key = 52;
		}
		if (key == -4) {
			key = 54;
		}
		if (key == -6 || key == -5) {
			key = 53;
		}
		if (key == -7) {
			key = menuKey;
		}
		// Keys 5, * and the menu key, or any key while the menu is open, count as actions. All
		// others count as moves.
		if (key != 53 && key != 42 && key != menuKey && !menuOpen) {
			moveKey = true;
			actionKey = false;
		} else {
			actionKey = true;
			moveKey = false;
		}
		keyHandled = false;
		currentKey = key;
		onKeyActivity();
		keyDown = true;
		repeatTime = 0L;
	}

	private final void setKey(int key) {
		if (popupImage != null) {
			popupImage = null;
			popupOffset = -16;
		}
		keyHandled = false;
		this.currentKey = key;
		releasePending = true;
		keyDown = true;
		repeatTime = 0L;
		actionKey = true;
	}

	protected final void keyReleased(int keyCode) {
		int key = AlphaFillCanvas.mapKeyCode(keyCode);
		if (Overlay.handleKeyRelease(key)) {
			return;
		}
		if (dialogActive) {
			if (dialog != null) {
				dialog.onKeyReleased(key);
			}
			return;
		}
		// A key already consumed is cleared at once. Otherwise the clear is deferred until
		// processKey has run.
		if (keyHandled) {
			currentKey = 0;
			repeatTime = 0L;
		} else {
			releasePending = true;
		}
		keyDown = false;
		repeatTime = 0L;
	}

	private final void clearKey() {
		currentKey = 0;
		keyHandled = true;
		releasePending = false;
	}

	private final void handleMenuKey() {
		playerTurn = false;
		switch (currentKey) {
			case 50:
				menuIndex--;
				// Hidden items are skipped, but when there are wrap-around jumps to the last item,
				// its hidden flags are not checked.
				while (multiplayerMode && menuIndex >= 0 && menuIndex < hiddenInMultiplayer.length && hiddenInMultiplayer[menuIndex]) {
					menuIndex--;
				}
				while (menuIndex >= 0 && menuIndex < hiddenItems.length && hiddenItems[menuIndex]) {
					menuIndex--;
				}
				if (menuIndex < 0) {
					menuIndex = menuCount - 1;
				}
				break;
			case 52:
			case 53:
			case 54:
				menuChanged = true;
				switch (menuIndex) {
					case 0:
						menuOpen = false;
						break;
					case 1:
						AppResources.soundEnabled = !AppResources.soundEnabled;
						if (!AppResources.soundEnabled) {
							stopSound();
						}
						break;
					case 2:
						AppResources.vibrationEnabled = !AppResources.vibrationEnabled;
						saveSettings();
						break;
					case 3:
						backlightEnabled = !backlightEnabled;
						saveSettings();
						break;
					case 4:
						hintsEnabled = !hintsEnabled;
						saveSettings();
						break;
					case 5:
						cycleSetting();
						saveSettings();
						break;
					case 6:
						// A destructive item needs two presses. The first press only arms
						// confirmPending.
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishGame();
							menuOpen = false;
							break;
						}
						confirmPending = true;
						break;
					case 7:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							startLevel(false);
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
							if (multiplayerMode) {
								data = multiplayerData;
							}
							int offset = 0;
							if (extendedMode) {
								offset = 1024;
							}
							// This resets a stored value at byte 8 of the save block. The extended
							// mode uses the block offset by 1024.
							data[8 + offset] = 0;
							startLevel(true);
							menuOpen = false;
							break;
						}
						confirmPending = true;
						break;
					case 9:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishGame();
							levelStarted = false;
							continueGame = false;
							fadeOutScreen();
							openMainMenu();
							return;
						}
						confirmPending = true;
						break;
					case 10:
						if (confirmPending) {
							menuOpen = false;
							confirmPending = false;
							finishGame();
							running = false;
							return;
						}
						confirmPending = true;
						break;
					default:
						break;
				}
				redrawNeeded = true;
				break;
			case 56:
				menuIndex++;
				while (multiplayerMode && menuIndex >= 0 && menuIndex < hiddenInMultiplayer.length && hiddenInMultiplayer[menuIndex]) {
					menuIndex++;
				}
				while (menuIndex >= 0 && menuIndex < hiddenItems.length && hiddenItems[menuIndex]) {
					menuIndex++;
				}
				if (menuIndex >= menuCount) {
					menuIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	private final void handleKey() {
		keyHandled = true;
		AppResources.idleTicks = 0;
		if (popupImage != null) {
			popupImage = null;
			popupOffset = -16;
			// A press that dismisses a popup is also consumed, unless the game is won, the key is
			// the menu key, or up is pressed while defending.
			if (!playerWon && (currentKey != 50 || !defending) && currentKey != menuKey) {
				return;
			}
		}
		if (resultShown) {
			if (playerWon && (currentKey == 53 || currentKey == menuKey)) {
				// The first confirm on the result screen may show the overlay instead of
				// advancing.
				if (Display2.overlayEnabled && !Overlay.isVisible()) {
					Overlay.show();
					Overlay.showDelay = 3L;
					return;
				}
				resultPending = false;
				if (multiplayerMode) {
					if (currentKey == 53) {
						startLevel(true);
					}
					return;
				}
				if (campaign) {
					if (continueGame) {
						startLevel(true);
					} else {
						openMainMenu();
					}
				} else {
					startLevel(true);
				}
			}
			return;
		}
		// The star key is swallowed on its first press and acts on the next key
		boolean wasStarPressed = this.starPressed;
		if (currentKey == 42 && !this.starPressed) {
			this.starPressed = true;
		} else {
			this.starPressed = false;
			if (wasStarPressed) {
				return;
			}
		}
		// The menu key cancels a pending confirmation before it closes the menu.
		if (currentKey == menuKey && menuOpen && confirmPending) {
			confirmPending = false;
			return;
		}
		if (currentKey == menuKey) {
			confirmPending = false;
			menuOpen = !menuOpen;
		}
		if (menuOpen) {
			handleMenuKey();
			return;
		}
		redrawNeeded = true;
		int left = 0;
		int right = 0;
		int up = 0;
		int down = 0;
		int fire = 0;
		switch (currentKey) {
			case 49:
				left = 1;
				up = 1;
				break;
			case 50:
				up = 1;
				break;
			case 51:
				right = 1;
				up = 1;
				break;
			case 52:
				left = 1;
				break;
			case 53:
				fire = 1;
				break;
			case 54:
				right = 1;
				break;
			case 55:
				left = 1;
				down = 1;
				break;
			case 56:
				down = 1;
				break;
			case 57:
				right = 1;
				down = 1;
				break;
			default:
				break;
		}
		if (playerTurn && !actionLocked) {
			if (left != 0) {
				cursorIndex--;
				cursorMoveTime = System.currentTimeMillis();
				cursorMoved = true;
				cursorWrap = true;
			}
			if (right != 0) {
				cursorIndex++;
				cursorMoveTime = System.currentTimeMillis();
				cursorMoved = true;
				cursorWrap = true;
			}
			if (!isAnimating() && this.currentPlayer == 1) {
				if (up != 0 && attackTurn) {
					if (defending) {
						tookCards = true;
						defending = false;
						collectTable();
						updateHands();
						if (multiplayerMode) {
							sendCommand(55, 0, 0, 0);
						}
					} else if (attackTurn && tableCount > 0 && !blocked && !tableLimitReached()) {
						playCards(1);
						if (autoMode) {
							forceAction = true;
						}
					}
				}
				if (down != 0 && !attackTurn) {
					if (multiplayerMode && hasRequest(2)) {
						sendCommand(54, 0, 0, 0);
						endRound();
						updateHands();
						passCount = 0;
						defending = true;
					} else {
						takeCards(1);
					}
				}
				if (fire != 0) {
					// This captures the defending state before confirmMove changes it, so a
					// hand-over can be reported to the peer.
					int wasDefending = defending && attackTurn ? 1 : 0;
					confirmMove(1);
					if (wasDefending != 0 && this.currentPlayer != 1 && !attackTurn && multiplayerMode) {
						sendCommand(56, 0, 0, 0);
					}
				}
			} else if (fire != 0 && attackTurn && this.currentPlayer != 1 && attacker != 1 && defender != 1 && handSizes[tablePlayer] > 0) {
				// Temporarily act as the local player, then restore the turn state
				int savedPlayer = this.currentPlayer;
				int savedAttacker = attacker;
				int savedDefender = defender;
				this.currentPlayer = 1;
				defender = attacker;
				attacker = 1;
				attackTurn = true;
				confirmMove(1);
				this.currentPlayer = savedPlayer;
				attacker = savedAttacker;
				defender = savedDefender;
				attackTurn = true;
				updateHands();
			}
			if (up != 0 || down != 0 || fire != 0) {
				updateSelection();
			}
		}
	}

	private final void processKey() {
		handleKey();
		if (releasePending) {
			currentKey = 0;
			releasePending = false;
			repeatTime = 0L;
		}
	}

	private final void handlePointer() {
		try {
			if (touchControls) {
				softKeysVisible = true;
			}
			if (softKeysVisible) {
				// The default button is a quarter of the screen width. Positive values in layout
				// column 67 override the size.
				int buttonWidth = screenWidth >> 2;
				int buttonHeight = Display2.font.lineHeight() + 2;
				try {
					if (layout[2][67] > 0) {
						buttonWidth = layout[2][67];
					}
					if (layout[3][67] > 0) {
						buttonHeight = layout[3][67];
					}
				} catch (Exception e) {
				}
				int barHeight = buttonHeight;
				int topHeight = Display2.font.lineHeight() + 2;
				if (topHeight < headerHeight()) {
					topHeight = headerHeight();
				}
				int middle = screenHeight - barHeight - topHeight >> 1;
				if (menuOpen || resultShown) {
					if (isTouchIn(0, screenHeight - barHeight, buttonWidth, barHeight)) {
						currentKey = 53;
						setKey(53);
					}
					if (isTouchIn(screenWidth - buttonWidth, screenHeight - barHeight, buttonWidth, barHeight)) {
						currentKey = 35;
						setKey(35);
					}
				}
			}
			if (pointerReleased) {
				if (keyHandled) {
					currentKey = 0;
				} else {
					releasePending = true;
				}
				repeatTime = 0L;
				keyDown = false;
				clearKey();
			}
		} catch (Exception e) {
		}
		if (playerTurn && !menuOpen) {
			handleTouch();
		}
	}

	private final void clampCursor() {
		if (cursorWrap) {
			if (cursorIndex < 0) {
				// When wrap is set, the cursor jumps to the opposite end. Otherwise it is clamped.
				// With an empty hand, clamping leaves the index at -1.
				cursorIndex = handSizes[1] - 1;
			}
			if (cursorIndex >= handSizes[1]) {
				cursorIndex = 0;
			}
		} else {
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
			if (cursorIndex >= handSizes[1]) {
				cursorIndex = handSizes[1] - 1;
			}
		}
		cursorWrap = false;
		scrolled = false;
		if (scrollUp) {
			scrollOffset--;
			scrolled = true;
		}
		if (scrollDown) {
			scrollOffset++;
			scrolled = true;
		}
	}

	final void loadBackground(int index) {
		if (backgroundImage != null) {
			return;
		}
		// This is skipped if a background is already loaded, so backgroundImage must be cleared
		// before it can be reloaded.
		if (index < 0) {
			index = 0;
		}
		int hadImages = spriteImages != null ? 1 : 0;
		// Sprites are released before loading and reloaded after, to free memory for the large
		// image.
		if (hadImages != 0) {
			releaseImages();
		}
		backgroundImage = null;
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (Exception e) {
		}
		Image image = null;
		String name = imagePath(index, imageSet);
		AppResources loader = AppResources.resources;
		String path = AppResources.resourcePath(name);
		try {
			if (image == null) {
				image = AppResources.loadImage(path);
			}
		} catch (Exception e) {
		}
		try {
			if (scrollLimit > image.getHeight()) {
				scrollLimit = image.getHeight();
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
				// Anchor 17 is HCENTER|TOP, so the image is centred horizontally and its bottom is
				// cropped to the screen.
				backgroundImage.getGraphics().drawImage(image, screenWidth >> 1, 0, 17);
				Object released = null;
			} else {
				backgroundImage = image;
			}
		}
		Object released = null;
		if (hadImages != 0) {
			reloadImages();
		}
	}

	final void loadDifficulty() {
		AppResources.difficulty = multiplayerData[9];
	}

	// Reads the stored name/score records and returns them as lines sorted by score.
	static final String buildTitleText() {
		byte[] data = AppResources.saveData;
		if (data.length <= recordsStart) {
			return null;
		}
		// The two bytes just before recordsStart hold a stored pointer. A value below recordsStart
		// is raised to recordsStart, so recordsStart must be at least 2.
		recordsPointer = readShort(data[recordsStart - 2], data[recordsStart - 1]);
		if (recordsPointer < recordsStart) {
			recordsPointer = recordsStart;
		}
		String link = "";
		int sun = 13;
		String str = "";
		String strAl = "";
		String strAla = "";
		String strAlz = "";
		int entry = 0;
		int[] chNum = new int[64];
		int readingName = 1;
		int nameEnd = 0;

		for (int pos = recordsStart; pos < data.length; pos++) {
			int b = data[pos];
			if (b < 0) {
				b += 256;
			}
			if (readingName != 0) {
				if (b != 0) {
					if (b >= 192 && b <= 255) {
						// Bytes 192..255 are shifted by 848 into the Unicode Cyrillic block, so
						// 192 becomes U+0410 and 255 becomes U+044F.
						b += 848;
					}
					str = new StringBuffer().append(str).append((char) b).toString();
				} else if (str.length() <= 0) {
					recordsEnd = pos;
					break;
				} else {
					readingName = 0;
					nameEnd = pos;
				}
			} else {
				if (b < 255) {
					strAl = new StringBuffer().append(strAl).append("").append(b).append("/").toString();
				}
				chNum[entry] = chNum[entry] * 100;
				if (chNum[entry] == 0) {
					// The first byte of an entry seeds the score; each later byte multiplies by
					// 100 and subtracts. For example, bytes 1,5 give 1*100-5 = 95, and bytes 0,7
					// give 0 then 0*100 = 0, so the second byte is added instead, giving 7.
					chNum[entry] = chNum[entry] + b;
				} else {
					chNum[entry] = chNum[entry] - b;
				}
				// An entry's score part ends three bytes after the name terminator. The entry
				// index stops at the last slot, so entries past 64 all fold into that slot.
				if (pos >= nameEnd + 3) {
					if (entry < chNum.length - 1) {
						entry++;
					}
					strAlz = strAl.substring(0, strAl.length() - 1);
					link = new StringBuffer().append(link).append(str).append("!").append(strAlz).append((char) sun).toString();
					strAla = new String(str);
					new String(strAlz);
					str = new String("");
					strAl = new String("");
					readingName = 1;
				}
			}
		}
		if (strAla != null && strAla.length() > 0) {
			Display2.lastName = strAla;
		}
		// The score index matches the line index only while every entry fits on one wrapped line.
		String[] sa = AppResources.resources.splitLines(link, Display2.font, Display2.lineWidth, false);
		String[] cl = new String[sa.length];
		int lowAl = 20000;
		int ci = -1;
		for (int s5 = 0; s5 < cl.length; s5++) {
			int lowest = 20000;
			int lowestIndex = -1;
			// This is a selection sort by score, ascending. A chosen slot is set to 32000 so it is
			// not picked again. Scores of 20000 or more are never picked, which leaves null in cl
			// for them.
			for (int s7 = 0; s7 < sa.length; s7++) {
				if (chNum[s7] < lowest) {
					lowest = chNum[s7];
					lowestIndex = s7;
				}
			}
			if (lowestIndex >= 0) {
				cl[s5] = sa[lowestIndex];
				chNum[lowestIndex] = 32000;
			}
		}
		Object released = null;
		String s9 = "";
		for (int s5 = 0; s5 < cl.length; s5++) {
			s9 = new StringBuffer().append(s9).append(cl[s5]).append((char) sun).toString();
		}
		return s9;
	}
}
