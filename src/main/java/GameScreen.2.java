import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screen. Most layout, turn and piece state lives in instance fields, while
 * session-wide settings and the link are static.
 */
public class GameScreen extends AlphaFillCanvas implements Runnable
{
	static BluetoothLink engine;
	int screenHeight;
	int refHeight;
	int screenWidth;
	int refWidth;
	static int activeSection;
	static String[][] texts;
	boolean ready;
	static boolean largeMode;
	byte mode;
	String[] names;
	Image[] buttonIcons;
	int columnCount;
	int widthCount;
	int location;
	int lastIndex;
	boolean orthogonalOnly;
	boolean selected;
	boolean touched;
	byte[][] imageSizes;
	int itemCount;
	int highlightGroup;
	boolean drawnFlag;
	boolean compactList;
	static int maxDataSize;
	short[][] cellCodes;
	int hoverCell;
	boolean ended;
	boolean isDragging;
	boolean inMenu;
	boolean tapped;
	int cellSize;
	int selectedItem;
	static boolean hasPrevious;
	int frameCounter;
	int dot;
	static byte firstPlayer;
	static byte secondPlayer;
	static boolean showHints;
	int cursorY;
	Image background;
	boolean painted;
	boolean actionLocked;
	boolean forceMode;
	static int menuMode;
	static int opponent;
	int selectedIndex;
	int canvasHeight;
	boolean playerWon;
	Image backgroundImage;
	Image rightIcon;
	boolean flipX;
	static boolean useSoftFill;
	Image[] pieceImages;
	int pieceCount;
	int hover;
	int pendingKey;
	int[] counts;
	int labelImageCount;
	int rowCount;
	int bonus;
	int selectedPlayer;
	String[] messages;
	int[][] pieces;
	static boolean busy2;
	MenuScreen menu;
	boolean widePadding;
	static boolean fastMode;
	static String captionText;
	int animFrame;
	static int musicId;
	static boolean musicOn = true;
	static boolean[] forcedCells;
	static boolean[] hiddenCells;
	int cellSpacing;
	Image[] cachedImages;
	static String altDataKey;
	static int turnSide;
	boolean actionTaken;
	boolean moving;
	static byte[] headerBytes;
	int phase;
	int markedTurn;
	static int hintOffset;
	static boolean clearBackground;
	int rowHeight;
	int gridOffsetY;
	int cellWidth;
	int cellHeight;
	int scrollOffset3;
	int currentGroup;
	static int activeSide;
	Image[] conImages;
	int[][] hintData;
	boolean hoverLeft;
	boolean actionRequested;
	boolean blocked;
	boolean flipped2;
	static int pointerX;
	int defaultX;
	int topOffset;
	int defaultY;

	/**
	 * Draws the option menu, centred, with an optional footer row for two soft-key labels, and
	 * maps touches to key codes. Any exception skips the rest of the frame silently.
	 */
	private final void drawMenu(Graphics g)
	{
		try
		{
			g.setClip(0, 0, screenWidth, screenHeight);

			int L = texts[2].length;

			String TXT = texts[5][0];

			// The menu width is measured once, from the widest option label, and then cached in
			// cellSize. Later frames only grow it.
			if (cellSize <= 0)
			{
				for (int i = 0; i < L; i++)
				{
					int w = MenuScreen.layout.stringWidth(texts[2][i]);
					if (w > cellSize)
						cellSize = w;
				}
			}

			// selectedItem keeps the width measured from the option labels alone, before the
			// footer labels can widen cellSize.
			if (selectedItem == 0)
				selectedItem = cellSize;

			// footer row with the two soft-key labels
			int iTmp = 11;
			int MAXTWIDTH = MenuScreen.layout.stringWidth(texts[iTmp][0] + texts[iTmp][1] + "  ");
			if (MAXTWIDTH > cellSize)
				cellSize = MAXTWIDTH;

			int Y = MenuScreen.layout.getHeight() + 2;

			int TH = itemCount;

			// The mask must be at least as long as itemCount and forcedCells, so that every index
			// the loops below test has an entry.
			int hiddenLength = hiddenCells.length;
			if (hiddenLength < TH)
				hiddenLength = TH;
			if (hiddenLength < forcedCells.length)
				hiddenLength = forcedCells.length;
			if (hiddenLength < TH)
				hiddenLength = TH;
			boolean[] hidden = new boolean[hiddenLength];
			for (int i = 0; i < hidden.length; i++)
			{
				// hiddenCells only applies in fastMode, but forcedCells always applies. Each
				// hidden entry takes one row off the visible count TH.
				if (fastMode && i < hiddenCells.length && hiddenCells[i])
					hidden[i] = true;
				if (i < forcedCells.length && forcedCells[i])
					hidden[i] = true;
				if (hidden[i])
					TH--;
			}

			if (compactList)
			{
				TH = 1;
			}

			// Targets 11/16 of the screen height, less 4. For example, 320 px gives 220 - 4 = 216,
			// and 8 visible rows would then get 27 px each, capped at twice the font row height.
			int maxHeight3 = screenHeight * 11 >> 4;
			maxHeight3 -= 4;
			final int H2 = Y * 2;
			// This divides by TH. If every item is hidden, TH is 0, the division throws, and the
			// catch below skips the frame.
			if (Y * TH < maxHeight3)
				Y = maxHeight3 / TH;
			if (Y > H2)
				Y = H2;
			int THH = Y * TH;

			final int W = cellSize;

			int X = (screenWidth - W) / 2;

			if (drawnFlag && selected)
			{
				g.setColor(0X000000);
				// When alpha fill is unavailable, a grid of diagonal lines two pixels apart dims
				// the screen instead of a 50% black overlay. The lines run to the longer side so
				// the corners are covered.
				if (!detectAntialiasing())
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

			// If the stretched rows would not fit the canvas, the rows fall back to the bare font
			// height.
			if (THH >= canvasHeight)
			{
				Y = MenuScreen.layout.getHeight() + 2;
				THH = Y * TH;
			}
			int IH2 = Y;
			// The footer row is dropped when the box, its padding and the footer would reach the
			// canvas height.
			if (THH + PAD_Y + PAD_Y + IH2 >= canvasHeight)
			{
				IH2 = 0;
			}
			int DRAWN_H0 = THH;
			int IH = THH + IH2;

			int Y2 = topOffset + (canvasHeight - IH) / 2;

			g.setFont(MenuScreen.font);
			g.setClip(0, topOffset, screenWidth, canvasHeight);

			int c = g.getColor();
			g.setColor(102, 118, 98);
			g.fillRect(X - PAD_Y, Y2 - PAD_Y, W + PAD_Y + PAD_Y, IH + PAD_Y + PAD_Y);
			g.setColor(255, 247, 36);
			int SY = Y2 + DRAWN_H0 + PAD_Y - 1;
			g.drawRect(X - PAD_Y, Y2 - PAD_Y, W + PAD_Y + PAD_Y - 1, IH + PAD_Y + PAD_Y - 1);

			if (IH2 > 0)
				g.drawRect(X - PAD_Y, SY, W + PAD_Y + PAD_Y - 1, IH2);
			g.setColor(0X000000);
			g.drawRect(X - PAD_Y - 1, Y2 - PAD_Y - 1, W + PAD_Y + PAD_Y - 1 + 2, IH + PAD_Y + PAD_Y - 1 + 2);

			int boxTop = Y2 - PAD_Y - 1;
			int boxBottom = Y2 - PAD_Y + IH + PAD_Y + PAD_Y - 1 + 1;
			int TW2 = W + PAD_Y + PAD_Y;
			// Touch areas span the full box width including padding, centred on the screen.
			int touchX = screenWidth - TW2 >> 1;

			// touching above or below the box acts as a key press
			if (isHoldIn(touchX, getOffsetY(), TW2, boxTop - getOffsetY()))
			{
				actionRequested = true;
				setKey(50);
			}

			if (isHoldIn(touchX, boxBottom, TW2, screenHeight - boxBottom))
			{
				actionRequested = true;
				setKey(56);
			}

			g.setColor(MenuScreen.textColor);
			if (IH2 > 0)
			{
				SY += 2;

				MenuScreen.layout.drawString(g, texts[iTmp][0], X - PAD_Y + 3,
						SY + (IH2 - (MenuScreen.layout.getHeight() - MenuScreen.layout.bottomPadding + 2) >> 1),
						Graphics.TOP | Graphics.LEFT);
				MenuScreen.layout.drawString(g, texts[iTmp][1],
						X - PAD_Y + W + PAD_Y + PAD_Y - 3 - MenuScreen.layout.stringWidth(texts[iTmp][1]),
						SY + (IH2 - (MenuScreen.layout.getHeight() - MenuScreen.layout.bottomPadding + 2) >> 1),
						Graphics.TOP | Graphics.LEFT);

				// Swiping on the left footer label sends 53 ('5'). Swiping on the right one sends
				// 35 ('#'), the same code that cancels awaitSession.
				if (isSwipeIn(X - PAD_Y + 3, SY, MenuScreen.layout.stringWidth(texts[iTmp][0]), IH2))
				{
					hoverLeft = true;
					setKey(53);
				}
				if (isSwipeIn(X - PAD_Y + W + PAD_Y + PAD_Y - 3 - MenuScreen.layout.stringWidth(texts[iTmp][1]), SY,
						MenuScreen.layout.stringWidth(texts[iTmp][1]), IH2))
				{
					actionRequested = true;
					setKey(35);
				}
			}

			int PAD_X = 2;
			if (widePadding)
				PAD_X += 2;

			// scroll until the highlighted item is among the visible rows
			if (!compactList)
			{
				if (this.scrollOffset3 > highlightGroup)
				{
					this.scrollOffset3 = highlightGroup;
				}
				this.scrollOffset3--;
				found: do
				{
					this.scrollOffset3++;
					int cnt = 0;
					for (int i = this.scrollOffset3; i < itemCount && cnt < TH; i++)
					{
						if (i == highlightGroup)
						{
							break found;
						}
						// Indices outside the mask count as visible rows.
						if (i < 0 || i > hidden.length || !hidden[i])
							cnt++;
					}
				}
				while (this.scrollOffset3 < itemCount);
			}

			int it = 0;
			int scrollIdx = this.scrollOffset3;
			if (compactList)
				scrollIdx = 0;

			for (int i = scrollIdx; i < itemCount && it < TH; i++)
			{
				if (i < 0 || i > hidden.length || !hidden[i])
				{
					it++;

					int idx0 = i;
					String s_opt = "";

					// Items 1 to 4 are toggles. When the toggle is in its other state, the label
					// is swapped for one of the last four entries of texts[2]. Those entries must
					// stay in this order at the end of the array.
					if (i == 1 && !AppResources.firstOptionOn)
						idx0 = L - 3;
					if (i == 2 && !AppResources.secondOptionOn)
						idx0 = L - 4;
					if (i == 3 && useSoftFill)
						idx0 = L - 1;
					if (i == 4 && !showHints)
						idx0 = L - 2;

					// Item 5 shows the music setting. A positive musicId shows a number, one
					// higher while music is off. Otherwise a label from texts[6] is shown, offset
					// by hintOffset.
					if (i == 5)
					{
						int m = musicId;
						if (!musicOn)
						{
							m++;
						}
						if (musicId > 0)
						{
							s_opt = "" + m;
						}
						else
						{
							s_opt = texts[6][musicId + hintOffset];
						}
					}

					g.setColor(0);
					String fullTXT = texts[2][idx0] + s_opt;
					if (compactList)
						fullTXT = TXT;

					// outline around the text
					if (drawnFlag && touched)
					{
						// Draws the text at the 8 surrounding offsets, or only the 4 orthogonal
						// ones when orthogonalOnly is set, to give it an outline.
						for (int j = -1; j <= 1; j++)
							for (int k = -1; k <= 1; k++)
							{
								if ((k != 0 || j != 0) && (!orthogonalOnly || k == 0 || j == 0))
									MenuScreen.layout.drawString(g, fullTXT,
											(screenWidth >> 1) - (MenuScreen.layout.stringWidth(fullTXT) >> 1) + k, Y2 + j,
											Graphics.TOP | Graphics.LEFT);
							}
					}

					if (i == highlightGroup)
					{
						g.setColor(0, 209, 27);
						g.fillRect(X - PAD_Y + PAD_X, Y2 - 1, W + PAD_Y + PAD_Y - PAD_X - PAD_X, Y - 1);
						g.setColor(0X000000);
						g.drawRect(X - PAD_Y + PAD_X, Y2 - 2, W + PAD_Y + PAD_Y - 1 - PAD_X - PAD_X, Y);
					}

					g.setColor(MenuScreen.textColor);

					MenuScreen.drawItemText(g, MenuScreen.layout, fullTXT,
							(screenWidth >> 1) - (W >> 1),
							0, W, screenHeight, i == highlightGroup, screenWidth >> 1,
							Y2 + (Y - (MenuScreen.layout.getHeight() - MenuScreen.layout.bottomPadding + 2) >> 1),
							Graphics.TOP | Graphics.HCENTER);

					int tH = 2;

					// Each row's touch band starts 2 px below the row's top edge, matching the
					// highlight rectangle drawn at Y2 - 2.
					if (isPressedIn(touchX, Y2 - 2 + tH, TW2, Y))
					{
						actionRequested = true;
						if (i != highlightGroup && !compactList)
						{
							highlightGroup = i;
						}
					}
					if (isSwipeIn(touchX, Y2 - 2 + tH, TW2, Y))
					{
						hoverLeft = true;
						if (i != highlightGroup && !compactList)
						{
							highlightGroup = i;
						}
						// A swipe on a row sends '4' on the left half of the screen and '5' on the
						// right half.
						if (pointerX < screenWidth >> 1)
						{
							setKey(52);
						}
						else
						{
							setKey(53);
						}
					}

					Y2 += Y;
				}
			}

			g.setColor(c);
			// drawnFlag is cleared so the dimming and outlines run only on the frame that set it.
			drawnFlag = false;
			return;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Used only in fastMode. Starts the link as a client, then blocks the calling thread, polling
	 * every 7 ms, until it connects, fails (status -1) or the user cancels with key 35 or -7.
	 * Returns whether the link is connected.
	 */
	boolean awaitSession()
	{
		if (!fastMode)
			return false;

		if (!engine.workerActive && engine.connectionUrls != null)
		{
			engine.serverMode = false;
			engine.status = 0;
			engine.start();
			// If start() put the link into server mode, there is no wait here.
			if (!engine.serverMode)
			{
				// Keys are cleared first so that a key press from before the wait cannot cancel it
				// at once.
				if (busy2 && menu != null)
				{
					menu.keyCode = 0;
					menu.keyHandled = true;
					menu.keyHeld = false;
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

					if (engine.status == 1 && engine.connected)
					{
						if (busy2 && menu != null)
						{
							menu.keyCode = 0;
							menu.keyHandled = true;
							menu.keyHeld = false;
						}
						else
						{
							clearKey();
						}
						break;
					}

					int CMD = pendingKey;
					if (busy2 && menu != null)
						CMD = menu.keyCode;
					if (CMD == 35 || CMD == -7)
					{
						resetGame();
						setHintIndex(-1);
						return false;
					}
					if (engine.status == -1)
					{
						return false;
					}
					// Repaints while a search runs so progress stays visible. The extra 33 ms
					// sleep limits how often that happens.
					if (engine.searching)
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

			StringHistory.enabled = false;
		}

		return engine.connected;
	}

	/**
	 * Swaps turnSide and opponent when it is turnSide's phase, unless either of them is 1.
	 */
	private final void swapActivePlayer()
	{
		if (opponent != 1 && turnSide != 1)
		{
			if (phase == turnSide)
			{
				turnSide = opponent;
				opponent = phase;
			}
		}
	}

	/**
	 * A pending markedTurn takes priority over the normal order and is used up here. A slot with
	 * no count left is skipped once.
	 */
	private final void advancePhase()
	{
		if (markedTurn > 0)
			phase = markedTurn;
		markedTurn = 0;

		advanceSlot();

		boolean change_turn = true;
		if (counts[phase] <= 0 && change_turn)
		{
			advanceSlot();
		}

		selectNextSlot(change_turn);
		activeSection = phase;
		swapActivePlayer();
	}

	/**
	 * Mirrors the board for the other side. It flips side codes in piece rows 2, 3 and 8,
	 * re-projects pieces on activeSide from reference to screen size, mirrors them vertically
	 * inside the play area, and swaps the per-side counts and the two header bytes.
	 */
	private final void remapCells()
	{
		for (int i = 0; i < pieceCount; i++)
		{
			pieces[2][i] = flipSide(pieces[2][i]);
			pieces[3][i] = flipSide(pieces[3][i]);
			pieces[8][i] = flipSide(pieces[8][i]);

			if (pieces[2][i] == activeSide || pieces[3][i] == activeSide)
			{
				int CellCenterX = pieces[4][i] + (cellHeight >> 1);
				int CellCenterY = pieces[5][i] + (gridOffsetY >> 1);

				int invX = CellCenterX * screenWidth / refWidth;
				// The play height excludes rowHeight plus a 4 px margin, both on screen and in the
				// reference layout.
				int invY = CellCenterY * (screenHeight - rowHeight - 4) / (refHeight - gridOffsetY - 4);

				int ih = screenHeight - rowHeight - 4;
				int flipY = (ih >> 1) - (invY - (ih >> 1));

				pieces[4][i] = invX - (cellWidth >> 1);
				pieces[5][i] = flipY - (rowHeight >> 1);
			}
		}

		phase = flipSide(phase);
		activeSection = flipSide(activeSection);
		currentGroup = flipSide(currentGroup);

		int[] tmpData = new int[counts.length];
		for (int i = 0; i < counts.length; i++)
		{
			tmpData[flipSide(i)] = counts[i];
		}
		counts = tmpData;

		byte tmpByte = headerBytes[0];
		headerBytes[0] = headerBytes[1];
		headerBytes[1] = tmpByte;

		if (flipped2 && phase == 1)
			loadOverlayImage();
		if (flipped2 && phase != 1)
			loadHintImage();
	}

	/**
	 * Case-insensitive matching covers only the ASCII letters and the basic Cyrillic block U+0410
	 * to U+044F, where lowercase is uppercase plus 0x20.
	 */
	static final boolean charsMatch(char ch1, char ch2, boolean ignoreCase)
	{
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

	/**
	 * A negative pp clears the wrapped hint text. Otherwise text entry 60 + pp is wrapped to the
	 * width left beside the first button icon and a margin rl.
	 */
	final void setHintIndex(int pp)
	{
		if (buttonIcons == null)
		{
			buttonIcons = new Image[2];
			for (int i = 0; i < buttonIcons.length; i++)
				try
				{
					buttonIcons[i] = AppResources.loadImage("/bt" + i + ".png");
				}
				catch (Exception e)
				{
				}
		}

		selectedPlayer = pp;
		if (pp < 0)
		{
			names = null;
			return;
		}

		pp += 60;

		int rl = 4;
		try
		{
			// rl defaults to 4 if the table is not loaded or is too short.
			rl = imageSizes[2][64];
		}
		catch (Exception e)
		{
		}

		try
		{
			int w = screenWidth - 4;
			if (buttonIcons != null && buttonIcons[0] != null)
				w -= buttonIcons[0].getWidth();

			int wmax = screenWidth - 4 - (rl);
			if (w > wmax)
			{
				w = wmax;
			}

			names = AppResources.store.wrapText(texts[pp][0], MenuScreen.layout, w - 4 - (rl), true);
		}
		catch (Exception e)
		{
			names = null;
		}
	}

	private final void loadCellTable()
	{
		if (imageSizes != null)
			return;

		// The "cc" resource is stored row by row, 7 bytes per row, and is transposed here into 7
		// columns. Trailing bytes that do not fill a row are ignored.
		byte[] data = AppResources.store.readResource("cc", -1);
		int beginIdx = 7;
		int dataCount = data.length;
		rowCount = dataCount / beginIdx;

		imageSizes = new byte[beginIdx][dataCount + 2];

		int offset = 0;
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < beginIdx; j++)
			{
				imageSizes[j][i] = data[offset];
				offset++;
			}
	}

	private final void loadPieceTable()
	{
		cellCodes = readShortTable("cp");
	}

	/**
	 * Like loadCellTable, but the result is returned as shorts. Reading stops at the end of the
	 * data, so a short final row leaves zeros.
	 */
	private final short[][] readShortTable(String resName)
	{
		int beginIdx = 7;
		byte[] data = AppResources.store.readResource(resName, -1);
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

	/**
	 * Normalises id to at most 32 hex characters and writes it over the tail of serviceUuid,
	 * keeping that string's total length. Uppercase A to F become lowercase, and other characters
	 * are clamped into the 0-9 or a-f range.
	 */
	void setServiceId(String id)
	{
		if (engine == null || id == null || id.length() <= 0)
			return;
		// keep only lowercase hex digits
		char[] arr = new char[id.length()];
		for (int i = 0; i < arr.length; i++)
		{
			int c = (int) id.charAt(i);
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
		engine.serviceUuid = engine.serviceUuid.substring(0, engine.serviceUuid.length() - id.length()) + id;
	}

	void applyDefaultServiceId()
	{
		setServiceId("f109");
	}

	private final void loadImages()
	{
		if (cellCodes == null)
			loadPieceTable();
		if (pieceImages == null)
			pieceImages = loadImageArray(pieceImages, "p", 8);
	}

	/**
	 * Fills only the empty slots, so a partly loaded array can be completed later. Images that
	 * fail to load stay null.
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

	/**
	 * Lays out pieces in rows of 9 columns, wrapping back to row 0 after row 3, so at most 36
	 * positions are distinct. That matches the starting count of 36 in slot 4.
	 */
	private final void initCells()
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
		for (int i = 0; i < pieceCount; i++)
		{
			pieces[0][i] = row;
			pieces[1][i] = column;

			pieces[2][i] = 4;
			pieces[3][i] = 4;

			pieces[4][i] = defaultX;
			pieces[5][i] = defaultY;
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
		if (clearBackground)
			resetBackground();

		if (backgroundImage == null)
			try
			{
				backgroundImage = AppResources.createImage("/il0.png");
			}
			catch (Exception e)
			{
			}
		if (rightIcon == null)
			try
			{
				rightIcon = AppResources.createImage("/il2.png");
			}
			catch (Exception e)
			{
			}

		flipX = backgroundImage != null;

		animFrame = 0;
		frameCounter = cellSpacing + 1;
	}

	private final void buildVersusText()
	{
		String xyTag = "" + '"';

		if (captionText != null && altDataKey != null)
		{
			messages = AppResources.store.wrapText(xyTag + formatName(captionText) + xyTag + " vs " + xyTag + formatName(altDataKey) + xyTag,
					MenuScreen.layout, screenWidth - MenuScreen.layout.stringWidth("   "), true);
		}
	}

	private final void loadLabelImages()
	{
		loadCellTable();

		if (cachedImages == null)
			cachedImages = new Image[labelImageCount];
		for (int i = 0; i < cachedImages.length; i++)
		{
			if (cachedImages[i] == null)
			{
				try
				{
					cachedImages[i] = AppResources.loadImage("/l" + i + ".png");
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private final void loadConImages()
	{
		if (conImages == null)
			conImages = new Image[2];
		for (int i = 0; i < conImages.length; i++)
		{
			try
			{
				conImages[i] = AppResources.loadImage("/con" + (i + 1) + ".png");
			}
			catch (Exception e)
			{
			}
		}
	}

	private final void loadTlkmTable()
	{
		if (hintData != null)
			return;

		hintData = new int[3][7];
		// The stored data is column-major, 3 values per column across 7 columns, and is read as
		// unsigned bytes.
		byte[] data = AppResources.store.readResource("tlkm", hintData[0].length * hintData.length);
		int offset = 0;
		for (int j = 0; j < hintData[0].length; j++)
			for (int i = 0; i < hintData.length; i++)
			{
				hintData[i][j] = decodeUnsignedByte(data[offset]);
				offset++;
			}
	}

	public final Image renderTextImage(String[] lines, Layout layout)
	{
		// The extra line gap is 2 px on screens at least 240 px wide, otherwise 1.
		int fontHeight = screenWidth >= 240 ? 2 : 1;
		String text = "";
		for (int i = 0; i < lines.length; i++)
		{
			text += lines[i];
			if (i < lines.length - 1)
				text += "" + (char) 0X0D;
		}

		// Wrapping uses 3/4 of the screen width less 4. For example, a 240 px screen gives 176 px.
		// Padding grows by 1 at the widths 176, 240 and 360.
		String[] formatted = AppResources.store.wrapText(text, layout, (screenWidth * 6 >> 3) - 4, true);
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
	 * If the chosen cell does not belong to the opponent, it is swapped with the opponent's
	 * cheapest piece whose row 9 value is not positive. Returns -1 when there is none.
	 */
	private final int pickCell(int cellIdx)
	{
		if (cellIdx >= 0 && pieces[2][cellIdx] != opponent)
		{
			int k2 = -1;
			int bestVal = 100;
			for (int i = 0; i < pieceCount; i++)
			{
				if (pieces[2][i] == opponent && pieces[3][i] == opponent && pieces[9][i] <= 0 && cellCost(i) < bestVal)
				{
					bestVal = cellCost(i);
					k2 = i;
				}
			}

			if (cellIdx >= 0 && k2 >= 0)
			{
				swapGroups(cellIdx, k2);
				return cellIdx;
			}
			return -1;
		}
		return cellIdx;
	}

	/**
	 * Music and forcedCells[4] are turned on only when the "nostrp.png" resource exists and its
	 * first byte is above 32. In that case musicId is at least 1.
	 */
	private final void checkNoStrip()
	{
		musicOn = false;
		hintOffset = 0;

		try
		{
			byte[] data = AppResources.store.readResource("nostrp.png", -1);
			if (data.length > 0 && data[0] != 0 && data[0] > 32)
			{
				musicOn = true;
				forcedCells[4] = true;
			}
			if (musicId == 0 && musicOn)
				musicId++;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Switches the turn locally and then sends the new state as three commands. The receiver
	 * depends on the order 49, 57, 52.
	 */
	private final void saveState2()
	{
		switchPlayer();

		sendCommand(49, 0, 0, 0);

		sendCommand(57, phase, markedTurn, activeSection);

		int busyV = moving ? 1 : 0;
		int curPlayerV = blocked ? 1 : 0;
		sendCommand(52, busyV, curPlayerV, bonus);
	}

	private final void switchPlayer()
	{
		resetModeIfReady();
		actionTaken = true;

		if (phase == opponent)
			phase = turnSide;
		else
		{
			phase = opponent;
		}

		moving = !moving;
		swapActivePlayer();
		showStartHint();

		if (actionLocked)
			forceMode = true;

		blocked = false;
	}

	private final void paintOnce(Graphics g)
	{
		if (painted)
			return;
		painted = true;
	}
}
