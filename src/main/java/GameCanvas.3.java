import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int loadStage = 0;
    public static long lastFrameTime = -1L;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int frameCounter2;
    public static int frameCounter;
    public static Sprite[] fonts = new Sprite[1];
    public static int scrollX;
    public static int scrollY;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int scrollStep;
    public static boolean needsRedraw2;
    public static byte activeLayer;
    public static byte actionFlag;
    public static byte[] leftSoftKeyImage;
    public static byte[] resourceB;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuHeight;
    public static boolean paused;
    public static Graphics offscreenGraphics;
    public static int score;
    public static Graphics activeGraphics;
    public static int cursorX;
    public static boolean needsRedraw;
    public static boolean dirty;
    public static int counterY;
    public static int cameraY3;
    public static int cursorY;
    public static int levelIndex;
    public static int levelCount;
    public static int timerValue;
    public static int popupIndex;
    public static int timerLimit;
    public static int bonusValue;
    public static int currentScene;
    public static int sequenceScene;
    public static int nextScene;
    public static short[] levelData;
    public static short bounceX;
    public static short bounceY;
    public static short altX;
    public static short altY;
    public static short focusE;
    public static short downKeyState;
    public static short focusG;
    public static short focusH;
    public static short focusK;
    public static short backKeyState;
    public static int[] rowMap;
    public static int aimH;
    public static int[] animB;
    public static int[] animC;
    public static byte activeRow;
    public static short lastU;
    public static int leftSlotX;
    public static int rightSlotX;
    public static int leftSlotY;
    public static int rightSlotY;
    public static boolean sceneLoaded;
    public static boolean sceneReady;
    public static int cursorRow;
    public static int[][] gridCells;
    public static int keyStateMask;
    public static GameObject[][] objects;
    public static GameObject[] buttons;
    public static byte activePage = 0;
    public static int continues;
    public static int costTimer;
    public static boolean autoSaveDone;
    public static int blinkCounter;
    public static int idleCountdown = 0;
    public static int activeSpriteCount;
    public static short[] spriteSlots = new short[64];
    public static Sprite[] cachedImages = new Sprite[64];
    public static byte[] spriteBaseFrame = new byte[64];
    public static short[] spriteX = new short[64];
    public static short[] spriteY = new short[64];
    public static byte[] keyBuffer = new byte[64];
    public static byte[] spriteAnimStep = new byte[64];
    public static byte[] spriteAnimTimer = new byte[64];
    public static byte[] spriteLayer = new byte[64];
    public static byte[] spriteLoopMode = new byte[64];
    public static short[] spriteOriginX = new short[64];
    public static short[] spriteOriginY = new short[64];
    public static short[] spriteVelX = new short[64];
    public static short[] spriteVelY = new short[64];
    public static short[] spriteAccelX = new short[64];
    public static short[] spriteAccelY = new short[64];
    public static byte[] spriteNextFrame = new byte[64];
    public static byte[] spriteNextLoopMode = new byte[64];
    public static short[] spriteSoundId = new short[64];
    public static short[] spriteHitEvent = new short[64];
    public static short[] spriteEndEvent = new short[64];
    public static byte[] effectFlags = new byte[64];
    public static byte[] spriteCollisionGroup = new byte[64];
    public static byte[] spriteOrder = new byte[64];
    public static int[] spriteTmpVector = new int[4];
    public static byte[][][] pageScripts;
    public static short[] pageIds;
    public static short[] pageCounters;
    public static int[][] frameOffsets;
    public static byte[][] frameDurations;
    public static boolean sequenceDirty = false;
    public static boolean buttonHeld = false;
    public static int lastChoice = -1;
    public static int[][] frameCounts;
    public static byte[][] imageData;
    public static boolean sequencePaused;
    public static int[][] frameIndices2;
    public static int pendingSelector = -1;
    public static boolean loopRequested = false;
    public static int[] screenBuffer = null;
    public static boolean bufferedDraw = false;
    public static int dialogState;
    public static int counterBz;
    public static int backState;
    public static int analogStickIndex;

    /**
     * i2 selects the event: 2 ticks, 3 paints, 4 and 6 suspend, 5 and 7 resume. The high bit of
     * stateFlags[currentSlot] records that a tick has run in this state. The low 31 bits are the
     * state number.
     */
    private static void updateState(int i1, int i2) {
        activeGraphics = screenGraphics;
        int i3;
        int i4;
        if (i2 == 2 && (popupIndex >= 0
           || ((i4 = stateFlags[currentSlot] & 0x7fffffff) == 2 || i4 == 1) 
          && lastChoice == 4))
        {
            clearKeyState();
        }

        // Painting is skipped until the first tick of a state.
        if (i2 == 3 && (stateFlags[currentSlot] & 0x80000000) == 0) {
            return;
        }

        // On the first tick of a state, event 5 runs before the tick logic and frameCounter2
        // restarts from 0.
        if (i2 == 2 && (stateFlags[currentSlot] & 0x80000000) == 0) {
            stateFlags[currentSlot] |= 0x80000000;
            frameCounter2 = 0;
            updateState(i1, 5);
        }

        int i6;
        if ((i2 == 0 || i2 == 4) && ((i6 = stateFlags[currentSlot] & 0x7fffffff) == 1 || i6 == 2)
          || isActionHeld(393248))
        {
            cursorRow = 0;
            sceneLoaded = false;
            sceneReady = false;
        }

        Image mutableImage = null;
        Graphics savedGraphics = screenGraphics;
        int i8;
        // When the cached 128x160 snapshot exists and no popup is showing, it is blitted instead
        // of redrawing everything.
        if (i2 == 3 && popupIndex < 0 && !bufferedDraw && screenBuffer != null) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawRGB(screenBuffer, 0, 128, 0, 0, 128, 160, true);
        } else {
            // A buffered paint renders offscreen so the result can be captured into screenBuffer
            // for later frames.
            if (i2 == 3 && bufferedDraw) {
                try {
                    mutableImage = Image.createImage(128, 160);
                    screenGraphics = mutableImage.getGraphics();
                } catch (Exception e) {
                }
            }
            activeGraphics = screenGraphics;
            dispatchCommand(stateFlags[currentSlot] & 0x7fffffff, i1, i2);
            switch (i2) {
                case 1:
                    rowMap[i1] = -1;
                    break;
                case 2:
                    frameCounter2++;
                    activateSelection();
                    tickAnimation();

                    if (!autoSaveDone && popupIndex < 0) {
                        refreshSprites(-1);
                    }

                    if (aimH > 0) {
                        aimH--;
                        refreshPanel(i1);
                    }

                    if ((stateFlags[currentSlot] & 0x7fffffff) == 13) {
                        idleCountdown = 4;
                    } else if (--idleCountdown < 0) {
                        blinkCounter = 4096;
                    }
                    break;
                case 3:
                    clearHighlight();
                    drawBars();
                    int i10 = 3;
                    if (!autoSaveDone) {
                        // Draws layers 2, 1, 0, so layer 0 ends up on top.
                        while(i10 > 0) {
                            i10--;
                            paintSprites(i10, true);
                        }
                    }

                    if (bufferedDraw) {
                        // Graphics are restored before the copy, so the soft keys and popup below
                        // go to the real screen and stay out of the snapshot.
                        screenGraphics = savedGraphics;
                        mutableImage.getRGB(screenBuffer, 0, 128, 0, 0, 128, 160);

                        activeGraphics = screenGraphics;
                    }

                    if (popupIndex >= 0) {
                        updatePopup();
                    }

                    if (needsRedraw2 && !bufferedDraw
                      && backState != 7 && dialogState != 11
                      && counterBz != 16 && analogStickIndex != 11
                      && costTimer != 7 && popupIndex < 0
                      && !needsRedraw && !dirty)
                    {
                        // Soft key labels use only the bottom 9 rows. The left label sits at x=1
                        // and the right label at x=127.
                        screenGraphics.setClip(0, 151, 128, 9);
                        if (leftSoftKeyImage != null) {
                            fonts[0].palette = activeLayer;
                            // Spacing is forced to 0 for the label, then restored for other text.
                            // The palette change is left in place.
                            i8 = fonts[0].spacing;
                            fonts[0].spacing = 0;
                            fonts[0].drawText(screenGraphics,
                              leftSoftKeyImage, 1, 159, 36);
                            fonts[0].spacing = i8;
                        }

                        if (resourceB != null) {
                            fonts[0].palette = actionFlag;
                            i8 = fonts[0].spacing;
                            fonts[0].spacing = 0;
                            fonts[0].drawText(screenGraphics,
                              resourceB,
                              127, 159, 40);
                            fonts[0].spacing = i8;
                        }

                        needsRedraw2 = false;
                    }
                    if (bufferedDraw) {
                        bufferedDraw = false;
                    }

                    break;
                case 4:
                    // animB is saved into animC so that event 7 can restore it.
                    animC[activeRow] = animB[activeRow];
                    clearKeyState();
                    setSpriteLooping(focusK, false);
                    setSpriteLooping(backKeyState, false);
                    setSpriteLooping(focusE, false);
                    setSpriteLooping(downKeyState, false);
                    setSpriteLooping(focusG, false);
                    setSpriteLooping(focusH, false);
                    setSpriteLooping(bounceX, false);
                    setSpriteLooping(bounceY, false);
                    setSpriteLooping(altX, false);
                    setSpriteLooping(altY, false);
                    // The lastU sprite gets the hidden bit and loses the freeze bit, and lastU is
                    // cleared.
                    if (lastU != -1) {
                        hideSprite(lastU);
                        showSprite(lastU);
                        lastU = -1;
                    }
                    break;
                case 5:
                    refreshPanel(i1);
                    clearKeyState();
                    break;
                case 6:
                    Sound.pauseAll();
                    updateState(i1, 4);
                    // Resets the frame clock so the suspended time is not counted as one long
                    // frame.
                    lastFrameTime = System.currentTimeMillis();
                    break;
                case 7:
                    updateState(i1, 5);
                    animB[activeRow] = animC[activeRow];
                    i3 = 0;
                    // In state 2 with a scene active and none queued, command 44 runs. Sound then
                    // stays paused instead of resuming.
                    if (popupIndex < 0 && !dirty
                      && (stateFlags[currentSlot] & 0x7fffffff) == 2
                      && nextScene == -1 && currentScene != -1)
                    {
                        runCommand(44, 0);
                        i3 = 1;
                    }

                    if (i3 == 0) {
                        Sound.resumeAll();
                    }

                    // refreshPanel runs on the next four ticks.
                    aimH = 4;

                    // State 12 gets an immediate tick and paint on resume.
                    if ((stateFlags[currentSlot] & 0x7fffffff) == 12) {
                        updateState(i1, 2);
                        updateState(i1, 3);
                    }
            }
        }
    }

    /**
     * Takes the id stored at position activeSpriteCount. Returns -1 when all 64 are in use. Every
     * setter ignores negative slots, so a failed add leaves later calls on that slot doing
     * nothing.
     */
    private static short addSprite(Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1,
       boolean b2, int i7, int i8, int i9, int i10)
    {
        if (activeSpriteCount >= 64) {
            return -1;
        }
        short slot = spriteSlots[activeSpriteCount];
        activeSpriteCount++;
        // Reset here because initSprite ORs into effectFlags and leaves these fields alone; a
        // reused slot would otherwise keep the old values.
        spriteOriginX[slot] = spriteOriginY[slot] = 0;
        spriteVelX[slot] = spriteVelY[slot] = 0;
        spriteAccelX[slot] = spriteAccelY[slot] = 0;
        spriteHitEvent[slot] = spriteEndEvent[slot] = 0;
        effectFlags[slot] = spriteCollisionGroup[slot] = 0;
        initSprite(slot, image, i1, i2, i3, i4, i5, i6, b1, b2, i7, i8,
         i9, i10);
        return slot;
    }

    private static short addSpriteSimple(Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1)
    {
        return addSprite(image, i1, i2, i3, i4, i5, i6, b1, false, -1, -1, 0, 0);
    }

    private static void initSprite(short slot, Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1, boolean b2, int i7,
     int i8, int i9, int i10)
    {
        if (slot < 0) {
            return;
        }
        cachedImages[slot] = image;
        spriteBaseFrame[slot] = (byte)i1;
        spriteX[slot] = (short)i2;
        spriteY[slot] = (short)i3;
        spriteCollisionGroup[slot] = (byte)i10;
        setSpriteAnim(slot, i4, 0);
        spriteLayer[slot] = (byte)i5;
        spriteLoopMode[slot] = (byte)i6;
        effectFlags[slot] |= (byte)(b1 ? 1 : 0);
        effectFlags[slot] |= (byte)(b2 ? 2 : 0);

        // Bit 64 is required by paintSprites, so a new sprite is drawable.
        effectFlags[slot] |= 64;

        spriteNextFrame[slot] = (byte)i7;
        spriteNextLoopMode[slot] = (byte)i8;
        spriteSoundId[slot] = (short)i9;

        setSpriteOrder(slot, 0);
    }

    /**
     * Setting b to false clears bit 64, which stops paintSprites drawing the sprite; animation
     * still advances. Bit 32 is set either way.
     */
    private static void setSpriteLooping(short slot, boolean b) {
        if (slot < 0) {
            return;
        }

        effectFlags[slot] =
         (byte)(b ? (effectFlags[slot] | 64) 
            : effectFlags[slot] & 0xffffffbf);

        effectFlags[slot] |= 32;
    }

    private static void setSpriteAnim(short slot, int anim, int step) {
        if (slot < 0) {
            return;
        }
        keyBuffer[slot] = (byte)anim;
        spriteAnimStep[slot] = (byte)step;
        spriteAnimTimer[slot] = 0;

        if (cachedImages[slot] != null) {
            spriteAnimTimer[slot] =
             (byte)cachedImages[slot].getFrameDuration(anim, step);
        }

        effectFlags[slot] |= 32;
    }

    private static void hideSprite(short slot) {
        if (slot < 0) {
            return;
        }
        effectFlags[slot] |= 8;
    }

    private static void showSprite(short slot) {
        if (slot < 0) {
            return;
        }
        effectFlags[slot] &= 0xfffffffb;
    }

    private static void setSpritePosition(short slot, int x, int y) {
        if (slot < 0) {
            return;
        }
        spriteX[slot] = (short)x;
        spriteY[slot] = (short)y;
    }

    /**
     * index is a position in spriteSlots, not a slot id. Live ids sit in positions
     * 0..activeSpriteCount-1. The freed id is swapped just past the live range, so pool order
     * changes.
     */
    private static void removeSprite(int index) {
        if (activeSpriteCount > 0) {
            activeSpriteCount--;
            short temp = spriteSlots[index];
            spriteSlots[index] = spriteSlots[activeSpriteCount];
            spriteSlots[activeSpriteCount] = temp;
            cachedImages[temp] = null;
        }
    }

    /**
     * Takes a slot id, not a pool position. Flag bits: 4 freezes animation, 8 hides the sprite, 16
     * marks it for removal, 32 records a frame change, 64 allows drawing.
     */
    private static void updateSprite(int slotIndex) {
        if (slotIndex < 0) {
            return;
        }

        int slot = slotIndex;

        if ((effectFlags[slot] & 4) != 0) {
            return;
        }

        // A hidden sprite is marked for removal, so the next refreshSprites drops it from the
        // pool.
        boolean b = (effectFlags[slot] & 8) != 0;

        if (b) {
            effectFlags[slot] |= 16;
        }

        Sprite cachedImage;
        cachedImage = cachedImages[slot];

        if (cachedImage == null || b) {
            return;
        }

        // One timer tick per call. The outer loop ends after a single pass because remaining is
        // already 0.
        int remaining = 1;
        while (true) {
            while(remaining > 0) {
                remaining--;
                if (--spriteAnimTimer[slot] > 0) {
                    continue;
                }

                int i3 = spriteAnimStep[slot] + 1;

                byte keyIndex = keyBuffer[slot];
                int i4 =
                 cachedImage.getFrameCount(keyIndex);

                effectFlags[slot] |= 32;

                // Past the last frame, mode 1 chains once to spriteNextFrame/spriteNextLoopMode,
                // or hides the sprite if nothing is queued. Mode 2 wraps to frame 0 and mode 3
                // holds the last frame and freezes. Each end plays spriteSoundId.
                if (i3 >= i4) {
                    switch (spriteLoopMode[slot]) {
                    case 1:
                        if (spriteNextFrame[slot] != -1) {
                            keyBuffer[slot] =
                             spriteNextFrame[slot];

                            spriteLoopMode[slot] =
                             (byte)spriteNextLoopMode[slot];

                            spriteNextFrame[slot] = -1;

                            i3 = 0;

                            spriteAnimTimer[slot] = (byte)
                             cachedImage.getFrameDuration(keyBuffer[slot],
                               i3);
                        } else {
                            effectFlags[slot] = (byte)(effectFlags[slot] | 8);

                            playSound(spriteSoundId[slot]);
                        }
                        break;
                    case 2:
                        i3 = 0;
                        spriteAnimTimer[slot] =
                          (byte)cachedImage.getFrameDuration(keyIndex, i3);

                        playSound(spriteSoundId[slot]);
                        break;
                    case 3:
                        i3 = i4 - 1;
                        spriteAnimTimer[slot] =
                         (byte)cachedImage.getFrameDuration(keyIndex, i3);

                        effectFlags[slot] = (byte)(effectFlags[slot] | 4);

                        playSound(spriteSoundId[slot]);
                        break;
                    }
                    spriteAnimStep[slot] = (byte)i3;
                } else {
                    // Frame records are 5 bytes with flags in the last byte. Bit 16 plays
                    // spriteHitEvent and bit 32 plays spriteEndEvent. These bits are only checked
                    // on steps inside the animation, never on the wrap.
                    byte flags = cachedImage.frameData[
                                  (cachedImage.animStart[keyIndex] + i3) * 5 + 4];

                    if ((flags & 16) != 0) {
                        playSound(spriteHitEvent[slot]);
                    }

                    if ((flags & 32) != 0) {
                        playSound(spriteEndEvent[slot]);
                    }

                    spriteAnimStep[slot] = (byte)i3;
                    spriteAnimTimer[slot] = (byte)
                     cachedImage.getFrameDuration(keyIndex, i3);
                }
            }

            if (--remaining > 0 && (effectFlags[slot] & 12) != 0) {
                remaining = 0;
            } else {
                return;
            }
        }
    }

    /**
     * Removals run before updates. removeSprite swaps the last live entry into the current
     * position, so that position is checked again instead of stepping past it.
     */
    private static void refreshSprites(int flagFilter) {
        int remaining = 0;

        while (remaining < activeSpriteCount) {
            short slot = spriteSlots[remaining];

            if ((effectFlags[slot] & 16) != 0) {
                removeSprite(remaining);
            } else {
                remaining++;
            }
        }

        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (flagFilter == -1
               || flagFilter == spriteLayer[slot])
            {
                updateSprite(slot);
            }
        }
    }

    /**
     * Layers are painted one at a time by the caller. draw only controls whether the text
     * alignment is applied.
     */
    private static void paintSprites(int layer, boolean draw) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (spriteLayer[slot] != layer) {
                continue;
            }

            Sprite image;
            if ((image = cachedImages[slot]) != null
              && (effectFlags[slot] & 8) == 0
              && (effectFlags[slot] & 64) != 0)
            {
                // spriteBaseFrame is used as the palette for this draw only. The sprite's own
                // palette is put back afterwards.
                byte alignEnum = spriteBaseFrame[slot];

                int previousAlign = image.palette;

                image.palette = alignEnum;

                if (draw) {
                    setTextAlign(screenGraphics,
                     spriteOrder[slot]);
                }

                image.drawFrame(screenGraphics, keyBuffer[slot],
                  spriteAnimStep[slot], spriteX[slot],
                   spriteY[slot], spriteCollisionGroup[slot],
                   0, 0);

                if (alignEnum != previousAlign) {
                    image.palette = previousAlign;
                }

                spriteOriginX[slot] = spriteX[slot];
                spriteOriginY[slot] = spriteY[slot];

                image.getFrameBounds(spriteTmpVector, keyBuffer[slot],
                  spriteAnimStep[slot], 0, 0, 0, 0, 0);

                // After drawing, spriteVelX/Y hold the frame box's left/top in screen pixels and
                // spriteAccelX/Y hold its width/height. Bounds are shifted right by 8: x=40 with a
                // left bound of 512 stores 42.
                spriteVelX[slot] =
                 (short)(spriteX[slot]
                  + (spriteTmpVector[0] >> 8));
                spriteVelY[slot] =
                 (short)(spriteY[slot]
                  + (spriteTmpVector[1] >> 8));

                // Subtraction binds tighter than the shift, so this is (right - left) >> 8. Bounds
                // of 512 and 4608 give a width of 16 pixels.
                spriteAccelX[slot] =
                 (short)(spriteTmpVector[2]
                   - spriteTmpVector[0] >> 8);

                spriteAccelY[slot] =
                 (short)(spriteTmpVector[3]
                   - spriteTmpVector[1] >> 8);
            } else {
                // A sprite that was not drawn this frame gets an empty box at 0,0.
                spriteVelX[slot] = 0;
                spriteVelY[slot] = 0;
                spriteAccelX[slot] = 0;
                spriteAccelY[slot] = 0;
            }
        }
    }

    /**
     * With -1 any animation matches. The first match in pool order is returned, and that order
     * shifts after removals.
     */
    private static short findSprite(Sprite find_image, int find_keyCheck) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (cachedImages[slot] == find_image
                  && (keyBuffer[slot] == find_keyCheck
                   || find_keyCheck == -1))
            {
                return slot;
            }
        }
        return -1;
    }

    private static void hideSpritesOf(Sprite hide_image, int hide_keyCheck) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];
            if (cachedImages[slot] == hide_image
               && (keyBuffer[slot] == hide_keyCheck
                || hide_keyCheck == -1))
            {
                // Assigns rather than ORs, which drops bit 64 and the freeze bit. The next update
                // marks these sprites for removal.
                effectFlags[slot] = 8;
            }
        }
    }

    private static void setSpriteOrder(short slot, int alignEnum) {
        if (slot < 0) {
            return;
        }
        spriteOrder[slot] = (byte)alignEnum;
    }

    /**
     * Layout: a signed count byte, then per page a 16-bit little-endian id, a signed frame-count
     * byte and two skipped bytes. Per frame: type, duration, a 16-bit index only for type 2, a
     * 16-bit command count, then the commands. Each command is a 2-byte id, a count byte and typed
     * parameters. A size that disagrees with the data shifts every later read.
     */
    private static void loadSequenceData(byte[] data) {
        if (data.length <= 0) {
            return;
        }

        pendingSelector = -1;
        int pos = 0;
        // Read as a signed byte, so more than 127 pages gives a negative array size.
        short pageCount = (short)data[pos++];
        pageScripts = new byte[pageCount][][];
        pageIds = new short[pageCount];
        frameOffsets = new int[pageCount][];
        frameIndices2 = new int[pageCount][];
        frameCounts = new int[pageCount][];
        frameDurations = new byte[pageCount][];

        for (int i = 0; i < pageCount; i++) {
            pageIds[i] = (short)(
              (data[pos++] & 255) 
              + ((data[(pos++)] & 255) << 8));

            int frameTotal = data[pos++];

            pos += 2;
            pageScripts[i] = new byte[frameTotal][];
            frameOffsets[i] = new int[frameTotal];
            frameIndices2[i] = new int[frameTotal];
            frameCounts[i] = new int[frameTotal];
            frameDurations[i] = new byte[frameTotal];

            for (int j = 0; j < frameTotal; j++) {
                int frameStart = pos;
                int frameType = data[pos++];
                frameDurations[i][j] = (byte)data[pos++];
                int commandsStart;

                if (frameType == 2) {
                    int index =
                     (data[pos] & 255)
                       + ((data[(pos + 1)] & 255) << 8);

                    frameIndices2[i][j] = index;
                    pos += 2;
                }

                short commandCount = (short)(
                   (data[pos++] & 255) 
                     +
                   ((data[(pos++)] & 255) << 8));

                commandsStart = pos;
                for (int k = 0; k < commandCount; k++) {
                    // skip the command id
                    pos += 2;

                    int paramCount = data[pos++];

                    for (int m = 0; m < paramCount; m++) {
                        short paramType = (short)(
                           (data[pos++] & 255)
                             +
                           ((data[(pos++)] & 255) << 8));

                        int paramSize = 0;

                        // Types from 100 up take their size from the table. Unlisted types below
                        // 100 carry no payload, and neither do negative types (16-bit ids over
                        // 32767).
                        if (paramType >= 100) {
                            paramSize =
                             getTableValue(paramType);
                        } else {
                            switch(paramType) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                paramSize = 4;
                                break;
                            case 13:
                                paramSize = 5;
                                break;
                            case 22:
                            case 32:
                            case 42:
                                paramSize = 1;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                paramSize = 4;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                // (type - 34) % 3 + 1, shifted left once, gives 2, 4 and 6 for 34,
                                // 35 and 36. The extra 2 makes 4, 6 and 8.
                                paramSize =
                                  (paramType - 34) % 3 + 1
                                    << 1;
                                paramSize += 2;
                                break;
                            case 37:
                            case 38:
                            case 39:
                                // The same formula without the extra 2: 37 needs 2 bytes, 38 needs
                                // 4 and 39 needs 6.
                                paramSize =
                                  (paramType - 34) % 3 + 1
                                    << 1;
                            }
                        }

                        pos += paramSize;
                    }
                }

                // Each frame is copied with two trailing bytes holding its command offset,
                // little-endian, so the offset can be rebuilt later. The offset is 6 for type 2
                // frames and 4 otherwise.
                int frameDataSize = pos - frameStart;

                pageScripts[i][j] = new byte[frameDataSize + 2];
                frameOffsets[i][j] = commandsStart - frameStart;
                System.arraycopy(data, frameStart, pageScripts[i][j], 0, frameDataSize);
                pageScripts[i][j][frameDataSize] = (byte)
                   (frameOffsets[i][j] & 255);
                pageScripts[i][j][frameDataSize + 1] = (byte)
                   (frameOffsets[i][j] >> 8 & 255);
            }
        }

        pageCounters = new short[pageCount];
        resetSequences();
    }

    private static void refreshFrameOffsets(int selector) {
        byte[][] pageData = pageScripts[selector];

        for (int j = 0; j < pageData.length; j++) {
            // Reads the offset back from the trailing bytes. The loader only stores 4 or 6 there,
            // so the low byte carries the whole value.
            frameOffsets[selector][j] =
             (pageData[j][(pageData[j].length - 2)]
               & 255) + ((pageData[j][(pageData[j].length - 1)]
                          << 8) & 255);
        }
    }

    private static void resetSequences() {
        sequenceDirty = false;
        loopRequested = false;
        for (int i = 0; i < pageCounters.length; i++) {
            pageCounters[i] = -1;
        }

        for (int i = 0; i < pageIds.length; i++) {

            byte[][] pageData = pageScripts[i];

            for (int j = 0; j < pageData.length; j++) {
                frameOffsets[i][j] =
                 (pageData[j][(pageData[j].length - 2)]
                   & 255) + ((pageData[j][(pageData[j].length - 1) ] 
                               << 8) & 255);
            }
        }

        lastChoice = -1;
        buttonHeld = false;
        sequencePaused = false;
    }

    /**
     * loopRequested is set again before every pass because finishing or completing a sequence
     * clears it.
     */
    private static void runSequenceLoop() {
        loopRequested = true;
        while (hasActivePages()) {
            loopRequested = true;
            runPageScripts();
        }
        reactivatePages();
    }

    /**
     * Saves properties 8 and 9 of the active button and zeroes them. completeSequence writes them
     * back and re-enables the slots, so the two calls must be paired. buttons[activePage] must not
     * be null here.
     */
    private static void finishSequence(int selector) {
        if (selector < 0) {
            return;
        }
        sequenceScene = currentScene;
        pageCounters[selector] = 0;
        loopRequested = false;
        counterY = buttons[activePage].getProperty(8);
        cameraY3 = buttons[activePage].getProperty(9);
        buttons[activePage].setProperty(9, 0);
        buttons[activePage].setProperty(8, 0);
        disableLeftSlot();
        disableRightSlot();
    }

    /**
     * Returns true only when a pending selector was started. Otherwise the grid is updated.
     */
    private static boolean advanceSequence() {
        if (!hasActivePages()
          && pendingSelector >= 0)
        {
            refreshFrameOffsets(pendingSelector);
            // Read before finishSequence clears it.
            boolean wasFast = loopRequested;
            finishSequence(pendingSelector);
            pendingSelector = -1;

            if (wasFast) {
                runSequenceLoop();
            }
            return true;
        } else {
            updateGrid(gridCells, -1, -1);
        }
        return false;
    }

    /**
     * Page counters go to -1 on reset, 0 when a sequence starts and -2 when it completes.
     */
    private static void completeSequence(int selector) {
        imageData[sequenceScene][selector] = 1;
        pageCounters[selector] = -2;
        if (pendingSelector == -1) {
            loopRequested = false;
            onSequencesFinished();
        }
        resetSeek();
        if ((objects != null)
           && objects[activePage] != null)
        {
            int savedScene = currentScene;

            // The save runs with currentScene set to the scene that started the sequence, then the
            // current scene is restored.
            currentScene = sequenceScene;

            saveCurrentSlot();

            // No saveGame when continues is 1.
            if ((continues != 1)) {
                saveGame();
            }
            currentScene = savedScene;
        }
        if ((buttons != null) && (activePage >= 0)
           && buttons[activePage] != null)
        {
            if (counterY == 1) {
                enableLeftSlot();
            }
            if (cameraY3 == 1) {
                enableRightSlot();
            }
            buttons[activePage].setProperty(9, cameraY3);
            buttons[activePage].setProperty(8, counterY);
        }
    }
}
