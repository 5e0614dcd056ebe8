import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Graphics screenGraphics;
    public static int tickCount = 0;
    public static boolean isRunning = true;
    public static int currentSlot;
    public static int[] stateTable;
    public static int[] dataOffsets;
    public static int gameState;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static Sprite[] pendingActions = new Sprite[1];
    public static int frameCount;
    public static int loopIndex;
    public static int keyCode;
    public static byte subState;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static boolean hasPendingFlags = false;
    public static Image background = null;
    public static Graphics backBuffer = null;
    public static Image backgroundImage = null;
    public static Graphics backBuffer2 = null;
    public static Image backImage = null;
    public static Graphics backBuffer3 = null;
    public static Image backgroundImage2;
    public static Graphics bufferGraphics;
    public static int viewX;
    public static int viewY;
    public static int[] offsetTable;
    public static Sprite[] slotSprites;
    public static int[] itemIds;
    public static int[][] frameTables;
    public static int[] counts;
    public static int[] colors;
    public static short[][][][] anims;
    public static int[] slotDelays;
    public static int[] slotFrames;
    public static int equipIds;
    public static int menuIndex;
    public static int menuCount;
    public static Graphics overlayGraphics;
    public static boolean showOverlay;
    public static int cursorX;
    public static Sprite currentGroup;
    public static short pendingAction2 = -1;
    public static boolean altHeld;
    public static int cursorY;
    public static int scrollY;
    public static Sprite[] layers;
    public static int[] layerIds;
    public static byte animPhase2;
    public static int levelNumber;
    public static int targetX;
    public static int targetY;
    public static int standby;
    public static int displayCount;
    public static int originX;
    public static int originY;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int scrollMin;
    public static int menuTop;
    public static int menuBottom;
    public static int itemIndex;
    public static int itemTotal;
    public static int pageIndex;
    public static int pageTotal;
    public static boolean selectionActive;
    public static int selectedSlot;
    public static int lastSelected;
    public static int defaultAction;
    public static int redrawFlags;
    public static int mode;           // 模式
    public static int hintIndex;
    public static int hintTimer;
    public static int hintCount;
    public static boolean[] spriteVisible;
    public static Sprite[] animSprites;
    public static Sprite[] activeActors;
    public static Sprite bgGroup;
    public static int animTimer;
    public static boolean soundEnabled;
    public static short[] actionKeys;
    public static short[][] keyTables;
    public static short[] equipItemIds;
    public static boolean waitFlag;
    public static byte cursorRow;
    public static byte cursorColumn;
    public static short bounceX;
    public static short bounceY;
    public static short leftButton;
    public static short rightButton;
    public static int[] rowMap;
    public static int frameDelay;
    public static int lastKey;
    public static int[] dirtyFlags;
    public static int[] changedMask;
    public static int keyRepeat;
    public static int[] rowPositions;
    public static byte activeRow;
    public static int[] slotPositions;
    public static int saveIndex;
    public static int saveCount;
    public static int activeGroupA;
    public static int activeGroupB;
    public static int[] slotOffsets;
    public static int[][] gridCells;
    public static int anchorX;
    public static int scrollPos;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int prevLevel;
    public static int musicTrack;
    public static int musicVolume;
    public static int effectVolume;
    public static short[] levelTable;
    public static short[][] indexTable;
    public static short[] levelIds;
    public static Sequence[] buttons;
    public static byte activePage = 0;
    public static short inputFlags;   // flags
    // 命令队列
    public static byte[] commandIds;
    public static int[] commandArgs;
    public static byte cmdCount;
    public static byte cmdIndex;
    public static int phase;
    public static boolean waitingInput = false;
    public static boolean inTransition;
    public static short[] statTable;
    public static int[] itemCounts;
    public static boolean autoAttack;
    public static int lastRowA = -1;
    public static int lastRowB = -1;
    public static int bufferW = -1;
    public static int bufferH = -1;
    public static boolean pendingQuit = false;
    public static boolean pendingSave = false;
    public static byte[][] imageData;
    public static boolean levelStarted;
    public static Sequence currentLevelDef;
    public static int scrollTarget;
    public static int scrollCursor;
    public static int cursorCount;
    public static int cursorBonus;
    public static int finalRow;
    public static boolean levelLoaded;
    public static int pendingChoice;
    public static long lastCommandTime;
    public static long nowTime;
    public static boolean tickReady = false;
    public static boolean timedWait = false;
    public static boolean timedWaitStarted = false;
    public static long waitStartTime = 0L;

    private static void updateSelection() {
        if (levelLoaded) {
            // Entries are four values wide and start at index 5. The value at 5 + 4k is entry k's
            // active flag, the same slot that setRecordField writes.
            int offset = 5 + scrollCursor * 4;

            // The argument is the same row minus itself, so this call always passes 0. The call
            // below passes the stored row offset by scrollTarget, and only when the flag is
            // non-zero.
            moveCursor(rowPositions[activeRow] - rowPositions[activeRow], false);
            if (currentLevelDef.getValue(offset) != 0) {
                moveCursor(rowPositions[activeRow] + scrollTarget, false);
            }
        }

        scrollTarget = rowPositions[activeRow];
        scrollCursor = scrollTarget;
        finalRow = currentLevelDef.getValue(18);
        int curIdx = 0;
        int found = 0;

        // This walks at most five entries (curIdx 0, 4, 8, 12, 16), counting active ones until one
        // more than scrollTarget has been seen, while scrollCursor gains one for every inactive
        // entry skipped. So scrollCursor ends as the raw entry index of the scrollTarget-th active
        // entry (counting from 0). Example: with scrollTarget 1 and flags 1, 0, 1, found reaches 2
        // at curIdx 8 and scrollCursor ends at 2.
        do {
            int active = currentLevelDef.getValue(5 + curIdx) != 0 ? 1 : 0;

            if (active != 0) {
                found++;
            } else {
                scrollCursor++;
            }

            curIdx += 4;
        } while (found <= scrollTarget && curIdx <= 16);
        // The loop always adds 4 after the entry it checked, so stepping back 4 points at the
        // entry that ended the loop. If too few entries are active, this is the last one, at
        // curIdx 16.
        curIdx -= 4;

        cursorCount = currentLevelDef.getValue(3 + curIdx);
        cursorBonus = currentLevelDef.getValue(4 + curIdx);

        short levelId;
        short levelHash;

        // Nothing happens unless the definition names a level and that level's index row has an id
        // in column 2.
        if ((levelId = currentLevelDef.getValue(0)) != -1 && (levelHash = indexTable[levelId][2]) != -1) {
            if (containsId((int) levelHash)) {
                currentGroup = findEntry(levelHash);  // 使用已加载的层
            } else {
                // The slot id is overwritten and its layer released, then the collector is run
                // before createActor. This way the old and new layers are not both held.
                layerIds[animPhase2] = -235;
                if (layers[animPhase2] != null) {
                    layers[animPhase2].release();
                }
                layers[animPhase2] = null;
                System.gc();
                layerIds[animPhase2] = levelHash;
                layers[animPhase2] = createActor(levelHash, -1, true, false);
                currentGroup = layers[animPhase2];
                // The layer slot cycles 0 to 1, 1 to 2, 2 to 0, so the layer loaded longest ago is
                // the one replaced.
                animPhase2 = (byte) ((animPhase2 + 4) % 3);
            }
            // hideSprite runs before showSprite, and the id is then cleared so it is processed
            // only once.
            if (pendingAction2 != -1 && pendingAction2 != -1) {
                hideSprite(pendingAction2);
                showSprite(pendingAction2);
                pendingAction2 = -1;
            }

            displayCount = 16;
            standby = cursorCount;
            selectionActive = true;
            levelStarted = false;
            resetSelection();

            setSpriteLooping(pendingAction2, true);
        }
    }

    private static int lookupValue(int keyId) {
        int offset = 0;

        // Values 19 to 26 hold four key/value pairs. The first pair whose key matches wins.
        for (int i = 0; i < 4; i++) {
            short key = currentLevelDef.getValue(19 + offset);
            short value = currentLevelDef.getValue(20 + offset);

            if (key == keyId) {
                return value;
            }

            offset += 2;
        }

        short fallback;

        // If no pair matches, a positive value at index 27 is the fallback. Otherwise the result
        // is -1.
        if ((fallback = currentLevelDef.getValue(27)) > 0) {
            return fallback;
        }

        return -1;
    }

    private static void resetView2() {
        setHiddenFlag(3, 0);
        setHiddenFlag(3, 1);

        setSpriteLooping(leftButton, false);
        setSpriteLooping(rightButton, false);

        dirtyFlags[3] |= 1;
    }

    private static void setRecordField(int level, int field, int value) {
        Sequence record;
        (record = Sequence.forLevel(level)).setValue(5 + 4 * field, value);
    }

    private static void handleState(int param, int phase) {
        if (phase == 2) {
            altHeld = false;
            clearHiddenFlag(3, 0);
            clearHiddenFlag(rowMap[currentSlot], 1);

            if (levelLoaded) {
                updateSelection();
                levelLoaded = false;
                if (pendingChoice != -1) {
                    // levelIds is read at the chosen slot's offset plus 4. That id is mapped to a
                    // key through the current level definition before the state is popped.
                    int cmd = lookupValue(levelIds[slotOffsets[pendingChoice] + 4]);

                    popState();
                    if (cmd > 0) {
                        handleKeyPress(cmd);
                    }
                }
            }

            int row;

            if (isActionHeld(4352)) {
                row = rowPositions[activeRow] + 1;
                moveCursor(row, true);
                updateSelection();
            } else if (isActionHeld(1028)) {
                row = rowPositions[activeRow] - 1;
                moveCursor(row, true);
                updateSelection();
            }

            if (isActionHeld(393248)) {
                resetView2();

                if (pendingSave) {
                    addStateFlag(17);
                }

                // Confirming on the last row pushes state 15 and marks levelLoaded. When this
                // state is updated again, the levelLoaded branch above rebuilds the selection. Any
                // other row pops the state and replays its bonus key, if set.
                if (finalRow == scrollCursor) {
                    levelLoaded = true;
                    pendingChoice = -1;
                    pushState(15);
                } else {
                    popState();
                    if (cursorBonus != 0) {
                        handleKeyPress(cursorBonus);
                    }
                }
            }

            // This sets the low four redraw bits so every part is repainted after input.
            redrawFlags |= 0xf;
            runPageScripts();
            handlePointerRelease();
            return;
        }

        if (phase == 3) {
            applyItemEffect(param, 15);
            dirtyFlags[3] |= 1;

            byte oldRow = activeRow;

            // beginObjectDraw reads activeRow, so it is forced to 3 for this draw and restored
            // right after.
            activeRow = 3;
            beginObjectDraw(rowMap[param], 0, 0);
            activeRow = oldRow;
            drawMenuPanel();

            if (showOverlay) {
                drawTitleScreen();
                beginObjectDraw(13, 0, 0);
                drawBars();
            }

            flushOverlay(overlayGraphics, 0);
            paintSprites(-1, false);
            return;
        }

        if (phase == 0) {
            selectItem(3);
            resetView2();

            scrollTarget = 0;
            scrollCursor = 0;
            return;
        }

        if (phase == 1) {
            currentLevelDef = null;
            if (pendingAction2 != -1 && pendingAction2 != -1) {
                hideSprite(pendingAction2);
                showSprite(pendingAction2);
                pendingAction2 = -1;
            }

            currentGroup = null;
            resetView2();
            return;
        }

        if (phase == 5) {
            resetCanvas();
            resetView2();
            resetUpgradeSlots();

            scrollPos = 0;
            layoutPages();
            buildVisibleList();
            return;
        }

        if (phase == 4) {
            setSpriteLooping(leftButton, false);
            setSpriteLooping(rightButton, false);
            setHiddenFlag(rowMap[currentSlot], 1);

            if (pendingAction2 != -1 && pendingAction2 != -1) {
                hideSprite(pendingAction2);
                showSprite(pendingAction2);
                pendingAction2 = -1;
            }

            resetSaveData();
            saveAllSections();
        }
    }

    // 向命令队列追加一条命令及其参数
    private static void addCommand(int commandId, int arg) {
        // There is no bound check, and cmdCount and cmdIndex are bytes. A queue must stay within
        // the arrays and within 127 entries, or the counters wrap negative.
        commandIds[cmdCount] = (byte) commandId;
        commandArgs[cmdCount] = arg;
        cmdCount++;
    }

    private static void addCommonCommands() {
        addCommand(22, -1);
        addCommand(51, -1);
        addCommand(38, -1);
        addCommand(39, -1);
        addCommand(35, -1);
        addCommand(50, -1);
    }

    /**
     * 向命令队列添加启动时的加载命令序列
     */
    private static void addIntroCommands() {
        addCommand(7, -1);
        addCommand(41, 1);
        addCommand(41, 2);
        addCommand(41, 3);
        addCommand(2, 8);
        addCommand(3, -1);
        addCommand(0, -1);    // 创建图形缓冲区
        addCommand(8, -1);

        addCommonCommands();

        addCommand(48, -1);
        addCommand(13, -1);
        addCommand(14, -1);
        addCommand(12, -1);

        byte[] data = readChunk(31);

        DataInputStream dis;
        short[] arr = readShortArray(dis = new DataInputStream(new ByteArrayInputStream(data)), 1);

        for (int i = 0; i < arr.length; i++) {
            // The slot index goes in the high 16 bits and the id in the low 16. The mask keeps a
            // negative short from sign-extending over the slot bits. Example: i = 2 and arr[i] =
            // -1 give 0x2FFFF, which case 5 splits back into slot 2 and id 65535.
            addCommand(5, (i << 16 | arr[i] & 65535));    // 创建动画
        }

        // This unloads block table 8, which was loaded by command 2 with the same argument earlier
        // in this list. The level list pairs 30 the same way.
        addCommand(47, 8);
        addCommand(4, -1);
        addCommand(1, -1);
        addCommand(49, -1);
        addCommand(6, -1);
        addCommand(45, -1);

        phase = 0;
    }

    private static void addLevelCommands(int levelIndex, boolean isBoss) {
        prevLevel = -1;
        // levelTable holds 8 shorts per level, so level 2 occupies entries 16 to 23. Column 3 is
        // the sound id, column 4 the background id, and column 5's high byte is the argument for
        // command 43.
        int levelOffset = levelIndex * 8;

        short soundId = levelTable[levelOffset + 3];
        short bgId = levelTable[levelOffset + 4];

        addCommand(40, -1);
        addCommand(51, -1);
        addCommand(2, 30);
        addCommand(33, 0);
        addCommand(24, soundId);
        addCommand(25, soundId);
        addCommand(26, soundId);
        addCommand(27, soundId);
        addCommand(29, soundId);
        addCommand(28, soundId);
        addCommand(30, soundId);
        addCommand(31, soundId);
        addCommand(32, soundId);
        addCommand(20, -1);
        addCommand(36, bgId);
        addCommand(47, 30);

        // Shifting the short right by 8 keeps its high byte, with sign. For example 0x0305 gives
        // 3, and any negative value gives -1, which command 43 skips.
        addCommand(43, levelTable[levelOffset + 5] >> 8);
        addCommand(19, -1);
        if (isBoss) {
            addCommand(16, -1);
        }
        addCommand(17, -1);
        addCommand(52, -1);
        addCommand(18, -1);
        addCommand(53, -1);
        addCommand(10, -1);

        // Phase 1 makes runCommands space these commands at least 200 ms apart. The intro list
        // uses phase 0 and runs one command per tick.
        phase = 1;
    }

    private static void releaseGroup(int index) {
        // Release is skipped for an empty slot, but the slot is always cleared.
        if (activeActors[index] != null) {
            activeActors[index].release();
        }

        activeActors[index] = null;
    }

    private static void runCommands(int commandListId, int eventId) {
        if (eventId == 2) {
            if (scrollMin >= 0) {
                return;
            }

            int rowIndex;

            // This is a two-step wait started by command 40. The first tick stamps the time and
            // sets the cell frame with flags 768. Later ticks return until 1000 ms pass, then set
            // it back with 256. If the row has no slot, the wait is cancelled at once.
            if (timedWait) {
                if (!timedWaitStarted) {
                    waitStartTime = System.currentTimeMillis();

                    if ((rowIndex = mapPositionToSlot(lastRowB)) < 0) {
                        timedWait = false;
                        timedWaitStarted = false;
                        return;
                    }

                    updateObjectFlags(11, rowToGridIndex(rowIndex), cellFrame(rowIndex, false, true) | 768, 65535);

                    timedWaitStarted = true;
                    return;
                }

                if (System.currentTimeMillis() - waitStartTime < 1000L) {
                    return;
                }

                rowIndex = mapPositionToSlot(lastRowB);
                updateObjectFlags(11, rowToGridIndex(rowIndex), cellFrame(rowIndex, false, false) | 256, 65535);

                timedWait = false;
                timedWaitStarted = false;
            }

            // eventId and rowIndex are reused here as temporaries, holding the slot and grid
            // index. The switch reloads both from the queue. This branch runs while the last
            // executed command was 40, resetting the default action's cell frame with flag 256.
            if (cmdIndex > 0 && commandIds[cmdIndex - 1] == 40 && defaultAction >= 0 && (rowIndex = rowToGridIndex(eventId = mapPositionToSlot(defaultAction))) >= 0) {
                updateObjectFlags(11, rowIndex, cellFrame(eventId, false, false) | 256, 65535);
            }

            // Outside phase 1 a command runs on every tick. In phase 1 it runs only when the
            // previous tick found the 200 ms gap elapsed.
            if (phase == 1 && tickReady || phase != 1) {
                int dataOffset;

                lastCommandTime = System.currentTimeMillis();
                eventId = commandIds[cmdIndex];
                rowIndex = commandArgs[cmdIndex];

                switch (eventId) {
                    case 0:
                        int startX = 0;
                        int startY = 0;

                        viewX = 143;
                        viewY = 117;

                        int width = viewX;
                        int height = viewY;

                        backgroundImage2 = Image.createImage(width, height);
                        bufferGraphics = backgroundImage2.getGraphics();
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, width, height);

                        background = Image.createImage(64, 76);
                        backBuffer = background.getGraphics();
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 0, 64, 76);

                        backgroundImage = Image.createImage(128, 24);
                        backBuffer2 = backgroundImage.getGraphics();
                        backBuffer2.setColor(0);
                        backBuffer2.fillRect(0, 0, 128, 24);

                        backImage = Image.createImage(128, 27);
                        backBuffer3 = backImage.getGraphics();
                        backBuffer3.setColor(0);
                        backBuffer3.fillRect(0, 0, 128, 27);
                        break;
                    case 1:
                        leftButton = spawnTile(4);
                        rightButton = spawnTile(5);
                        bounceY = spawnTile(1);
                        bounceX = spawnTile(0);
                        break;
                    case 2:
                        loadBlockTable(rowIndex);
                        break;
                    case 3:
                        prepareBoard();
                        break;
                    case 4:
                        anchorX = 0;

                        initScaleTable();

                        // Bit 3 of inputFlags picks mode 19; without it the mode is 3.
                        mode = (inputFlags & 8) == 8 ? 19 : 3;
                        break;
                    case 5:
                        // This splits the packed argument back into slot (high half) and id (low
                        // half); case 9 does the same for activeActors.
                        animSprites[(rowIndex >> 16)] = createActor((rowIndex & 65535), -1, true, false);
                        break;
                    case 6:
                        stopSounds();
                        break;
                    case 7:
                        allocatePages();
                        break;
                    case 8:
                        loadUnitTables();
                        break;
                    case 9:
                        activeActors[(rowIndex >> 16)] = createActor((rowIndex & 65535), 0, true, false);
                        break;
                    case 10:
                        if (inTransition) {
                            if (isActionHeld(393248)) {
                                pendingQuit = true;
                                popState();
                            }

                            if (rowMap[commandListId] != -1 && rowMap[commandListId] == 11) {
                                dirtyFlags[rowMap[commandListId]] |= 1;
                            }
                            return;
                        }

                        // Command 10 returns without advancing cmdIndex, so it repeats every tick.
                        // It first starts the transition, then waits for the held action before
                        // popping the state.
                        if (rowMap[commandListId] == 16) {
                            clearHiddenFlag(16, 12);
                            clearHiddenFlag(16, 11);
                            setHiddenFlag(16, 13);
                            inTransition = true;
                            isRunning = true;
                            return;
                        }

                        if (rowMap[commandListId] == 11) {
                            centerOnActive();
                            inTransition = true;
                            isRunning = true;
                            return;
                        }

                        // Leaving here without popping would keep command 10 at the head of the
                        // queue forever.
                        popState();
                        return;
                    case 12:
                        loadAllSections();
                        break;
                    case 13:
                        byte[] dat2 = readChunk(47);

                        DataInputStream dis2;
                        statTable = readShortArray(dis2 = new DataInputStream(new ByteArrayInputStream(dat2)), 1);

                        for (int i = 0; i < itemCounts.length; i++) {
                            // This needs itemCounts (command 48) and imageData (command 22) to
                            // exist first. addIntroCommands queues 22 through addCommonCommands,
                            // then 48, before 13.
                            statTable[12 + i] = (short) (itemCounts[i] + imageData[i].length);
                        }
                        break;
                    case 14:
                        loadSaveData();
                        break;
                    case 15:
                        resetProgress();
                        saveGame();
                        break;
                    case 16:
                        // This clears only bit 0 of inputFlags before the options are reset and
                        // saved.
                        inputFlags = (short) (inputFlags & -2);
                        resetOptions();
                        saveGame();
                        break;
                    case 17:
                        Sequence.resetAll();
                        writeSection(2);
                        loadCurrentSlot();
                        saveCurrentSlot();
                        loadBlockGroup();
                        fillShorts(equipItemIds, -1);
                        break;
                    case 18:
                        if (buttons[activePage].getValue(12) != -1) {
                            hasPendingFlags = true;
                        }
                        break;
                    case 19:
                        buildChunks();
                        break;
                    case 20:
                        drawSequenceFrame(buttons[activePage].getData(5), buttons[activePage].frameData, buttons[activePage].getValue(1), buttons[activePage].getValue(2), buttons[activePage].getValue(3));
                        break;
                    case 21:
                        // The eight slot arrays are allocated only on first use. Later calls reuse
                        // them and keep earlier slots.
                        if (slotSprites == null) {
                            slotSprites = new Sprite[8];
                            anims = new short[8][][][];
                            counts = new int[8];
                            colors = new int[8];
                            slotFrames = new int[8];
                            slotDelays = new int[8];
                            equipIds = 0;
                        }

                        equipIds = rowIndex;
                        slotSprites[equipIds] = createActor(itemIds[equipIds], -1, true, false);
                        slotSprites[equipIds].currentFrame = 0;
                        counts[equipIds] = 13;
                        colors[equipIds] = 13;

                        // Column 16 of the slot's frame table holds the frame count. Only that
                        // many leading values are copied.
                        int[] frames = new int[frameTables[equipIds][16]];

                        for (int i = 0; i < frames.length; i++) {
                            frames[i] = frameTables[equipIds][i];
                        }

                        applyFrames(frames, 0);

                        // After filling the slot given by the argument, equipIds points at the
                        // next slot.
                        equipIds++;
                        break;
                    case 22:
                        byte[] dat = readChunk(40);

                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dat));
                        levelTable = readShortArray(dis, 8);

                        imageData = new byte[levelTable.length / 8][];

                        short chunkId;
                        int entryStart = 0;
                        int entryEnd = 0;
                        int entryTotal = 0;

                        for (dataOffset = 0; dataOffset < levelTable.length / 8; dataOffset++) {
                            byte[] chunk = readChunk((chunkId = levelTable[dataOffset * 8 + 4]));
                            // Each level's buffer length is the first byte of the chunk named in
                            // column 4 of its levelTable row.
                            imageData[dataOffset] = new byte[chunk[0]];
                        }

                        break;
                    case 24:
                        loadRecords(rowIndex, 24);
                        break;
                    case 25:
                        loadRecords(rowIndex, 25);
                        break;
                    case 26:
                        loadRecords(rowIndex, 26);
                        break;
                    case 27:
                        loadRecords(rowIndex, 27);
                        break;
                    case 28:
                        loadRecords(rowIndex, 28);
                        break;
                    case 29:
                        loadRecords(rowIndex, 29);
                        break;
                    case 30:
                        loadRecords(rowIndex, 30);
                        break;
                    case 31:
                        loadRecords(rowIndex, 31);
                        break;
                    case 32:
                        compactIndexes();
                        break;
                    case 33:
                        activePage = (byte) rowIndex;
                        break;
                    case 35:
                        loadSpellTables();
                        break;
                    case 36:
                        loadPathTable(rowIndex);
                        lastSelected = selectedSlot;
                        break;
                    case 37:
                        loadSpriteTable(rowIndex);
                        break;
                    case 38:
                        loadMenuTables();
                        break;
                    case 39:
                        loadItemTables();
                        break;
                    case 40:
                        if (phase != 4) {
                            focusNearestTarget(lastRowB, lastRowA);

                            selectLevel();

                            setObjectValue(16, 10, selectedSlot != -1 ? levelTable[selectedSlot * 8 + 2] : -1);
                        }

                        // autoAttack suppresses the popup for exactly one command 40 and is then
                        // cleared.
                        if (!autoAttack) {
                            if (!timedWait) {
                                timedWait = true;
                            }

                            // A negative width or height means no popup size has been set yet, so
                            // the 64 x 80 default is used.
                            if (bufferW < 0 || bufferH < 0) {
                                bufferW = 64;
                                bufferH = 80;
                            }
                            openPopup(0, 50, true, bufferW, bufferH);
                        } else {
                            autoAttack = false;
                        }
                        break;
                    case 41:
                        loadBlock(rowIndex, -1);
                        break;
                    case 43:
                        if (rowIndex != -1) {
                            loadBlock(0, rowIndex);
                        }
                        break;
                    case 45:
                        // Returning skips the cmdIndex advance, so command 45 stays current and
                        // runs again if this state is ticked again.
                        enterState(30);
                        return;
                    case 46:
                        cursorRow = 0;
                        cursorColumn = 0;
                        popState();

                        // The slot's region begins at dataOffsets[currentSlot + 1]. The value 8 is
                        // stored big-endian in its first four bytes, and dataPos moves past them.
                        dataPos = dataOffsets[currentSlot + 1];
                        writeIntBigEndian(dataBuffer, dataPos, 8);
                        dataPos += 4;
                        pushState(12);

                        Sound.play(73);
                        return;
                    case 47:
                        unloadBlockTable(rowIndex);
                        break;
                    case 48:

                        int length = levelTable.length / 8;
                        int lineStart = 0;
                        int lineTotal = 0;

                        itemCounts = new int[length];

                        for (int i = 0; i < length; i++) {
                            short item = levelTable[(i * 8 + 3)];
                            itemCounts[i] = countLines(item);
                        }

                        break;
                    case 49:
                        loadBlock(5, -1);
                        break;
                    case 50:
                        loadLayoutTables();
                        break;
                    case 51:
                        // This runs only while waitingInput is set and a level is selected. It
                        // clears column 1 of that level's row and writes section 6 once.
                        if (waitingInput && levelTable != null && selectedSlot >= 0) {
                            Sound.stop();
                            levelTable[selectedSlot * 8 + 1] = 0;

                            writeSection(6);

                            waitingInput = false;
                        }
                        break;
                    case 52:
                        resetStates();
                        break;
                    case 53:
                        drawGrid(gridCells, -1, -1);
                        break;
                }

                if (rowMap[commandListId] != -1) {
                    if (rowMap[commandListId] == 16) {
                        changedMask[rowMap[commandListId]] |= 32;
                        changedMask[rowMap[commandListId]] |= 16;
                    }

                    if (rowMap[commandListId] == 11) {
                        dirtyFlags[rowMap[commandListId]] |= 1;
                    }
                }
            }

            // 阶段1中两条命令之间至少间隔200ms
            nowTime = System.currentTimeMillis();
            // lastCommandTime is stamped just before the switch, so this measures time since the
            // current command started. While it is under 200 ms, cmdIndex is not advanced. The
            // cleared tickReady also keeps the check at 544 from running the command again, so
            // each phase-1 command runs once and holds its slot for at least 200 ms.
            if (phase == 1) {
                if (nowTime - lastCommandTime < 200L) {
                    tickReady = false;
                    return;
                }
            }

            tickReady = true;

            cmdIndex++;
            return;
        }

        if (eventId == 3) {
            if (rowMap[commandListId] != -1) {
                if (rowMap[commandListId] == 11) {
                    drawBackground();

                    dirtyFlags[rowMap[commandListId]] |= 1;
                }

                beginObjectDraw(rowMap[commandListId], 0, 0);

                if (!inTransition) {
                    // The percentage counts the running command as done. Example: cmdIndex 4 of
                    // cmdCount 10 shows 50.
                    showPercentMessage((cmdIndex + 1) * 100 / cmdCount);
                }

                if (activeGroupA == -1 && activeGroupB == -1) {
                    screenGraphics.setClip(0, 151, 128, 9);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 151, 128, 9);
                }
            } else if (phase == 0) {
                // MIDP setColor ignores the high byte, so this fills with the same colour as 0.
                screenGraphics.setColor(-16777216);
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.fillRect(0, 0, 128, 160);

                if (pendingActions[0] != null) {
                    if (bgGroup != null) {
                        hideSpritesOf(bgGroup, 0);
                        bgGroup.release();
                        bgGroup = null;
                    }

                    int mx = getBlock(3331);
                    pendingActions[0].draw(screenGraphics, mx, 64, 80, 3);
                    screenGraphics.setColor(-38400);
                    // The fill and outline are both centred on x = 64. The fill is cmdIndex * 2
                    // wide and the outline cmdCount * 2 wide. Example: 30 commands give an outline
                    // from x = 34 to 94.
                    screenGraphics.fillRect(64 - cmdIndex, 131, cmdIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(64 - cmdCount, 131, cmdCount << 1, 3);
                }
            } else if (phase == 2) {
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                int blockIdx = 3331;
                int x_pos = 0;
                int y_pos = 117;
                int w_val = 128;
                int thr_val = 5;
                int led_h_val = 2560;
                drawSpriteById(blockIdx, x_pos, y_pos, w_val, thr_val, led_h_val);
            }
        } else if (eventId == 0) {
            // Restarting the queue resets cmdIndex and marks the next tick as ready, so the first
            // command runs without the 200 ms wait.
            tickReady = true;
            cmdIndex = 0;
            if (phase == 0 || phase == 2) {
                return;
            }

            setHiddenFlag(16, 11);
            setHiddenFlag(16, 12);
            clearHiddenFlag(16, 5);
            clearHiddenFlag(16, 4);
        } else if (eventId == 1) {
            standby = -1;
            defaultAction = -1;
            // Emptying the queue means a fresh command list must be added before the next run.
            cmdCount = 0;

            if (phase == 4) {
                setLayerVisible(0, 5, true);
            }
        } else if (eventId == 5 || eventId == 4) {
            if (eventId == 5) {
                resetCanvas();
                setSelection(-1, -1);
                inTransition = false;
                isRunning = false;
            } else {
                if (pendingAction2 != -1) {
                    if (pendingAction2 != -1) {
                        hideSprite(pendingAction2);
                        showSprite(pendingAction2);
                        pendingAction2 = -1;
                    }

                    pendingAction2 = -1;
                }
                isRunning = true;
            }
        }
    }

    private static void selectLevel() {
        int selectedId = tickCount % 3;
        int attempts = 0;
        // Entries with three or fewer values have no pairs and are skipped. The step wraps to the
        // next index, and after more than indexTable.length tries the method returns with no
        // values set.
        while (indexTable[selectedId].length <= 3) {
            selectedId = (selectedId + indexTable.length + 1) % indexTable.length;
            attempts++;
            if (attempts > indexTable.length) {
                return; // 避免死循环
            }
        }

        setObjectValue(16, 7, indexTable[selectedId][0]);
        setObjectValue(16, 8, indexTable[selectedId][1]);
        setObjectValue(16, 3, selectedId);

        // 第3项之后按两个一组存放，按 tickCount 选其中一组
        int baseIndex = 3 + (tickCount % ((indexTable[selectedId].length - 3) / 2) * 2);

        setObjectValue(16, 9, indexTable[selectedId][baseIndex + 1]);
        standby = indexTable[selectedId][baseIndex];
    }
}
