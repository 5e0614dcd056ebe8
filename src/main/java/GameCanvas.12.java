import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every method. For each row, dataIds, entryCounts and
 * entryStates run in parallel: rowEnds holds the fill count, animB the selected entry, and
 * rowStarts/animE the visible window.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static int modeIndex = 0;
    public static boolean firstFrame = true;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int[] dataOffsets;
    public static int stateCount;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static int[] panelValues;
    public static int cellHeight;
    public static int stackTop;
    public static int lastKey;
    public static boolean needsRedraw2;
    public static byte keyState;
    public static int levelIndex;
    public static int pauseFlag;
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    public static int redrawCount;
    public static int sceneId;
    public static int[] eventValues;
    public static int[] colorTable;
    public static short[][][][] spriteFrames;
    public static int[] entryIndices;
    public static int timer;
    public static int updateCount;
    public static Graphics overlayGraphics;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int resultCode;
    public static int cursorIndex;
    public static short[] sequenceIds;
    public static int scrollOffset;
    public static int sectionId;
    public static byte stepValue;
    public static int messageId;
    public static int scriptState;
    public static boolean hasPending;
    public static int targetX;
    public static int targetY;
    public static int originX;
    public static int originY;
    public static int targetWidth;
    public static int targetHeight;
    public static int hoverIndex;
    public static int focusIndex;
    public static int menuRow;
    public static int menuColumn;
    public static int saveCounter;
    public static int resourceCount;
    public static int spriteCount;
    public static int scriptId;
    public static int pathIndex;
    public static int[] clipRect;
    public static int[][] anchorPoints;
    public static int flagBits;
    public static Sprite[] actors;
    public static short[] actionKeys;
    public static short[][] cursorTable;
    public static byte optionIndex;
    public static short firstSpriteId;
    public static short secondSpriteId;
    public static short[][] cellGrid;
    public static int[] levelLimits;
    public static short lockTimer;
    public static int[] dirtyFlags2;
    public static int activeSlot;
    public static short[] entryData;
    public static int infoPage;
    public static short[][] dataIds;
    public static short[][] entryCounts;
    public static short[][] entryStates;
    public static int[] rowEnds;
    public static int[] animB;
    public static int[] rowStarts;
    public static int[] animE;
    public static byte activeRow;
    public static short lastU;
    public static int menuLevel;
    public static int animationStepA;
    public static int animationStepB;
    public static int worldFlags;
    public static int targetIndex;
    public static short[][] itemTexts;
    public static Sequence[][] sequences;
    public static byte sequenceSet = 0;
    public static short inputFlags;
    public static boolean pendingSave;
    public static boolean autoSaveDone;
    public static short[] templateRow;
    public static short[] rowData;
    public static int slotIndex;
    public static short[][] mapLinks;
    public static int lastRowA = -1;
    public static int lastRowB = -1;
    public static byte[] keyBuffer = new byte[64];
    public static boolean eventPending = false;
    public static boolean pendingFlush = false;
    public static int screenState = 0;
    public static boolean menuReset;

    private static void drawFramed(int x, int y, int width, int height, int colorIndex, int style) {
        // A negative colour index draws nothing.
        if (colorIndex < 0) return;
        Graphics g = overlayGraphics;
        int left = x, top = y;
        int color = expandColor(colorIndex);
        // Only the low 4 bits pick the shape. Values other than 1, 2, 4, 8 and 12 draw nothing.
        switch (style & 15) {
            case 1:
                g.fillRect(left, top, width, height);
                return;
            case 2:
                // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the
                // outline inside width by height.
                g.drawRect(left, top, width - 1, height - 1);
                return;
            case 4:
                g.drawRoundRect(left, top, width - 2, height - 2, 2, 2);
                return;
            case 8:
                g.fillRoundRect(left, top, width, height, 2, 2);
                return;
            case 12:
                drawBevel(color, left, top, width, height, 2, g);
                break;
            default:
                break;
        }
    }

    /**
     * direction true sweeps along x with 1-pixel-wide columns; false sweeps along y with
     * 1-pixel-high rows.
     */
    private static void fillGradient(int x, int y, int w, int h, int colorA, int colorB, boolean dir, boolean direction) {
        int start, end, mid, length;
        if (direction) {
            start = x; end = x + w;
            mid = dir ? start + (w >> 1) : end;
            length = w;
        } else {
            start = y; end = y + h;
            mid = dir ? start + (h >> 1) : end;
            length = h;
        }
        int fromRgb = expandColor(colorA);
        int toRgb = expandColor(colorB);
        int fromR = (fromRgb >> 16) & 255, fromG = (fromRgb >> 8) & 255, fromB = fromRgb & 255;
        // Steps are fixed point with 7 fraction bits. Example: red from 0 to 255 over 128 pixels
        // gives (255 << 7) / 128 = 255, about 2 units per pixel. length must be nonzero or this
        // division throws.
        int stepR = (((toRgb >> 16) & 255) - fromR << 7) / length;
        int stepG = (((toRgb >> 8) & 255) - fromG << 7) / length;
        int stepB = ((toRgb & 255) - fromB << 7) / length;
        fromR <<= 7; fromG <<= 7; fromB <<= 7;
        for (int pos = start; pos < end; pos++) {
            // With dir set, the steps flip once past the midpoint, and mid becomes end so they
            // never flip again. The colour climbs halfway toward colorB, then returns toward
            // colorA. Without dir, mid is already end and no flip happens.
            if (pos > mid) {
                mid = end;
                stepR = -stepR; stepG = -stepG; stepB = -stepB;
            }
            overlayGraphics.setColor(-16777216 | (fromR >> 7) << 16 | (fromG >> 7) << 8 | fromB >> 7);
            int px = direction ? pos : x;
            int py = direction ? y : pos;
            int pw = direction ? 1 : w;
            int ph = direction ? h : 1;
            overlayGraphics.fillRect(px, py, pw, ph);
            fromR += stepR;
            fromG += stepG;
            fromB += stepB;
        }
    }

    // Expands a 12-bit 0xRGB value to a 24-bit 0xRRGGBB colour
    private static int expandColor(int value) {
        // Example: 0xABC gives 0xABABC here, then 0xA00BC0 | 0xAB00C = 0xAABBCC, so each nibble is
        // doubled. Bits above the low 12 are not cleared and would leak into the result.
        int wide = (value & ~15) << 8 | value;
        return (wide & ~65280) << 4 | wide & ~4080;
    }

    private static void setSelection(int newA, int newB) {
        animationStepA = newA;
        animationStepB = newB;
        short spriteA, spriteB;
        // Either both arguments are -1, which clears the pair, or both must be valid entry
        // indices. entryData has three shorts per entry: sprite, command and sound kind.
        if (newA == -1 && newB == -1) {
            spriteA = spriteB = -1;
        } else {
            spriteA = entryData[animationStepA * 3];
            spriteB = entryData[animationStepB * 3];
        }
        int a = spriteA;
        int b = spriteB;
        selectResourcePair(a, b);
        needsRedraw2 = true;
    }

    private static void setScrollIndex(int index, int value) {
        activeSlot = index;
        if (activeSlot >= 0) {
            actors[4].needsRedraw = value;
        }
    }

    private static void activateSelection() {
        int index = -1;
        // The first action bit wins when both are held.
        if (isActionHeld(65536) && animationStepA != -1) index = animationStepA;
        else if (isActionHeld(131072) && animationStepB != -1) index = animationStepB;
        if (index != -1) {
            runCommand((int) entryData[index * 3 + 1], 0);
            // Sound kind 0 plays 101 and kind 1 plays 100; any other value plays nothing.
            if (entryData[index * 3 + 2] == 0) Sound.play(101);
            if (entryData[index * 3 + 2] == 1) Sound.play(100);
        }
    }

    private static void clearHighlight() {
        // A pending flush swallows exactly one call and is consumed by it.
        if (pendingFlush) { pendingFlush = false; return; }
        if (needsRedraw2 && activeSlot >= 0 && (animationStepA != -1 || animationStepB != -1)) {
            overlayGraphics.setClip(0, 151, 128, 9);
            overlayGraphics.setColor(0);
            // Blanks the 9-pixel strip at y 151 across the 128-pixel width.
            overlayGraphics.fillRect(0, 151, 128, 9);
        }
    }

    private static void refreshPanel(int index) {
        activateSlot(index);
        if (hasSavedView) dirtyFlags2[14] |= 1;
        if (showOverlay)  dirtyFlags2[13] |= 1;
        // Sets all four low flag bits at once.
        flagBits |= 15;
        needsRedraw2 = true;
    }

    private static void clearStatusArea() {
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(32, 65, 64, 30);
        drawSpriteById(3331, 32, 65, 64, 30, 2560);
    }

    private static void resetRow(int row) {
        // Rows are a fixed 64 columns, and state 4 is the default entry state.
        for (int col = 0; col < 64; col++) {
            dataIds[row][col] = -1;
            entryCounts[row][col] = 0;
            entryStates[row][col] = 4;
        }
        // Zeroing rowEnds makes the next appendEntry write column 0.
        rowEnds[row] = 0;
        if (levelLimits[currentSlot] != -1) {
            markMatchingObject(levelLimits[currentSlot], 4);
            markMatchingObject(levelLimits[currentSlot], 30);
            markMatchingObject(levelLimits[currentSlot], 6);
        }
    }

    private static boolean moveCursor(int direction, boolean wrap) {
        // An empty row never moves and reports false.
        if (rowEnds[activeRow] == 0) return false;
        boolean moved = false;
        int target;
        // Masking off the sign bit compares only the state number, so a state with the top bit set
        // still counts as 3.
        if ((stateFlags[currentSlot] & 2147483647) == 3) {
            // direction is the requested index, not a delta. In state 3 it may reach the last
            // entry only while the window end is short of the row end; otherwise it is capped at
            // the current selection.
            target = clamp(direction, 0, animE[activeRow] + 1 < rowEnds[activeRow] ? rowEnds[activeRow] - 1 : animB[activeRow]);
        } else {
            target = clamp(direction, 0, rowEnds[activeRow] - 1);
        }
        // Wrapping replaces the clamp entirely, including the state-3 cap.
        if (wrap) target = wrapIndex(direction, 0, rowEnds[activeRow] - 1);
        int oldPos = animB[activeRow];
        int jumped;
        if (entryStates[activeRow][target] == 2) {
            // Skip over entries in state 2, repeating the same step
            int dir = direction - oldPos;
            if (wrap) jumped = wrapIndex(direction + dir, 0, rowEnds[activeRow] - 1);
            else jumped = clamp(direction + dir, 0, rowEnds[activeRow] - 1);
            while (true) {
                animB[activeRow] = jumped;
                if (entryStates[activeRow][animB[activeRow]] != 2) break;
                if (wrap) jumped = wrapIndex(animB[activeRow] + dir, 0, rowEnds[activeRow] - 1);
                else jumped = clamp(animB[activeRow] + dir, 0, rowEnds[activeRow] - 1);
            }
        } else {
            animB[activeRow] = target;
        }
        // Any real change triggers a redraw. Row 1 sets flag bit 8, while other rows re-mark the
        // objects of the current level limit.
        if (oldPos != animB[activeRow]) {
            if (activeRow == 1) {
                flagBits |= 8;
            } else if (levelLimits[currentSlot] != -1) {
                markMatchingObject(levelLimits[currentSlot], 4);
                markMatchingObject(levelLimits[currentSlot], 30);
                markMatchingObject(levelLimits[currentSlot], 6);
            }
            if (lastU != -1) {
                hideSprite(lastU);
                showSprite(lastU);
                lastU = -1;
            }
            moved = true;
        }
        // In state 3 the window starts at the selection; otherwise the window scrolls only as far
        // as needed to keep it in view.
        if ((stateFlags[currentSlot] & 2147483647) == 3) {
            rowStarts[activeRow] = animB[activeRow];
        } else if (animB[activeRow] < rowStarts[activeRow]) {
            rowStarts[activeRow] = animB[activeRow];
        } else if (animB[activeRow] > animE[activeRow]) {
            // This keeps the window size (animE - rowStarts). Example: start 2, end 6, selection 8
            // gives start 8 - (6 - 2) = 4.
            rowStarts[activeRow] = animB[activeRow] - (animE[activeRow] - rowStarts[activeRow]);
        }
        return moved;
    }

    private static void addEntry(int dataId, int count, int row) {
        appendEntry(dataId, count, 4, row);
    }

    /**
     * No bound check is made here. A row holds at most 64 entries, and the values are truncated to
     * short.
     */
    private static void appendEntry(int id, int count, int state, int row) {
        dataIds[row][rowEnds[row]] = (short) id;
        entryCounts[row][rowEnds[row]] = (short) count;
        entryStates[row][rowEnds[row]] = (short) state;
        rowEnds[row]++;
    }

    private static void drawOptionPair(int x, int y, int h, boolean firstEnabled, boolean secondEnabled, short firstSprite, short secondSprite) {
        // While lockTimer is positive, neither sprite is touched.
        if (lockTimer > 0) return;
        if (firstEnabled) setSpritePosition(firstSprite, x, y);
        setSpriteLooping(firstSprite, firstEnabled);
        if (secondEnabled) {
            project(getSprite(secondSprite), keyBuffer[secondSprite], 0);
            // The second sprite is bottom-aligned, so its top sits clipRect[3] above y + h.
            setSpritePosition(secondSprite, x, y + h - clipRect[3]);
            setSpriteLooping(secondSprite, secondEnabled);
        } else setSpriteLooping(secondSprite, secondEnabled);
    }

    private static void buildEntries(int mapIndex, int extraFlag, int row) {
        resetRow(row);
        // Selection and window both restart at entry 0.
        animB[row] = rowStarts[row] = animE[row] = 0;
        // mapLinks rows hold groups of four shorts: flags at +0 and the id at +1.
        for (int i = 0; i < mapLinks[mapIndex].length / 4; i++) {
            // The key packs the row above bit 16 and the group offset below it, and is unpacked on
            // the next lines. Offsets must stay below 65536.
            int key = mapIndex << 16 | i * 4 & 65535;
            short flags = mapLinks[(key & ~65535) >> 16][(key & 65535) + 0];
            // Flag bit 1 hides the group from the row.
            if ((flags & 1) == 1) continue;
            int id, count;
            if ((flags & 2) != 2) {
                id = mapLinks[(key & ~65535) >> 16][(key & 65535) + 1];
                count = extraFlag;
            } else {
                id = mapLinks[(key & ~65535) >> 16][(key & 65535) + 1];
                // Clears bits 2 to 5 and then sets bit 4. Example: 0x3F & 0xFFC3 gives 0x03, and |
                // 0x10 gives 0x13. Bits above 16 are dropped.
                count = extraFlag & 65475 | 16;
            }
            // The raw flags word becomes the entry state, so a group whose flags equal exactly 2
            // is one moveCursor steps over.
            appendEntry(id, count, flags, row);
        }
    }

    private static int findEntryIndex(int mapIndex) {
        int key;
        for (int i = 0; i < mapLinks[mapIndex].length / 4; i++) {
            key = mapIndex << 16 | i * 4 & 65535;
            // Only the first group whose id matches the selected entry decides the result.
            if (mapLinks[(key & ~65535) >> 16][(key & 65535) + 1] != dataIds[activeRow][animB[activeRow]]) continue;
            // Flag bit 4 or 8 returns that group's index, bit 16 or 2 returns -1, and no match
            // also returns -1.
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 4) == 4 || (mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 8) == 8) return i;
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 16) == 16) return -1;
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 2) == 2) return -1;
            break;
        }
        return -1;
    }

    private static void updateFlagItem() {
        // Indices 1 and 5 are the ids of the first two groups in map row 14. These lines swap
        // their labels to match the sound switch and bit 2 of inputFlags.
        mapLinks[14][1] = Sound.enabled ? (short) 2315 : (short) 2312;
        mapLinks[14][5] = (inputFlags & 2) != 0 ? (short) 2321 : (short) 2320;
    }

    private static boolean runCommand(int command, int flags) {
        // Bit 4096 routes the number to handleKeyPress instead of the command table.
        if ((flags & 4096) == 4096) {
            handleKeyPress(command);
        } else {
            switch (command) {
                case 1: {
                    inputFlags &= -3;
                    writeSection(1);
                    saveGame();
                    updateFlagItem();
                    // Clearing bit 2 closes two states, while case 4, which sets the bit, closes
                    // only one.
                    popState();
                    popState();
                    break;
                }
                case 2: popState(); popState(); break;
                case 3: {
                    // rowData holds 15-short slots and templateRow holds 15-short blocks, so
                    // offset 150 copies block 10 into the current slot before state 13 opens.
                    System.arraycopy(templateRow, 150, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 4: {
                    inputFlags |= 2;
                    writeSection(1);
                    saveGame();
                    updateFlagItem();
                    popState();
                    break;
                }
                case 5: {
                    System.arraycopy(templateRow, 165, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 6: {
                    Sound.enabled = true;
                    updateFlagItem();
                    popState();
                    Sound.play(100);
                    break;
                }
                case 9: {
                    Sound.stop();
                    Sound.enabled = false;
                    updateFlagItem();
                    popState();
                    break;
                }
                case 14: {
                    Sound.enabled = true;
                    popState();
                    break;
                }
                case 15: {
                    Sound.enabled = false;
                    popState();
                    break;
                }
                case 16: {
                    screenState = 0;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    // The first two shorts of the slot are replaced per variant after the shared
                    // block 6 is copied.
                    rowData[slotIndex * 15 + 0] = 3368;
                    rowData[slotIndex * 15 + 1] = 3362;
                    pushState(13);
                    break;
                }
                case 17: {
                    screenState = 1;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 0] = 3369;
                    rowData[slotIndex * 15 + 1] = 3363;
                    pushState(13);
                    break;
                }
                case 18: {
                    screenState = 2;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 0] = 3370;
                    rowData[slotIndex * 15 + 1] = 3364;
                    pushState(13);
                    break;
                }
                case 19: {
                    runCommand(65, flags);
                    break;
                }
                case 20: {
                    System.arraycopy(templateRow, 135, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 12] = 23;
                    pushState(13);
                    break;
                }
                case 22: {
                    int entry = animB[activeRow];
                    System.arraycopy(templateRow, 225, rowData, slotIndex * 15, 15);
                    if (itemTexts[0][entry * 4 + 2] != -1) {
                        rowData[slotIndex * 15 + 0] = itemTexts[0][entry * 4 + 2];
                    }
                    if (itemTexts[0][entry * 4 + 3] != -1) {
                        rowData[slotIndex * 15 + 1] = itemTexts[0][entry * 4 + 3];
                    }
                    pushState(13);
                    break;
                }
                case 23: pushState(9); break;
                case 24: {
                    System.arraycopy(templateRow, 75, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 25: {
                    System.arraycopy(templateRow, 75, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 26: {
                    System.arraycopy(templateRow, 30, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 27: {
                    System.arraycopy(templateRow, 15, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 28: {
                    resetMenu();
                    pushState(28);
                    break;
                }
                case 29: {
                    if (hasSaveData()) {
                        System.arraycopy(templateRow, 60, rowData, slotIndex * 15, 15);
                        pushState(13);
                        break;
                    }
                    // With no save data, this falls back to command 24's block.
                    runCommand(24, flags);
                    break;
                }
                case 31: {
                    resetWorld();
                    clearScene();
                    clearCell(14, 9);
                    clearCell(14, 10);
                    clearCell(14, 13);
                    clearCell(14, 14);
                    pathIndex = -1;
                    setSlotValue(40, -1);
                    setSlotValue(51, -1);
                    runScript(1, scriptId);
                    break;
                }
                case 32: {
                    saveGame();
                    gameThread = null;
                    break;
                }
                case 36: {
                    System.arraycopy(templateRow, 210, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 37: {
                    popState();
                    showMessage(2309, 0);
                    break;
                }
                case 38: {
                    popState();
                    showMessage(2824, 1);
                    break;
                }
                case 39: popState(); break;
                case 40: {
                    prepareScript();
                    // The low 12 bits of flags carry the script argument.
                    runScript(1, flags & 4095);
                    break;
                }
                case 41: setSpriteLooping(11, true); break;
                case 42: {
                    // The record goes at the offset of the slot after currentSlot, before
                    // pushState(3). The layout is int mode (3 here, 0, 1 or 2 in cases 73 to 75),
                    // int 0, int -1 and one zero byte, 13 bytes in all.
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt(dataBuffer, dataPos, 3);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 43: {
                    if ((stateFlags[currentSlot] & 2147483647) != 4) {
                        resetMenu();
                        pushState(4);
                        break;
                    }
                    popState();
                    break;
                }
                case 44: {
                    Sound.stop();
                    System.arraycopy(templateRow, 45, rowData, slotIndex * 15, 15);
                    if (canSkip()) {
                        eventPending = true;
                    }
                    autoSaveDone = true;
                    pushState(13);
                    break;
                }
                case 45: {
                    Sound.stop();
                    System.arraycopy(templateRow, 45, rowData, slotIndex * 15, 15);
                    if (canSkip()) {
                        eventPending = true;
                    }
                    autoSaveDone = true;
                    pushState(13);
                    break;
                }
                case 46: openInfo(); break;
                case 47: {
                    updateFlagItem();
                    System.arraycopy(templateRow, 195, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 52: {
                    // Offset 73 is field 1 of cell 9 (9 * 8 + 1), the same switch that case 53
                    // toggles. The value 2825 means on.
                    Sound.enabled = cellGrid[26][73] == 2825;
                    writeSection(1);
                    saveGame();
                    popState();
                    // Returns true directly without consulting bit 8192.
                    return true;
                }
                case 53: {
                    int cell = 9 + optionIndex;
                    // Cells in row 26 are 8 shorts wide, and optionIndex 0 selects cell 9, the
                    // sound switch.
                    boolean turnOn = cellGrid[26][cell * 8 + 1] != 2825;
                    dirtyFlags2[26] |= 1;
                    setCellValue(26, cell, turnOn ? 2825 : 2820);
                    if (cell == 9) {
                        boolean enable;
                        if (turnOn) {
                            // Turning sound on also marks a save as pending; turning it off stops
                            // playback before disabling.
                            pendingSave = true;
                            enable = true;
                        } else {
                            Sound.stop();
                            enable = false;
                        }
                        Sound.enabled = enable;
                    }
                    if (Sound.enabled) {
                        Sound.play(100);
                    }
                    break;
                }
                case 55: fireEvent(273); break;
                case 57: fireEvent(276); break;
                case 59: restart(); break;
                case 62: {
                    if (flags == 0) {
                        prepareScript();
                    }
                    dataPos = dataOffsets[currentSlot + 1];
                    // Unlike cases 42 and 73 to 75, only the leading int is written here.
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    setSpriteLooping(10, true);
                    break;
                }
                case 63: {
                    releaseResources();
                    clearSprites();
                    saveGame();
                    startEffect(4610, -1, 133, -1);
                    break;
                }
                case 64: {
                    if (hasPending) {
                        cancelPending();
                    }
                    focusIndex = -1;
                    openPanel(14);
                    break;
                }
                case 65: {
                    lastRowB = -1;
                    lastRowA = -1;
                    menuReset = true;
                    pushState(9);
                    break;
                }
                case 66: flags |= 8192; break;
                case 70: {
                    showScreen(4, 0);
                    setSpriteLooping(firstSpriteId, false);
                    setSpriteLooping(secondSpriteId, false);
                    if (eventPending) {
                        fireEvent(17);
                    }
                    popState();
                    short action;
                    // A negative action from entry 3 of the sequence means no key is replayed. The
                    // state is popped before the key is handled.
                    if ((action = sequences[sequenceSet][sequenceIds[cursorIndex]].getAction(3)) >= 0) {
                        handleKeyPress(action);
                    }
                    resultCode = 2;
                    break;
                }
                case 71: {
                    if (eventPending) {
                        fireEvent(17);
                    }
                    popState();
                    resultCode = 0;
                    break;
                }
                case 72: {
                    showScreen(5, 0);
                    setSpriteLooping(firstSpriteId, false);
                    setSpriteLooping(secondSpriteId, false);
                    break;
                }
                case 73: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 74: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt(dataBuffer, dataPos, 1);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 75: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt(dataBuffer, dataPos, 2);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeInt(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 76: flags |= 8192; break;
                case 77: {
                    int px = 25 + targetX - (targetWidth >> 1) - originX;
                    // Example: origin 0, target (40, 10) and size 20 by 8 give px 25 + 40 - 10 =
                    // 55 and py 137 + 10 - 4 = 143.
                    int py = 137 + targetY - (targetHeight >> 1) - originY;
                    // Packs the point as x in the high half, y in the low half
                    anchorPoints[targetIndex != -1 ? 2 : 1][2] = ((px & 65535) << 16) + (py & 65535);
                    flags |= 8192;
                    break;
                }
                case 78: resetMenu(); break;
                default:
                    break;
            }
        }
        // Bit 8192, whether passed in or set by a command such as 66, 76 or 77, pops one more
        // state and makes the call return true.
        if ((flags & 8192) == 8192) {
            popState();
            return true;
        }
        return false;
    }
}
