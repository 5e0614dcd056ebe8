import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int currentIndex;
    public static int[] dataOffsets;
    public static int dataLength;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static int[] stateValues;
    public static Sprite[] actorSlots = new Sprite[1];
    public static int gameMode;
    public static int tickCount;
    public static int currentMenu;
    public static int pendingState;
    public static boolean fullRedraw;
    public static byte activeLayer;
    public static byte actionFlag;
    public static int menuSelection;
    public static boolean paused;
    public static boolean[] debugEnabled = new boolean[7];
    public static Image background = null;
    public static Graphics backBuffer = null;
    public static Image backgroundImage2;
    public static int scrollX;
    public static int scrollY;
    public static Sprite[] buttonSprites;
    public static short[][][] spriteData;
    public static int[] colors;
    public static int timer;
    public static int levelNumber;
    public static int stageNumber;
    public static Graphics activeGraphics;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int keyState;
    public static int keyRepeat;
    public static int spriteCount;
    public static int gridWidth;
    public static int gridHeight;
    public static int commandId;
    public static int barValue;
    public static boolean switchesDone;
    public static int cameraX;
    public static int cameraY;
    public static int anchorX;
    public static int anchorY;
    public static int clipWidth;
    public static int bottomMargin;
    public static int offsetX;
    public static int offsetY;
    public static int layerDepth;
    public static int statusValue;
    public static int selectedSlot;
    public static Sprite[] actors;
    public static Sprite[] actorPool;
    public static short[] itemFlags;
    public static boolean switchFlag;
    public static boolean gridFlag;
    public static short[][] sceneStates;
    public static short[][] itemTable;
    public static int[] levelLimits;
    public static int[] dirtyFlags2;
    public static int animTick;
    public static int[] slotOrder;
    public static int[] slotPositions;
    public static int[] slotLinks;
    public static int leftSlotState;
    public static int rightSlotState;
    public static int leftSlotSaved;
    public static int rightSlotSaved;
    public static int[] altSlots;
    public static int columnCount;
    public static int actionSlot;
    public static int panelState;
    public static short idleFrames;
    public static int titleState;
    public static boolean spritesLoaded = false;
    public static int activeMode;
    public static int soundState;
    public static int gridState;
    public static int bannerState;
    public static int backgroundState;
    public static int pointerX;
    public static int pointerY;
    public static int pointerSubX;
    public static int playerSubY;
    public static int prevPlayerY;
    public static int lastWidth;
    public static int lastHeight;
    public static int panelColor;
    public static int panelStyle;
    public static short[] menuIndexes;
    public static Sequence[] sequences;
    public static boolean needsRedraw;
    public static short[] templateRow;
    public static short[] destBytes;
    public static int slotIndex;
    public static int hoverSlot;
    public static boolean autoAttack;
    public static int loadStep = -1;
    public static int previousMode = 0;
    public static Sequence currentLevelDef;
    public static int activeSlot3;
    public static final int[][][] levelLayouts;
    public static int lastAction;
    public static Sprite infoPanel;
    public static int[][] currentLayout;
    public static int boardLayer;
    public static int boardOffset;
    public static Sprite shopPanel;
    public static int shopIndex;
    public static int menuStateC;
    public static int[] shopPrices;
    public static int cursorColumn;
    public static int savedOverlayState;
    public static Image overlayImage;
    public static int overlayTimer;
    public static int selectedColumn;
    public static int savedPanelColor;
    public static int savedPanelStyle;
    public static int pausedMode;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int currentSlot;
    public static int[] savedView;
    public static boolean needsSlotRefresh;
    public static boolean backgroundPainted;

    /**
     * Event 2 reads input and advances the shop state and event 3 draws. Event 0 arms a delayed
     * setup and event 1 releases what that setup built. Event 5 disables both slots and requests a
     * redraw, and event 4 enables them again.
     */
    private static void handleShopEvent(int event) {
        if (event == 2) {
            switch (menuStateC) {
                case 0:
                    writeRecordHeader(605, 16, 2, 0, 0);
                    menuStateC = 1;
                    return;
                case 1:
                    writeRecordHeader(606, 0, 1, 0, 0);
                    menuStateC = 6;
                    return;
                case 2:
                    if ((isActionHeld(2064))) {
                        // Adding 7 before the modulo keeps the left operand non-negative, because
                        // Java's % keeps the dividend's sign. From switch 0 this wraps to 6 rather
                        // than giving -1.
                        shopIndex = (shopIndex + 7 - 1) % 7;
                        return;
                    }
                    if ((isActionHeld(8256))) {
                        shopIndex = (shopIndex + 1) % 7;
                        return;
                    }
                    if ((isActionHeld(262176))) {
                        // Confirming toggles the selected switch and both of its neighbours. At
                        // shopIndex 0 or 6 the outer call passes -1 or 7, outside 0..6.
                        toggleSwitch(shopIndex - 1);
                        toggleSwitch(shopIndex);
                        toggleSwitch(shopIndex + 1);
                        menuStateC = 3;
                        Sound.play(91);
                        return;
                    }
                    if ((isActionHeld(65536))) {
                        popState();
                        return;
                    }
                    // The puzzle finishes once every switch is on, or when debugEnabled[5] forces
                    // it. The flag is cleared straight away, so a forced finish happens once.
                    if ((!(allSwitchesOn()) && !debugEnabled[5])) {
                        return;
                    }
                    debugEnabled[5] = false;
                    menuStateC = 4;
                    for (int s = 0; (s < 7); s++) {
                        addSprite(shopPanel, 0, switchX(s), 74, 2, 0, 1, false, false, -1, -1, 278, 0);
                    }
                    Sound.play(91);
                    return;
                case 3:
                    if ((checkConfirm(22))) {
                        menuStateC = 2;
                        return;
                    }
                    break;
                case 4:
                    if ((checkConfirm(22))) {
                        menuStateC = 5;
                        shopIndex = 3;
                        Sound.stop();
                        Sound.play(85);
                        writeRecordHeader(7428, 16, 2, 0, 0);
                        return;
                    }
                    break;
                case 5:
                    popState();
                    handleKeyPress(idleFrames);
                    return;
                case 6:
                    writeRecordHeader(621, 1, -1, 0, 0);
                    menuStateC = 2;
                    return;
                case 7:
                    // Event 0 sets loadStep to -1, so this setup runs on the third update, when
                    // loadStep has become 1. Until then menuStateC stays 7 and the draw path only
                    // clears the status area, so it never touches shopPanel before the panel
                    // exists.
                    if ((loadStep > 0)) {
                        setSpriteAt(actors[2], 0, 0, 2, 0);
                        setSpritesVisible(2, menuIndexes.length, false);
                        actionSlot = -1;
                        setState(menuIndexes[0], false);
                        shopPanel = createActor(71, -1, true, false);
                        menuStateC = 0;
                        shopIndex = 0;
                        // Each entry is one switch's starting state and is also the frame drawn
                        // for it at 264. Entries 3 to 6 are fixed, and only 0 to 2 depend on
                        // itemFlags[16].
                        shopPrices = new int[7];
                        shopPrices[3] = 0;
                        shopPrices[4] = 0;
                        shopPrices[5] = 0;
                        shopPrices[6] = 1;
                        switch (itemFlags[16]) {
                            case 0:
                                shopPrices[0] = 1;
                                shopPrices[1] = 0;
                                shopPrices[2] = 1;
                                break;
                            case 1:
                                shopPrices[0] = 0;
                                shopPrices[1] = 1;
                                shopPrices[2] = 0;
                                break;
                            case 2:
                                shopPrices[0] = 1;
                                shopPrices[1] = 0;
                                shopPrices[2] = 0;
                                break;
                            default:
                                // other layouts leave every switch off
                                shopPrices[6] = 0;
                                break;
                        }
                        Sound.play(82);
                    }
                    loadStep += 1;
                    return;
                default:
                    return;
            }
            return;
        }
        if ((event == 3)) {
            if ((needsRedraw)) {
                selectGraphicsLayer(activeGraphics, 0);
                drawMenuPanel();
                if ((showOverlay)) {
                    drawTitleScreen();
                    beginObjectDraw(13, 0, 0);
                    drawBars();
                }
                needsRedraw = false;
            }
            selectGraphicsLayer(activeGraphics, 1);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at
            // (0, 24).
            activeGraphics.drawImage(backgroundImage2, 0, 24, 20);
            if ((menuStateC == 7)) {
                clearStatusArea();
                return;
            }
            shopPanel.draw(screenGraphics, 5, 1, 68, 0, 0, 0);
            // States 4 and 5 skip these. In state 4 the seven shopPanel sprites added when the
            // puzzle was solved take their place.
            if (((menuStateC == 2) || (menuStateC == 3) || (menuStateC == 0) || (menuStateC == 1) || (menuStateC == 6))) {
                for (int i = 0; (i < 7); i++) {
                    int switchIndex = switchX(i);
                    shopPanel.draw(screenGraphics, shopPrices[i], switchIndex, 74, 0, 0, 0);
                }
            }
            // The cursor is drawn only in state 2, the one state that reads the movement actions.
            if ((menuStateC == 2)) {
                int cursorY = (switchX(shopIndex) + 7);
                actors[2].drawFrame(screenGraphics, 0, 0, cursorY, 81, 0, 0, 0);
            }
            return;
        } else if ((event == 0)) {
            menuStateC = 7;
            loadStep = -1;
            return;
        } else if ((event == 1)) {
            Sound.stop();
            setState(menuIndexes[0], true);
            // Both are rebuilt only by the setup step after the next event 0. That is why the draw
            // path has to return early while menuStateC is 7.
            shopPanel = null;
            shopPrices = null;
            return;
        } else if ((event == 5)) {
            disableLeftSlot();
            disableRightSlot();
            setSelection(23, 0);
            needsRedraw = true;
            clearSelection();
            return;
        } else if ((event == 4)) {
            enableLeftSlot();
            enableRightSlot();
            return;
        }
        return;
    }

    private static void handleOverlayEvent(int event) {
        if (event == 2) {
            switch (cursorColumn) {
                case 0:
                    writeRecordHeader(610, 0, 1, 0, 0);
                    cursorColumn = 1;
                    return;
                case 1:
                    writeRecordHeader(611, 16, 2, 0, 0);
                    cursorColumn = 2;
                    return;
                case 3:
                    writeRecordHeader(617, 0, 1, 0, 0);
                    cursorColumn = 4;
                    return;
                case 4:
                    writeRecordHeader(618, 16, 2, 0, 0);
                    cursorColumn = 5;
                    return;
                case 5:
                    overlayTimer = 36;
                    if ((overlayTimer > 35)) {
                        cursorColumn = 6;
                        overlayImage = null;
                        return;
                    }
                    break;
                case 6:
                    writeRecordHeader(619, 16, 2, 0, 0);
                    cursorColumn = 7;
                    return;
                case 2:
                case 7:
                    popState();
                    handleKeyPress(idleFrames);
                    return;
                case 8:
                    setSelection(23, 0);
                    if ((isActionHeld(65536))) {
                        popState();
                        return;
                    }
                    return;
                case 9:
                    // The snapshot is built once per visit. If Image creation throws, overlayImage
                    // stays null, the next update tries again, and overlayTimer keeps counting.
                    if ((overlayImage == null)) {
                        try {
                            Image image = Image.createImage(84, 116);
                            Graphics g = image.getGraphics();
                            g.setColor(0);
                            g.fillRect(0, 0, image.getWidth(), image.getHeight());
                            infoPanel.draw(g, 3, -42, -4, 0, 0, 0);
                            infoPanel.draw(g, 4, -42, -4, 0, 0, 0);
                            overlayImage = image;
                            overlayTimer = 0;
                        } catch (Exception e) {
                        }
                    }
                    // After a successful build overlayTimer is 0 and rises by one per update, so
                    // state 3 is reached on the 81st update.
                    overlayTimer += 1;
                    if (overlayTimer > 80) {
                        cursorColumn = 3;
                        overlayTimer = 0;
                        return;
                    }
                    return;
                case 10:
                    cursorColumn = 9;
                    return;
                case 11:
                    // This uses the same three-update delay as the shop: loadStep runs -1, 0, 1
                    // before setup, and the draw path only clears the status area while
                    // cursorColumn is 11.
                    if ((loadStep > 0)) {
                        setSpriteAt(actors[2], 0, 0, 2, 0);
                        setSpritesVisible(2, menuIndexes.length, false);
                        actionSlot = -1;
                        setState(menuIndexes[0], false);
                        infoPanel = createActor(70, -1, true, false);
                        // itemFlags[16] indexes levelLayouts directly, so it must lie within that
                        // array. The shop setup instead handles other values through its default
                        // branch.
                        currentLayout = levelLayouts[itemFlags[16]];
                        boardLayer = 2;
                        boardOffset = 2;
                        overlayImage = null;
                        overlayTimer = -1;
                        lastAction = -1;
                        // This resumes the state that event 0 saved, so reopening continues where
                        // it left off.
                        cursorColumn = savedOverlayState;
                    }
                    loadStep += 1;
                    return;
                default:
                    return;
            }
            return;
        }
        if ((event == 3)) {
            if ((needsRedraw)) {
                drawMenuPanel();
                if ((showOverlay)) {
                    drawTitleScreen();
                    beginObjectDraw(13, 0, 0);
                    drawBars();
                }
                needsRedraw = false;
            }
            selectGraphicsLayer(activeGraphics, 1);
            activeGraphics.drawImage(backgroundImage2, 0, 24, 20);
            if ((cursorColumn == 11)) {
                clearStatusArea();
                return;
            }
            // States 5 to 8 show layer 2 with the 4 by 6 grid of cells on top. Every other state
            // shows layer 3 without the grid.
            boardLayer = (((cursorColumn != 8) && (cursorColumn != 5) && (cursorColumn != 6) && (cursorColumn != 7))) ? 3 : 2;
            activeGraphics.setColor(0);
            // Clears rows 24 to 123 across the full 128-pixel width before the board is drawn over
            // them.
            activeGraphics.fillRect(0, 24, 128, 100);
            infoPanel.draw(screenGraphics, boardLayer, 0, 24, 0, 0, 0);
            if (((cursorColumn == 8) || (cursorColumn == 5) || (cursorColumn == 6) || (cursorColumn == 7))) {
                for (int y = 0; (y < 4); y++) {
                    for (int x = 0; (x < 6); x++) {
                        drawCell(y, x, false);
                    }
                }
            }
            if ((overlayImage != null)) {
                screenGraphics.drawImage(overlayImage, 42, 28, 0);
            }
            return;
        } else if ((event == 0)) {
            savedOverlayState = cursorColumn;
            cursorColumn = 11;
            loadStep = -1;
            return;
        } else if ((event == 1)) {
            setState(menuIndexes[0], true);
            infoPanel = null;
            overlayImage = null;
            return;
        } else if ((event == 5)) {
            needsRedraw = true;
            disableLeftSlot();
            disableRightSlot();
            setSelection(0, 0);
            clearSelection();
            return;
        } else if ((event == 4)) {
            enableLeftSlot();
            enableRightSlot();
            return;
        }
        return;
    }

    private static void stopSounds() {
        Sound.stopAll();
        return;
    }

    private static void handleGameEvent(int event) {
        if ((event == 2)) {
            // dataPos jumps to the start of the next record, so currentIndex + 1 must be a valid
            // index into dataOffsets. The written value takes four bytes, which the next line
            // steps past.
            dataPos = dataOffsets[(currentIndex + 1)];
            writeIntBigEndian(dataBuffer, dataPos, 1);
            dataPos += 4;
            enterState(10);
            return;
        }
        if ((event == 3)) {
            screenGraphics.setColor(expandColor(0));
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.fillRect(0, 0, (0 + 128), (0 + 160));
            return;
        } else if ((event == 5)) {
            return;
        } else if ((event == 0)) {
            showOverlay = false;
            hasSavedView = false;
            setActorFrame(actorSlots[0], 0);
            // These read frameIndex after setActorFrame, so both hold the newly set frame.
            activeLayer = (byte) actorSlots[0].frameIndex;
            actionFlag = (byte) actorSlots[0].frameIndex;
            setClip(0, 0, 128, 160);
            // Copies templateRow[120..134] into the 15-entry block for slotIndex; slot 2 fills
            // destBytes[30..44]. System.arraycopy throws if either range runs past its array.
            System.arraycopy(templateRow, 120, destBytes, (slotIndex * 15), 15);
            pushState(13);
            return;
        }
    }

    private static void handleColumnEvent(int index, int event) {
        if ((event == 2)) {
            // A column's screen x is 25 + 19 * selectedColumn (column 2 gives 63), at fixed y 137.
            // Adding cameraX and subtracting half of clipWidth and anchorX inverts the pointer
            // conversion in pickCellUnderCursor.
            placeCursor((((25 + (selectedColumn * 19)) + cameraX - (clipWidth >> 1)) - anchorX), ((137 + cameraY - (bottomMargin >> 1)) - anchorY));
            updateSpritePositions();
            if ((isActionHeld(8256))) {
                selectedColumn = (selectedColumn + 1) % columnCount;
                return;
            }
            if ((isActionHeld(2064))) {
                // Adding columnCount first keeps the operand non-negative, so column 0 wraps to
                // the last column. columnCount must be above zero or both modulos throw.
                selectedColumn = ((selectedColumn + columnCount) - 1) % columnCount;
                return;
            }
            if ((isActionHeld(393248))) {
                activeSlot3 = selectedColumn;
                popState();
                return;
            }
            return;
        } else if ((event == 3)) {
            // Bit 0 of dirtyFlags2[14] is set before applyItemEffect runs for this index.
            dirtyFlags2[14] |= (1 << 0);
            applyItemEffect(index, 15);
            return;
        } else if ((event == 0)) {
            selectedColumn = 0;
            return;
        } else if ((event == 1)) {
            return;
        } else if ((event == 5)) {
            resetCursor();
            markHandled(10082);
            setSpriteAt(actors[2], 0, 1, 2, 0);
        }
        return;
    }

    /**
     * Cell 0 is always shown. Cells 1 to 6 appear only while slot cell + 10 of group 11 is
     * occupied, and each sets or clears both its grid object (8 + cell) and the paired object from
     * mapSlotToIndex.
     */
    private static void layoutGridCells() {
        setSlotVisible(11, identitySlot(0), 1);
        updateObjectFlags(11, 8, (cellFrame(0, false, false) | 256), 65535);
        for (int i = 1; (i < 7); i++) {
            if ((isSlotOccupied(11, (identitySlot(i) + 10), -1, -1, false))) {
                updateObjectFlags(11, rowToGridIndex(i), (cellFrame(i, false, false) | 256), 65535);
                clearHiddenFlag(11, mapSlotToIndex(i));
                updateObjectFlags(11, mapSlotToIndex(i), 256, 65280);
            } else {
                updateObjectFlags(11, rowToGridIndex(i), 0, 65280);
                updateObjectFlags(11, mapSlotToIndex(i), 0, 65280);
            }
        }
    }

    /**
     * Negative rows pass through unchanged, so -1 (no cell) stays -1 and callers can test for >=
     * 0. Row 3 gives object 11.
     */
    private static int rowToGridIndex(int row) {
        return ((row < 0)) ? row : (8 + row);
    }

    /**
     * This is the identity except that 4 and 5 swap. 0 and every other value return -1.
     */
    private static int mapSlotToIndex(int slot) {
        switch (slot) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 6;
        }
        return -1;
    }

    private static int identitySlot(int index) {
        return index;
    }

    /**
     * mapSlotAlt is the exact inverse of this table on 0..6 (2 maps to 0 and back to 2).
     * handleMapEvent uses both to move between selectedSlot and cell numbers, so change them
     * together.
     */
    private static int mapPositionToSlot(int position) {
        switch (position) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
        }
        return -1;
    }

    private static int mapSlotAlt(int slot) {
        switch (slot) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 0;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
        }
        return -1;
    }

    /**
     * The ids are not in cell order: cell 2 takes 5396.
     */
    private static int mapSpriteId(int slot) {
        switch (slot) {
            case 0:
                return 5390;
            case 1:
                return 5391;
            case 2:
                return 5396;
            case 3:
                return 5392;
            case 4:
                return 5393;
            case 5:
                return 5394;
            case 6:
                return 5395;
        }
        return -1;
    }

    /**
     * Returns the first occupied cell whose box holds the pointer, so a lower index wins where
     * boxes overlap. Returns -1 when none does. Hover frames change only when the hit cell differs
     * from hoverSlot.
     */
    private static int pickCellUnderCursor() {
        for (int i = 0; (i < 7); i++) {
            if ((isSlotOccupied(11, (identitySlot(i) + 10), -1, -1, false))) {
                // Converts the pointer from screen to layout coordinates by undoing the camera,
                // clip and anchor offsets.
                int mouseX = (((pointerX - cameraX) + (clipWidth >> 1)) + anchorX);
                int mouseY = (((pointerY - cameraY) + (bottomMargin >> 1)) + anchorY);
                int[] box = new int[4];
                // Each object takes 8 shorts in itemTable[11]: x, y, then an attribute whose low
                // byte is passed on as flags.
                int base = (rowToGridIndex(i) * 8);
                short sx = itemTable[11][(base + 0)];
                short sy = itemTable[11][(base + 1)];
                short attr = itemTable[11][(base + 2)];
                int flags = (attr & 255);
                projectPoint(box, resolveSprite(sx, sy), flags, 0);
                if ((isInside(mouseX, mouseY, box[0], box[1], box[2], box[3]))) {
                    if ((i == hoverSlot)) {
                        return i;
                    }
                    int cellIndex = rowToGridIndex(i);
                    int prevIndex;
                    if ((((prevIndex = rowToGridIndex(hoverSlot)) >= 0))) {
                        // The old hover cell returns to its plain frame, or to its selected frame
                        // if it is currentSlot.
                        updateObjectFlags(11, prevIndex, (cellFrame(hoverSlot, (hoverSlot == currentSlot), false) | 256), 65535);
                    }
                    updateObjectFlags(11, cellIndex, (cellFrame(i, false, true) | 768), 65535);
                    setObjectValue(11, 15, mapSpriteId(i));
                    hoverSlot = i;
                    return i;
                }
            }
        }
        if ((hoverSlot >= 0)) {
            updateObjectFlags(11, rowToGridIndex(hoverSlot), (cellFrame(hoverSlot, (hoverSlot == currentSlot), false) | 256), 65535);
            hoverSlot = -1;
        }
        return -1;
    }

    /**
     * For cells 0..6 the frames are hovered 0..6, plain 14..20 and selected 21..27. Selection wins
     * over hover, so cell 3 selected gives 24.
     */
    private static int cellFrame(int cell, boolean selected, boolean hovered) {
        if ((selected)) {
            return (21 + cell);
        }
        if ((hovered)) {
            return (0 + cell);
        }
        return (14 + cell);
    }

    private static void selectCell(int index) {
        int cell;
        if ((((cell = rowToGridIndex(index)) < 0))) {
            return;
        }
        int[] box = new int[4];
        int base = (cell * 8);
        short sx = itemTable[11][(base + 0)];
        short sy = itemTable[11][(base + 1)];
        short attr = itemTable[11][(base + 2)];
        int flags = (attr & 255);
        projectPoint(box, resolveSprite(sx, sy), flags, 0);
        // Puts the pointer 4 pixels inside the bottom-right corner of the cell's box.
        lastWidth = ((box[0] + box[2]) - 4);
        lastHeight = ((box[1] + box[3]) - 4);
        // The old pointerY is kept before the lines below overwrite it.
        prevPlayerY = pointerY;
        pointerX = lastWidth;
        pointerY = lastHeight;
        // Sub-positions are 8-bit fixed point, so pointerX 60 becomes 15360.
        pointerSubX = (pointerX << 8);
        playerSubY = (pointerY << 8);
        updateObjectFlags(11, cell, (cellFrame(index, false, true) | 768), 65535);
    }

    private static void handleMapEvent(int index, int event) {
        if ((event == 2)) {
            // Runs once, on the first update after event 0 flagged a refresh.
            if ((needsSlotRefresh)) {
                setSlotVisible(11, 7, 1);
                writeRecordHeader(3361, 1, -1, -1, 0);
                needsSlotRefresh = false;
            }
            handleKeys();
            int selection = pickCellUnderCursor();
            if ((selection == -1)) {
                setHiddenFlag(11, 15);
            } else {
                clearHiddenFlag(11, 15);
            }
            // Cancel closes the map. Confirming a cell whose slot differs from selectedSlot issues
            // command 1 for that slot and sets autoAttack. Confirming the current slot just
            // closes.
            if (((isActionHeld(65536)) || checkConfirm(9))) {
                popState();
            } else if (((isActionHeld(262176)) && (selection > -1) && (mapSlotAlt(selection) != -1))) {
                if ((mapSlotAlt(selection) != selectedSlot)) {
                    handleCommand(1, mapSlotAlt(selection));
                    autoAttack = true;
                } else {
                    popState();
                }
            }
            refreshPanel(index);
            return;
        }
        if ((event == 3)) {
            drawBackground();
            if ((levelLimits[index] != -1)) {
                beginObjectDraw(levelLimits[index], 0, 0);
            }
            return;
        }
        if ((event == 0)) {
            setSpritesVisible(2, menuIndexes.length, false);
            actionSlot = -1;
            hoverSlot = mapPositionToSlot(selectedSlot);
            currentSlot = hoverSlot;
            openGroup(11);
            // Event 1 restores activeMode from previousMode.
            previousMode = activeMode;
            activeMode = 0;
            setSpriteAt(actors[2], 0, 0, 2, 0);
            setSelection(3, 0);
            // levelLimits[currentIndex] must be a valid row of sceneStates.
            sceneStates[levelLimits[currentIndex]][0] = 3;
            sceneStates[levelLimits[currentIndex]][1] = 0;
            // A refresh is flagged only when slot 17 is empty and at least one of slots 11 to 16
            // is occupied.
            if ((!isSlotOccupied(11, 17, -1, -1, false))) {
                for (int i = 1; (i < 7); i++) {
                    if ((isSlotOccupied(11, (identitySlot(i) + 10), -1, -1, false))) {
                        needsSlotRefresh = true;
                        return;
                    }
                }
            }
            return;
        }
        if ((event == 1)) {
            updateObjectFlags(11, rowToGridIndex(currentSlot), (cellFrame(currentSlot, false, false) | 256), 65535);
            fullRedraw = true;
            animTick = 0;
            Sound.stop();
            activeMode = previousMode;
            return;
        }
        if ((event == 5)) {
            hoverSlot = mapPositionToSlot(selectedSlot);
            currentSlot = hoverSlot;
            // Panel settings, mode, camera and clip are saved here and restored by event 4. The
            // camera values 64 and 80 are half of the 128 by 160 screen.
            savedPanelColor = panelColor;
            savedPanelStyle = panelStyle;
            panelColor = 34658;
            pausedMode = activeMode;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            cameraX = 64;
            cameraY = 80;
            savedView = getClip();
            setClip(0, 0, 128, 160);
            hasSavedView = false;
            showOverlay = false;
            clearHiddenFlag(11, 0);
            setObjectValue(11, 15, mapSpriteId(hoverSlot));
            updateObjectFlags(11, 15, 2656, -1);
            layoutGridCells();
            if ((rowToGridIndex(hoverSlot) >= 0)) {
                updateObjectFlags(11, rowToGridIndex(hoverSlot), 768, 65280);
            } else if ((currentSlot >= 0)) {
                updateObjectFlags(11, rowToGridIndex(currentSlot), (cellFrame(currentSlot, true, false) | 256), 65535);
            }
            setHiddenFlag(11, 7);
            selectCell(hoverSlot);
            fullRedraw = true;
            return;
        }
        if ((event == 4)) {
            hasSavedView = true;
            showOverlay = true;
            activeMode = pausedMode;
            panelColor = savedPanelColor;
            panelStyle = savedPanelStyle;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            // restore the clip saved when the map opened
            if ((savedView != null)) {
                setClip(savedView[0], savedView[1], savedView[2], savedView[3]);
                savedView = null;
            }
        }
    }

    private static void paintBanner() {
        // Frame 3 is drawn after frame 2, so it lands on top.
        actors[7].draw(backBuffer, 2, 0, 0, 0, 0, 0);
        actors[7].draw(backBuffer, 3, 0, 0, 0, 0, 0);
        return;
    }

    private static void drawBackground() {
        // The banner goes into backBuffer only while backgroundPainted is false. The background
        // below is redrawn on every call.
        if ((!(backgroundPainted))) {
            paintBanner();
            backgroundPainted = true;
        }
        activeGraphics.setClip(0, 0, 128, 160);
        // One 64 by 76 quarter fills the screen by reflection. The top-left is drawn as is, the
        // top-right with transform 2 (Sprite.TRANS_MIRROR), the bottom-left with 1
        // (TRANS_MIRROR_ROT180, a vertical flip) and the bottom-right with 3 (TRANS_ROT180).
        // Together they cover 128 by 152, leaving the bottom 8 of 160 rows untouched.
        activeGraphics.drawRegion(background, 0, 0, 64, 76, 0, 0, 0, 0);
        activeGraphics.drawRegion(background, 0, 0, 64, 76, 2, 64, 0, 0);
        activeGraphics.drawRegion(background, 0, 0, 64, 76, 1, 0, 76, 0);
        activeGraphics.drawRegion(background, 0, 0, 64, 76, 3, 64, 76, 0);
        return;
    }

}
