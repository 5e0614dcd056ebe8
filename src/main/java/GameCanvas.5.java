import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game and script state is static, so the canvas behaves as one shared global context.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Graphics graphics;
    public static boolean started = false;
    public static int frameCount = 0;
    public static long lastFrameTime = 0L;
    public static boolean firstFrame = true;
    public static long startTime = -1L;
    public static int scriptIndex;
    public static int[] scriptTable;
    public static int[] scriptPositions;
    public static int eventId;
    public static byte[] scriptBuffer;
    public static int scriptPos;
    public static int[] counters;
    public static int gameState;
    public static int stateTimer;
    public static int subState;
    public static byte mode;
    public static int menuIndex;
    public static int offsetX;
    public static int offsetY;
    public static boolean dirty;
    public static int tick = 0;
    /**
     * Entry 5 is cleared by transition command 160.
     */
    public static boolean[] debugEnabled = new boolean[7];
    public static Image bufferImage = null;
    public static Graphics bufferGraphics = null;
    public static Image backImage;
    public static int fillWidth;
    public static int fillHeight;
    public static Actor[] slotActors;
    public static int markerX;
    public static int markerY;
    public static Graphics screenGraphics;
    public static boolean inputEnabled;
    public static int waitTicks;
    public static boolean controlsNormal;
    public static int levelIndex;
    public static int stageIndex;
    public static int sceneIndex;
    public static int roomIndex;
    public static int loadStep;
    public static boolean cinematic;
    public static short[] selectedIds;
    public static short[] toggledTileX;
    public static short[] toggledTileY;
    public static boolean followEnabled;
    public static int cameraX;
    public static int cameraY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int scrollMax;
    public static int scrollStart;
    public static int scrollEnd;
    public static int animFrame;
    public static int animDelay;
    public static boolean overlayActive;
    public static boolean[] switchStates;
    public static Actor[] extraActors;
    public static short[] gameVars;
    public static short[] indicator;
    public static boolean indicatorVisible;
    public static short primaryId;
    public static short secondaryId;
    public static int[] scriptArgs;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudColor;
    public static int hudTimer;
    public static int focusIndex;
    public static int menuX;
    public static int menuY;
    public static short transitionArg;
    public static int followTarget;
    public static int pendingValue;
    public static int shownValue;
    public static int limitValue;
    public static int moveSpeedX;
    public static int moveSpeedY;
    public static int stepCount;
    public static short[] effectIds;
    public static int boxX;
    public static int boxY;
    public static short heldItem;
    public static short[] entityTable;
    public static short[][] entityProps;
    public static short[] doorTable;
    public static GameObject[][] slotObjectGrid;
    public static GameObject[] slotObjects;
    public static byte activeSlot = 0;
    public static short statusFlags;
    public static boolean levelDone = false;
    public static int resultType;
    public static int resultRank;
    public static short[] slotValues;
    public static short[] digits;
    public static short[] slotImages;
    public static short[] frameImages;
    public static int selectRow;
    public static int selectCol;
    public static boolean tallyActive;
    public static short[] dialogTemplates;
    public static short[] dialogQueue;
    public static int dialogCount;
    public static boolean resumed;
    public static boolean endRequested;
    /**
     * pool, poolTypes and poolFlags are parallel arrays that share one index, with 64 entries
     * each.
     */
    public static Actor[] pool = new Actor[64];
    public static byte[] poolTypes = new byte[64];
    public static byte[] poolFlags = new byte[64];
    public static boolean skipRequested = false;
    public static boolean skipping = false;
    public static boolean waiting = false;
    public static boolean loopEnabled = false;
    public static int delayMillis;
    /**
     * delayTarget and delayAction stay -1 until command 159 sets them.
     */
    public static int delayTarget = -1;
    public static int delayAction = -1;
    public static int transitionStart;

    // Runs one script command read from data at pos, only when condition equals expected.
    private static int executeCommand(int opcode, byte[] data, int pos, int condition, int expected) {
        // The length is taken before the condition test, so a command whose condition fails still
        // returns its full size. The caller can then step over it without decoding its operands.
        int length = commandLength(opcode);
        // waiting is cleared on every call, including calls whose condition fails.
        waiting = false;
        if (condition != expected) {
            return length;
        }
        // The switch is labelled so that transition kinds 3, 8 and unknown kinds in command 160
        // can leave the whole command without reaching the changeState call that follows the inner
        // switch.
        commands: switch (opcode) {
            case -6:
                {
                    endScript(true, false);
                    break;
                }
            case -4:
                {
                    short value = (short) readShort(data, pos);
                    // scriptPos jumps to the start of the next script entry, and the value is
                    // written there as a 4-byte int. scriptPositions must therefore hold an entry
                    // for scriptIndex + 1.
                    scriptPos = scriptPositions[scriptIndex + 1];
                    writeInt(scriptBuffer, scriptPos, value);
                    scriptPos += 4;
                    changeState(6);
                    break;
                }
            case -3:
                {
                    int x = 0;
                    int y = 0;
                    resumed = false;
                    if (!resumed) {
                        setActorVisible(primaryId, false);
                        setActorVisible(secondaryId, false);
                        runScript(scriptArgs[scriptIndex], 1);
                    }
                    endRequested = true;
                    break;
                }
            case -2:
                {
                    short entity = (short) readShort(data, pos);
                    pos += 2;
                    short kind = (short) readShort(data, pos);
                    pos += 2;
                    short slotA = (short) readShort(data, pos);
                    pos += 2;
                    short slotB = (short) readShort(data, pos);
                    pos += 2;
                    short slotC = (short) readShort(data, pos);
                    // Each entity owns 12 shorts in entityTable, and the high byte of the second
                    // one selects the entityProps row. For example, entity 3 reads
                    // entityTable[37]; a value of 0x0502 picks row 5. A zero slot operand is
                    // stored as -1.
                    entityProps[entityTable[entity * 12 + 1] >> 8][4] = (short) (slotA == 0 ? (short) -1 : slotA);
                    entityProps[entityTable[entity * 12 + 1] >> 8][7] = (short) (slotB == 0 ? (short) -1 : slotB);
                    entityProps[entityTable[entity * 12 + 1] >> 8][10] = (short) (slotC == 0 ? (short) -1 : slotC);
                    entityProps[entityTable[entity * 12 + 1] >> 8][13] = (short) kind;
                    break;
                }
            case 100:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    moveObject(objectId, (short) readShort(data, pos));
                    break;
                }
            case 101:
                {
                    short first = (short) readShort(data, pos);
                    pos += 2;
                    short second = (short) readShort(data, pos);
                    int x = 0;
                    int y = 0;
                    if (matchesPair(first, second)) {
                        resetTimer(5);
                        resetTimer(6);
                    }
                    break;
                }
            case 102:
                {
                    short high = (short) readShort(data, pos);
                    pos += 2;
                    short low = (short) readShort(data, pos);
                    pos += 2;
                    short value;
                    // The two id halves are combined with OR, not added, and only the low byte of
                    // the value is kept. For example, 0x1234 is stored as 0x34.
                    setVariable(high | low, (short) ((value = (short) readShort(data, pos)) & 0xff));
                    break;
                }
            case 103:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    short value = (short) readShort(data, pos);
                    GameObject obj;
                    spawnAt((obj = GameObject.find(objectId)).baseIndex, value, obj.getProperty(1));
                    break;
                }
            case 104:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    short value = (short) readShort(data, pos);
                    GameObject obj;
                    despawnAt((obj = GameObject.find(objectId)).baseIndex, value, obj.getProperty(1));
                    break;
                }
            case 105:
                {
                    short doorId = (short) readShort(data, pos);
                    pos += 2;
                    short state;
                    // Low-byte states 2 and 3 only set switchStates (true for 2, false for 3) and
                    // never touch doorTable.
                    if (((state = (short) readShort(data, pos)) & 0xff) != 2 && (state & 0xff) != 3) {
                        int offset;
                        boolean changed;
                        // Door entries are 6 shorts wide, so door 4 starts at doorTable[24].
                        if (changed = setDoorState(offset = doorId * 6, state)) {
                            // When a door changes to state 1 outside a skip, the sound and effect
                            // path breaks out before refreshDoors is reached. In every other
                            // changed case, refreshDoors runs instead.
                            if (state == 1 && !skipping) {
                                short target = doorTable[offset + 1];
                                SoundPlayer.play(92);
                                if (doorTable[offset + 4] != 16) {
                                    // The effect argument is field 4 plus 17. No effect is added
                                    // when field 4 holds 16.
                                    addEffect(5632, target, 131, doorTable[offset + 4] + 19 - 2);
                                }
                                break;
                            }
                            refreshDoors();
                        }
                        break;
                    }
                    switchStates[doorId] = (state & 0xff) == 2;
                    break;
                }
            case 107:
            case 172:
                {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    int color = 0;
                    if (!skipping) {
                        advanceDialog();
                    }
                    break;
                }
            case 108:
            case 173:
                {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    int color = 0;
                    if (!skipping) {
                        advanceDialog();
                    }
                    break;
                }
            case 109:
                {
                    short first = (short) readShort(data, pos);
                    pos += 2;
                    short second = (short) readShort(data, pos);
                    if (!skipping) {
                        showMessage(first, second);
                    }
                    break;
                }
            case 110:
                {
                    short actorId = (short) readShort(data, pos);
                    pos += 2;
                    short style = (short) readShort(data, pos);
                    if (!skipping) {
                        showBalloon(actorId, style == 2 ? 160 : 24, style);
                    }
                    break;
                }
            case 111:
                {
                    short noticeId = (short) readShort(data, pos);
                    if (!skipping) {
                        showNotice(noticeId);
                    }
                    break;
                }
            case 112:
                {
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    short y = (short) readShort(data, pos);
                    // The scale is 13/18 in integer arithmetic. The extra *100 and /100 still
                    // truncate toward zero, so 180 becomes 130. A short operand times 1300 stays
                    // well inside int range.
                    short scaledX = (short) (x * 13 * 100 / 18 / 100);
                    short scaledY = (short) (y * 13 * 100 / 18 / 100);
                    if (!skipping) {
                        scrollStart = scaledX;
                        scrollEnd = scaledY;
                        if (scaledY == -1) {
                            scrollStart = 0;
                            scrollEnd = scrollMax;
                        }
                    }
                    break;
                }
            case 113:
                {
                    short soundId = (short) readShort(data, pos);
                    if (!skipping) {
                        SoundPlayer.play(soundId);
                    }
                    break;
                }
            case 115:
                {
                    short templateId = (short) readShort(data, pos);
                    // Templates and queue entries are 15 shorts each. The template is copied into
                    // the entry at dialogCount, so the queue needs room for dialogCount + 1
                    // entries.
                    System.arraycopy(dialogTemplates, templateId * 15, dialogQueue, dialogCount * 15, 15);
                    changeState(13);
                    break;
                }
            case 116:
                {
                    short followMode = (short) readShort(data, pos);
                    if (!skipping) {
                        // Follow mode -1 enables following and 0 disables it and resets the view.
                        // Any other value only updates the camera.
                        if (followMode == -1) {
                            enableFollow();
                        } else if (followMode == 0) {
                            followEnabled = false;
                            resetView();
                        }
                        updateCamera();
                    }
                    break;
                }
            case 117:
                {
                    short modeValue = (short) readShort(data, pos);
                    if (!skipping) {
                        applyMode(modeValue);
                        updateCamera();
                    }
                    break;
                }
            case 118:
                {
                    int count = 0;
                    if (!skipping) {}
                    break;
                }
            case 120:
                if (!skipping) {
                    hideBottomBar();
                }
                break;
            case 121:
                {
                    byte bar = (byte) readByte(data, pos);
                    pos++;
                    byte visible = (byte) readByte(data, pos);
                    // Bar or visibility values of 2 or more leave the bars unchanged. Any bar
                    // value other than 0 means the bottom bar.
                    if (bar < 2 && visible < 2 && !skipping) {
                        if (visible == 0) {
                            if (bar == 0) {
                                hideTopBar();
                                break;
                            }
                            hideBottomBar();
                            break;
                        }
                        if (bar == 0) {
                            showTopBar();
                            break;
                        }
                        showBottomBar();
                    }
                    break;
                }
            case 122:
                {
                    short tileX = (short) readShort(data, pos);
                    pos += 2;
                    short tileY = (short) readShort(data, pos);
                    if (!skipping) {
                        if (hasTileFlag(tileX, tileY, 16384)) {
                            clearTileFlag(tileX, tileY, 16384);
                            int index = 0;
                            while (true) {
                                // toggledTileX/Y hold at most 25 tiles, with a -1/-1 pair marking
                                // a free entry. Clearing the flag frees the matching entry.
                                if (index >= 25) {
                                    break;
                                }
                                if (toggledTileX[index] == tileX && toggledTileY[index] == tileY) {
                                    toggledTileX[index] = -1;
                                    toggledTileY[index] = -1;
                                    break;
                                }
                                index++;
                            }
                            break;
                        }
                        // The flag is set even when all 25 entries are taken. In that case the
                        // tile is not recorded, and a later toggle finds no entry to free.
                        setTileFlag(tileX, tileY, 16384, 0);
                        for (int index = 0; index < 25; index++) {
                            if (toggledTileX[index] == -1 && toggledTileY[index] == -1) {
                                toggledTileX[index] = tileX;
                                toggledTileY[index] = tileY;
                                break;
                            }
                        }
                    }
                    break;
                }
            case 123:
                {
                    short value = (short) readShort(data, pos);
                    int count = 0;
                    if (!skipping) {
                        writeShort(scriptBuffer, scriptPos, value);
                        scriptPos += 2;
                        changeState(16);
                    }
                    break;
                }
            case 124:
                if (!skipping) {
                    // Clears bit value 4 of statusFlags. A heldItem of -1 means no item is held.
                    statusFlags &= ~4;
                    if (heldItem != -1) {
                        useItem(heldItem);
                        clearItem(heldItem);
                        heldItem = -1;
                    }
                }
                break;
            case 125:
                {
                    short first = (short) readShort(data, pos);
                    pos += 2;
                    postEvent(first, (short) readShort(data, pos));
                    break;
                }
            case 126:
                {
                    if (skipping) {
                        break;
                    }
                    short value = (short) readShort(data, pos);
                    pos += 2;
                    short target = (short) readShort(data, pos);
                    pos += 2;
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    short y = (short) readShort(data, pos);
                    pos += 2;
                    short size = (short) readShort(data, pos);
                    // Targets 0 and 1 only record the value. Target 2 posts event 8 when the
                    // region test passes, and other targets do nothing.
                    if (target == 0) {
                        selectedIds[0] = value;
                        break;
                    }
                    if (target == 1) {
                        selectedIds[1] = value;
                        break;
                    }
                    if (target == 2 && testRegion(value, x, y, size, 0)) {
                        postEvent(8, 0);
                    }
                    break;
                }
            case 127:
                // Entering a cinematic fixes both move speeds at 6, turns input off and drops
                // focus.
                cinematic = true;
                applyMode(289);
                moveSpeedX = 6;
                moveSpeedY = 6;
                inputEnabled = false;
                focusIndex = -1;
                break;
            case 128:
                openMenu();
                break;
            case 129:
                {
                    short objectId;
                    short index = (short) GameObject.indexOf(objectId = (short) readShort(data, pos));
                    short copy = index;
                    short slot = index;
                    focusIndex = index;
                    // The camera targets the object's centre: property 2 plus half of metric 3
                    // horizontally, and property 3 plus half of metric 4 vertically. The index
                    // from indexOf is used directly as the slot in the active row.
                    lookAt(slotObjectGrid[activeSlot][slot].getProperty(2) + (slotObjectGrid[activeSlot][slot].getMetric(3) >> 1), slotObjectGrid[activeSlot][slot].getProperty(3) + (slotObjectGrid[activeSlot][slot].getMetric(4) >> 1));
                    setCameraMode(1);
                    break;
                }
            case 130:
                {
                    int count = 0;
                    break;
                }
            case 131:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    short value = (short) readShort(data, pos);
                    if (!skipping) {
                        fadeOut(5);
                        GameObject obj;
                        animateObject((obj = GameObject.find(objectId)).baseIndex, value);
                    }
                    break;
                }
            case 132:
                {
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    short y = (short) readShort(data, pos);
                    if (!skipping) {
                        lookAt(x, y);
                        // The camera uses mode 2 when a follow target is set and mode 1 otherwise.
                        setCameraMode(followTarget != -1 ? 2 : 1);
                    }
                    break;
                }
            case 133:
                {
                    // The skip request is raised before any operands are read, and it is raised
                    // even while a skip is already running.
                    if (cinematic && canSkip()) {
                        skipRequested = true;
                    }
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    short y = (short) readShort(data, pos);
                    // These factors map the 176x204 coordinate space onto the same 128x160 area
                    // used by clip region 0. For example, (176, 102) becomes (128, 80).
                    int scaledX = x * 128 / 176;
                    int scaledY = y * 160 / 204;
                    if (!skipping) {
                        panTo(scaledX, scaledY);
                    }
                    break;
                }
            case 135:
                {
                    short timerId = (short) readShort(data, pos);
                    pos += 2;
                    int duration = readInt(data, pos);
                    if (!skipping) {
                        startTimer(timerId, duration);
                    }
                    break;
                }
            case 136:
                if (!skipping) {
                    showScreen(272);
                }
                break;
            // Unlike most commands, this one also runs during a skip, so a level still finishes
            // while skipping.
            case 147:
                if (gameVars[16] == 1 && countItems() >= 2) {
                    statusFlags &= ~4;
                }
                postEvent(8, 0);
                levelDone = true;
                break;
            case 150:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    short state = (short) readShort(data, pos);
                    if (!skipping) {
                        GameObject obj;
                        (obj = GameObject.find(objectId)).setState(state);
                        // For a type-4 object, the state is mirrored into the active slot's metric
                        // 3 and actor only when an actor is present. refreshPlayer runs either
                        // way.
                        if (obj.type == 4) {
                            if (slotActors[activeSlot] != null) {
                                slotObjects[activeSlot].setMetric(3, state);
                                slotActors[activeSlot].state = state;
                            }
                            refreshPlayer();
                        }
                    }
                    break;
                }
            case 151:
                {
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    short y = (short) readShort(data, pos);
                    pos += 2;
                    short kind = (short) readShort(data, pos);
                    if (!skipping) {
                        // This converts world coordinates to screen coordinates. With cameraX 200,
                        // viewWidth 128 and viewOffsetX 0, x = 210 gives 210 - 200 + 64 = 74.
                        indicator[0] = (short) (x - cameraX + (viewWidth >> 1) + viewOffsetX);
                        indicator[1] = (short) (y - cameraY + (viewHeight >> 1) + viewOffsetY);
                        indicator[2] = kind;
                        indicatorVisible = true;
                    }
                    break;
                }
            case 152:
                if (!skipping) {
                    indicatorVisible = false;
                }
                break;
            case 153:
                {
                    short objectId = (short) readShort(data, pos);
                    pos += 2;
                    short value = (short) readShort(data, pos);
                    GameObject obj;
                    (obj = GameObject.find(objectId)).setProperty(6, value);
                    break;
                }
            case 154:
                if (!skipping) {
                    showScreen(271);
                }
                break;
            case 155:
                {
                    short[] values = new short[2];
                    short timerId = (short) readShort(data, pos);
                    pos += 2;
                    values[0] = (short) readShort(data, pos);
                    pos += 2;
                    values[1] = (short) readShort(data, pos);
                    pos += 2;
                    short imageObjectId = (short) readShort(data, pos);
                    pos += 2;
                    short frameObjectId = (short) readShort(data, pos);
                    int count = 0;
                    selectRow = 0;
                    selectCol = 0;
                    // Split each value into four decimal digits.
                    for (int k = 0; k < 2; k++) {
                        digits[k * 4] = (short) (values[k] / 1000);
                        digits[k * 4 + 1] = (short) (values[k] % 1000 / 100);
                        digits[k * 4 + 2] = (short) (values[k] % 100 / 10);
                        digits[k * 4 + 3] = (short) (values[k] % 10);
                    }
                    GameObject imageObject;
                    short image = (short) (imageObject = GameObject.find(imageObjectId)).baseIndex;
                    // The four slot images are consecutive indices starting at the image object's
                    // baseIndex. All four slot values start at -1.
                    for (int k = 0; k < 4; k++) {
                        slotValues[k] = -1;
                        short[] images = slotImages;
                        short current = image;
                        image++;
                        images[k] = current;
                    }
                    GameObject frameObject;
                    short frame = (short) (frameObject = GameObject.find(frameObjectId)).baseIndex;
                    // Frame images also count up from the frame object's baseIndex, one per entry
                    // in frameImages.
                    for (int k = 0; k < frameImages.length; k++) {
                        short[] frames = frameImages;
                        short current = frame;
                        frame++;
                        frames[k] = current;
                    }
                    startTimer(timerId, 0);
                    tallyActive = true;
                    break;
                }
            case 156:
                closeDialogs();
                clearEffects();
                overlayActive = true;
                changeState(9);
                break;
            case 158:
                {
                    int x = 0;
                    // Two shorts are skipped unread, so the loop flag comes from the byte at pos +
                    // 4.
                    pos += 2;
                    int y = 0;
                    pos += 2;
                    short flag;
                    loopEnabled = (flag = (short) readByte(data, pos)) == 1;
                    break;
                }
            case 159:
                {
                    short seconds = (short) readByte(data, pos);
                    pos++;
                    short action = (short) readShort(data, pos);
                    pos += 2;
                    short target = (short) readShort(data, pos);
                    // A whole-second byte becomes milliseconds, so 3 gives 3000.
                    delayMillis = seconds * 1000;
                    delayTarget = target;
                    delayAction = action;
                    break;
                }
            case 160:
                {
                    SoundPlayer.stop();
                    short kind = (short) readShort(data, pos);
                    pos += 2;
                    transitionArg = (short) readShort(data, pos);
                    resetInput();
                    setPending(-1);
                    debugEnabled[5] = false;
                    // -16777216 is 0xFF000000, which is opaque black in ARGB.
                    fillOverlay(-16777216, viewOffsetX, 0, fillWidth, viewHeight, 2);
                    int nextState;
                    int start;
                    switch (kind) {
                        case 1:
                            nextState = 20;
                            break;
                        case 2:
                            nextState = 21;
                            break;
                        // Kinds 3 and 8 load a level directly and skip the state change.
                        case 3:
                            loadLevel(transitionArg);
                            break commands;
                        case 4:
                            resultRank = 0;
                            resultType = 3;
                            nextState = 23;
                            break;
                        case 5:
                            resultRank = 0;
                            resultType = 4;
                            nextState = 23;
                            break;
                        case 6:
                            resultRank = 1;
                            resultType = 5;
                            nextState = 23;
                            break;
                        case 7:
                            resultRank = 2;
                            resultType = 6;
                            nextState = 23;
                            break;
                        case 8:
                            loadLevel(transitionArg);
                            break commands;
                        case 9:
                            nextState = 25;
                            break;
                        case 10:
                            nextState = 26;
                            break;
                        case 11:
                            // Kinds 11 and 12 share state 27 and differ only in transitionStart (0
                            // or 10).
                            start = 0;
                            transitionStart = start;
                            nextState = 27;
                            break;
                        case 12:
                            start = 10;
                            transitionStart = start;
                            nextState = 27;
                            break;
                        default:
                            break commands;
                    }
                    changeState(nextState);
                    break;
                }
            case 161:
                {
                    int count = 0;
                    break;
                }
            case 163:
                // The operand is sign-extended through short and assigned to both fields.
                shownValue = pendingValue = (short) readShort(data, pos);
                break;
            case 164:
                {
                    if (skipping) {
                        break;
                    }
                    short hintId;
                    showHint(hintId = (short) readShort(data, pos));
                    break;
                }
            case 165:
                {
                    short actorId = (short) readShort(data, pos);
                    pos += 2;
                    short target = (short) readShort(data, pos);
                    pos += 2;
                    // The last operand is a single signed byte.
                    moveActor(actorId, target, (short) (byte) readByte(data, pos));
                    break;
                }
            case 166:
                {
                    short actorId = (short) readShort(data, pos);
                    pos += 2;
                    short direction = (short) (byte) readByte(data, pos);
                    pos++;
                    setActorPose(actorId, direction, (short) (byte) readByte(data, pos));
                    break;
                }
            case 167:
                {
                    short actorId = (short) readShort(data, pos);
                    pos += 2;
                    short direction = (short) (byte) readByte(data, pos);
                    pos++;
                    short x = (short) readShort(data, pos);
                    pos += 2;
                    walkActor(actorId, direction, x, (short) readShort(data, pos), true);
                    break;
                }
            case 168:
                {
                    short level;
                    loadLevel(level = (short) readShort(data, pos));
                    break;
                }
            case 169:
                limitValue = (short) readShort(data, pos);
                break;
            case 170:
                spawnEffect(effectIds[1], extraActors[5], 0, 0, 0, 6, 0, 1, false, false, -1, -1, 23, 0);
                beginSequence();
                stepCount = 1;
                break;
            case 174:
                {
                    byte side = (byte) readByte(data, pos);
                    pos++;
                    byte visible;
                    if ((visible = (byte) readByte(data, pos)) == 1) {
                        if (side == 0) {
                            showLeftPanel();
                        } else {
                            showRightPanel();
                        }
                    } else if (side == 0) {
                        hideLeftPanel();
                    } else {
                        hideRightPanel();
                    }
                    // Side 0 stores visibility in metric 8, and any other side uses metric 9. Any
                    // visibility byte other than 1 hides the panel, but the raw byte is what gets
                    // stored.
                    int metric = 9;
                    if (side == 0) {
                        metric = 8;
                    }
                    slotObjects[activeSlot].setMetric(metric, visible);
                    break;
                }
            case 175:
                {
                    byte value;
                    // Only 0 keeps normal controls, and any other byte clears controlsNormal.
                    controlsNormal = (value = (byte) readByte(data, pos)) == 0;
                    break;
                }
            default:
                break;
        }
        return length;
    }

    public static final void setClipRegion(Graphics g, int region) {
        Graphics target;
        int x;
        int y;
        int width;
        int height;
        // Region 0 covers the full 128x160 area, and region 2 a 100-pixel band starting at y 24.
        // Unknown regions return and leave the current clip unchanged.
        if (region == 0) {
            target = g;
            x = 0;
            y = 0;
            width = 128;
            height = 160;
        } else if (region == 1) {
            target = g;
            x = clipX;
            y = clipY;
            width = clipWidth;
            height = clipHeight;
        } else if (region == 2) {
            target = g;
            x = 0;
            y = 24;
            width = 128;
            height = 100;
        } else {
            if (region != 3) {
                return;
            }
            target = g;
            x = boxX + 1;
            y = boxY + 1;
            width = -2;
            height = -2;
        }
        target.setClip(x, y, width, height);
    }

    private static int getPoolType(short index) {
        // There is no bounds check, so the index must be within 0 to 63.
        return poolTypes[index];
    }

    private static Actor getPooled(short index) {
        return pool[index];
    }

    private static boolean isPoolFlagged(short index) {
        // A negative index reports unflagged. There is no upper bound check, so the index must
        // stay below 64.
        if (index < 0) {
            return false;
        }
        // Only bit 0x40 of the entry is tested.
        if ((poolFlags[index] & 0x40) != 0) {
            return true;
        }
        return false;
    }
}
