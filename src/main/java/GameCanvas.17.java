import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics screenGraphics;
	public static boolean paused = false;
	public static int frameCounter = 0;
	public static long clockMillis = 0L;
	public static int currentSlot;
	public static int stateFlags[];
	public static int dataOffsets[];
	public static int stateIndex;
	public static byte dataBuffer[];
	public static int dataPos;
	public static byte[][][] resourceCache;
	public static byte[][][] groupResources;
	public static byte blockIds[];
	public static Sprite[] actorSlots = new Sprite[1];
	public static int viewLeft;
	public static int viewTop;
	public static int entryCount;
	public static byte activeLayer;
	public static byte actionFlag;
	public static int levelNumber;
	public static int sceneNumber;
	public static boolean optionEnabled;
	public static byte[] optionValues = new byte[7];
	public static Image backgroundImage = null;
	public static Graphics backBuffer2 = null;
	public static Image backImage = null;
	public static Graphics backBuffer3 = null;
	public static Graphics offscreenGraphics;
	public static int scrollX;
	public static int scrollY;
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static int tickCount;
	public static int cursorX;
	public static int cursorY;
	public static Graphics activeGraphics;
	public static byte[] tileData;
	public static boolean hasSelection;
	public static boolean menuVisible;
	public static boolean menuActive;
	public static boolean dirty;
	public static int counterY;
	public static byte animPhase;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int lastKey;
	public static byte[] mapData;
	public static int menuState;
	public static int menuCount;
	public static short[] aiTargets;
	public static short[] aiStates;
	public static int cameraX;
	public static int cameraY;
	public static int anchorX;
	public static int anchorY;
	public static int clipWidth;
	public static int bottomMargin;
	public static int eventCode;
	public static int eventParam;
	public static int eventTimer;
	public static int resumeSlot;
	public static int resumeAction;
	public static boolean saveOnExit;
	public static int[] clipRect;
	public static int[][] spriteBounds;
	public static short[] frameTable;
	public static int slotTarget;
	public static int slotCurrent;
	public static int selectedItem;
	public static short activeSpell;
	public static boolean[] itemFlags;
	public static Sprite[] actors;
	public static short[] spriteIds;
	public static short[][] matrix;
	public static boolean leftEnabled;
	public static boolean rightEnabled;
	public static short focusA;
	public static short focusB;
	public static short secondMarkerA;
	public static short secondMarkerB;
	public static short thirdMarkerA;
	public static short thirdMarkerB;
	public static short firstMarkerA;
	public static short firstMarkerB;
	public static int[] levelLimits;
	public static int layerCount;
	public static int[] dirtyFlags2;
	public static int menuCursor;
	public static int menuTop;
	public static int pendingAction;
	public static byte activeRow;
	public static int dragStartX;
	public static int dragStartY;
	public static int dragEndX;
	public static int dragEndY;
	public static int touchTime;
	public static int touchCount;
	public static int tapX;
	public static int tapY;
	public static int[] inventory;
	public static int columnCount;
	public static int actionSlot;
	public static int hintTimer;
	public static int hintIndex;
	public static int hintX;
	public static int hintY;
	public static int fadeLevel;
	public static int fadeStep;
	public static int activeSlot;
	public static int idleKind;
	public static int waitKind;
	public static int savedKind;
	public static int pointerX;
	public static int pointerY;
	public static int inputState;
	public static short[] menuIndexes;
	public static boolean slotScrolling;
	public static short[][] costTable;
	public static short[] itemRecords;
	public static Sequence[][] actionTable;
	public static Sequence[] buttons;
	public static byte activePage = 0;
	public static int phase;
	public static boolean gameStarted;
	public static boolean startSoundPending;
	public static short[] templateRow;
	public static short[] rowData;
	public static int rowIndex;
	public static short[][] menuItemStates;
	public static boolean inputLocked = false;
	public static boolean blinkOn = true;
	public static int blinkElapsed = 0;
	public static int pendingSlot = -1;
	public static boolean scrollUpHeld = false;
	public static boolean scrollDownHeld = false;
	public static int scrollOffset = 0;
	public static boolean titleDrawn = false;
	public static boolean mapDrawn = false;
	public static int nextScreen;

	// Sums the entry counts stored at the head of the six resource files and sizes the cache.
	private static void allocResourceCache() {
		resourceCache = (byte[][][]) null;
		int total = 0;
		try {
			// The cache is sized from the sum of all six counts; if any file fails, the loop stops
			// and the size is the sum read before the failure.
			for (int i = 0; i < 6; i++) {
				DataInputStream stream = openResource(0 + i);
				total += stream.readInt();
				stream.close();
			}
		} catch (Exception ex) {
		}
		resourceCache = new byte[total][][];
	}

	/**
	 * A non-negative entry is used as an absolute cache index, not an offset from the group's
	 * first block. A negative entry loads every resource of the group, starting at the first index
	 * whose block id equals the group. With no match, that start is blockIds.length.
	 */
	private static void loadGroup(int group, int entry) {
		beginGroupLoad(group);
		int first;
		for (first = 0; first < blockIds.length && blockIds[first] != group; first++) {
		}
		if (entry >= 0) {
			loadResource(entry);
		} else {
			for (int i = 0; i < groupResources[group].length; i++) {
				loadResource(first + i);
			}
		}
		endGroupLoad(group);
	}

	// Entry lengths are one byte, or 255 followed by an unsigned short.
	private static byte[][] loadResource(int index) {
		int streamIndex = index;
		if (resourceCache[index] == null) {
			try {
				DataInputStream stream = openDataStream(streamIndex);
				byte[][] entries = new byte[stream.readUnsignedByte()][];
				for (int i = 0; i < entries.length; i++) {
					int length = stream.readUnsignedByte();
					if (length == 255) {
						length = stream.readUnsignedShort();
					}
					entries[i] = new byte[length];
					stream.readFully(entries[i]);
				}
				resourceCache[index] = entries;
				stream.close();
			} catch (Exception ex) {
			}
		}
		return resourceCache[index];
	}

	// Records are six shorts long; bit 0 of the first one marks an owned item.
	private static void collectInventory() {
		scrollOffset = 0;
		columnCount = 0;
		// The inventory stores record offsets, not item numbers: the third record gives 12. A
		// trailing partial record is ignored by the division.
		for (int i = 0; i < itemRecords.length / 6; i++) {
			int record = i * 6;
			if ((itemRecords[record + 0] & 1) == 1) {
				inventory[columnCount] = record;
				columnCount++;
			}
		}
	}

	private static void drawSlotBar(int count, int first, boolean full) {
		if (columnCount <= 0) {
			return;
		}
		int posX = 17;
		// Slots are 19 pixels apart and the last 3-pixel gap is dropped, so five slots clear a
		// 92-pixel strip. The clip is then reset to the full 128x160 screen.
		screenGraphics.setClip(17, 131, 19 * count - 3, 13);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(17, 131, 19 * count - 3, 13);
		screenGraphics.setClip(0, 0, 128, 160);
		// Arrows appear only when scrolling is possible. A pressed arrow draws one pixel inward
		// for this frame only, because the held flags are cleared right after.
		if (scrollOffset > 0) {
			actors[5].draw(screenGraphics, 24, 12 + (scrollUpHeld ? 1 : 0), 134, 0, 0, 0);
		}
		if (scrollOffset < columnCount - 5) {
			actors[5].draw(screenGraphics, 25, 110 - (scrollDownHeld ? 1 : 0), 134, 0, 0, 0);
		}
		scrollUpHeld = false;
		scrollDownHeld = false;
		final boolean scrolling = slotCurrent != slotTarget && slotScrolling;
		// While sliding, one extra slot is drawn, starting one before the target unless the
		// current slot is the one after it.
		if (scrolling) {
			count++;
			if (slotCurrent != wrap(slotTarget + 1, 0, columnCount - 1)) {
				first = wrap(slotTarget - 1, 0, columnCount - 1);
			}
		}
		final int hovered = pickSlotAt(pointerX - cameraX + (clipWidth >> 1) + anchorX,
				pointerY - cameraY + (bottomMargin >> 1) + anchorY);
		for (int i = 0; i < count; i++) {
			final int slot = wrap(first + i, 0, columnCount - 1);
			final int record = inventory[slot];
			final short kind = itemRecords[record + 4];
			actors[3].frame = (hovered == slot) ? 2 : 0;
			// The selected item and flagged items are left out, but posX still advances, so their
			// place stays empty.
			if (slot != selectedItem && !itemFlags[record / 6]) {
				actors[3].draw(screenGraphics, kind, posX + 8, 137, 0, 0, 0);
			}
			posX += 19;
		}
	}

	private static void setupMenuLayout() {
		setObjectValue(14, 8, 0);
		setObjectValue(14, 10, 0);
		for (int i = 0x7; i <= 10; i++) {
			clearHiddenFlag(14, i);
		}
	}

	/**
	 * Checks flags 11 down to 6 and returns the highest set one minus 7. Flag 11 gives 4 and flag
	 * 6 gives -1; with none set the result is 0, the same as for flag 7.
	 */
	private static int findFreeSlot() {
		int savedSlots = 11;
		while (savedSlots > 0x5) {
			if (isFlagSet(0, savedSlots)) {
				return savedSlots - 0x6 - 1;
			}
			savedSlots--;
		}
		return 0;
	}

	private static boolean isFlagSet(int slotIndex, int flagIndex) {
		// Each costTable row holds triples; a flag counts as set when the low byte of the triple's
		// first value is 1.
		return (costTable[slotIndex][flagIndex * 3 + 0] & 0xff) == 0x1;
	}

	private static void handleSelect() {
		// 4 * 1024 equals 0x1000, so any input state with bit 12 set is ignored.
		if (!hasSelection || (inputState & 0x1000) == 4 * 1024) {
			return;
		}
		if (actionSlot != -1) {
			final int buttonIndex = actionSlot;
			// Field 6 of the action sequence is -1 when the hotspot takes no item. Otherwise a
			// held item is matched against three icons, which pick field 8, 12 or 15 to run.
			final short selectedAction = actionTable[activePage][buttonIndex].get(6);
			if (selectedAction != -1) {
				if (selectedItem != -1) {
					final short savedItemIndex = itemRecords[inventory[selectedItem] + 0x4];
					// Kinds 5, 8 and 9 are used without the acceptance sound.
					final boolean isSpecialItem = (savedItemIndex == 0x5 || savedItemIndex == 8 || savedItemIndex == 0x9);
					if (getSelectedSlotIcon() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						handleKeyPress(actionTable[activePage][buttonIndex].get(8));
						cancelSelection();
						itemFlags[savedItemIndex] = true;
					} else if (getSelectedTargetIcon() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						handleKeyPress(actionTable[activePage][buttonIndex].get(12));
						cancelSelection();
						itemFlags[savedItemIndex] = true;
					} else if (getSelectedSpellIcon() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						handleKeyPress(actionTable[activePage][buttonIndex].get(15));
						cancelSelection();
						itemFlags[savedItemIndex] = true;
					} else {
						Sound.play(89);
						setSpriteFrame(0, actors[0x2], 0x4);
					}

				} else {
					// Copies the 15-short template block at offset 105 into this row before
					// pushing state 13.
					System.arraycopy(templateRow, 105, rowData, rowIndex * 15, 15);
					pushState(13);
				}
			} else if (selectedItem != -1) {
				Sound.play(89);
				setSpriteFrame(0, actors[0x2], 0x4);
			} else if (inputLocked && !blinkOn) {
				if (pendingSlot != -1) {
					final int buttonSlot = Sequence.indexOf(pendingSlot);
					handleKeyPress(actionTable[activePage][buttonSlot].get(8));
					blinkElapsed = 0;
				}
			} else {
				handleKeyPress(actionTable[activePage][buttonIndex].get(8));
			}
		} else if (inputState == 0x762 && pendingAction != -1) {
			runCommand(pendingAction, 0x0);
			pendingAction = -1;
		} else if (inputState == 0x2742) {
			handlePointerPress();
		} else if (getMenuSprite(menuIndexes[0]) == actors[0x2] && getMenuKind(menuIndexes[0]) == 0x11) {
			return;
		} else if (getMenuSprite(menuIndexes[0]) == actors[0x2] && getMenuKind(menuIndexes[0]) == idleKind
				|| getMenuKind(menuIndexes[0]) == 0xF || getMenuKind(menuIndexes[0]) == waitKind
				|| getMenuKind(menuIndexes[0]) == 4) {
			setSpriteFrame(0, actors[0x2], 4);
		} else {
			setSpriteFrame(0, actors[0x2], 5);
		}
	}

	/**
	 * Only the five visible slots are tested, and posX advances only for them, so the first
	 * visible slot sits at x 17. Offsets 8 and 137 match where drawSlotBar draws each icon. Bounds
	 * are half-open, and the first hit wins.
	 */
	private static int pickSlotAt(final int mouseX, final int mouseY) {
		int hitIndex = -1;
		int posX = 17;
		for (int i = 0; i < columnCount; i++) {
			if (i < scrollOffset || i >= scrollOffset + 0x5) {
				continue;
			}
			final int slotIndex = inventory[i];
			final short kind = itemRecords[slotIndex + 0x4];
			project(actors[0x3], -1, kind);
			clipRect[0] += posX + 0x8;
			clipRect[1] += 0x89;

			if (clipRect[0] <= mouseX && mouseX < clipRect[0] + clipRect[0x2]) {
				if (clipRect[1] <= mouseY && mouseY < clipRect[1] + clipRect[0x3]) {
					hitIndex = i;
					break;
				}
			}

			posX += 0x13;
		}
		return hitIndex;
	}

	private static boolean handleScrollClick(final int mouseX, final int mouseY) {
		// These hotspots sit where drawSlotBar draws the arrows, at x 12 and 110, y 134. Each
		// click moves one step.
		if (scrollOffset > 0 && isInside(mouseX, mouseY, 0xC, 0x86, 0x9, 11)) {
			scrollOffset--;
			scrollUpHeld = true;
			return true;
		}
		if (scrollOffset < columnCount - 0x5 && isInside(mouseX, mouseY, 110, 0x86, 0x9, 11)) {
			scrollOffset++;
			scrollDownHeld = true;
			return true;
		}
		return false;
	}

	private static void handlePointerPress() {
		// Converts the pointer to screen coordinates; drawSlotBar and handlePointerRelease use the
		// same formula.
		final int mouseX = pointerX - cameraX + (clipWidth >> 1) + anchorX;
		final int mouseY = pointerY - cameraY + (bottomMargin >> 1) + anchorY;
		// A click on an arrow only scrolls and never changes the selection.
		if (handleScrollClick(mouseX, mouseY)) {
			return;
		}

		final int hitIndex = pickSlotAt(mouseX, mouseY);
		final boolean hadSelection = selectedItem != -1;
		if (selectedItem == -1) {
			if (hitIndex != -1) {
				selectedItem = hitIndex;
			}
		} else {
			// Tapping the selected item deselects it, and tapping another slot switches to it.
			// Tapping empty space while holding an item clears the selection.
			selectedItem = (selectedItem == hitIndex) ? -1 : hitIndex;
		}
		if (selectedItem != -1) {
			final short kind = itemRecords[inventory[selectedItem] + 0x4];
			// Kind 16 opens screen 8 instead of being picked up.
			if (kind == 16) {

				cancelSelection();
				nextScreen = 8;
				pushState(0x1B);
				return;
			}
			initSprite(activeSpell, actors[0x3], 0x0, mouseX, mouseY, itemRecords[inventory[selectedItem] + 0x4], 0x1,
					0x2, false, false, -1, -1, 0x0, 0x0);
			setSpriteLooping(activeSpell, true);
			// Field 10 is set to 27 while an item is held; cancelSelection puts 10 back.
			buttons[activePage].set(0xF - 0x5, 27);
			setSelection(buttons[activePage].get(0xF - 0x5), buttons[activePage].get(19 - 0x8));
			// savedKind must be read before actors[2] is switched to kind 6, since cancelSelection
			// restores it.
			savedKind = getMenuKind(menuIndexes[0]);
			setSpriteAt(actors[0x2], 0x0, 0x6, 0x6 - 0x4, 0x0);
			Sound.play(87);
		} else if (hadSelection) {
			cancelSelection();
		}
	}

	private static void cancelSelection() {
		selectedItem = -1;
		setSpriteLooping(activeSpell, false);
		buttons[activePage].set(0xF - 0x5, 0xA);
		short x, y;
		if (activeSlot != -1) {
			x = 0x4;
			y = 0x0;
		} else {
			x = buttons[activePage].get(10);
			y = buttons[activePage].get(11);
		}
		setSelection(x, y);
		setSpriteAt(actors[0x2], 0x0, savedKind, 0x6 - 0x4, 0);
	}

	private static void showLeftButtons() {
		clearHiddenFlag(0xD, 4);
		clearHiddenFlag(0xD, 5);
	}

	private static void enableLeftSlot() {
		clearHiddenFlag(0xD, 0);
		clearHiddenFlag(0xD, 0x3);
		leftEnabled = true;
		setSpriteLooping(focusA, true);
	}

	private static void enableRightSlot() {
		clearHiddenFlag(0xD, 1);
		clearHiddenFlag(0xD, 2);
		rightEnabled = true;
		setSpriteLooping(focusB, true);
	}

	private static void hideLeftButtons() {
		setHiddenFlag(0xD, 4);
		setHiddenFlag(0xD, 5);
	}

	private static void disableLeftSlot() {
		setHiddenFlag(0xD, 0);
		leftEnabled = false;
	}

	private static void disableRightSlot() {
		setHiddenFlag(0xD, 1);
		rightEnabled = false;
	}

	private static void placeLeftItem() {
		updateObjectFlags(0xD, 0x3, 0x8000, 0x0);

		// The previous focus sprite is removed and freed first, so at most one exists per side.
		if (focusA != -1) {
			removeSprite(focusA);
			freeSprite(focusA);
			focusA = -1;
		}
		focusA = addSprite(actors[0], 0, 0x2, 0, 0x0, 0x1, 0x2, false, false, -1, -1, 0, 0x0);
	}

	private static void placeRightItem() {
		updateObjectFlags(0xD, 2, 0x8000, 0x0);

		if (focusB != -1) {
			removeSprite(focusB);
			freeSprite(focusB);
			focusB = -1;
		}
		focusB = addSprite(actors[0x0], 0, 0x6A, 0x0, 1, 0x1, 0x2, false, false, -0x1, -0x1, 0, 0x0);
	}

	private static void clearLeftItem() {
		if (focusA != -1) {
			removeSprite(focusA);
			freeSprite(focusA);
			focusA = -1;
		}
		clearObjectFlag(0xD, 0x0, 0x4000);
		// Only the first of the 25 entries aimed at object 13 with state 0 is cleared; the right
		// side uses state 1.
		for (int i = 0x0; i < 0x5 * 0x5; i++) {
			if (aiTargets[i] == 0xD && aiStates[i] == 0x0) {
				aiTargets[i] = -1;
				aiStates[i] = -0x1;
				break;
			}
		}
		clearObjectFlag(0xD, 0x3, 0x8000);
	}

	private static void clearRightItem() {
		if (focusB != -1) {
			removeSprite(focusB);
			freeSprite(focusB);
			focusB = -1;
		}
		clearObjectFlag(0xD, 1, 0x4000);
		for (int i = 0; i < 0x5 * 0x5; i++) {
			if (aiTargets[i] == 0xD && aiStates[i] == 1) {
				aiTargets[i] = -1;
				aiStates[i] = -0x1;
				break;
			}
		}
		clearObjectFlag(0xD, 2, 0x8000);
	}

	private static short spawnTile(final int tileId) {
		final short id = addSprite(actors[0x5], 0, 0x0, 0, tileId, 0, 0x2, false, false, -1, -1, 0, 0);
		setSpriteLooping(id, false);
		return id;
	}

	private static void setSlotPair(final int x1, final int y1, final int x2, final int y2, final int mode) {
		short spriteA = -1;
		short spriteB = -1;

		switch (mode) {
			case 0:
				spriteA = firstMarkerA;
				spriteB = firstMarkerB;
				break;
			case 1:
				spriteA = secondMarkerA;
				spriteB = secondMarkerB;
				break;
			case 0x2:
				spriteA = thirdMarkerA;
				spriteB = thirdMarkerB;
				break;
			// Modes outside 0 to 2 leave every marker unchanged.
			default:
				return;
		}

		setSpritePosition(spriteA, x1 + 0x0, y1);
		setSpritePosition(spriteB, x2 + 0x0, y2);
		setSpriteLooping(spriteA, true);
		setSpriteLooping(spriteB, true);
	}

	private static void showBottomButtons() {
		clearHiddenFlag(0xE, 9);
		clearHiddenFlag(0xE, 10);
	}

	private static void setPanelState(final int value) {
		setObjectValue(0xE, 0x5, value);
		dirtyFlags2[0xE] |= 1;
	}

	private static void setSlotStates(final int selectedSlot, final int leftState, final int rightState) {
		setObjectValue(0xD, 0x5, -1);
		if (selectedSlot != -1) {
			showLeftButtons();
		} else {
			hideLeftButtons();
		}

		if (leftState == 1) {
			enableLeftSlot();
		} else {
			disableLeftSlot();
		}

		if (rightState == 1) {
			enableRightSlot();
			return;
		}
		disableRightSlot();
	}

	private static void handlePointerRelease() {
		if (menuIndexes == null || menuIndexes[0] < 0) {
			return;
		}
		// The hint value is reset to -1 on every release, even when nothing is selected.
		setObjectValue(0xD, 0x5, -1);
		if (!hasSelection) {
			return;
		}

		if (isMenuOpen(menuIndexes[0])) {
			final int mouseX = pointerX - cameraX + (clipWidth >> 1) + anchorX;
			final int mouseY = pointerY - cameraY + (bottomMargin >> 1) + anchorY;

			// Rows above 24 are the top buttons and rows from 124 down are the slot bar, where the
			// bottom image is drawn. Everything between is the play area.
			if (mouseY < 24) {
				if (rightEnabled && isInside(mouseX, mouseY, 106, 0x0, 20, 13)) {
					setObjectValue(0xD, 0x5, 3343);
				} else if (leftEnabled && isInside(mouseX, mouseY, 0x2, 0x0, 19, 13)) {
					setObjectValue(0xD, 0x5, 5386);
				}
			} else if (mouseY < 0x7C) {
				if (actionSlot != -1) {
					// The play-area hint defaults to 3843 with an item held and 3842 without.
					// Field 10 replaces it when the hotspot takes no item or an item is held.
					final int tapObjValue = (selectedItem != -1) ? 3843 : 3842;
					setObjectValue(0xD, 0x5, tapObjValue);
					final short actionObjValue = actionTable[activePage][actionSlot].get(10);
					if (actionObjValue != -1) {
						final short action = actionTable[activePage][actionSlot].get(6);
						if (action == -1 || (action != -1 && selectedItem != -1)) {
							setObjectValue(0xD, 0x5, actionObjValue);
						}
					}
				}
			} else {
				final int selectedSlot = pickSlotAt(mouseX, mouseY);
				// No hint is shown for the slot that is already selected.
				if (selectedSlot != -1 && selectedItem != selectedSlot) {
					final short slotValue = itemRecords[inventory[selectedSlot] + 1];
					setObjectValue(0xD, 0x5, slotValue);
				}
			}
		}

		if (rightEnabled && isActionHeld(0x4000)) {
			runCommand(43, 0x0);
		} else if (leftEnabled && isActionHeld(0x8000)) {
			runCommand(28, 0x0);
		}
		// A pending action never outlives a release.
		pendingAction = -1;
	}

	private static void drawMenuPanel() {
		if (menuVisible) {

			// Object 14 entries 7 to 14 are hidden before the panel is drawn.
			for (int i = 0x7; i <= 10; i++) {
				setHiddenFlag(0xE, i);
			}

			for (int i = 11; i <= 14; i++) {
				setHiddenFlag(0xE, i);
			}
			drawMapScreen();
			beginObjectDraw(0xE, 0x0, 0x0);
			drawBars();
			drawSlotBar(clamp(columnCount, 1, 0x5), scrollOffset, false);
		}
	}

	private static void drawTitleScreen() {
		// The static title layers are drawn into backBuffer2 only once; clear titleDrawn to force
		// a repaint. Each frame then only blits the cached image.
		if (!titleDrawn) {
			actors[0].draw(backBuffer2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);

			actors[0].draw(backBuffer2, 5, 21, 5, 0x0, 0x0, 0x0);
			actors[0].draw(backBuffer2, 0x3, 2, 0x0, 0x0, 0x0, 0x0);
			actors[0].draw(backBuffer2, 0x4, 0x6A, 0x0, 0x0, 0x0, 0x0);
			titleDrawn = true;
		}
		activeGraphics.setClip(0x0, 0x0, 0x80, 0xA0);
		activeGraphics.drawImage(backgroundImage, 0x0, 0x0, 0x0);
		dirtyFlags2[0xD] |= 1;
	}

	private static void drawMapScreen() {
		if (!mapDrawn) {
			actors[1].draw(backBuffer3, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
			mapDrawn = true;
		}
		activeGraphics.setClip(0x0, 0x0, 0x80, 0xA0);
		// The bottom image covers rows 124 to 159 of the 160-pixel screen.
		activeGraphics.drawImage(backImage, 0x0, 124, 0x0);

		dirtyFlags2[0xE] |= 1;
	}

	private static void handleMenuCommand(final int menuIndex, final int command) {
		if (command == 0x2) {
			dirty = false;
			System.arraycopy(templateRow, 0xB4, rowData, rowIndex * 15, 15);
			pushState(13);
		} else if (command == 0x3) {
			// The top bit of the state flags is masked off before comparing with 10.
			if ((stateFlags[currentSlot] & 0x7FFFFFFF) != 0xA) {
				buildEntries(0x0, 0xA14, 0x0);
			}
			dirtyFlags2[levelLimits[menuIndex]] |= 0x4;
			activeRow = (byte) 0x0;
			beginObjectDraw(levelLimits[menuIndex], 0x0, 0x0);
		} else if (command == 0x0) {
			selectItem(9);
			menuItemStates[0][0x8] = (short) (!Dialog.shown ? 1 : 0x4);
			// Entry 16 becomes 4 as soon as any of the three first matrix values is non-zero.
			menuItemStates[0][16] = (short) ((matrix[0][0] == 0 && matrix[1][0] == 0
					&& matrix[0x2][0] == 0) ? 1 : 0x4);
			if (saveOnExit) {
				try {
					// A failed reset is ignored; the resume slot and action are cleared either
					// way.
					resetSaveData();
				} catch (Exception ex) {
				}
				resumeAction = -1;
				resumeSlot = -1;
				menuItemStates[0][0x0] = (short) 1;
				saveOnExit = false;
			} else {
				menuItemStates[0][0x0] = (short) (hasSavedData() ? 0x4 : 1);
			}
			buildEntries(0x0, 0xA14, 0x0);
			menuVisible = false;
			menuActive = false;

			addCommand(9, 262178);
			addCommand(0x9, 458812);

			startSoundPending = true;
			gameStarted = true;
			dataPos = dataOffsets[currentSlot];
			// The slot's data starts with a 4-byte big-endian type, which is skipped; type 1
			// queues command 46, any other type command 10.
			final int type = readIntBigEndian(dataBuffer, dataPos);
			dataPos += 0x3 + 0x1;
			// Phase is 3 only while this command is queued, then 2.
			phase = 0x1 + 0x2;
			addCommand((type == 1) ? 46 : (0x5 * 0x2), -1);
			phase = 0x2;
			pushState(0x1 + 0x7);
			setActorFrame(actorSlots[0x0], 0x0);
			activeLayer = (byte) actorSlots[0x0].frame;
			actionFlag = (byte) actorSlots[0x0].frame;
			System.gc();
		} else if (command == 1) {
			releaseGroup(0x3 + 0x1);
			releaseGroup(0x4 * 0x2 - 0x1);

			gameStarted = false;
			Sound.stop();
			setActorFrame(actorSlots[0x0], 0x0);
			setActorFrame(actorSlots[0x0], 0x0);
			menuVisible = true;
			menuActive = true;

		} else if (command == 0x5) {
			clearArea(0x0, 0x0, 0x80, 0xA0);
			buildEntries(0x0, 0xA14, 0x0);

			refreshScreen();
			// The start sound plays once per game start, on the first redraw after it.
			if (gameStarted && startSoundPending) {
				startSoundPending = false;
				Sound.play(73);
			}
		}
	}
}
