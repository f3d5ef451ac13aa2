import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable {
	static Settings settings;
	int screenHeight;
	int screenWidth;
	int layoutHeight;
	static int hintZone;
	boolean[] slotFlags;
	static String[][] texts;
	boolean active;
	Image[] buttonImages;
	int counter;
	byte[][] imageSizes;
	short[][] iconSizes;
	int selectedCardIndex;
	boolean scrollLeft;
	boolean selectionChanged;
	boolean scrollRight;
	boolean forceDrawOffscreen;
	boolean redraw;
	static int rightZone;
	static int leftZone;
	Image heldCardImage;
	int heldCardX;
	int heldCardY;
	boolean actionPending;
	int handCursor;
	int cardCount;
	int pendingAction;
	int handOffsetY;
	int drawnCard;
	boolean drawnCardVisible;
	boolean actionCompleted;
	boolean actionActive;
	boolean actionRequested;
	boolean hiddenLeft;
	int handRowY;
	boolean hiddenRight;
	int scrollPosition;
	int scrollShift;
	boolean cardRaised;
	int[] zoneCounts;
	int[][] cards;
	boolean arrowBounce;
	static boolean touchMode;
	long selectionTime;
	boolean cacheDrawnCard;
	long actionTime;
	boolean alternateAction;
	static byte[] scores;
	int topMargin;
	boolean hintsHidden;
	int focusZone;
	int previousFocusZone;
	boolean compactLayout;
	int cardHeight;
	int cardWidth;
	int cardStep;
	int[] scoreIcons;
	int[] altScoreIcons;
	static int tableZone;
	static boolean wideMargins;
	boolean customHandLayout;
	static boolean threePlayers;
	boolean touchHandled;
	int bottomMargin;
	boolean hintsEnabled;
	int visibleRight;
	int handStep;
	int visibleLeft;
	int handY;
	int sideRowBottom;
	int messageY;
	boolean drawnCardPending;

	// cards[2] holds each card's zone, cards[4] and cards[5] its drawn position
	private final void drawTable(Graphics graphics) {
		int clipExtra = 3;
		int margin = 3;
		int topY = topMargin + margin;
		int centerX = screenWidth / 2 + 3;
		if (!compactLayout) {}
		int deckLeft = screenWidth - cardWidth - this.cardStep - topY - 2;
		int deckRight = screenWidth - cardWidth - topY - 2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int deckSpan = deckRight - deckLeft;
		int deckRemaining = zoneCounts[4];
		int step = 2;
		int deckX = deckLeft;
		int deckY = screenHeight - bottomMargin - cardHeight - margin;
		int deckOffset = 0;
		int showHeldImage = 1;
		// The drawn card is shown on top of the deck at its first slot only while it is still in
		// zone 4. When it has left, the slot is still reserved while drawnCardPending holds, so
		// the deck does not jump.
		if (drawnCard >= 0 && drawnCardVisible && (cards[2][drawnCard] == 4 || drawnCardPending)) {
			if (cards[2][drawnCard] == 4) {
				showHeldImage = 0;
				drawCard(graphics, drawnCard, deckX, deckY);
				cards[4][drawnCard] = deckX;
				cards[5][drawnCard] = deckY;
			}
			// The drawn card's image is cached once, with its position, so it can keep being
			// painted after it leaves the deck. The cache is filled only while heldCardImage is
			// null.
			if (cacheDrawnCard && heldCardImage == null) {
				heldCardImage = createCardImage(drawnCard);
				heldCardX = deckX;
				heldCardY = deckY;
			}
			deckX += this.cardStep;
			deckRemaining--;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (showHeldImage != 0 && heldCardImage != null && (zoneCounts[1] > 0 || zoneCounts[4] > 0)) {
			graphics.drawImage(heldCardImage, heldCardX, deckY, 20);
		}
		if (deckRemaining > 0) {
			// Spreads the remaining backs over the deck span, never less than 2 px apart. For
			// example, a span of 30 with 10 cards gives a step of 3, and 40 cards give 2, so the
			// stack may run past deckRight and the loop cuts it off.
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
				if (cards[2][card] == 4) {
					// Every card except the last, when it has room, is clipped to its step plus
					// clipExtra, so only its visible strip is painted. The last card is drawn
					// whole.
					if (deckX + step <= deckRight && deckRemaining - 1 > 0) {
						graphics.setClip(deckX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					drawCardBack(graphics, 0, deckX, deckY);
					// Every deck card records the stack's end position, not its own x, so any card
					// leaving the deck starts its move from the top of the pile.
					cards[4][card] = deckEndX;
					cards[5][card] = deckY;
					deckX += step;
					deckRemaining--;
					if (deckX > deckRight || deckRemaining <= 0) {
						break;
					}
				}
			}
			// cards left over after the visible stack share its end position
			for (; card < cardCount; card++) {
				if (cards[2][card] == 4) {
					cards[4][card] = deckEndX;
					cards[5][card] = deckY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int deckLabelTop = deckY - 2 - Assets.font.getHeight();
		if (zoneCounts[4] > 0) {
			Assets.font.drawString(graphics, new StringBuffer().append("").append(zoneCounts[4]).toString(), deckX - step + this.cardStep, deckY - 2, 33);
		}
		int deckLabelLine = deckY - 2 - (Assets.font.getHeight() - Assets.font.lineSpacing);
		int sideY = topY;
		int leftStart = topY;
		int leftEnd = (3 * screenWidth >> 3) - cardWidth - 1;
		if (compactLayout) {
			leftEnd = leftStart + cardWidth + this.cardStep;
		}
		int leftSpan = leftEnd - leftStart;
		int leftRemaining = zoneCounts[leftZone];
		int leftX = leftStart;
		int highlightEnd = leftStart;
		if (leftRemaining > 0) {
			step = leftSpan / leftRemaining;
			if (step < 2) {
				step = 2;
			}
			// In the compact layout, the side stacks are always packed 2 px apart, whatever the
			// span.
			if (compactLayout && step > 2) {
				step = 2;
			}
			byte card;
			for (card = 0; card < cardCount; card++) {
				if (cards[2][card] == leftZone) {
					if (leftX + step <= leftEnd && leftRemaining - 1 > 0) {
						graphics.setClip(leftX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					// highlightEnd tracks the right edge of the last drawn card, so the focus
					// highlight covers exactly the drawn stack.
					highlightEnd = leftX + cardWidth;
					drawCardBack(graphics, 0, leftX, sideY);
					cards[4][card] = leftX;
					cards[5][card] = sideY;
					leftX += step;
					leftRemaining--;
					if (leftX > leftEnd || leftRemaining <= 0) {
						break;
					}
				}
			}
			for (; card < cardCount; card++) {
				if (cards[2][card] == leftZone) {
					// Left-side cards that did not fit are placed at the start of the row.
					cards[4][card] = leftStart;
					cards[5][card] = sideY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The highlight is drawn only on the frame where focus has just moved to this zone.
		if (previousFocusZone != focusZone && focusZone == leftZone && highlightEnd - leftStart > 0) {
			highlightArea(leftStart, sideY, highlightEnd - leftStart, cardHeight, 16777215, 60);
		}
		sideRowBottom = sideY + cardHeight;
		int hintBeside = 61;
		int arrowOffset = cardWidth >> 2;
		int bounce = -1;
		if (arrowBounce) {
			bounce = 1;
		}
		if (hintsEnabled && !hintsHidden && hintZone == leftZone && zoneCounts[leftZone] > 0) {
			// The hint arrow goes below the left stack unless there are three players and the
			// right stack or the deck still holds cards. In that case it goes beside the stack.
			if (zoneCounts[rightZone] <= 0 && zoneCounts[4] <= 0 || !threePlayers) {
				int hintBelow = 58;
				drawFrame(graphics, hintBelow, leftX + (cardWidth - imageSizes[2][hintBelow] >> 1), sideY + cardHeight + arrowOffset + bounce);
			} else {
				drawFrame(graphics, hintBeside, leftX + cardWidth + arrowOffset + bounce, sideY + (cardHeight - imageSizes[3][hintBeside] >> 1));
			}
		}
		int rightStart = (5 * screenWidth >> 3) + this.cardStep;
		int rightEnd = screenWidth - cardWidth - 1 - margin;
		if (compactLayout) {
			rightStart = rightEnd - cardWidth - this.cardStep;
		}
		int rightSpan = rightEnd - rightStart;
		int rightRemaining = zoneCounts[rightZone];
		int rightX = rightStart;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (rightRemaining > 0) {
			step = rightSpan / rightRemaining;
			if (step < 2) {
				step = 2;
			}
			if (compactLayout && step > 2) {
				step = 2;
			}
			// keep the stack aligned to the right edge
			if (rightStart < rightEnd - rightRemaining * step) {
				rightStart = rightEnd - rightRemaining * step;
			}
			rightX = rightStart;
			byte card;
			for (card = 0; card < cardCount; card++) {
				if (cards[2][card] == rightZone) {
					if (rightX + step <= rightEnd && rightRemaining - 1 > 0) {
						graphics.setClip(rightX, 0, step + clipExtra, screenHeight);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					highlightEnd = rightX + cardWidth;
					drawCardBack(graphics, 0, rightX, sideY);
					cards[4][card] = rightX;
					cards[5][card] = sideY;
					rightX += step;
					rightRemaining--;
					if (rightX > rightEnd || rightRemaining <= 0) {
						break;
					}
				}
			}
			for (; card < cardCount; card++) {
				if (cards[2][card] == rightZone) {
					cards[4][card] = rightStart;
					cards[5][card] = sideY;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (previousFocusZone != focusZone && focusZone == rightZone && highlightEnd - rightStart > 0) {
			highlightArea(rightStart, sideY, highlightEnd - rightStart, cardHeight, 16777215, 60);
		}
		drawOverlay(graphics);
		int hintSprite = 58;
		if (hintsEnabled && !hintsHidden && hintZone == rightZone && zoneCounts[rightZone] > 0) {
			drawFrame(graphics, hintSprite, rightX + (cardWidth - imageSizes[2][hintSprite] >> 1), sideY + cardHeight - (imageSizes[3][hintSprite] >> 1) + bounce);
		}
		int[] scoreSprites = {76, 77};
		String scoreText = new StringBuffer().append("").append(unsignedByte(scores[0])).append("/").append(unsignedByte(scores[1])).toString();
		int shift = 0;
		if (threePlayers) {
			scoreSprites = new int[]{76, 77, 78};
			scoreText = new StringBuffer().append(scoreText).append("/").append(unsignedByte(scores[2])).toString();
			// With three players, the score block moves down below the hint sprite's area. With
			// two, it moves down, and left by the same amount, only as far as needed to clear the
			// height of sprite 50.
			sideY += cardHeight - (imageSizes[3][hintSprite] >> 1) + 2 + imageSizes[3][hintSprite];
		} else {
			int overlap = imageSizes[3][50] - sideY;
			if (overlap > 0) {
				sideY += overlap;
				shift += overlap;
			}
		}
		int scoreBottom = sideY + 2 + 2;
		if (!touchMode) {
			int textWidth = Assets.font.stringWidth(scoreText);
			int iconsWidth = 0;
			for (int index = 0; index < scoreSprites.length; index++) {
				iconsWidth += imageSizes[2][scoreSprites[index]];
			}
			// Icons are spread to match the score text width, at least 1 px apart (2 in touch
			// mode). A wider group sets totalWidth. The divisor is at least 1, since there are 2
			// or 3 icons.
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
			// Scores are drawn only if icons and text fit above the deck label. Otherwise
			// scoreBottom keeps its default.
			if (sideY + imageSizes[3][scoreSprites[0]] + 2 + Assets.font.getHeight() + 2 < deckLabelTop) {
				for (int index = 0; index < scoreSprites.length; index++) {
					drawFrame(graphics, scoreSprites[index], iconX, sideY);
					iconX += imageSizes[2][scoreSprites[index]] + spacing;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (textWidth < totalWidth) {
					textX += totalWidth - textWidth >> 1;
				}
				int textY = sideY + (imageSizes[3][scoreSprites[0]] + 2);
				Assets.font.drawString(graphics, scoreText, textX, textY, 20);
				scoreBottom = textY + (Assets.font.getHeight() - Assets.font.lineSpacing);
			}
		} else {
			int iconCount = 2;
			if (threePlayers) {
				iconCount = 3;
			}
			int minSpacing = 2;
			int textWidth = Assets.font.stringWidth(scoreText);
			int iconsWidth = 0;
			for (int index = 0; index < iconCount; index++) {
				iconsWidth += iconSizes[2][0];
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
			int[] icons = this.scoreIcons;
			if (touchMode && !settings.defaultIcons) {
				icons = altScoreIcons;
			}
			if (0 + iconSizes[3][0] + 2 + Assets.font.getHeight() + 2 < deckLabelTop) {
				int iconX = screenWidth - totalWidth;
				if (touchMode) {
					iconX -= buttonImages[0].getWidth() + minSpacing;
				}
				int textX = iconX;
				int iconY = 0;
				for (int index = 0; index < iconCount; index++) {
					drawIcon(graphics, icons[index], iconX, iconY, 20);
					iconX += iconSizes[2][icons[index]] + spacing;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (textWidth < totalWidth) {
					textX += totalWidth - textWidth >> 1;
				}
				int textY = iconY + (iconSizes[3][icons[0]] + 2);
				Assets.font.drawString(graphics, scoreText, textX, textY, 20);
				scoreBottom = textY + (Assets.font.getHeight() - Assets.font.lineSpacing);
			}
		}
		// The message line is centred between the score block and the deck count.
		messageY = (deckLabelLine - scoreBottom >> 1) + scoreBottom;
		int handLeft = 2;
		int handRight = screenWidth - cardWidth - 2;
		int minStep = this.cardStep;
		if (wideMargins) {
			handLeft += cardWidth - 2;
			handRight -= cardWidth - 2;
			minStep = cardWidth;
		}
		int handSpan = handRight - handLeft;
		int handRemaining = zoneCounts[1];
		int cardY = screenHeight - cardHeight - 2 - topMargin + handOffsetY;
		handRowY = cardY;
		int firstX = handLeft;
		int rowY = cardY;
		int handIndex = 0;
		int halfWidth = screenWidth / 2;
		int hintX = handLeft;
		handY = cardY;
		hiddenLeft = false;
		hiddenRight = false;
		scrollLeft = false;
		scrollRight = false;
		if (handRemaining > 0 && customHandLayout) {
			drawHandExpanded(graphics);
		} else if (handRemaining > 0) {
			hiddenLeft = false;
			hiddenRight = false;
			scrollLeft = false;
			scrollRight = false;
			int edge = handLeft * 2 >> 2;
			step = (handSpan - 2) / handRemaining;
			int slots = handRemaining;
			if (step < minStep) {
				step = minStep;
				// When the minimum step makes the hand wider than the screen, an odd count is laid
				// out as one more slot. This shifts the centring by half a step.
				if (cardWidth + step * (slots - 1) > screenWidth - cardWidth - edge - edge && 2 * (slots >> 1) != slots) {
					slots++;
				}
			}
			// scrollPosition is fixed point with scrollShift fractional bits, scaled by step. For
			// example, position 3 with shift 1 and step 10 scrolls 15 px.
			int scroll = scrollPosition * step >> scrollShift;
			int cardX = (screenWidth - (cardWidth + step * (slots - 1)) >> 1) - scroll;
			int firstVisible = 1;
			int touched = 0;
			int firstShownX = -1;
			int lastShownX = -1;
			int firstDrawnX = -1;
			int lastDrawnX = -1;
			handStep = step;
			int resetLeft = 1;
			for (byte card = 0; card < cardCount; card++) {
				if (cards[2][card] == 1) {
					cardY = rowY;
					if (handIndex == handCursor) {
						selectedCardIndex = card;
						if (focusZone == 1) {
							if (cardRaised) {
								cardY -= 2;
							} else {
								cardY += 2;
							}
						}
					}
					// Only cards lying fully between the edges are drawn normally and can be
					// touched. Cards outside mark which side is hidden and, for the cursor card,
					// which way to scroll.
					if (cardX >= edge && cardX <= screenWidth - cardWidth - edge) {
						if (firstShownX < 0) {
							firstShownX = cardX;
						}
						lastShownX = cardX;
						if (cardX + step <= handRight && handRemaining - 1 > 0) {
							graphics.setClip(cardX, 0, step + clipExtra, screenHeight);
						} else {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							if (visibleRight < cardX + cardWidth) {
								visibleRight = cardX + cardWidth;
							}
						}
						if (resetLeft != 0 && visibleLeft > cardX) {
							visibleLeft = cardX;
						}
						resetLeft = 0;
						if (firstDrawnX < 0) {
							firstDrawnX = cardX;
						}
						lastDrawnX = cardX;
						drawCard(graphics, card, cardX, cardY);
						// Hovering over a card moves the cursor. Pressing also counts as a touch
						// and fires action 53 after the loop.
						if (pointerIn(cardX, cardY, cardWidth, cardHeight) && handIndex != handCursor) {
							handCursor = handIndex;
							selectionTime = System.currentTimeMillis();
							cardRaised = true;
							selectionChanged = true;
							onSelectionChanged();
							selectedCardIndex = card;
						}
						if (pointerPressedIn(cardX, cardY, cardWidth, cardHeight)) {
							touchHandled = true;
							if (handIndex != handCursor) {
								handCursor = handIndex;
								selectionTime = System.currentTimeMillis();
								cardRaised = true;
								selectionChanged = true;
								onSelectionChanged();
								selectedCardIndex = card;
							}
							touched = 1;
						}
						if (firstVisible != 0) {
							hintX = cardX;
						}
						firstVisible = 0;
					} else {
						if (cardX < halfWidth) {
							hiddenLeft = true;
						} else {
							hiddenRight = true;
						}
						if (handIndex == handCursor) {
							if (cardX < halfWidth) {
								scrollLeft = true;
							} else {
								scrollRight = true;
							}
						}
						// Cards sliding in during a scroll are drawn clipped to the visible hand
						// area (visibleLeft..visibleRight) so they do not spill over the margins.
						if ((scrollLeft || scrollRight || forceDrawOffscreen) && cardX + cardWidth >= edge && cardX <= screenWidth - edge) {
							graphics.setClip(visibleLeft, 0, visibleRight - visibleLeft, screenHeight);
							drawCard(graphics, card, cardX, cardY);
						}
					}
					cards[4][card] = cardX;
					cards[5][card] = cardY;
					cardX += step;
					handIndex++;
					if (--handRemaining <= 0) {
						break;
					}
				}
			}
			// Even when the cursor card is visible, scrolling is requested when there is a gap of
			// at least one step on one side while cards are hidden on the other.
			if (firstDrawnX >= 0 && lastDrawnX >= 0 && !scrollLeft && !scrollRight) {
				if (firstDrawnX >= edge + step && !hiddenLeft && hiddenRight) {
					scrollRight = true;
				}
				if (lastDrawnX <= screenWidth - cardWidth - edge - step && !hiddenRight && hiddenLeft) {
					scrollLeft = true;
				}
			}
			if (touched != 0) {
				triggerAction(53);
			}
			// taps beside the visible cards
			if (firstShownX >= 0 && lastShownX >= 0) {
				if (pointerPressedIn(0, cardY, firstShownX, cardHeight)) {
					touchHandled = true;
					triggerAction(52);
				}
				int afterLast = lastShownX + cardWidth;
				if (pointerPressedIn(afterLast, cardY, screenWidth - afterLast, cardHeight)) {
					touchHandled = true;
					triggerAction(54);
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int handHint = 60;
		if (hintsEnabled && !hintsHidden && hintZone == 1 && zoneCounts[1] > 0) {
			drawFrame(graphics, handHint, hintX + (cardWidth - imageSizes[2][handHint] >> 1), screenHeight - bottomMargin - imageSizes[3][handHint] - arrowOffset - bounce);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int tableRemaining = zoneCounts[tableZone];
		if (tableRemaining > 0) {
			if (step < this.cardStep) {
				int minimum = this.cardStep;
			}
			for (byte card = 0; card < cardCount; card++) {
				if (cards[2][card] == tableZone) {
					int x = cards[4][card];
					int y = cards[5][card];
					// A card whose cards[3] also equals tableZone is drawn face up and can be
					// tapped while the hand has focus. Otherwise frame 0 is drawn in its place.
					if (cards[3][card] == tableZone) {
						drawCard(graphics, card, x, y);
						// The tap queues action 50 or 56 and resets actionTime, so the action
						// starts from time 0.
						if (pointerPressedIn(x, y, cardWidth, cardHeight) && focusZone == 1) {
							touchHandled = true;
							if (alternateAction) {
								pendingAction = 50;
							} else {
								pendingAction = 56;
							}
							actionCompleted = false;
							actionRequested = true;
							actionTime = 0L;
							actionActive = true;
							actionPending = true;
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

	/**
	 * Draws sprite i of a table-described atlas: s[0]/s[1] are the source offset inside
	 * images[s[6][i]], s[2]/s[3] the frame size, s[4]/s[5] a draw offset. The frame is cut out by
	 * narrowing the clip, so the caller's clip is saved first and restored at the end, even when
	 * drawing throws.
	 */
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

			// Trims the frame to the caller's clip on every side. For example, a 20-wide frame at
			// x=-5 with clip x=0 becomes 15 wide at x=0.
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

			// The clip is only narrowed to the frame when some of it is left after intersecting
			// with the caller's clip. Otherwise nothing is drawn, because setting an empty or
			// negative clip would show the whole image.
			if (spriteW > 0 && spriteH > 0 && anchorX >= -spriteW) {
				graphics.setClip(npx, npy, spriteW, spriteH);
				// The image is shifted left and up by the frame's source offset so that only the
				// frame falls inside the clip just set.
				graphics.drawImage(images[(s[6][i])], anchorX     - (s[0][i]), anchorY    - (s[1][i]), Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception e) { }

		graphics.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);
	}

}
