import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: key handling, item and object cell tables, slot bookkeeping and drawing of object cells.
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;
	public static Thread gameThread;
	public static int runState = 0;
	public static int currentSlot;
	public static int mode;
	public static Sprite[] actorSlots = new Sprite[1];
	public static int selection;
	public static int cursor;
	public static int offset;
	public static boolean needsRedraw2;
	public static byte gameState;
	public static int timer;
	public static int tick = 0;
	public static Image offscreenImage = null;
	public static int originX;
	public static int originY;
	public static short[][][] levelTables;
	public static Sprite[] sprites;
	public static int[] counters;
	public static int[][] grid;
	public static int[] values;
	public static int[] colors;
	public static short[][][][] layouts;
	public static int targetX;
	public static int targetY;
	public static int targetZ;
	public static Graphics overlayGraphics;
	public static byte[] decodeBuffer;
	public static int gridOffsetX;
	public static Sprite currentGroup;
	public static short pendingAction2 = -1; // id returned by addSprite for type 28 cells (-1 = none)
	public static Sprite[] layers;
	public static int[] loadedIds;
	public static byte animPhase2;
	public static int bossHealth;
	public static int listIndex;
	public static int dialogIndex2;
	public static int[] clipRect;
	public static boolean[] enabledFlags;
	public static Sprite[] actors;
	public static Sprite[] activeActors;
	public static short bounceX;
	public static short bounceY;
	public static short altX;
	public static short altY;
	public static short flashX;
	public static short flashY;
	public static short[][] itemData;
	public static short[][] itemTable;
	public static int[] levelLimits;
	public static short lockTimer;
	public static int menuCursor;
	public static int lastHealth;
	public static int[] dirtyFlags2;
	public static int[] changedMask;
	public static int activeSlot;
	public static int[] animA;
	public static int[] animE;
	public static int[] animB;
	public static int[] animD;
	public static byte activeRow;
	public static byte lastOption;
	public static byte lastDelta;
	public static long[][] frameTimes;
	public static int[][] frameIndices;
	public static int[] columnPositions;
	public static int animationStepA;
	public static int animationStepB;
	public static short[][] indexTable;
	public static byte[] bytesI;
	public static byte commandCount;
	public static byte commandPos;
	public static short activeSound; // id returned by addSprite for type 29 cells (-1 = none)
	public static boolean highContrast;
	public static boolean busy;
	public static int[] pathBuffer;
	public static int pressedKey = -1;
	public static boolean bufferedDraw = false;
	public static boolean pendingFlush = false;

	public static void handleKeyPress(int key) {
		if (key != -1) {
			// When pages are active, the first key for an inactive page is only remembered. A
			// second press of the same page finishes it and clears the pending key. Any other key
			// finishes its own page and leaves the pending key as it is.
			if (hasActivePages() && pressedKey == -1) {
				if (!isPageActive(indexOfPage(key))) {
					pressedKey=indexOfPage(key);
					return;
				}
			} else {
				if(pressedKey!=-1 && pressedKey == indexOfPage(key)) {
					finishSequence(pressedKey);
					pressedKey =-1;
					return;
				}
				finishSequence(indexOfPage(key));
			}
		}
	}

	private static void selectItem(int itemIndex) {
		if (itemData == null || itemIndex == -1) {
			return;
		} else {
			levelLimits[currentSlot] = itemIndex;
			activateSlot(currentSlot);
			clearSlotTables();
		}
	}

	private static void activateSlot(int index) {
		if(levelLimits[index] == -1) {
			return;
		} else {
			// Dirty bit 1 makes the next beginObjectDraw redraw the whole table.
			dirtyFlags2[levelLimits[index]] |= 1;
			if (lockTimer == 0) {
				setSelection(itemData[levelLimits[index]][0], itemData[levelLimits[index]][1]);
			}
			if (activeSlot > -1 || animationStepA != 0 || animationStepB != 0) {
				setScrollIndex(0, itemData[levelLimits[index]][2]);
			}
		}
	}

	private static void markMatchingObject(int idx1, int value) {
		int data1Len = itemTable[idx1].length;
		int flag = 0;
		// Only the first cell whose type equals value is marked.
		for (int k = 0; k < data1Len; k += 8) {
			if (itemTable[idx1][k + 0] == value) {
				changedMask[idx1] |= (1 << flag);
				return;
			}
			flag++;
		}
	}

	private static void setObjectValue(int idx1, int slot, int value) {
		int index = slot * 8 + 1;
		if (itemTable[idx1][index] != value) {
			itemTable[idx1][index] = (short) value;
			updateObjectFlags(idx1, slot, 8192, 0);
		}
	}

	private static void updateObjectFlags(int idx1, int slot, int flagToSet, int flagToClear) {
		int index = slot * 8 + 2;
		changedMask[idx1] |= (1 << slot);
		// The clear runs before the set, so a bit given in both ends up set.
		itemTable[idx1][index] &= (short) (~flagToClear);
		itemTable[idx1][index] |= (short) flagToSet;
	}

	private static int getObjectFlags(int idx1, int slot) {
		int index = slot * 8 + 2;
		return (int) itemTable[idx1][index];
	}

	private static boolean hasObjectFlag(int idx1, int slot, int flag) {
		int index = slot * 8 + 2;
		if((itemTable[idx1][index] & flag) != 0) {
			return true;
		}
		return false;
	}

	private static void setObjectRect(int idx1, int slot, int x, int y, int width, int height) {
		int index = slot * 8;
		changedMask[idx1] |= (1 << slot);
		itemTable[idx1][index + 3] = (short) x;
		itemTable[idx1][index + 4] = (short) y;
		itemTable[idx1][index + 5] = (short) width;
		itemTable[idx1][index + 6] = (short) height;
	}

	private static void loadClipRect(int idx1, int slot) {
		int index = slot * 8;
		clipRect[0] = itemTable[idx1][index + 3];
		clipRect[1] = itemTable[idx1][index + 4];
		clipRect[2] = itemTable[idx1][index + 5];
		clipRect[3] = itemTable[idx1][index + 6];
	}

	/**
	 * Unlike the other setters, this does not mark the slot as changed.
	 */
	private static void clearObjectFlag(int idx1, int slot, int flag) {
		int index = slot * 8 + 2;
		itemTable[idx1][index] &= ~((short) flag);
	}

	private static void clearHiddenFlag(int idx1, int slot) {
		int index = slot * 8 + 2;
		if ((itemTable[idx1][index] & 0x1000) == 0x1000) {
			changedMask[idx1] |= (1 << slot);
			itemTable[idx1][index] &= ~0x1000;
		}
	}

	private static void setHiddenFlag(int idx1, int slot) {
		int index = slot * 8 + 2;
		if ((itemTable[idx1][index] & 0x1000) != 0x1000) {
			changedMask[idx1] |= (1 << slot);
			itemTable[idx1][index] |= 0x1000;
		}
	}

	private static void beginObjectDraw(int idx1, int x, int y) {
		boolean hasClip = false;
		// menuCursor and lastHealth act as the origin added to every cell position in
		// drawObjectAt.
		menuCursor = x;
		lastHealth = y;
		boolean buffered = bufferedDraw;
		// Dirty bit 1 or buffered drawing redraws every cell on the full 128x160 area. Bit 4
		// redraws every cell inside clipRect. Otherwise only changed cells are drawn, with no clip
		// set here. Dirty flags are then reset.
		if (!buffered && (dirtyFlags2[idx1] & 1) != 1) {
			if ((dirtyFlags2[idx1] & 4) == 4) {
				overlayGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				hasClip = true;
				changedMask[idx1] |= 0xffffffff;
			}
		} else {
			overlayGraphics.setClip(0, 0, 128, 160);
			changedMask[idx1] |= 0xffffffff;
			needsRedraw2 = true;
		}
		drawAllObjects(idx1, hasClip);
		dirtyFlags2[idx1] = 0;
	}

	private static Sprite resolveSprite(int type, int arg) {
		if (type == 16) {
			return actors[5];
		}
		if (type == 17) {
			return activeActors[1];
		}
		if (type == 31) {
			// Only the low 7 bits index actors, so arg can select entries 0..127.
			return actors[arg & 0x7F];
		}
		if (type == 32) {
			return actors[arg & 0x7F];
		}
		if (type == 33) {
			return actors[arg & 0x7F];
		}
		if (type == 20) {
			return actors[3];
		}
		if (type == 21) {
			return null;
		}
		if (type == 22) {
			return actors[5];
		}
		if (type == 23) {
			return activeActors[4];
		}
		if (type == 28) {
			if (arg != -1) {
				if (!containsId(indexTable[arg][2])) {
					int id = indexTable[arg][2];
					// free the oldest of the three cached layers before loading a new one
					loadedIds[animPhase2] = -235;
					// The old layer is released and collected before the new one is created. The
					// memory is then reclaimed before the next allocation.
					if (layers[animPhase2] != null) {
						layers[animPhase2].release();
					}
					layers[animPhase2] = null;
					System.gc();
					loadedIds[animPhase2] = id;
					layers[animPhase2] = createActor(loadedIds[animPhase2], -1, true, false);
					currentGroup = layers[animPhase2];
					// Same as (animPhase2+1)%3, so the three layer entries are reused in turn: 0,
					// 1, 2, 0.
					animPhase2 = (byte) ((animPhase2 + 4) % 3);
				} else {
					currentGroup = findEntry(indexTable[arg][2]);
				}
			}
			// With arg -1 the last resolved group is returned unchanged.
			return currentGroup;
		}
		if (type == 29) {
			return actors[2];
		}
		if (type == 24) {
			return activeActors[5];
		}
		if (type == 25) {
			return activeActors[6];
		}
		if (type == 19) {
			return actors[0];
		}
		if (type == 18) {
			return actors[1];
		}
		if (type == 26) {
			return activeActors[7];
		}
		return null;
	}

	private static int indexOfSlot(int item) {
		if (columnPositions == null) {
			return -1;
		}
		for (int i = 0; i < columnPositions.length; i++) {
			if (columnPositions[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops all frame progress, so every type 32 cell restarts its animation from frame 0.
	 */
	private static void clearSlotTables() {
		columnPositions = null;
		frameIndices = (int[][]) null;
		frameTimes = (long[][]) null;
	}

	/**
	 * Grows the three parallel tables by one row. The row holds one frame index and one timestamp
	 * per animation of actors[item & 0x7F], which must be non-null.
	 */
	private static int addSlot(int item) {
		if (columnPositions != null) {
			int[] tempPos = new int[columnPositions.length + 1];
			int[][] tempIdx = new int[columnPositions.length + 1][];
			long[][] tempTimes = new long[columnPositions.length + 1][];
			for (int i = 0; i < columnPositions.length; i++) {
				tempPos[i] = columnPositions[i];
				tempIdx[i] = frameIndices[i];
				tempTimes[i] = frameTimes[i];
			}
			tempPos[tempPos.length - 1] = item;
			Sprite tempSp = resolveSprite(32, item);
			int numPages = tempSp.getAnimationCount();
			tempIdx[tempIdx.length - 1] = new int[numPages];
			tempTimes[tempTimes.length - 1] = new long[numPages];
			columnPositions = tempPos;
			frameIndices = tempIdx;
			frameTimes = tempTimes;
			return tempPos.length;
		} else {
			columnPositions = new int[1];
			columnPositions[0] = item;
			frameIndices = new int[1][];
			frameTimes = new long[1][];
			Sprite sp = resolveSprite(32, item);
			int numPages = sp.getAnimationCount();
			frameIndices[0] = new int[numPages];
			frameTimes[0] = new long[numPages];
			return 0;
		}
	}

	/**
	 * Each cell is 8 shorts: type, argument, flags, x, y, width, height, linked slot (-1 for
	 * none). Since changedMask holds one bit per slot, a table holds at most 32 cells.
	 */
	private static void drawObjectAt(int idx1, int slot, boolean hasClip) {
		int index = slot * 8;
		short objType	= itemTable[idx1][index + 0];
		short arg1		= itemTable[idx1][index + 1];
		short dispX		= itemTable[idx1][index + 3];
		short dispY		= itemTable[idx1][index + 4];
		short dispW		= itemTable[idx1][index + 5];
		short dispH		= itemTable[idx1][index + 6];
		short flags		= itemTable[idx1][index + 2];
		short changes	= itemTable[idx1][index + 7];

		dispX += menuCursor;
		dispY += lastHealth;

		// Cells flagged 0x2000 (value just changed), 0x4000 or 0x8000 ignore the incoming clip and
		// use their own rectangle. The others get their rectangle plus a 2-pixel margin, cut to
		// the clip: a cell at x=10, width 20, inside clip 0..128 gets clip x 8..32.
		if (hasClip && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
			int cx = overlayGraphics.getClipX();
			int cy = overlayGraphics.getClipY();
			int cw = overlayGraphics.getClipWidth();
			int ch = overlayGraphics.getClipHeight();
			int drawClipX = clamp(dispX - 2, cx, cx + cw);
			int drawClipY = clamp(dispY - 2, cy, cy + ch);
			int drawClipW = clamp(dispX + dispW + 2, cx, cx + cw) - drawClipX;
			int drawClipH = clamp(dispY + dispH + 2, cy, cy + ch) - drawClipY;
			if (drawClipW > 0 && drawClipH > 0) {
				overlayGraphics.setClip(drawClipX, drawClipY, drawClipW, drawClipH);
			} else {
				// Nothing of the cell falls inside the clip, so the cell is not drawn and its
				// changed bit stays set until a later pass.
				return;
			}
		} else {
			overlayGraphics.setClip(dispX, dispY, dispW, dispH);
		}

		if (processFlags(idx1, slot, changes, flags)) {
			return;
		}

		switch (objType) {
		case 0:
			drawSpriteById(arg1, dispX, dispY, dispW, dispH, flags);
			break;
		case 1:
			if (arg1 >= 0) {
				if (drawSpriteWithBuffer(getBlock(arg1), dispX, dispY, dispW, dispH, flags, 0)) {
					// Only the local copy of the flags changes, so the effect is limited to
					// keeping this cell's changed bit set at the end of this call.
					flags |= 0x8000;
				} else {
					flags &= ~0x8000;
				}
			}
			break;
		case 2:
			formatNumber(arg1, decodeBuffer, 2, '\0');
			drawAnimated(decodeBuffer, dispX, dispY, dispW, dispH, flags, 0);
			break;
		case 3:
			formatNumber(arg1, decodeBuffer, 1, ' ');
			drawAnimated(decodeBuffer, dispX, dispY, dispW, dispH, flags, 0);
			break;
		case 4:
			drawItemRow(dispX, dispY, dispW, dispH, flags);
			break;
		case 5:
			drawPanelWithColors(dispX, dispY, dispW, dispH, -1, -1, 255, false, true, -16777216, -2236963);
			break;
		case 6:
			drawOptionPair(dispX, dispY, dispH,
				(!(animB[activeRow] == 0 && animD[activeRow] + 1 == animA[activeRow]) && animE[activeRow]> 0),
				(!(animB[activeRow] == 0 && animD[activeRow] + 1 == animA[activeRow]) && animD[activeRow] + 1 < animA[activeRow]),
				bounceX, bounceY);
			break;
		case 7:
			if (!busy && dialogIndex2 < 0) {
				boolean canScrollLeft	= true;
				boolean canScrollRight	= true;
				if (animA[activeRow] == 1) {
					canScrollLeft		= false;
					canScrollRight		= false;
				}
				if (gridOffsetX == 3 || highContrast) {
					if (animA[activeRow] < 3) {
						// Height shrinks by 16 pixels for each row below the minimum of 3 (4 in
						// the other layout). With 2 rows and minimum 3, the height is dispH-16.
						drawOptionPair(dispX, dispY, dispH - (3 - animA[activeRow])*16, canScrollLeft, canScrollRight, flashX, flashY);
					} else {
						drawOptionPair(dispX, dispY, dispH, canScrollLeft, canScrollRight, flashX, flashY);
					}
				} else {
					if (animA[activeRow] < 4) {
						drawOptionPair(dispX, dispY, dispH - (4 - animA[activeRow])*16, canScrollLeft, canScrollRight, flashX, flashY);
					} else {
						drawOptionPair(dispX, dispY, dispH, canScrollLeft, canScrollRight, flashX, flashY);
					}
				}
			}
			break;
		case 8:
			if (arg1 != -1) {
				byte[] mirror = getBlock(arg1);
				// Leaves an 11-pixel column at the right for the scroll arrows. lastDelta keeps
				// the number of rows not shown.
				byte rowCount = (byte)actorSlots[flags & 0x0003].countLines(mirror, dispW-11);
				byte lastValue = (byte)drawAnimated(mirror, dispX, dispY + 4, dispW - 11, dispH, flags, lastOption);
				lastDelta = (byte)(rowCount - lastValue);
				boolean up   = (lastOption > 0);
				boolean down = (lastOption + lastValue < rowCount);
				drawOptionPair(dispX + dispW - 11, dispY + 4, dispH, up, down, altX, altY);
			}
			break;
		case 9:
			drawFramed(dispX, dispY, dispW, dispH, arg1, flags);
			break;
		case 10:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, false, false);
			break;
		case 11:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, true, false);
			break;
		case 12:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, false, true);
			break;
		case 13:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, true, true);
			break;
		case 23:
			// Type 23 also sets pendingFlush and is then drawn like the other aligned sprite
			// types.
			pendingFlush = true;
			// fall through
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 26:
			drawSpriteAligned(resolveSprite(objType, -1), arg1, dispX, dispY, dispW, dispH, flags);
			break;
		case 27:
			overlayGraphics.setClip(20, 294, 201, 15);
			overlayGraphics.setColor(expandColor(0xF72));
			// commandCount must be greater than 1. With commandPos 3 of 7 the bar is 100 of 200
			// pixels. The bar uses fixed screen coordinates, not the cell's position.
			overlayGraphics.fillRect(20, 294, 200 * commandPos / (commandCount - 1), 14);
			overlayGraphics.setColor(0xFFFFFF);
			overlayGraphics.drawRect(20, 294, 200, 14);
			break;
		case 28: {
			Sprite sprite = resolveSprite(objType, arg1);
			// The sprite is added only once. pendingAction2 holds its id until something resets it
			// to -1. The area ends at the cell's x and y and uses the size last loaded into
			// clipRect.
			if (sprite != null && pendingAction2 == -1) {
				int animId = (bossHealth <= -1) ? 0 : bossHealth;
				project(sprite, animId, 0);
				int clipX = dispX - clipRect[2];
				int clipY = dispY - clipRect[3];
				int clipW = clipRect[2];
				int clipH = clipRect[3];
				overlayGraphics.setClip(clipX, clipY, clipW, clipH);
				pendingAction2 = addSprite(sprite, 0, clipX, clipY, animId, 0, 2, false, false, -1, -1, 0, 0);
			}
			break;
		}
		case 29: {
			// The flags value serves as both the ignored argument and the animation id.
			Sprite sprite = resolveSprite(objType, flags);
			if (sprite != null && activeSound == -1) {
				project(sprite, flags, 0);
				overlayGraphics.setClip(dispX, dispY, clipRect[2], clipRect[3]);
				activeSound = addSprite(sprite, 0, dispX, dispY, flags, 0, 2, false, false, -1, -1, 0, 0);
			}
			break;
		}
		case 30:
			drawItemColumn(dispX, dispY, dispW, dispH, flags);
			break;
		case 31: {
			Sprite sprite = resolveSprite(objType, arg1);
			if (sprite != null) {
				drawSpriteAligned(sprite, flags, dispX, dispY, dispW, dispH, 0);
			}
			break;
		}
		case 32: {
			Sprite sprite = resolveSprite(objType, arg1);
			if (indexOfSlot(arg1) < 0) {
				addSlot(arg1);
			}
			int lowByte = (flags & 0x00FF);
			int highByte = (flags & 0xFF00) >> 8;
			int graphX = 0;
			// A high byte of 0 draws nothing. 1 always draws frame 0 because graphX stays 0.
			if (sprite != null && highByte != 0) {
				if (highByte == 1) {
					overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				} else if (highByte == 3) { // looping animation
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getFrameCount(lowByte);
					// Frame delays are in 80 ms units: a delay of 2 holds a frame for 160 ms.
					int msPerFrame = 80 * sprite.getFrameDelay(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
						frameTimes[indexOfSlot(arg1)][lowByte] = now;
					}
					graphX = frameIndices[indexOfSlot(arg1)][lowByte];
				} else if (highByte == 2) { // forward then backward
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getFrameCount(lowByte);
					int msPerFrame = 80 * sprite.getFrameDelay(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames * 2 ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
						frameTimes[indexOfSlot(arg1)][lowByte] = now;
					}
					if (frameIndices[indexOfSlot(arg1)][lowByte] >= totalFrames) {
						graphX = totalFrames - (frameIndices[indexOfSlot(arg1)][lowByte] - totalFrames) - 1;
					} else {
						graphX = frameIndices[indexOfSlot(arg1)][lowByte];
					}
				} else if (highByte == 4) { // play once, then switch the cell's mode off
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getFrameCount(lowByte);
					int msPerFrame = 80 * sprite.getFrameDelay(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						// On the last frame the high byte goes from 4 to 1, so later passes show
						// frame 0 still. The timestamp is not refreshed here.
						if (frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames) {
							updateObjectFlags(idx1, slot, 256, 65280);
							frameIndices[indexOfSlot(arg1)][lowByte] = 0;
						} else {
							frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
							frameTimes[indexOfSlot(arg1)][lowByte] = now;
						}
					}
					graphX = frameIndices[indexOfSlot(arg1)][lowByte];
				}
				project(sprite, lowByte, graphX);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.drawFrame(overlayGraphics, lowByte, graphX, dispX, dispY, 0, 0, 0);
			}
			break;
		}
		case 33: {
			if (pathBuffer == null) {
				break;
			}
			Sprite sprite = resolveSprite(objType, arg1);
			if (sprite == null) {
				break;
			}
			// While the current command byte, or the previous one after the first, is 40, only
			// frame 0 of the first animation is drawn.
			if ((commandPos > 0 && bytesI[commandPos - 1] == 40) || (commandPos == 0 && bytesI[commandPos] == 40)) {
				project(sprite, pathBuffer[0], 0);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.drawFrame(overlayGraphics, pathBuffer[0], 0, dispX, dispY, 0, 0, 0);
				break;
			}
			int total = 0;
			for (int i = 0; i < pathBuffer.length; i++) {
				total += sprite.getFrameCount(pathBuffer[i]);
			}
			// show the animations in sequence, spread over the command progress
			int prevFull = 0;
			for (int i = 0; i < pathBuffer.length; i++) {
				int fullLength = sprite.getFrameCount(pathBuffer[i]);
				// Worked example with animations of 4 and 6 frames (total 10), commandCount 5 and
				// commandPos 2: graphY is 6. The first animation shows its last frame, 3. The
				// second shows frame 6-4=2. The loop stops at the first animation not yet reached.
				int graphY = (((commandPos + 1) * total) / commandCount);
				if (graphY < prevFull) {
					break;
				}
				prevFull += fullLength;
				if (i > 0) {
					for (int j = 1; j <= i; j++) {
						graphY -= sprite.getFrameCount(pathBuffer[j - 1]);
					}
				}
				int minus = graphY >= fullLength ? fullLength - 1 : graphY;
				project(sprite, pathBuffer[i], minus);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.drawFrame(overlayGraphics, pathBuffer[i], minus, dispX, dispY, 0, 0, 0);
			}
			break;
		}
		default:
			break;
		}

		// Clears the changed bit and the 0x2000 flag, but 0x4000 or 0x8000 keep the bit set, so
		// those cells are redrawn on every pass.
		changedMask[idx1] &= ~(1 << slot);
		clearObjectFlag(idx1, slot, 8192);
		if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
			changedMask[idx1] |= (1 << slot);
		}
	}

	private static void drawAllObjects(int idx1, boolean hasClip) {
		int data1Len = itemTable[idx1].length;
		int cx = 0, cy = 0, cw = 0, ch = 0;
		if (hasClip) {
			cx = overlayGraphics.getClipX();
			cy = overlayGraphics.getClipY();
			cw = overlayGraphics.getClipWidth();
			ch = overlayGraphics.getClipHeight();
		}
		int flag = 0;
		// A cell is redrawn when its own bit in changedMask is set or when the slot named in its
		// word 7 has its bit set. Bits are cleared as cells are drawn, so a link only takes effect
		// to a slot later in the table or to one that kept its bit.
		for (int k = 0; k < data1Len; k += 8) {
			if ((changedMask[idx1] & (1 << flag)) == (1 << flag) ||
			    (itemTable[idx1][k + 7] != -1 && ((changedMask[idx1] &
				  (1 << itemTable[idx1][k + 7])) == (1 << itemTable[idx1][k + 7])))) {
				if (hasClip) {
					overlayGraphics.setClip(cx, cy, cw, ch);
				}
				drawObjectAt(idx1, flag, hasClip);
			}
			flag++;
		}
	}
}
