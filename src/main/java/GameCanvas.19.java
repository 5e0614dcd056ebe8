import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one game runs at a time. Drawing assumes a 128x160 screen, as the
 * clip rectangles show.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static boolean isRunning = true;

    public static int currentSlot;
    public static int[] stateFlags;
    public static int[] dataOffsets;
    public static int frameCounter2;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static int cameraX3;
    public static int selectedIndex;
    public static int rowCount;
    public static int columnIndex;
    public static boolean needsRedraw2;
    public static int auburn;

    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics;
    public static int originX;
    public static int originY;
    public static short[][][] levelTiles;
    public static int[] linkIndices;
    public static int visibleTileX;
    public static int visibleTileY;
    public static int viewWidth;
    public static Graphics overlayGraphics;
    public static boolean layoutPending;
    public static int layoutValue;

    public static short pendingAction2 = -1;
    public static boolean resetScroll;
    public static int animTick2;
    public static byte animPhase2;
    public static short[] slotWidths;
    public static int menuOffsetY;
    public static int menuStartX;
    public static int menuStride;
    public static int menuState;
    public static int menuCount;
    public static short menuSprite;
    public static int hpTail;
    public static int pendingCount;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static boolean exitRequested;
    public static int activeMenu;
    public static int buttonMask;
    public static boolean[] blockLoaded;
    public static Sprite[] actors;
    public static Sprite[] activeActors;
    public static short[] itemFlags;
    public static short[] hitTable;
    public static short[][] matrix;
    public static byte currentScene;
    public static byte indexA;
    public static byte indexB;
    public static short focusE;

    public static short downKeyState;
    public static short[][] itemTable;
    public static int[] rowMap;
    public static int[] dirtyFlags2;
    public static int activeSlot;
    public static short[] entryData;
    public static short[][] itemIndexes;
    public static int[] animB;
    public static byte rowIndex;
    public static byte stepIndex;

    public static byte colCount;
    public static int phaseA;
    public static int phaseB;

    public static int hoverRow;
    public static int hoverCol;
    public static int enterCount;
    public static int prevLevel;
    public static int savedDifficulty;
    public static short[][] dialogLayouts;
    public static short inputFlags;
    public static boolean menuSkip;
    public static boolean autoSaveDone;
    // 15 shorts per row
    public static short[] rowData;
    public static int currentRowIndex;
    public static short selectedItem;
    public static short activeSound;
    public static short[][] mapLinks;

    public static int rowLimit;
    public static int cameraY2;
    public static int targetX;
    public static int rowCursor;
    public static int rowTotal2;
    public static byte[] keyStates = new byte[64];
    public static boolean soundEnabled = false;
    public static int lastChoice = -1;
    public static int touchTarget;
    public static int fillHeightAlt;
    public static boolean skipLayout = false;
    public static int animFrame = -1;
    public static int animStep = 0;
    public static boolean animReset = false;
    public static Sprite cursorLeft;

    /**
     * Runs one dialog step. Action 2 handles keys, 3 draws, 0 advances to the next row, 1 steps
     * back and releases row sprites, 5 lays out the current row, and 4 releases sprites on exit.
     * The low nibble of buttonMask selects the repaint: 15 for everything, bit 8 for the dialog
     * only.
     */
    private static void handleMenuEvent(int event, int action) {
        if (action == 2) {
            pollMenuInput();
            // Dismissal forces a full repaint.
            if (isMenuDismissed()) {
                buttonMask |= 0xF;
                return;
            }
            if (isActionHeld(393248)) {
                // currentRowIndex is 1-based: row n's 15 fields start at (n - 1) * 15. Field 11
                // names a mapLinks row, with -1 meaning none.
                if (rowData[(currentRowIndex - 1) * 15 + 11] != -1) {
                    int level;
                    if ((level = findEntryIndex(rowData[(currentRowIndex - 1) * 15 + 11])) == -1) {
                        buttonMask |= 8;
                        return;
                    }
                    // row id in the high half, link offset in the low half
                    int packed;
                    // Worked example: row id 3 and level 2 pack to 0x00030008, so the command and
                    // its argument come from mapLinks[3][10] and mapLinks[3][11]. Each link entry
                    // spans 4 shorts.
                    if (runCommand(mapLinks[((packed = (rowData[(currentRowIndex - 1) * 15 + 11] << 16 | level * 4 & 0xffff)) & 0xffff0000) >> 16][((packed & 0xffff) + 2)], mapLinks[((packed & 0xffff0000) >> 16)][((packed & 0xffff) + 3)]) == true) {
                        Sound.mPlaySE(100);
                        return;
                    } else {
                        Sound.mPlaySE(100);
                    }
                } else if (animFrame != -1 && isActionHeld(131072)) {
                    buttonMask |= 8;
                    needsRedraw2 = true;
                    animReset = true;
                    cameraX3 = 0;
                    return;
                } else if ((rowData[(currentRowIndex - 1) * 15 + 4] & 1) == 1) {
                    popState();
                    if (soundEnabled) {
                        handleSceneEvent(17);
                        return;
                    }
                    return;
                } else if (rowData[(currentRowIndex - 1) * 15 + 13] != 0) {
                    // entryData entries are 3 shorts, and the command is the middle one.
                    runCommand(entryData[rowData[(currentRowIndex - 1) * 15 + 13] * 3 + 1], 0);
                }
                buttonMask |= 8;
                return;
            }
            if (isActionHeld(4352)) {
                setSpriteAt(animB[rowIndex] + 1, true);
                buttonMask |= 8;
                needsRedraw2 = true;
                return;
            }
            if (isActionHeld(1028)) {
                setSpriteAt(animB[rowIndex] - 1, true);
                buttonMask |= 8;
                needsRedraw2 = true;
                return;
            }
        } else {
            if (action == 3) {
                updateDialogState();
                if (layoutPending) {
                    updateSelection();
                    drawItemRow(13, 0, 0);
                    refreshLayout();
                }
                if ((buttonMask & 0xF) != 15) {
                    buttonMask |= 8;
                }
                if ((buttonMask & 0xF) == 15) {
                    int softKeyState_MenuState;
                    // Walks back over consecutive slots whose state, ignoring the sign bit, is 13.
                    // Repainting starts just above the nearest other state. If every slot down to
                    // 0 is 13, the loop stops at -1 and repainting starts at slot 0.
                    for (softKeyState_MenuState = event; softKeyState_MenuState >= 0 && (stateFlags[softKeyState_MenuState] & 2147483647) == 13; ) {
                        --softKeyState_MenuState;
                    }
                    updateState(softKeyState_MenuState + 1, 15);
                    buttonMask |= 8;
                    if ((rowData[(currentRowIndex - 1) * 15 + 4] & 2) == 2) {
                        // With flag 2, a full-screen repaint fills the dialog bounds with black
                        // stripes first.
                        screenGraphics.setClip(0, 0, 128, 160);
                        fillStripes(-16777216, boundsLeft, boundsTop, boundsRight, boundsBottom, 2);
                    }
                } else if ((buttonMask & 8) == 8) {
                    int softKeyState_MenuState;
                    // Same backward walk, but here the result indexes stateFlags directly. So some
                    // slot at or below event must hold a state other than 13.
                    for (softKeyState_MenuState = event; softKeyState_MenuState >= 0 && (stateFlags[softKeyState_MenuState] & 2147483647) == 13; ) {
                        --softKeyState_MenuState;
                    }
                    if ((stateFlags[softKeyState_MenuState] & 2147483647) == 10) {
                        // Redraws only the 9-pixel strip at the bottom of the 128x160 screen when
                        // the slot under the run of 13 states is in state 10.
                        screenGraphics.setClip(0, 151, 128, 9);
                        drawAllObjects(9, 0, true);
                        needsRedraw2 = true;
                    }
                }
                drawTiles(overlayGraphics, 0);
                int offsetY = 0;
                if ((rowData[(currentRowIndex - 1) * 15 + 4] & 16) == 16) {
                    // Flag 16 scrolls the text up by the revealed height. Flag 4 centres it
                    // instead: total 100 and cursor 60 pixels give an offset of 20.
                    offsetY = -(rowCursor >> 8);
                } else if ((rowData[(currentRowIndex - 1) * 15 + 4] & 4) == 4) {
                    offsetY = ((rowTotal2 >> 8) - (rowCursor >> 8)) / 2;
                }
                rowIndex = 1;
                drawSpriteAligned(rowLimit, cameraY2 + offsetY, targetX >> 8, rowCursor >> 8, rowData[(currentRowIndex - 1) * 15 + 6], rowData[(currentRowIndex - 1) * 15 + 2], rowData[(currentRowIndex - 1) * 15 + 0], rowData[(currentRowIndex - 1) * 15 + 1], rowData[(currentRowIndex - 1) * 15 + 3], rowData[(currentRowIndex - 1) * 15 + 11], rowData[(currentRowIndex - 1) * 15 + 14]);
                // Flag 1 rows show item 18 at x 110, just below the text, once it is fully
                // revealed and no layout skip is active.
                if ((rowData[(currentRowIndex - 1) * 15 + 4] & 1) == 1 && !skipLayout &&
                        rowCursor >= rowTotal2) {
                    dirtyFlags2[18] |= 1;
                    drawItemRow(18, 110, cameraY2 + (rowCursor >> 8) + 4);
                }
                needsRedraw2 = true;
                return;
            }
            if (action == 0) {
                currentRowIndex = wrapIndex(currentRowIndex + 1, 0, 16);
                if (canStartSeek() == true) {
                    pushState(8);
                }
                animFrame = -1;
                animStep = 0;
                return;
            }
            if (action == 1) {
                if (autoSaveDone && rowData[(currentRowIndex - 1) * 15 + 11] == 1) {
                    if (lastChoice == -1) {
                        soundEnabled = false;
                    }
                    autoSaveDone = false;
                }
                // The ids are reset to -1 so each sprite goes through this only once.
                if (selectedItem != -1) {
                    hideSprite(selectedItem);
                    showSprite(selectedItem);
                    selectedItem = -1;
                }
                if (activeSound != -1) {
                    hideSprite(activeSound);
                    showSprite(activeSound);
                    activeSound = -1;
                }
                currentRowIndex = wrapIndex(currentRowIndex - 1, 0, 16);
                buildVisibleList();
                animFrame = -1;
                animStep = 0;
                return;
            }
            if (action == 5) {
                fillHeightAlt = touchTarget;
                skipLayout = true;
                rowIndex = 1;
                if ((rowData[(currentRowIndex - 1) * 15 + 4] & 32) == 32) {
                    rowData[(currentRowIndex - 1) * 15 + 4] = 0;
                    if (currentRowIndex > 1) {
                        // The pre-decrement reads the previous row's flags, then the increment
                        // restores currentRowIndex. The first row has no predecessor and gets
                        // flags 14.
                        rowData[(currentRowIndex - 1) * 15 + 4] = rowData[(--currentRowIndex - 1) * 15 + 4];
                        ++currentRowIndex;
                    } else {
                        rowData[(currentRowIndex - 1) * 15 + 4] = 14;
                    }
                }
                if (rowData[(currentRowIndex - 1) * 15 + 11] != -1) {
                    startAnimation(rowData[(currentRowIndex - 1) * 15 + 11], rowData[(currentRowIndex - 1) * 15 + 5], 1);
                }
                rowTotal2 = measureText(rowData[(currentRowIndex - 1) * 15 + 9], rowData[(currentRowIndex - 1) * 15 + 0], rowData[(currentRowIndex - 1) * 15 + 1], rowData[(currentRowIndex - 1) * 15 + 2], rowData[(currentRowIndex - 1) * 15 + 3], rowData[(currentRowIndex - 1) * 15 + 11]);
                // A 13 slot over a 10 slot shares the screen with the 9-pixel bottom strip. The
                // height is padded by 9 while the box is placed, and the padding is removed again
                // below.
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    rowTotal2 += 9;
                }
                // A box in a 13 slot taller than 148 pixels is capped at 146 and gets a scroll
                // animation. A scroll already running keeps its frame.
                if ((stateFlags[currentSlot] & 2147483647) == 13 && rowTotal2 > 148) {
                    rowTotal2 = 146;
                    if (animFrame == -1) {
                        animFrame = 0;
                    }
                } else {
                    animFrame = -1;
                }
                if ((rowData[(currentRowIndex - 1) * 15 + 4] & 4) == 4) {
                    // Centres the box in the bounds: left 0, bounds width 128 and text width 100
                    // give x 14. The bottom edge is then kept at or above y 148.
                    rowData[(currentRowIndex - 1) * 15 + 7] = (short) (boundsLeft + (boundsRight >> 1) - (rowData[(currentRowIndex - 1) * 15 + 9] >> 1));
                    rowData[(currentRowIndex - 1) * 15 + 8] = (short) (boundsTop + (boundsBottom >> 1) - (rowTotal2 >> 1));
                    if (rowData[(currentRowIndex - 1) * 15 + 8] + rowTotal2 > 148) {
                        rowData[(currentRowIndex - 1) * 15 + 8] = (short) (148 - rowTotal2);
                    }
                }
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    rowTotal2 -= 9;
                }
                // From here on, rowTotal2, rowCursor and targetX are 8.8 fixed point, so >> 8
                // gives pixels.
                rowTotal2 <<= 8;
                rowLimit = rowData[(currentRowIndex - 1) * 15 + 7];
                if ((cameraY2 = rowData[(currentRowIndex - 1) * 15 + 8]) <= 0) {
                    // A y of 0 or less centres the box vertically above a 12-pixel margin: a
                    // 60-pixel box gives (160 - 60 - 12) / 2 = 44.
                    cameraY2 = (160 - (rowTotal2 >> 8) - 12) / 2;
                }
                if ((rowData[(currentRowIndex - 1) * 15 + 4] & 8) == 8) {
                    targetX = rowData[(currentRowIndex - 1) * 15 + 9] << 8;
                } else {
                    // 3328 is 13 << 8, 13 pixels in 8.8 fixed point.
                    rowCursor = 3328;
                    targetX = 3328;
                }
                updateViewport();
                resetPhaseA();
                resetPhaseB();
                setSpritesVisible(rowData[(currentRowIndex - 1) * 15 + 12], rowData[(currentRowIndex - 1) * 15 + 13]);
                if (rowData[(currentRowIndex - 1) * 15 + 3] > -1) {
                    // Only the low 7 bits of field 2 index actors. addSprite may return a negative
                    // id, so the keyStates flag is set only for ids 0 and up.
                    selectedItem = addSprite(actors[rowData[(currentRowIndex - 1) * 15 + 2] & 127], 0, 0, 0, rowData[(currentRowIndex - 1) * 15 + 3], 0, 3, false, false, -1, -1, 0, 0);
                    setSpriteLooping(selectedItem, false);
                    if (selectedItem >= 0) {
                        keyStates[selectedItem] |= 4;
                        return;
                    }
                }
            } else if (action == 4) {
                if (selectedItem != -1) {
                    hideSprite(selectedItem);
                    showSprite(selectedItem);
                    selectedItem = -1;
                }
                if (activeSound != -1) {
                    hideSprite(activeSound);
                    showSprite(activeSound);
                    activeSound = -1;
                }
                if (itemIndexes[rowIndex][0] == 2820 || itemIndexes[rowIndex][0] == 3348) {
                    animB[rowIndex] = 0;
                }
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    animB[rowIndex] = 0;
                }
            }
        }
    }

    private static void showDialog(int itemCount, int level) {
        getActor(20, -1).mode = 3;
        setSpritePosition(27, 6, itemCount);
        currentScene = (byte) level;
        stepIndex = 0;
        applyItemChoice(27, 0, 0);
        handleListItem(27, 0, false);
    }

    private static void drawSidePanel() {
        drawPanelBase(27, 1, autoSaveDone == true ? 1 : 3265, -1);
        int index;
        // index points at field 2 of entry indexB. Fields 0 and 1 (index - 2 and index - 1) are an
        // optional sprite id and its position, with -1 meaning no sprite.
        setSpritePosition(27, 9, dialogLayouts[currentScene][index = indexB * 4 + 2]);
        setSpritePosition(27, 10, dialogLayouts[currentScene][index + 1]);
        if (dialogLayouts[currentScene][index - 2] > -1) {
            itemTable[27][64] = dialogLayouts[currentScene][index - 2];
            setSpritePosition(27, 8, dialogLayouts[currentScene][index - 1]);
            setSpriteFrame(27, 8);
        } else {
            hideSpritesOf(27, 8);
        }
        drawBeveledBox(27, 9, 0, 63, 128, 11);
        drawOptionPair(4, 0, 124, 0, 1);
    }

    private static void drawBottomPanel() {
        drawPanelBase(26, 1, autoSaveDone == true ? 1 : 3265, -1);
        // With indexA 0 the highlight sits at y 78. Each further option is 14 pixels lower.
        int n = 80 + indexA * 14 - 2;
        drawBeveledBox(26, 7, 0, n, 128, 11);
        // The loop runs once, and for i = 0 it writes fields 74 and 66 of itemTable[26].
        for (int i = 0; i < 1; ++i) {
            final int n3 = (9 + i) * 8 + 2;
            final int n4 = (8 + i) * 8 + 2;
            if (indexA == i) {
                itemTable[26][n3] = 520;
            } else {
                itemTable[26][n3] = 512;
                itemTable[26][n4] = 512;
            }
        }
        if (autoSaveDone) {
            // With autoSaveDone the option pair moves up 30 pixels, matching the -30 offset used
            // for row 26 in handleState2.
            drawOptionPair(0, n - 0 - 30, 128, n - 0 - 30, 1);
        } else {
            drawOptionPair(0, n - 0, 128, n - 0, 1);
        }
        dirtyFlags2[26] |= 1;
    }

    private static void handleListItem(int id, int value, boolean selected) {
        indexA = 0;
        indexB = 0;
        if (id == 29) {
            indexA = (byte) ((hitTable[1] == 0) ? 1 : 2);
        }
        // Writes id, then value, as 4-byte fields at the next slot's record offset. State 0 of
        // handleState2 reads two big-endian ints from a slot's offset in that same order.
        drawSprite(dataBuffer, dataPos = dataOffsets[currentSlot + 1], id);
        drawSprite(dataBuffer, dataPos += 4, value);
        dataPos += 4;
        if (selected) {
            drawIconAt(12);
        } else {
            drawFrameBorder(12);
        }
    }

    private static boolean applyItemChoice(int x, int a, int b) {
        switch (x) {
            case 26: {
                if (a != 0) {
                    runCommand(53, 0);
                } else {
                    indexA = (byte) wrapIndex(wrapIndex(b, 0, 0), 0, 0);
                }
                drawBottomPanel();
                break;
            }
            case 27: {
                // dialogLayouts rows hold 4 shorts per entry, so length / 4 - 1 is the last entry
                // index.
                indexB = (byte) clamp(a, 0, dialogLayouts[currentScene].length / 4 - 1);
                indexA = (byte) wrapIndex(b, 0, colCount);
                stepIndex = indexA;
                if (b == 0) {
                    drawSidePanel();
                    dirtyFlags2[27] |= 1;
                    break;
                }
                dirtyFlags2[27] |= 1;
                break;
            }
        }
        // This always returns false, so in handleState2 only cases 22 and 23 set d and call
        // updateItem.
        return false;
    }

    private static void handleSpecialKey(int slot) {
        switch (slot) {
            case 8:
            case 21:
                popState();
                break;
            case 22: {
                if (itemFlags[16] == 1 && hitTable[1] == 0 && findFreeSlot() >= 4) {
                    popState();
                    break;
                }
            }
            // Case 22 falls through to here when its condition fails, so it also sets
            // exitRequested, pops the state and may raise scene event 17.
            case 24: {
                exitRequested = true;
                popState();
                if (findFreeSlot() >= 4) {
                    break;
                }
                handleSceneEvent(17);
                break;
            }
            case 25: {
                popState();
                if (!menuSkip) {
                    handleSceneEvent(17);
                    break;
                }
                break;
            }
            case 29: {
                runCommand(25, 0);
                Sound.mPlaySE(100);
                break;
            }
            case 26: {
                runCommand(53, 0);
                break;
            }
        }
    }

    private static void handleState2(int row, int state) {
        if (state == 2) {
            boolean d = false;
            int n;
            // n adds bit 131072 to the confirm mask for cases 22 to 25. d marks the cases whose
            // item needs updateItem after any key.
            switch (rowMap[row]) {
                case 24:
                case 25: {
                    n = 1;
                    break;
                }
                case 22:
                case 23: {
                    n = 1;
                    d = true;
                    break;
                }
                default: {
                    // d is still false here, so n is 0.
                    n = (d ? 1 : 0);
                    break;
                }
            }
            if (isActionHeld(4352)) {
                d |= applyItemChoice(rowMap[row], indexB, indexA + 1);
            } else if (isActionHeld(1028)) {
                d |= applyItemChoice(rowMap[row], indexB, indexA - 1);
            } else if (isActionHeld(8256)) {
                d |= applyItemChoice(rowMap[row], indexB + 1, 0);
            } else if (isActionHeld(2064)) {
                d |= applyItemChoice(rowMap[row], indexB - 1, 0);
            } else if (isActionHeld(0x40020 | ((n != 0) ? 131072 : 0))) {
                handleSpecialKey(rowMap[row]);
            }
            if (d) {
                updateItem(row);
            }
        } else if (state == 3) {
            if ((buttonMask & 0xF) == 15) {
                updateState(row, 15);
                if (rowMap[row] == 25 && menuSkip) {
                    drawAllObjects(9, 0, false);
                }
            }
            rowIndex = 0;
            // The autosave variant of row 26 is drawn 30 pixels higher.
            if (autoSaveDone && rowMap[row] == 26) {
                drawItemRow(rowMap[row], 0, -30);
            } else {
                drawItemRow(rowMap[row], 0, 0);
            }
            if (rowMap[row] == 25 && menuSkip) {
                setSpritesVisible(0, 2);
            }
        } else if (state == 0) {
            final int sceneId = readIntBigEndian(dataBuffer, dataPos = dataOffsets[currentSlot]);
            dataPos += 4;
            final int spriteId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            containsId(sceneId);
            if (spriteId > 0) {
                activeActors[1] = findSprite(spriteId, 0, true, false);
            }
        } else if (state == 1) {
            // Skips the scene id. Only the sprite id decides whether activeActors[1] is released,
            // mirroring state 0.
            dataPos = dataOffsets[currentSlot];
            dataPos += 4;
            final int spriteId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            if (spriteId > 0 && activeActors[1] != null) {
                activeActors[1].release();
                activeActors[1] = null;
            }
            // Rows 22 and 23 also release their pending sprite and reset its id to -1.
            if ((rowMap[row] == 22 || rowMap[row] == 23) && pendingAction2 != -1) {
                hideSprite(pendingAction2);
                showSprite(pendingAction2);
                pendingAction2 = -1;
            }
        } else if (state == 5) {
            applyItemChoice(rowMap[row], indexB, indexA);
            if (rowMap[row] == 27) {
                setSpriteLooping(focusE, true);
                setSpriteLooping(downKeyState, true);
            }

            updateViewport();
            buttonMask |= 0xF;
            dirtyFlags2[rowMap[row]] |= 1;
        }
    }

    private static void handleSoftKey(int event) {
        if (event == 2) {
            int code = 0;
            // Masks are tested in this order and the first held one wins. code stays 0 if none is
            // held.
            if (isActionHeld(393216)) {
                code = 25;
            } else if (isActionHeld(65536)) {
                code = 26;
            } else if (isActionHeld(1024)) {
                code = 21;
            } else if (isActionHeld(4096)) {
                code = 32;
            } else if (isActionHeld(2048)) {
                code = 23;
            } else if (isActionHeld(8192)) {
                code = 24;
            } else if (isActionHeld(2)) {
                code = 2;
            } else if (isActionHeld(4)) {
                code = 3;
            } else if (isActionHeld(8)) {
                code = 4;
            } else if (isActionHeld(16)) {
                code = 5;
            } else if (isActionHeld(32)) {
                code = 6;
            } else if (isActionHeld(64)) {
                code = 7;
            } else if (isActionHeld(128)) {
                code = 8;
            } else if (isActionHeld(256)) {
                code = 9;
            } else if (isActionHeld(512)) {
                code = 10;
            } else if (isActionHeld(1)) {
                code = 1;
            } else if (isActionHeld(16384)) {
                code = 11;
            }
            if (Dialog.isOpen(code)) {
                runCommand(62, 1);
            }
        } else if (event == 3) {
            Dialog.draw(overlayGraphics);
        } else if (event == 0) {
            inputFlags &= ~0x40;
            setMenu(1);
            saveGame();
            Dialog.handleDialog(new String(dataRecord(3331)), 0);
        } else if (event != 1) {
            if (event == 5) {
                setSpritesVisible(0, 0);
            }
        }
    }

    private static void paintEffect(int n) {
        cursorLeft.draw(screenGraphics, n, 64, 73, 0, 0, 0);
    }
}
