import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends SwipeCanvas implements Runnable {
	static BluetoothLink link;
	int screenHeight;
	int savedPosY;
	int screenWidth;
	int savedPosX;
	static int activePlayer;
	int outgoingLength;
	String[] cellImageFiles;
	boolean[] selectedCells;
	static String[][] stringTables;
	boolean overlayShown;
	Image arrowImage;
	long lastUpdateTime;
	static boolean soundEnabled;
	byte currentMode;
	String[] menuLabels;
	Image[] iconImages;
	int x;
	int y;
	byte[] labelData;
	static byte[] saveBuffer;
	byte[] messageBuffer;
	boolean drawPending;
	boolean backgroundMissing;
	boolean gridVisible;
	byte[][] imageSizes;
	boolean inputLocked;
	int animFrame;
	static byte[] outgoingBuffer;
	int lineCount;
	boolean menuOpen;
	boolean needsRepaint;
	boolean overlayActive;
	static int maxReceiveBytes;
	static int maxSendBytes;
	int secondIndex;
	boolean touchActive;
	boolean viewReady;
	boolean waiting;
	int offsetX;
	int offsetY;
	static boolean globalPaused;
	int animStep;
	int altLevel;
	static byte levelType;
	static byte levelSubtype;
	static boolean talkEnabled;
	boolean firstFrame;
	int glowValue;
	Image backImage;
	boolean allowInput;
	boolean animating;
	boolean alertShown;
	boolean autoPlay;
	String[] promptLines;
	boolean arrowShown;
	int scoreDelta;
	int timerTicks;
	boolean undoAvailable;
	boolean hintShown;
	static int extendedLimit;
	static int myColor;
	static int currentLimit;
	static int normalLimit;
	int bonusPoints;
	int fadeLevel;
	int highlightIndex;
	boolean gameOver;
	int pointsPending;
	int moveDelay;
	boolean gameStarted;
	boolean remoteReady;
	static boolean lowMemory;
	static boolean wideScreen;
	Image gridBitmap;
	int lastMove;
	int boardHeight;
	Image backgroundImage;
	Image captionImage;
	boolean resyncRequested;
	Image[] buttonIcons;
	int moveCount;
	static int gameState;
	int pendingMoves;
	int fullHeight;
	int fullWidth;
	int selectedKey;
	int lastColumn;
	boolean turnTaken;
	boolean keyReleased;
	boolean keyRepeat;
	boolean bonusActive;
	boolean comboActive;
	int dropCount;
	boolean firstMoveDone;
	int[] pieceCounts;
	int extraTurns;
	int pendingLength;
	static int stateSize;
	static int levelDivisor;
	String[] hint;
	static byte opponentSide;
	boolean bannerShown;
	String saveLabel;
	boolean chainBonus;
	int[][] spriteData;
	boolean hasRemoteSave;
	static boolean dataCompaction;
	private Random randomGenerator;
	static String captionText;
	int scrollPos;
	int scrollEnd;
	static int forcedLevel;
	int frameCount;
	boolean forcedPass;
	static boolean[] disabledOptions;
	Image[] levelImages;
	int loadedLevel;
	static String detailText;
	long remoteSeed;
	int savedPlayerColor;
	static int playerColor;
	int aiStrength;
	int baseAiStrength;
	boolean setupMode;
	static byte[] saveHeader;
	int gridOffset;
	boolean showShadow;
	int phase;
	boolean dragging;
	static int defaultChunkSize;
	boolean dropping;
	boolean boardDirty;
	boolean receivingState;
	boolean syncing;
	int negaMaxPhase;
	boolean hasSelected;
	int tileHeight;
	int halfTileHeight;
	int savedMarker;
	int tileWidth;
	int halfTileWidth;
	int savedExtra;
	int cursorX;
	int cursorY;
	boolean firstTurn;
	boolean linkReady;
	long startTime;
	long lastMoveTime;
	boolean scoreShown;
	boolean levelShown;
	Image overlayImage;
	long lastFrameTime;
	long pauseTime;
	static boolean autoSkip;
	static boolean extended;
	static String[][] talkTexts;
	static boolean[] talkShown;
	long nextSecondTime;
	boolean skipRequested;
	boolean turnSwitched;
	boolean extraTurn;
	boolean bonusTurn;
	boolean flashing;
	static byte playerSide;
	boolean[] groupFlags;
	int maxTileX;
	int score;
	int scoreAnim;
	int maxTileY;
	int bestScore;
	int bonusAnim;
	boolean gridImageBuffered;
	boolean visualsReloaded;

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
		byte expectedLevel = (byte) AppResources.baseLevel;
		if (dataCompaction) {
			expectedLevel = 1;
		}
		saveHeader[0] = data[6 + base];
		saveHeader[1] = data[7 + base];
		saveHeader[2] = data[3 + base];
		playerSide = data[17 + base];
		opponentSide = data[18 + base];
		setGroupFlags(data[8 + base]);
		if (data[9 + base] == expectedLevel && (data[8 + base] & 1) != 0) {
			visualsReloaded = true;
			int pos = 24 + base;
			for (int row = 0; row < fullHeight; row++) {
				for (int col = 0; col < fullWidth; col++) {
					byte first = data[pos];
					pos++;
					byte second = data[pos];
					pos++;
					spriteData[col][row] = toShort(first, second);
				}
			}
			for (int col = 0; col < fullWidth; col++) {
				byte first = data[pos];
				pos++;
				byte second = data[pos];
				pos++;
				pieceCounts[col] = toShort(first, second);
			}
			lastColumn = data[pos];
			pos++;
			pendingMoves = data[pos];
			pos++;
			aiStrength = data[pos];
			pos++;
			phase = data[pos];
			pos++;
			turnTaken = data[pos] > 0;
			firstMoveDone = data[++pos] > 0;
			firstTurn = data[++pos] > 0;
			setupMode = data[++pos] > 0;
			pos++;
			lastMove = toUnsigned(data[pos]);
			pos++;
			moveCount = data[pos];
			pos++;
			cursorX = data[pos];
			pos++;
			cursorY = data[pos];
			pos++;
			byte scoreFirst = data[pos];
			pos++;
			byte scoreSecond = data[pos];
			pos++;
			score = toShort(scoreFirst, scoreSecond);
			byte bestFirst = data[pos];
			pos++;
			byte bestSecond = data[pos];
			pos++;
			bestScore = toShort(bestFirst, bestSecond);
			extraTurns = data[pos];
			extraTurn = data[++pos] > 0;
			bonusTurn = data[++pos] > 0;
			forcedPass = data[++pos] > 0;
			turnSwitched = data[++pos] > 0;
			pos++;
			activePlayer = data[pos];
			pos++;
			cursorY = data[pos];
			showShadow = data[++pos] > 0;
			pos++;
			playerColor = data[pos];
			pos++;
			myColor = data[pos];
			pos++;
			playerSide = data[pos];
			pos++;
			opponentSide = data[pos];
			pos++;
			savedPosX = data[pos] << 2;
			if (savedPosX < 0) {
				savedPosX += 256;
			}
			pos++;
			savedPosY = data[pos] << 2;
			if (savedPosY < 0) {
				savedPosY += 256;
			}
			pos++;
			savedExtra = data[pos];
			pos++;
			savedMarker = data[pos];
			pos++;
			if (bonusTurn && phase == 1) {
				loadOverlayImage();
			}
			if (bonusTurn && phase != 1) {
				restoreImage();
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
		byte[] gameState = AppResources.appData;
		if (dataCompaction) {
			if (hasRemoteSave) {
				gameState = saveBuffer;
			} else {
				gameState = null;
			}
		}
		return decodeState(gameState);
	}

	private final void loadSaveStrings() {
		labelData = AppResources.mergeSaveData(saveLabel, labelData);
		String[] texts = new String[2];
		int pos = 0;
		try {
			for (int t = 0; t < texts.length; t++) {
				int length = toUint16(labelData[pos], labelData[pos + 1]);
				if (length > 0) {
					pos += 2;
					byte[] chunk = new byte[length];
					for (int n = 0; n < chunk.length; n++) {
						chunk[n] = labelData[n + pos];
					}
					texts[t] = shortsToString(decodeShorts(chunk));
				} else {
					texts[t] = "";
				}
				// the second text starts halfway through the data
				pos = labelData.length >> 1;
			}
			captionText = texts[0];
			detailText = texts[1];
		} catch (Exception e) {
		}
	}

	/**
	 * Unpacks bits 1 to 3 of the saved header flags.
	 */
	final void setGroupFlags(int flags) {
		groupFlags[0] = (flags & 2) != 0;
		groupFlags[1] = (flags & 4) != 0;
		groupFlags[2] = (flags & 8) != 0;
	}

	void processLinkData() {
		if (!dataCompaction) {
			return;
		}
		if (gameStarted && boardDirty && !link.connected) {
			saveGame();
			reload();
			setHintIndex(3);
		}
		if (link.responded && link.connected) {
			if (link.receiveBuffer[0] == 125 && link.serverMode) {
				leaveGame();
				return;
			}
			try {
				byte[] incoming = link.receiveBuffer;
				int length = incoming.length;
				if (length > maxReceiveBytes) {
					length = maxReceiveBytes;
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
					Object[] intRows = null;
					byte[][] rows = null;
					byte[] target = messageBuffer;
					if (command == 1) {
						if (arg3 < 0) {
							arg3 += 256;
						}
						target = new byte[arg3];
					}
					if (command == 22) {
						rows = new byte[1][];
						rows[0] = messageBuffer;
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
						remoteSeed = joinBytes((byte) arg1, (byte) arg2);
					}
					if (command == 20) {
						maxSendBytes = joinBytes((byte) arg1, (byte) arg2);
					}
					if (command == 21) {
						resyncRequested = true;
						outgoingLength = 0;
						pendingLength = 0;
						if (!isResending()) {
							byte[] queued = outgoingBuffer;
							for (int n = 0; n < queued.length; n++) {
								queued[n] = 0;
							}
						}
					}
					int dataStart = pos;
					if (command < 20 && (intRows != null || rows != null || target != null)) {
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
							if (intRows != null) {
								((int[]) intRows[index])[column] = incoming[pos];
							}
							if (rows != null) {
								rows[index][column] = incoming[pos];
							}
							if (target != null) {
								target[index] = incoming[pos];
							}
						}
					}
					if (command == 1) {
						if (arg1 == 1) {
							handleTextMessage(target);
						}
						if (arg1 == 2) {
							handlePieceData(target);
						}
					}
					if (command == 23) {
						receivingState = arg1 == 0;
						if (receivingState) {
							messageBuffer = new byte[stateSize];
						}
						if (!receivingState) {
							decodeState(messageBuffer);
							messageBuffer = null;
							resetBoardState();
							byte side = playerSide;
							playerSide = opponentSide;
							opponentSide = side;
						}
					}
					if (command == 22) {
						for (; pos < dataStart + arg3; pos++) {
							rows[0][arg2 + pos - dataStart] = incoming[pos];
						}
					}
					if (command == 43) {
						longPressed(arg1, arg2);
					}
					if (command == 44) {
						cursorX = arg1;
						cursorY = decodePlayer(arg2);
					}
					if (command == 45) {
						clearPath(arg1, arg2, arg3);
					}
					if (command == 46) {
						phase = decodePlayer(arg1);
						activePlayer = decodePlayer(arg2);
						turnSwitched = arg3 > 0;
						if (phase == 1) {
							compactBoard();
						}
					}
					if (command == 47) {
						phase = decodePlayer(arg1);
						activePlayer = phase;
						turnSwitched = true;
					}
					if (command == 48) {
						pressedKey(arg1, arg2);
					}
					if (command == 49) {
						checkEndGame();
					}
					if (command == 50) {
						confirmPath(decodePlayer(arg1));
					}
					if (command == 51) {
						removeTile(decodePlayer(arg1));
					}
					if (command == 52) {
						setupMode = arg1 > 0;
					}
					if (command == 53) {
						moveCount = arg1;
					}
					if (command == 54) {
						noInput();
					}
					if (command == 55) {
						guardTouch();
					}
					if (command == 56) {
						doubleTap();
					}
					if (command == 57) {
						phase = decodePlayer(arg1);
						negaMaxPhase = decodePlayer(arg2);
						activePlayer = decodePlayer(arg3);
					}
					if (command == 59) {
						remoteReady = true;
					}
				}
			} catch (Exception e) {
			}
			try {
				parseSummaries();
			} catch (Exception e) {
			}
			try {
				byte[] outgoing = link.sendBuffer;
				byte[] queued = outgoingBuffer;
				int sent = 0;
				int length = outgoing.length;
				if (length > maxSendBytes) {
					length = maxSendBytes;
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
								remaining += toUnsigned(queued[n + 3]);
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
				int left = outgoingLength - sent;
				if (left > 0) {
					byte[] rest = new byte[queuedLength];
					System.arraycopy(queued, sent, rest, 0, left);
					outgoingBuffer = rest;
				}
				if (sent == 0) {
					outgoingLength = 0;
					pendingLength = 0;
				}
				outgoingLength -= sent;
				if (outgoingLength < 0) {
					outgoingLength = 0;
				}
				pendingLength -= sent;
				if (pendingLength < 0) {
					pendingLength = 0;
				}
			} catch (Exception e) {
			}
			link.responded = false;
		}
	}

	void clearLinkBuffers() {
		if (!dataCompaction) {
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
		if (dataCompaction && !remoteReady) {
			return;
		}
		if (dataCompaction && who != 1) {
			return;
		}
		int divisor = AppResources.baseLevel + 1;
		if (divisor < 1) {
			divisor = 1;
		}
		aiStrength = baseAiStrength;
		if (playerColor != 1 && myColor != 1 && setupMode) {
			aiStrength /= divisor;
		}
		if (isBusy()) {
			return;
		}
		if (who != phase && !dataCompaction) {
			if (!hasMatchFor(1) || nextRandom100() < 27) {
				canAdvance();
			}
			return;
		}
		int ownTurn = 0;
		boolean moved = false;
		if (phase == myColor && !dataCompaction) {
			ownTurn = 1;
			if (setupMode) {
				if (canSpawn()) {
					moved = chooseMove();
				}
				if (!moved) {
					if (myColor != 1 && playerColor != 1 && !forcedPass && pieceCounts[1] > 0) {
						if (negaMaxPhase <= 0) {
							negaMaxPhase = phase;
						}
						myColor = playerColor;
						playerColor = 1;
						phase = 1;
						loadOverlayImage();
					} else {
						selectTile(myColor);
					}
				} else {
					moveCount++;
				}
			} else {
				if (!forcedPass && !bonusTurn) {
					moved = tryMove();
				}
				if (!moved) {
					if (hasMatchFor(1) && !forcedPass) {
						savedPlayerColor = playerColor;
						playerColor = 1;
						bonusTurn = true;
						loadOverlayImage();
						moved = true;
					} else {
						saveScrollPosition();
						handleAction(myColor);
						extraTurns = 0;
						forcedPass = false;
						bonusTurn = false;
					}
				}
			}
		}
		int playerMoved = 0;
		if (phase == playerColor && ownTurn == 0 && (pieceCounts[who] > 0 && secondIndex >= 0 && secondIndex < fullHeight
				&& spriteData[2][secondIndex] == spriteData[3][secondIndex] && spriteData[2][secondIndex] == who)) {
			playerMoved = 1;
			if (setupMode) {
				if (canSpawn() && isUniqueKind(secondIndex)) {
					if (autoSkip) {
						skipRequested = true;
					}
					placePiece(secondIndex);
					moveCount++;
					moved = true;
					if (dataCompaction) {
						bonusTurn = false;
					}
				}
			} else if (canPlaceAt(secondIndex)) {
				if (autoSkip) {
					skipRequested = true;
				}
				placePiece(secondIndex);
				moved = true;
				markLastCell();
			}
		}
		if (moved) {
			if (phase == 1 && setupMode && chainBonus) {
				extraTurn = true;
				extraTurns++;
			} else if (setupMode) {
				saveState2();
			} else {
				extraTurns--;
				if (extraTurns <= 0) {
					saveState2();
					extraTurns = 0;
				} else {
					extraTurn = true;
				}
			}
		}
		if (moved && phase == 1) {
			compactBoard();
		}
		if (dataCompaction && playerMoved != 0 && moved) {
			int switched = 0;
			if (turnSwitched) {
				switched = 1;
			}
			sendCommand(46, phase, activePlayer, switched);
			int setup = 0;
			if (setupMode) {
				setup = 1;
			}
			int extra = 0;
			if (extraTurn) {
				extra = 1;
			}
			sendCommand(52, setup, extra, extraTurns);
			sendCommand(53, moveCount, 0, 0);
			sendCommand(57, phase, negaMaxPhase, activePlayer);
		}
	}

	private final void initGame(boolean startFresh) {
		gridOffset = 3;
		if (screenWidth >= 240) {
			gridOffset = 5;
		}
		if (AppResources.baseLevel < 1) {
			AppResources.baseLevel = 1;
		}
		hint = null;
		if (cellImageFiles != null && cellImageFiles.length > 0) {
			int length;
			// skip trailing entries that are missing or too short
			for (length = cellImageFiles.length; length > 0
					&& (cellImageFiles[length - 1] == null || cellImageFiles[length - 1].length() <= 3); length--) {
			}
			int index = 0;
			int tries = 0;
			while (++tries < 128) {
				index = Math.abs(randomGenerator.nextInt() % length);
				if (index > length - 1) {
					index = length - 1;
				}
				if (tries > 100) {
					for (int n = 0; n < selectedCells.length; n++) {
						selectedCells[n] = false;
					}
				}
				if (!selectedCells[index]) {
					selectedCells[index] = true;
					break;
				}
			}
			hint = AppResources.textTools.wrapText(cellImageFiles[index], Display2.font,
					screenWidth - Display2.font.stringWidth("   "), true);
		}
		if (dataCompaction || !isNormalMode()) {
			hint = new String[] { "" };
		}
		selectedKey = 0;
		keyReleased = true;
		keyRepeat = false;
		if (extended) {
			currentLimit = extendedLimit;
		} else {
			currentLimit = normalLimit;
		}
		int type = levelType;
		if (type >= 16) {
			type -= 16;
		}
		int level = AppResources.baseLevel;
		if (Display2.useAltLevel) {
			level = altLevel;
		}
		if (dataCompaction) {
			level = 1;
		}
		if (!extended) {
			if (isNormalMode()) {
				aiStrength = -24 + (level - 1) * 18 + type * 20;
				levelDivisor = 9;
			} else {
				aiStrength = -16 + (level - 1) * 6 + type * 20;
				levelDivisor = 20;
			}
		} else if (isNormalMode()) {
			aiStrength = -8 + (level - 1) * 18 + type * 20;
			levelDivisor = 9;
		} else {
			aiStrength = -5 + (level - 1) * 7 + type * 20;
			levelDivisor = 20;
		}
		if (dataCompaction) {
			aiStrength = 0;
		}
		baseAiStrength = aiStrength;
		moveDelay = 87 * (levelDivisor - level) / levelDivisor;
		if (moveDelay < 7) {
			moveDelay = 7;
		}
		scoreAnim = 0;
		bonusAnim = 0;
		if (Display2.font == null || Display2.fontAlt == null) {
			Display2.reloadFonts();
		}
		detailText = null;
		scoreShown = false;
		levelShown = false;
		outgoingLength = 0;
		pendingLength = 0;
		maxSendBytes = defaultChunkSize;
		maxReceiveBytes = defaultChunkSize;
		resyncRequested = false;
		receivingState = false;
		for (int n = 0; n < groupFlags.length; n++) {
			groupFlags[n] = false;
		}
		dropCount = 0;
		visualsReloaded = true;
		backgroundImage = null;
		overlayImage = null;
		talkTexts = null;
		spriteData = null;
		pieceCounts = null;
		bonusActive = false;
		comboActive = false;
		gameStarted = false;
		boardDirty = false;
		menuOpen = false;
		firstFrame = true;
		dropping = false;
		dragging = false;
		hasSelected = true;
		animating = false;
		this.alertShown = false;
		autoPlay = false;
		hintShown = false;
		undoAvailable = false;
		flashing = false;
		gameOver = false;
		bannerShown = false;
		remoteReady = false;
		arrowShown = false;
		scoreDelta = 0;
		timerTicks = 0;
		pauseTime = 0L;
		backImage = null;
		glowValue = 0;
		nextSecondTime = System.currentTimeMillis() + 999L;
		AppResources.loadAppData();
		firstTurn = true;
		turnTaken = false;
		pendingMoves = 0;
		firstMoveDone = false;
		pieceCounts = new int[fullWidth];
		lastColumn = -1;
		setupMode = true;
		phase = 0;
		lastMoveTime = 0L;
		cursorX = 6;
		cursorY = 1;
		setupTiles();
		lastMove = 0;
		if (level != loadedLevel || levelImages == null) {
			loadBoardImages();
			gridBitmap = null;
			loadedLevel = level;
		}
		measureTiles();
		tileWidth = imageSizes[2][0];
		tileHeight = imageSizes[3][0];
		halfTileWidth = tileWidth / 2;
		halfTileHeight = tileHeight / 2;
		maxTileX = screenWidth - tileWidth;
		maxTileY = boardHeight - tileHeight;
		spriteData = new int[fullWidth][fullHeight];
		cellOffsetSet();
		if (startFresh) {
			byte[] data = AppResources.appData;
			if (dataCompaction) {
				data = saveBuffer;
			}
			int base = 0;
			if (extended) {
				base = 1024;
			}
			// clear the saved-game bit
			data[8 + base] = (byte) (data[8 + base] & 0x7e);
		}
		restoreState();
		try {
			if (talkTexts == null) {
				gridBitmap = null;
				talkTexts = AppResources.textTools.loadTable("tlk");
			}
			if (talkShown == null) {
				talkShown = new boolean[talkTexts.length];
			}
		} catch (Exception e) {
		}
		if (talkTexts == null || talkTexts.length <= 1) {
			disabledOptions[4] = true;
			talkEnabled = false;
		}
		if (gridBitmap == null && gridImageBuffered) {
			loadBoardImages();
		}
		loadTlkmTable();
		measureTiles();
		recalculateDrawingPositions();
		if (arrowImage == null) {
			try {
				arrowImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}
		int margin = 4;
		if (imageSizes[3][0] + margin < screenHeight - boardHeight) {
			boardHeight = screenHeight - (imageSizes[3][0] + margin);
		}
		turnSwitched = !firstTurn;
		activePlayer = phase;
		if (!setupMode) {
			phase = myColor;
		} else if (negaMaxPhase > 0) {
			activePlayer = negaMaxPhase;
		}
		int overlayLevel = level;
		if (forcedLevel > 0) {
			overlayLevel = forcedLevel;
		}
		cacheScrollOverlays(overlayLevel);
		int remoteStarted = 0;
		loadBoardImages();
		buttonIcons = null;
		gridBitmap = null;
		loadIcons();
		if (dataCompaction && link.serverMode && hasRemoteSave) {
			loadSaveStrings();
		}
		if (dataCompaction) {
			prepareLink();
		}
		if (dataCompaction && remoteStarted == 0) {
			syncing = true;
			exchangeHandshake();
			syncing = false;
			if (!link.connected || !linkReady) {
				reload();
				return;
			}
			startRemoteGame();
		}
		if (dataCompaction) {
			prepareLink();
		}
		while (scrollPos <= scrollEnd) {
			renderFrame();
			processLinkData();
		}
		selectedKey = 0;
		keyReleased = true;
		keyRepeat = false;
		if (hint != null && hint.length > 0) {
			scrollPos = scrollEnd;
			renderFrame();
		}
		// show the hint until a key or a touch dismisses it
		while (hint != null && hint.length > 0) {
			try {
				Thread.sleep(33L);
			} catch (Exception e) {
			}
			checkTouchButtons();
			if (selectedKey != 0) {
				break;
			}
			if (isSwipeIn(0, 0, screenWidth, screenHeight)) {
				skipRequested = true;
				break;
			}
			if (dataCompaction && !link.connected) {
				reload();
				return;
			}
			processLinkData();
			scrollPos = scrollEnd;
			renderFrame();
		}
		selectedKey = 0;
		keyReleased = true;
		keyRepeat = false;
		captionImage = null;
		if (gridImageBuffered) {
			loadBackground(level - 1);
			backgroundMissing = false;
		} else {
			backgroundMissing = true;
		}
		loadLabelImages();
		loadImages();
		gameState = 1;
		setHintIndex(-1);
		selectedKey = 0;
		selectKey();
		resetTouch();
		boardDirty = true;
		gameStarted = true;
		startTime = System.currentTimeMillis();
		lastFrameTime = startTime;
		lastMoveTime = startTime;
		frameCount = 0;
		if (dataCompaction) {
			if (link != null) {
				AppResources.appData[15] = (byte) link.transportType;
			}
			sendCommand(59, 0, 0, 0);
		}
	}
}
