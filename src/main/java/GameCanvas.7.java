import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean paused = false;

    public static int frameCounter = 0;

    public static int frameDelta = 0;

    public static long clockMillis = 0;

    public static boolean isRunning = true;

    public static int currentSlot;

    public static int[] stateFlags;

    public static int[] dataOffsets;

    public static int frameCounter2;

    public static int dataPos;

    public static Sprite[] actorSlots = new Sprite[1];

    public static int selectedIndex;

    public static int cursorX2;

    public static byte activeLayer;

    public static int menuState2;

    public static int clipW;

    public static int clipH;

    public static boolean dialogOpen;

    public static boolean[] debugEnabled = new boolean[7];

    public static boolean hasPendingFlags = false;

    public static Graphics backBuffer = null;

    public static Image backgroundImage2;

    public static int viewX;

    public static int scrollX;

    public static Graphics overlayGraphics;

    public static int gridOffsetX;

    public static int attackTimer;

    public static int counterY;

    public static int animTick2;

    public static byte animPhase2;

    public static int cursorX;

    public static int bestScore;

    public static int menuCount;

    public static int dialogStep;

    public static int dialogIndex;

    public static int dialogFlag;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static boolean flagM;

    public static int cameraX;

    public static int cameraY;

    public static int cameraSlideX;

    public static int cameraSlideY;

    public static int anchorX;

    public static int anchorY;

    public static int clipWidth;

    public static int bottomMargin;

    public static int animationStep;

    public static int hudLeft;

    public static int hudWidth;

    public static int dialogIndex2;

    public static int[] sizeTable;

    public static int flagBits;

    public static short[] itemIcons2;

    public static int counterAc;

    public static short activeSpell;

    public static Sprite[] actors;

    public static short[] itemFlags;

    public static boolean leftEnabled;

    public static boolean rightEnabled;

    public static int[] rowMap;

    public static short lockTimer;

    public static int[] dirtyFlags2;

    public static int activeSlot;

    public static int pendingAction;

    public static int[] inventory;

    public static int actionSlot;

    public static boolean sceneLoaded;

    public static boolean sceneReady;

    public static int activeKind;

    public static int baseCursorType;

    public static int cursorType;

    public static int bodyState;

    public static int hitCount;

    public static int missCount;

    public static int cursorPosX;

    public static int cursorPosY;

    public static int cursorSubX;

    public static int playerSubY;

    public static int prevPlayerY;

    public static int lastWidth;

    public static int lastHeight;

    public static int cursorTileX;

    public static int cursorTileY;

    public static int inputState;

    public static int hudInsetX;

    public static int hudInsetY;

    public static short[] menuIndexes;

    public static short[] chanB;

    public static short[] itemRecords;

    public static Sequence[][] itemTable2;

    public static Sequence[][] objects;

    public static Sequence[] buttons;

    public static byte activePage = 0;

    public static boolean inputLocked;

    public static short[] sprA;

    public static short[] levelOrder;

    public static int cursorCell;

    public static int queueLength;

    public static boolean soundEnabled = false;

    public static int lastChoice = -1;

    public static int[] counters;

    private static void handleKeys() {
        switch (inputState & 0xf) {
            case 2:
                hitCount = clampScroll(hitCount, 8776, 2194, 512, 1792);
                lastWidth += hitCount >> 8;
                missCount = clampScroll(missCount, 4992, 1038, 512, 1792);
                lastHeight += missCount >> 8;
                break;
            case 5:
                int selAux = actionSlot;
                int prevCell = cursorCell;
                // the cells form a grid of 3 columns and 4 rows
                int col = cursorCell % 3;
                int row = cursorCell / 3;
                if (isActionHeld(262176) && ((cursorCell < 9) || (cursorCell == 10))) {
                    sprA[queueLength] = (short) ((cursorCell == 10) ? 0 : cursorCell + 1);
                    queueLength++;
                } else if (isActionHeld(2064)) {
                    col = (col - 1 + 3) % 3;
                } else if (isActionHeld(8256)) {
                    col = (col + 1 + 3) % 3;
                } else if (isActionHeld(1028)) {
                    row = (row - 1 + 4) % 4;
                } else if (isActionHeld(4352)) {
                    row = (row + 1 + 4) % 4;
                }
                cursorCell = col + (row * 3);

                if (prevCell != cursorCell) {
                    selAux = (short) Sequence.frameIndex(itemTable2[activePage][levelOrder[cursorCell]].getAttr(1));
                }

                if (selAux != -1) {
                    actionSlot = selAux;
                    activateSelection(actionSlot);
                }
                break;
            case 6:
                hitCount = clampScroll(hitCount, 8256, 2064, 127, 1280);
                lastWidth += hitCount >> 8;
                break;
            case 7:
                missCount = clampScroll(missCount, 4352, 1028, 127, 1280);
                lastHeight += missCount >> 8;
                break;
            default:
                break;
        }
        switch (inputState & 0x300) {
            case 0:
                setCursorPosition(lastWidth, lastHeight);
                break;
            case 256:
                if (cursorPosX != lastWidth) {
                    int lastIdx = (int) ((long) (cursorTileX << 8) * frameDelta / 1000L);
                    int targetPoint = lastWidth << 8;
                    int moveVal = (cursorSubX < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cursorSubX);
                    moveVal = clamp(moveVal, -max, max);
                    cursorSubX += moveVal;
                    cursorPosX = cursorSubX >> 8;
                }
                if (cursorPosY != lastHeight) {
                    int lastIdx = (int) ((long) (cursorTileY << 8) * frameDelta / 1000L);
                    int targetPoint = lastHeight << 8;
                    int moveVal = (playerSubY < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - playerSubY);
                    moveVal = clamp(moveVal, -max, max);
                    playerSubY += moveVal;
                    cursorPosY = playerSubY >> 8;
                }
                break;
            case 512:
                lastWidth = clamp(lastWidth,
                        hudLeft + (hudInsetX >> 1),
                        hudWidth - (hudInsetX >> 1));

                lastHeight = clamp(lastHeight,
                        anchorY - 24,
                        anchorY - 24 + bottomMargin - hudInsetY);

                setCursorPosition(lastWidth, lastHeight);
                break;
            case 768:

                if (inputState == 34658) {
                    lastWidth = clamp(lastWidth, 16, 112);

                    lastHeight = clamp(lastHeight, 17, 143);

                    prevPlayerY = cursorPosY;

                    cursorPosX = lastWidth;
                    cursorPosY = lastHeight;

                    cursorSubX = cursorPosX << 8;
                    playerSubY = cursorPosY << 8;
                    break;
                }
                lastWidth = clamp(lastWidth,
                        cameraX - (clipWidth >> 1),
                        cameraX + (clipWidth >> 1) - hudInsetX);
                setCursorPosition(lastWidth, lastHeight);
                break;
            default:
                break;
        }
        if (flagM) {
            if (!canStartSeek() && dialogIndex2 < 0 && cursorPosY == lastHeight && cursorPosX == lastWidth
                    && lastChoice == -1) {
                soundEnabled = false;
            }
        }

        switch (inputState & 0xf0) {
            case 32:
                setCameraTarget(cursorPosX, cursorPosY);
                break;
            case 48:
                int dx = cursorPosX - cameraX;

                int dy = cursorPosY - cameraY;

                int moveX = hitCount >> 8;
                int moveY = missCount >> 8;
                if (dx < 0) {
                    dx -= 32;
                    if (dx < -(clipWidth >> 1) && moveX < 0)
                        setCameraTarget(cameraX + moveX, cameraY);
                } else {
                    dx += 32;
                    if (dx > clipWidth >> 1 && moveX > 0)
                        setCameraTarget(cameraX + moveX, cameraY);
                }

                if (dy < 0) {
                    dy -= 25;
                    if (dy < -(bottomMargin >> 1) && moveY < 0)
                        setCameraTarget(cameraX, cameraY + moveY);
                } else {
                    dy += 25;
                    if (dy > bottomMargin >> 1 && moveY > 0)
                        setCameraTarget(cameraX, cameraY + moveY);
                }
                break;
            case 64:
                if (cameraX != cursorPosX) {
                    int lastIdx = (int) ((2304L << 4) * frameDelta / 1000L);
                    int targetPoint = cursorPosX << 8;
                    int moveVal = (cameraSlideX < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cameraSlideX);
                    moveVal = clamp(moveVal, -max, max);
                    cameraSlideX += moveVal;
                    cameraX = cameraSlideX >> 8;
                }
                if (cameraY != cursorPosY) {
                    int lastIdx = (int) ((2304L << 4) * frameDelta / 1000L);
                    int targetPoint = cursorPosY << 8;
                    int moveVal = (cameraSlideY < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cameraSlideY);
                    moveVal = clamp(moveVal, -max, max);
                    cameraSlideY += moveVal;
                    cameraY = cameraSlideY >> 8;
                }
                setCameraTarget(cameraX, cameraY);
                break;
            default:
                break;
        }
        if ((inputState & 4096) != 4096) {
            updateSelection3();
            if ((inputState != 18274 && inputState != 34658)) {
                updateViewport();
                updateActionButton();
            }
        }
    }

    private static void updateSelection3() {
        int zero1 = 0;
        int zero2 = 0;
        int zero3 = 0;
        if (actionSlot != -1) {
            if (counterAc == -1
                    && (spriteRef(menuIndexes[0]) != actors[2] ||
                    spriteType(menuIndexes[0]) != objects[activePage][actionSlot].getParam(13))) {
                cursorType = objects[activePage][actionSlot].getParam(13);
                setSpriteAt(
                        actors[2],
                        0,
                        cursorType, 2, 0);
            }
            short flagsA;

            if ((((flagsA = objects[activePage][actionSlot].getAttr(6)) & 2) == 2)
                    && (stateFlags[currentSlot] & 0x7fffffff) != 16) {
                updateObjectSize(actionSlot);
                int width = sizeTable[2];
                int height = sizeTable[3];

                int left = sizeTable[0],
                        top = sizeTable[1];

                if ((width >= clipWidth && height >= bottomMargin)) {
                    setSpritesVisible(2, menuIndexes.length, false);
                } else {
                    if (!allSpritesLoaded(2, menuIndexes.length)) {
                        setSpritesVisible(2, menuIndexes.length, true);

                    }

                    // corner sprites 2..5 frame the selected object
                    top = clamp(top, anchorY, anchorY + bottomMargin);
                    setSpritePosition(menuIndexes[2], left, top);
                    setSpritePosition(menuIndexes[4], left + width - 5, top);
                    if (top == (anchorY)) {
                        height -= anchorY - sizeTable[1];
                    }
                    height = clamp(top + height - 6,
                            anchorY,
                            anchorY + bottomMargin - 6);

                    setSpritePosition(menuIndexes[3],
                            left, height);
                    setSpritePosition(menuIndexes[5], left + width - 5, height);
                }
            }
        } else {
            if (allSpritesLoaded(2, menuIndexes.length)) {
                setSpritesVisible(2, menuIndexes.length, false);
            }

            int yRel = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;
            if (24 <= yRel && yRel <= 124 &&
                    (spriteRef(menuIndexes[0]) != actors[2] ||
                            spriteType(menuIndexes[0]) != baseCursorType)) {
                setSpriteAt(actors[2], 0, baseCursorType, 2, 0);
                cursorType = 2;
            }

        }

        if ((inputState & 1024) == 1024) {
            if (!allSpritesLoaded(0, 2)) {
                setSpritesVisible(0, 2, true);
            }
            hudInsetX = hudInsetY = 0;
            measureSprite(spriteRef(menuIndexes[0]), spriteType(menuIndexes[0]), 0);
            hudInsetX = sizeTable[2];
            hudInsetY = sizeTable[3];
            updateSpritePositions();
        } else {
            if (allSpritesLoaded(0, 2)) {
                setSpritesVisible(0, 2, false);
            }
        }

    }

    private static void resetHover() {
        pendingAction = -1;
        clearSelection();
    }

    private static void updateViewport() {
        if (inputLocked) {
            return;
        }
        int pxRel = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
        int pyRel = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;
        if ((prevPlayerY - cameraY + (bottomMargin >> 1) + anchorY) + hudInsetY < 24) {

            dirtyFlags2[13] |= 2;
        }

        if (pyRel >= 24 && (inputState != 1890 || pyRel + hudInsetY >= 24)) {
            if (inputState != 1890 || pyRel >= 107) {
                return;
            }

            setSpriteAt(actors[2], 0, baseCursorType, 2, 0);
            resetHover();
            setObjectValue(13, 3, 3);
            setObjectValue(13, 2, 4);
            setCursorPosition(cursorPosX, cursorPosY);

            dirtyFlags2[13] |= 1;
            return;
        }

        if (inputState != 1890 && inputState != 68) {
            setCursorPosition(cursorPosX, cursorPosY);
            pxRel = cursorPosX - cameraX + (clipWidth >> 1)
                    + anchorX;
            pyRel = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;

            setCommandId(1890);
            setSpriteAt(actors[2], 0, 0, 2, 0);
        }

        if (leftEnabled && pxRel >= 2 && pxRel <= 21 && pyRel >= 0 && pyRel <= 13 && pendingAction != 28) {
            pendingAction = 28;
            setObjectValue(13, 3, 9);
        } else if (rightEnabled
                && pxRel >= 106 && pxRel <= 126 && pyRel >= 0 && pyRel <= 13 && pendingAction != 43) {
            pendingAction = 43;
            setObjectValue(13, 2, 10);
        } else {
            pendingAction = -1;
            setObjectValue(13, 3, 3);
            setObjectValue(13, 2, 4);
        }
        dirtyFlags2[13] |= 2;
    }

    private static void updateActionButton() {
        int pxRel = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
        int pyRel = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;

        if (pyRel > 124) {
            if (inputState != 10082) {
                setCommandId(10082);
            }
            int fIdx = getPreviousTileId(pxRel,
                    pyRel);

            boolean inside = isInside(pxRel,
                    pyRel, 17, 114 + 17, 92, 13);

            boolean flag = ((fIdx >= 0 && itemRecords[inventory[fIdx] + 4] == 16));
            int isActor = spriteRef(menuIndexes[0]) == actors[2] ? 1 : 0;
            int isTwenty = spriteType(menuIndexes[0]) == 20 ? 1 : 0;
            int altType = (flag == true )? 18 : 1;
            int isStateFour = (stateFlags[currentSlot] & 0x7fffffff) == 4 ? 1 : 0;
            int isAlt = spriteType(menuIndexes[0]) == altType ? 1 : 0;

            if (!inside || isStateFour != 0) {
                if (isActor == 0 || isTwenty == 0) {
                    setSpriteAt(actors[2], 0, 20, 2, 0);
                    setCursorPosition(cursorPosX, cursorPosY);
                    updateSpritePositions();
                }
            } else {
                if (isActor == 0 || isAlt == 0) {
                    setSpriteAt(actors[2], 0, altType, 2, 0);
                }
            }
        } else {
            if (inputState == 10082) {
                clearSelection();
                setSpriteAt(actors[2], 0, baseCursorType, 2, 0);
            }
        }
    }

    private static void resetCursorSprites() {
        if (menuIndexes[0] != -1) {
            hideSprite(menuIndexes[0]);
            showSprite(menuIndexes[0]);

            menuIndexes[0] = -1;
        }

        if (menuIndexes[1] != -1) {
            hideSprite(menuIndexes[1]);
            showSprite(menuIndexes[1]);

            menuIndexes[1] = -1;
        }

        setSpriteAt(actors[2], 0, baseCursorType, 2, 0);
        menuIndexes[1] = addSpriteSimple(null, 0, 0, 0, 0, 0, 0, true);

        setSpriteLooping(menuIndexes[0], false);
        setSpriteLooping(menuIndexes[1], false);

        hudInsetX = hudInsetY = 0;
    }

    private static void initCursorSprites() {
        int slotNo = 8;
        for (int idx = 2; idx < menuIndexes.length; idx++) {
            setSpriteAt(actors[2], idx, slotNo++, 2, 0,
                    2);
            setSpriteLooping(menuIndexes[idx], false);
        }
    }

    private static boolean allSpritesLoaded(int from, int to) {
        for (int idx = from; idx < to; idx++) {
            if (!isSpriteIdle(menuIndexes[idx])) {
                return false;
            }
        }
        return true;
    }

    private static void setSpritesVisible(int from, int to, boolean visible) {
        for (int idx = from; idx < to; idx++) {
            setSpriteLooping(menuIndexes[idx], visible);
        }
    }

    private static void setSpriteFrame(int slot, Sprite spr, int kind) {
        if (slot == 0 && counterAc != -1 && (kind == 4 || kind == 5)) {
            kind = 7;
        }

        int currentType;
        if ((currentType = spriteType(menuIndexes[slot])) != kind) {
            int cx = cursorPosX - cameraX + (clipWidth >> 1)
                    + anchorX;
            int cy = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;
            initSprite(menuIndexes[slot], spr, 0, cx, cy, kind, 0, 1, false, false, currentType, 2, 260, 0);
        }
    }

    private static void setSpriteAt(Sprite spr, int slot, int kind, int x, int y) {
        setSpriteAt(spr, slot, kind, x, y, 0);
    }

    private static void setSpriteAt(Sprite spr, int slot, int kind, int x, int y, int z) {
        if (menuIndexes[slot] != -1
                && spriteRef(menuIndexes[slot]) == spr &&
                spriteType(menuIndexes[slot]) == kind) {
            return;
        }

        if (slot == 0 && counterAc != -1 && kind != 6) {
            bodyState = kind;
        } else {
            if (menuIndexes[slot] != -1) {
                hideSprite(menuIndexes[slot]);
                showSprite(menuIndexes[slot]);

                menuIndexes[slot] = -1;
            }

            menuIndexes[slot] = addSprite(
                    spr, 0, cursorPosX - cameraX + (clipWidth >> 1) + anchorX,
                    cursorPosY - cameraY + (bottomMargin >> 1) + anchorY,
                    kind, z, x, false,
                    false, -1, -1, y, 0);
        }
    }

    private static void updateSpritePositions() {
        int cx = cursorPosX - cameraX + (clipWidth >> 1)
                + anchorX;
        int cy = cursorPosY - cameraY + (bottomMargin >> 1) + anchorY;
        setSpritePosition(menuIndexes[0], cx, cy);
        setSpritePosition(activeSpell, cx, cy);
        setSpritePosition(menuIndexes[1], cx, cy);
    }

    // Fills sizeTable with the screen bounds of the object, at least 10x10.
    private static void updateObjectSize(int idx) {
        int attrSize = objects[activePage][idx].getOriginX();

        sizeTable[0] = objects[activePage][idx].getAttr(2) - attrSize;
        sizeTable[1] = objects[activePage][idx].getAttr(3) - cameraY +
                (bottomMargin >> 1) + anchorY;

        sizeTable[2] = objects[activePage][idx].getParam(3);
        if (sizeTable[2] < 10) {
            sizeTable[0] -= (10 - sizeTable[2]) >> 1;
            sizeTable[2] = 10;
        }

        sizeTable[3] = objects[activePage][idx].getParam(4);
        if (sizeTable[3] < 10) {
            sizeTable[1] -= (10 - sizeTable[3]) >> 1;
            sizeTable[3] = 10;
        }
    }

    private static byte[] copyNormalized(byte[] data) {
        for (int idx = 0; idx < data.length; idx++) {
            data[idx] = (byte) (data[idx]);
        }
        return data;
    }

    private static void loadSaveSlots() {
        addDebugEntry(3, copyNormalized(new byte[] {
        }), "All Chapters To State IsActive");
        addDebugEntry(4, copyNormalized(new byte[] {
        }), "All Items To State IsActive");
        addDebugEntry(6, copyNormalized(new byte[] {
        }), "Fast dialog skip Enable");
        dialogOpen = false;
        addDebugEntry(5, copyNormalized(new byte[] {
        }), "WinMinigame");
    }

    private static void applyPendingFlags() {
        // all chapters
        if (debugEnabled[3])
        {
            counters[11] = -1;
            debugEnabled[3] = false;
        }

        // all items
        if (debugEnabled[4])
        {
            for (int idx = 0; idx < itemRecords.length / 6; idx++) {
                int offset;
                setItemLevel(offset = (idx * 6),
                        1);
            }
            buildVisibleList();
            debugEnabled[4] = false;
            writeSection(7);
        }

        // fast dialog skip
        if (debugEnabled[6]) {
            dialogOpen = true;
            debugEnabled[6] = false;
        }


    }

    private static Sprite createActor(int chunkId, int initFrame, boolean loadOnly, boolean keepIdle) {

        Sprite spr = new Sprite();
        byte[] chunk = readChunk(chunkId);

        spr.load(chunk, 0);

        if (loadOnly) {
            if (initFrame == -1) {
                for (int idx = 0; idx < spr.frameCount; idx++) {
                    spr.setFrame(idx, 0, -1, -1);
                }

            } else {
                spr.setFrame(initFrame, 0, -1, -1);
            }

            if (!keepIdle) {
                spr.reset();
            }
        }

        return spr;
    }

    public static void setActorFrame(Sprite spr, int frame) {
        if (spr != null) {
            int clipFrame;
            spr.currentFrame = ((clipFrame = frame >> 2) < spr.frameCount ? clipFrame
                    : spr.frameCount - 1);

            updateActorPortrait(spr, frame);
        }
    }

    private static void updateActorPortrait(Sprite spr, int frame) {
        if (spr != null) {
            int clipFrame;
            if ((clipFrame = frame >> 2) >= spr.frameCount)
                clipFrame = spr.frameCount - 1;
            if (spr == actorSlots[0]) {
                spr.tint = chanB[clipFrame];
            }
        }
    }

    
    private static void applyItemFlagsAt(int idx, int mask) {
        flagBits |= mask;
        lockTimer++;
        int prevIdx;
        if ((prevIdx = idx - 1) >= 0) {
            if (rowMap[prevIdx] != -1)
                dirtyFlags2[rowMap[prevIdx]] |= 1;

            updateState(stateFlags[prevIdx] & 0x7fffffff, prevIdx,
                    3);
        }

        lockTimer--;
        flagBits = 0;
    }

    private static int previousTileFlags(int idx) {
        int prevIdx;
        if ((prevIdx = idx - 1) >= 0)
            return stateFlags[prevIdx] & 0x7fffffff;

        return -1;
    }

    private static void drawPendingText() {
        if (animationStep > 0) {
            clearOverlay(overlayGraphics, 1);
            drawMenuItems(0);
        }
    }

    private static void updateRandomSpawns() {
        int count = objects[activePage].length;
        int idxA = 0;
        int idxB = 0;
        Random random = null;
        for (int i = 0; i < count; ++i) {
            int cur = i;
            if ((objects[activePage][cur].getAttr(6) & 0x2) != 0
                    && ((activeKind != 0) ? objects[activePage][cur].getParam(5) == activeKind
                            : (objects[activePage][cur].getParam(5) == activeKind
                                    || objects[activePage][cur].getParam(5) == 14))) {
                if (!(objects[activePage][cur].getAttr(5)== -1 && sceneLoaded) &&
                        !(objects[activePage][cur].getAttr(5) == -2 && sceneReady)) {
                    if (objects[activePage][cur].getAttr(5)> 0) {
                        int code;
                        if (((code = objects[activePage][cur].getAttr(5)) & 0x80) == 128) {
                            code &= 0x3F;
                        }
						setSpritePosition((short) (code - 1),
								objects[activePage][cur].getAttr(2) + (objects[activePage][cur].getParam(3) / 2) -
                                objects[activePage][cur].getOriginX(),
										
										(objects[activePage][cur].getAttr(3) + (objects[activePage][cur].getParam(4) / 2)) - cameraY
                                        + (bottomMargin >> 1) + anchorY);
                    }
                } else {
                    if (random == null) {
                        random = new Random(System.currentTimeMillis());
                    }
                    int sprIdx;
                    Sprite spr;
                    setSpriteOrder(
                            (short) (sprIdx = addSprite(spr = actors[6],
                                    0, objects[activePage][cur].getAttr(2)
                                            + objects[activePage][cur].getParam(3) / 2 -
                                            objects[activePage][cur].getOriginX(),
                                    objects[activePage][cur].getAttr(3) + objects[activePage][cur].getParam(4) / 2 - cameraY +
                                            (bottomMargin >> 1) + anchorY,
                                    2, 0, 2, false, false, -1, -1, 0,
                                    0)),
                            2);
                    // the stored value is the sprite index plus one, tagged with 0x80 for the -2 kind
                    int code;
                    objects[activePage][cur].setAttr(5,
                            (code = objects[activePage][cur].getAttr(5)== -1 ? sprIdx
                                    : (sprIdx & 0x3F) | 0x80) + 1);

                    setSpriteAnim((short) sprIdx, 2, idxB);
                    int nextVal;
                    int randVal = (nextVal = random.nextInt()) < 0 ? -nextVal : nextVal;
                    int roll = (randVal % 3) + 1;
                    int frames = spr.getAttr(2);
                    idxB = (idxB + (frames / roll) + frames) % frames;
                }

                if ((objects[activePage][cur].getAttr(5) > 0 && !sceneLoaded && (objects[activePage][cur].getAttr(5) & 0x80) == 0)
                        || (objects[activePage][cur].getAttr(5) > 0 && !sceneReady && (objects[activePage][cur].getAttr(5) & 0x80) == 128)) {
                    int code = objects[activePage][cur].getAttr(5);
                    int tint = -1;
                    if ((code & 0x80) == 128) {
                        code &= 0x3F;
                        tint = -2;
                    }
                    hideSprite((short) (code - 1));
                    showSprite((short) (code - 1));
                    objects[activePage][cur].setAttr(5,
                            tint);
                }
            }
        }
    }

}
