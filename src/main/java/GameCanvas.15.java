import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics g;
    public static boolean paused = false;
    public static int loadStep = 0;
    public static int frameDelta = 0;
    public static int currentSlot;
    public static int[] dataOffsets;
    public static int dataLength;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static byte[] resourceBytes;
    public static int[] paletteColors;
    public static Sprite[] actorSlots = new Sprite[1];
    public static int tickCount;
    public static int cursorX;
    public static int cursorY;
    public static int keyCode;
    public static boolean needsRedraw;
    public static byte gameState;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static boolean drawPending = false;
    public static Graphics bufferGraphics;
    public static int scrollOffset;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static Sprite[] pageSprites;
    public static short[][][] levelTiles;
    public static int[] xPositions;
    public static int[] yPositions;
    public static short[][][][] animFrames;
    public static int timer;
    public static int lastKey;
    public static int keyRepeat;
    public static boolean showOverlay;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static byte language;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;
    public static int stepCount;
    public static int healthPoints;
    public static int itemCount;
    public static int jumpCount;
    public static int keyState;
    public static byte[] textBuffer;
    public static int lineCount;
    public static int noteIndex;
    public static boolean statusHidden;
    public static short[] aiTargets;
    public static short[] aiStates;
    public static boolean panelOpen;
    public static int cameraX;
    public static int cameraY;
    public static int shakeAmount;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int defaultAction;
    public static int pendingAction;
    public static boolean animating;
    public static int hoverItem;
    public static int itemIndex;
    public static boolean pointerDown;
    public static int objectCount;
    public static int actionCount;
    public static boolean saving;
    public static int sceneId;
    public static int savedSceneId;
    public static int previousSceneId;
    public static boolean loaded;
    public static int[] clipRect;
    public static int[][] gridCells;
    public static int effectTimer;
    public static int dialogTimer;
    public static Sprite[] effectSprites;
    public static int defaultMenu;
    public static int menuSelection;
    public static int heldItem;
    public static boolean[] blockLoaded;
    public static Sprite[] uiSprites;
    public static Sprite bgGroup;
    public static int dialogStep;
    public static boolean hasPending;
    public static short[] gameFlags;
    public static boolean popupVisible;
    public static short[] cameraBounds;
    public static boolean tooltipVisible;
    public static short lockTimer;
    public static int frameCounter;
    public static int volume;
    public static int queuedCommand;
    public static int[] rowOffsets;
    public static int[] rowCursors;
    public static int[] rowLengths;
    public static byte rowIndex;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int actionSlot;
    public static int actionTarget;
    public static int activeKind;
    public static int currentPage;
    public static int scrollSpeed;
    public static String statusText;
    public static int statusFont;
    public static int messageTimer;
    public static int savedDifficulty;
    public static int pointerPressX;
    public static int pointerPressY;
    public static int cursorMode;
    public static int inputState;
    public static int borderMode;
    public static short[] spriteHandles;
    public static short[] tileData;
    public static short[][] dataTables;
    public static short[] sceneData;
    public static DataRecord[][] pageActions;
    public static DataRecord[] pageDefs;
    public static byte activePage = 0;
    public static short inputFlags;
    public static byte commandCount;
    public static int returnTargetX = -1;
    public static int returnTargetY = -1;
    public static boolean returnPending = false;
    public static int activeSpriteCount;
    public static short[] spriteSlots = new short[64];
    public static Sprite[] cachedImages = new Sprite[64];
    public static int activeDialog = -1;
    public static int[] counters;
    public static boolean blinkEnabled = false;
    public static boolean blinkFlag = true;
    public static int blinkTimer = 0;
    public static int blinkPeriod;
    public static int blinkTarget = -1;
    public static int selectedTab = 0;
    public static Image[] tabImages = null;
    public static int[][] pageRanges = null;
    public static int[][] pageItems = null;
    public static int[] tabItemKinds = null;
    public static int[] tabCursors = null;
    public static int savedBgFlags = 0;
    public static int savedBorder = 0;
    public static int[] tabIconX = null;
    public static int[] tabIconY = null;
    public static int[] tabLabelX = null;
    public static int[] tabLabelY = null;
    public static int savedCounter = 0;
    public static Image splashImageA;
    public static Image splashImageB;
    public static DataRecord currentLevelDef;
    public static boolean levelReady;
    public static final int[][][] levelLayouts;

    /**
     * Scans tile records 4 to 65, each 12 shorts long. Both bits of a mask must be set, and a tile
     * matching both masks takes only the first branch. The scan returns at the first script it
     * starts, so later tiles are neither swapped nor checked in that call.
     */
    private static boolean checkTileTriggers(boolean bl, boolean bl2) {
        for (int i = 0; i < 62; ++i) {
            if ((tileData[(3 + (i + 1)) * 12 + 0] & 520) == 520) {
                if (bl) {
                    swapTileAttr(3 + (i + 1), 264);
                }
                if (bl2) {
                    // The high byte of field 1 picks the table. Entry 7 holds the script for this
                    // trigger and -1 means none. A script whose page is already active is skipped,
                    // so it never starts twice.
                    short script = dataTables[tileData[(i + 3 + 1) * 12 + 1] >> 8][7];
                    if (script != -1 && !isPageActive((int) script)) {
                        startScript(script);
                        return true;
                    }
                }
            } else if ((tileData[(3 + (i + 1)) * 12 + 0] & 528) == 528) {
                if (bl) {
                    swapTileAttr(3 + (i + 1), 516);
                }
                if (bl2) {
                    short script = dataTables[tileData[(i + 3 + 1) * 12 + 1] >> 8][10];
                    if (script != -1 && !isPageActive((int) script)) {
                        startScript(script);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Toggles blinkFlag once the frame deltas add up to blinkPeriod. The timer restarts at 0, so
     * any overshoot is dropped. The target object shows frame 0 while the flag is set and frame 1
     * otherwise.
     */
    private static void updateFlashCycle() {
        if (blinkEnabled) {
            blinkTimer += frameDelta;
            if (blinkTimer >= blinkPeriod) {
                blinkFlag = !blinkFlag;
                blinkTimer = 0;
                if (blinkTarget != -1) {
                    setObjectFrame(DataRecord.load(blinkTarget).objectId, blinkFlag ? 0 : 1);
                }
            }
        }
    }

    private static void updateStage(int n) {
        if (n == 2) {
            handleKeys();
            if (containsId(23)) {
                cursorMode = 0;
                updateSpriteSlot(spriteHandles[1], null, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0);
                spriteHandles[1] = allocSpriteSlot((Sprite) null, 0, 0, 0, 0, 0, 0, true);
            }
            updateCursor();
            runPageScripts();
            if (isActionHeld(262176)) {
                runCommand(46, 0);
            }
            updateFlashCycle();
            handlePointerRelease();
        } else if (n == 3) {
            drawPendingText();
            if (gameFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
            if (tooltipVisible) {
                // The box is 16 pixels wider than the text. It is then clamped to the 128-pixel
                // screen, so a wide tooltip moves left rather than off the edge.
                int n2 = actorSlots[0].textWidth(getBlock(cameraBounds[2]), -1, -1, false, false) + 16;
                if (cameraBounds[0] + n2 > 128) {
                    cameraBounds[0] = (short)(128 - n2);
                } else if (cameraBounds[0] < 0) {
                    cameraBounds[0] = 0;
                }
                drawBeveledBox(cameraBounds[0], cameraBounds[1], n2, 17, -1, -1, 200, false, false, -16777216, -2236963);
                drawAnimated(cameraBounds[2], cameraBounds[0], cameraBounds[1], n2, 17, 2560);
            }
            drawMenuPanel();
            if (showOverlay) {
                drawTitleScreen();
                beginObjectDraw(13, 0, 0);
                drawBars();
            }
            if (!statusHidden && statusText != null && (inputState & 4096) != 4096 && lockTimer == 0) {
                updateSpriteBounds(statusFont);
                // A 120-wide box centred over clipRect and kept between 1 and viewWidth-121. For
                // example, clipRect x=100 and width 20 give 100+10-60 = 50.
                int textX = clamp(clipRect[0] + (clipRect[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                int textY = clipRect[1] - 15;
                // The clip is reset to the full 128x160 screen so the box above clipRect is not
                // cut off.
                GameCanvas.g.setClip(0, 0, 128, 160);
                drawBeveledBox(textX, textY, 120, 15, -1, -1, 200, false, false, -16777216, -2236963);
                drawTextBytes(statusText.getBytes(), textX, textY, 120, 15, 2560, 0);
            }
            updateSpritePositions();
        } else if (n == 0) {
            // The slot's data starts with a 4-byte scene id. dataPos is moved past it before
            // writeSection reads on from there.
            dataPos = dataOffsets[currentSlot];
            sceneId = readInt(dataBuffer, dataPos);
            dataPos += 4;
            writeSection(2);
            saveGame();
            defaultMenu = (inputFlags & 8) == 8 ? 19 : 3;
            addLevelCommands(sceneId, true);
            pushState(8);
            defaultAction = 0;
            pendingAction = -1;
            actionSlot = -1;
            animating = false;
            int n4 = 0;
            // Every block is marked unloaded, so the new scene loads its blocks again.
            while (n4 < blockLoaded.length) {
                blockLoaded[n4] = false;
                ++n4;
            }
        } else if (n == 1) {
            gridCells[1][0] = -1;
            gridCells[1][1] = -1;
            gridCells[1][2] = -1;
            gridCells[1][4] = -1;
            gridCells[1][3] = -1;
            applyPendingReset();
            previousSceneId = sceneId;
            hoverItem = -1;
            containsId(13);
            // The scene is saved on exit only when it is the one recorded as saved.
            if (savedSceneId == sceneId) {
                saveCurrentSlot();
                saveGame();
            }
            clearLeftItem();
            clearRightItem();
            resetHover();
            clearSelection();
            setObjectValue(13, 3, 3);
            setObjectValue(13, 2, 4);
            int n3 = sceneId * 8;
            short s;
            if ((s = sceneData[n3 + 5]) == -1) {
                unloadBlockGroup(s >> 8);
            }
            animating = false;
            tooltipVisible = false;
            panelOpen = false;
            popupVisible = false;
            resetPanels(1);
            n3 = 0;
            while (n3 < 25) {
                // The 25 target/state pairs are cleared together. Flag 16384 is removed before
                // both sides are set back to -1, and pairs with either side at -1 are left alone.
                if (aiTargets[n3] != -1 && aiStates[n3] != -1) {
                    clearObjectFlag(aiTargets[n3], aiStates[n3], 16384);
                    aiTargets[n3] = -1;
                    aiStates[n3] = -1;
                }
                ++n3;
            }
        } else if (n == 5) {
            int n2;
            int n5;
            int n6;
            drawSlotBar(0, 24, 128, 100);
            // A page with no sprite or tile grid uses the view size as its map size. Otherwise the
            // map size is tile count times tile size.
            if (pageSprites[activePage] == null || levelTiles[activePage] == null) {
                mapWidth = viewWidth;
                mapHeight = viewHeight;
            } else {
                mapWidth = xPositions[activePage] * tileWidths[activePage];
                mapHeight = yPositions[activePage] * tileHeights[activePage];
                resetPopup();
            }
            // pendingAction is -1 only after entry, so this seeding happens once per visit.
            if (pendingAction == -1) {
                defaultAction = 0;
                pendingAction = mapWidth;
            }
            if (!animating || getSpacing(spriteHandles[0]) > 14) {
                resetCursorSprites();
                initCursorSprites();
                setSlotStates(pageDefs[activePage].get(4), pageDefs[activePage].get(5));
                // & binds tighter than |. Only the 4096 bit of the old inputState survives, and
                // every other bit comes from the page definition.
                inputState = pageDefs[activePage].get(6) | 4096 & inputState;
            }
            if (!hasActivePages() && activeDialog == -1) {
                refreshHover();
            }
            setPanelState(7);
            setHiddenFlag(14, 15);
            setHiddenFlag(14, 16);
            // The later check overrides the held-item value. When the selected action is of kind
            // 14, 7425 is used even while an item is held.
            int n3 = 3842;
            if (heldItem != -1) {
                n3 = 3843;
            }
            if (pageActions[activePage] != null && actionSlot != -1 && actionSlot < pageActions[activePage].length && pageActions[activePage][actionSlot].get(5) == 14) {
                n3 = 7425;
            }
            setSlotPair(n3, pageDefs[activePage].get(8), pageDefs[activePage].get(9));
            setupMenuLayout();
            n2 = pageDefs[activePage].get(10);
            n6 = pageDefs[activePage].get(11);
            setSelection(n2, n6);
            n5 = 0;
            n2 = 0;
            setScrollIndex(n5, n2);
            restoreState(1);
            actionSlot = -1;
            activeKind = 4;
            currentPage = 0;
            animating = true;
            // The page's sound starts once per drawPending request, and -1 in field 12 means the
            // page has none.
            if (drawPending && pageDefs[activePage].get(12) != -1) {
                Sound.stop();
                Sound.play(pageDefs[activePage].get(12), 1);
                drawPending = false;
            }
            // The stored return position is used once, then cleared.
            if (returnPending) {
                handleMapEvent(0, 50, true, returnTargetX, returnTargetY);
                returnPending = false;
            }
        } else if (n == 4) {
            saveState(1);
            if (gameFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
        }
    }

    /**
     * Rotates 90 degrees counter-clockwise, so a w x h image becomes h x w. The source pixel (x,
     * y) lands at column y, row w-1-x. It returns null if the RGB image cannot be created.
     */
    private static Image rotateImage90(Image image) {
        int n = image.getWidth();
        int n2 = image.getHeight();
        int[] nArray = new int[n * n2];
        image.getRGB(nArray, 0, n, 0, 0, n, n2);
        int[] nArray2 = new int[n * n2];
        int n3 = 0;
        while (n3 < n2) {
            int n4 = 0;
            while (n4 < n) {
                nArray2[n3 + (n - n4 - 1) * n2] = nArray[n4 + n3 * n];
                ++n4;
            }
            ++n3;
        }
        Image image2 = null;
        try {
            image2 = Image.createRGBImage(nArray2, n2, n, true);
        } catch (Exception exception) {
        }
        return image2;
    }

    // Draws the text on a magenta background and turns the key colours transparent.
    private static Image renderTextImage(Sprite sprite, int n, int n2) {
        // The frame and the static measured size are saved here. They are restored after the try
        // block, so a failure still leaves the sprite as it was.
        int n3 = sprite.frame;
        int n4 = Sprite.measuredWidth;
        int n5 = Sprite.measuredHeight;
        Image result = null;
        try {
            setActorFrame(sprite, n);
            sprite.measure(getBlock(n2), false);
            // The 4 extra rows are added to the measured text height before the canvas is made.
            Sprite.measuredHeight += 4;
            Image image = Image.createImage(Sprite.measuredWidth, Sprite.measuredHeight);
            Graphics g = image.getGraphics();
            g.setColor(16711935);
            g.fillRect(0, 0, Sprite.measuredWidth, Sprite.measuredHeight);
            sprite.drawText(g, getBlock(n2), 0, 0, 20);
            int[] nArray = new int[Sprite.measuredWidth * Sprite.measuredHeight];
            image.getRGB(nArray, 0, Sprite.measuredWidth, 0, 0, Sprite.measuredWidth, Sprite.measuredHeight);
            int n6 = 0;
            while (n6 < nArray.length) {
                // Key-coloured pixels become 0, which is fully transparent because createRGBImage
                // is called with alpha on.
                if ((nArray[n6] & 0xFFFFFF) == 16711935 || (nArray[n6] & 0xFFFFFF) == 16253176) {
                    nArray[n6] = 0;
                }
                ++n6;
            }
            result = Image.createRGBImage(nArray, Sprite.measuredWidth, Sprite.measuredHeight, true);
        } catch (Exception exception) {
        }
        setActorFrame(sprite, n3);
        Sprite.measuredWidth = n4;
        Sprite.measuredHeight = n5;
        return result;
    }

    /**
     * The result is read from the static Sprite.measuredHeight, so it must be used before any
     * other measure call. Wrapping at 85 must come first so the height covers every wrapped line.
     */
    private static int measureItemHeight(int n) {
        int n2 = getItemId(n);
        actorSlots[0].wrapText(getBlock(n2), 85);
        actorSlots[0].measure(getBlock(n2), false);
        return Sprite.measuredHeight;
    }

    private static int findFirstItem(int n) {
        return findNextItem(-1, n);
    }

    // Returns the item of the given kind with the highest order below that of item n, or -1.
    private static int findNextItem(int n, int n2) {
        // Table 1 holds triples per item: kind in the low byte, text id, and order. Starting with
        // an order of 0 means items with order 0 or below are never returned. Items with the same
        // order as n are skipped as well.
        short[] items = dataTables[1];
        int limit = n < 0 ? Integer.MAX_VALUE : (int) items[n * 3 + 2];
        int n5 = -1;
        short best = 0;
        int i = 0;
        // Example: orders 5, 9 and 7 of one kind are returned as 9, then 7, then 5, then -1. When
        // two orders tie, the lower index wins.
        int n7 = items.length / 3;
        while (i < n7) {
            if ((items[i * 3 + 0] & 255) == n2 && items[i * 3 + 2] > best && items[i * 3 + 2] < limit) {
                n5 = i;
                best = items[i * 3 + 2];
            }
            ++i;
        }
        return n5;
    }

    private static int getItemId(int n) {
        return dataTables[1][n * 3 + 1];
    }

    /**
     * A null array counts as empty, so the first call returns a one-element array. Each call
     * copies the whole array.
     */
    private static int[] appendInt(int[] nArray, int n) {
        int[] nArray2 = null;
        int n2 = nArray == null ? 1 : nArray.length + 1;
        nArray2 = new int[n2];
        int n3 = 0;
        while (n3 < n2 - 1) {
            nArray2[n3] = nArray[n3];
            ++n3;
        }
        nArray2[n2 - 1] = n;
        return nArray2;
    }

    // Splits the tab's items into pages whose text fits in 70 pixels.
    private static void buildPageLayout(int n) {
        int kind = tabItemKinds[n];
        int n4 = 0;
        // pageRanges holds the first item index of each page followed by an end index, so the page
        // count is its length minus 1. Example: heights 30, 30 and 30 give {0, 2, 3}, because
        // 80+30 > 70 starts page 1 at the third item. pageItems stays null when the kind has no
        // items.
        int[] nArray = new int[]{0};
        int[] nArray2 = null;
        int n5 = 0;
        int n6 = findFirstItem(kind);
        while (n6 != -1) {
            int n3 = measureItemHeight(n6);
            if ((n4 += n3) > 70) {
                n4 = n3;
                nArray = appendInt(nArray, n5);
            }
            nArray2 = appendInt(nArray2, n6);
            // The 10-pixel gap is added after the check, matching the spacing used when the list
            // is drawn.
            n4 += 10;
            n6 = findNextItem(n6, kind);
            ++n5;
        }
        nArray = appendInt(nArray, n5);
        pageRanges[n] = nArray;
        pageItems[n] = nArray2;
    }

    /**
     * The bits in counters[15] make each unlock fire once. The else-if allows at most one per
     * call, and true makes the caller skip the rest of that update.
     */
    private static boolean checkUnlocks() {
        boolean bl = false;
        if ((inputFlags & 2) != 0) {
            // Fires when the first page of tab 0 holds at least one item.
            if ((counters[15] & 1) == 0 && pageRanges[0][0] != pageRanges[0][1]) {
                counters[15] |= 1;
                writeSection(10);
                writeRecordHeader(3372, 1, -1, -1, 0);
                bl = true;
            } else if ((counters[15] & 2) == 0 && pageRanges[selectedTab].length - 1 > 1) {
                counters[15] |= 2;
                writeSection(10);
                writeRecordHeader(3373, 1, -1, -1, 0);
                bl = true;
            }
        }
        return bl;
    }

    private static void updateDialog(int n) {
        if (n == 2) {
            if (checkUnlocks()) {
                return;
            }
            refreshHover();
            handleKeys();
            if (isActionHeld(262176) && inputState == 1890 && queuedCommand != -1) {
                runCommand(queuedCommand, 0);
                queuedCommand = -1;
            } else {
                handlePointerRelease();
                if (isActionHeld(262176)) {
                    // This converts the press into screen coordinates. It is the inverse of the
                    // offset used for setupPanels on entry.
                    int n2 = pointerPressX - cameraX + (viewWidth >> 1) + viewOffsetX;
                    int n3 = pointerPressY - cameraY + (viewHeight >> 1) + viewOffsetY;
                    if (selectedTab == 1 && buttonIsInside(n2, n3, 104, 77, 9, 41)) {
                        selectedTab = 0;
                    } else if (selectedTab == 0 && buttonIsInside(n2, n3, 104, 30, 9, 41)) {
                        selectedTab = 1;
                    } else if (buttonIsInside(n2, n3, 90, 115, 10, 10)) {
                        int n4 = selectedTab;
                        // Advances the page and wraps to 0 after the last page.
                        tabCursors[n4] = tabCursors[n4] + 1;
                        tabCursors[selectedTab] = tabCursors[selectedTab] % (pageRanges[selectedTab].length - 1);
                    }
                    handleScrollClick(n2, n3);
                } else if (isActionHeld(65536)) {
                    popState();
                }
            }
        } else if (n == 3) {
            // Only the top 151 rows are cleared.
            GameCanvas.g.setClip(0, 0, 128, 151);
            GameCanvas.g.setColor(0);
            GameCanvas.g.fillRect(0, 0, 128, 151);
            needsRedraw = true;
            int n5 = 0;
            int n6 = 0;
            uiSprites[9].drawFrame(GameCanvas.g, 12 + selectedTab, 0, 24, 0, 0, 0);
            GameCanvas.g.drawImage(tabImages[0], tabIconX[selectedTab], tabIconY[selectedTab], 3);
            GameCanvas.g.drawImage(tabImages[1], tabLabelX[selectedTab], tabLabelY[selectedTab], 3);
            setActorFrame(actorSlots[0], 32);
            actorSlots[n5].drawText(GameCanvas.g, getBlock(3343), 50, 34, 17);
            int[] nArray = pageRanges[selectedTab];
            int[] nArray2 = pageItems[selectedTab];
            int n7 = tabCursors[selectedTab];
            // The list starts at y=47 and steps by item height plus 10, the same spacing
            // buildPageLayout used to fill each page.
            int n8 = 47;
            setActorFrame(actorSlots[n5], 32);
            int n9 = nArray[n7];
            while (n9 < nArray[n7 + 1]) {
                uiSprites[11].drawFrame(GameCanvas.g, selectedTab == 0 ? 0 : 1, 18, n8, 0, 0, 0);
                actorSlots[n5].drawText(GameCanvas.g, getBlock(getItemId(nArray2[n9])), 18, n8, 20);
                n8 += measureItemHeight(nArray2[n9]) + 10;
                ++n9;
            }
            n9 = pageRanges[selectedTab].length - 1;
            if (n9 > 1) {
                uiSprites[9].drawFrame(GameCanvas.g, 14, 0, 24, 0, 0, 0);
                String string = "" + ((tabCursors[selectedTab] + 1) % n9 + 1);
                actorSlots[n5].drawString(GameCanvas.g, string, 100, 117, 3);
            }
        } else if (n == 0) {
            selectedTab = 1;
            triggerNearbyObject(2, spriteHandles.length, false);
            actionSlot = -1;
            tabImages = new Image[2];
            // The tab labels are rendered and rotated once on entry rather than every frame.
            tabImages[0] = rotateImage90(renderTextImage(actorSlots[0], 32, 3346));
            tabImages[1] = rotateImage90(renderTextImage(actorSlots[0], 32, 3345));
            tabItemKinds = new int[]{2, 1};
            pageRanges = new int[2][];
            pageItems = new int[2][];
            buildPageLayout(0);
            buildPageLayout(1);
            tabCursors = new int[]{0, 0};
            // inputState, borderMode and savedDifficulty are saved here and put back on exit. Exit
            // also drops the tab arrays, so drawing is only valid between entry and exit.
            savedBgFlags = inputState;
            savedBorder = borderMode;
            inputState = 18274;
            tabIconX = new int[2];
            tabIconY = new int[2];
            tabLabelX = new int[2];
            tabLabelY = new int[2];
            tabIconX[0] = 111;
            tabIconX[1] = 112;
            tabIconY[0] = 97;
            tabIconY[1] = 97;
            tabLabelX[0] = 112;
            tabLabelX[1] = 111;
            tabLabelY[0] = 49;
            tabLabelY[1] = 49;
            savedCounter = savedDifficulty;
            savedDifficulty = 0;
            attachSprite(uiSprites[2], 0, 0, 2, 0);
            setupPanels(116 + cameraX - (viewWidth >> 1) - viewOffsetX, 49 + cameraY - (viewHeight >> 1) - viewOffsetY);
            refreshLayout();
        } else if (n == 1) {
            tabImages = null;
            pageRanges = null;
            pageItems = null;
            tabItemKinds = null;
            tabIconX = null;
            tabIconY = null;
            tabLabelX = null;
            tabLabelY = null;
            inputState = savedBgFlags;
            borderMode = savedBorder;
            savedDifficulty = savedCounter;
        } else if (n == 5) {
            updateLayout();
            updateButtons();
            setSelection(3, 0);
        } else if (n == 4) {
            drawBottomPanel();
            drawOverlayPanel();
        }
    }

    private static void updateSplash(int n) {
        if (n == 2) {
            // A negative timer is treated as 0 before this frame's delta is added.
            if (dialogTimer < 0) {
                dialogTimer = 0;
            }
            dialogTimer += frameDelta;
            if (dialogStep == 0) {
                // Loading runs one step per frame. After step 2, the default case sets -100 and
                // the increment makes it -99. A negative count marks loading as done and stops
                // further steps.
                switch (commandCount) {
                    case 0: {
                        drawTileLine();
                        break;
                    }
                    case 1: {
                        updateSelectionAndDraw();
                        break;
                    }
                    case 2: {
                        handleKeyAction(1, 13);
                        break;
                    }
                    default: {
                        commandCount = -100;
                    }
                }
                ++commandCount;
                // Once containsId(4) has returned true it is not asked again.
                if (!hasPending) {
                    hasPending = containsId(4);
                }
                // Leaving step 0 needs at least 3000 of timer, hasPending, and finished loading.
                // The background sprite is released here, before the two splash images are shown.
                if (dialogTimer >= 3000 && hasPending && commandCount < 0) {
                    releaseResources(bgGroup, 0);
                    bgGroup.release();
                    bgGroup = null;
                    System.gc();
                    dialogTimer = 0;
                    commandCount = 0;
                    dialogStep = 1;
                    hasPending = false;
                }
            } else if (dialogStep == 1) {
                if (dialogTimer >= 3000) {
                    dialogTimer = 0;
                    dialogStep = 2;
                }
            } else if (dialogStep == 2) {
                if (dialogTimer >= 3000) {
                    dialogTimer = 0;
                    dialogStep = 3;
                }
            } else if (dialogStep == 3 && dialogTimer >= 3000) {
                addIntroCommands();
                setState(8);
            }
        } else if (n == 3) {
            int n2 = -16777216;
            if (dialogStep == 1 || dialogStep == 2) {
                n2 = -2;
            }
            if (dialogStep == 3) {
                n2 = -16777216;
            }
            GameCanvas.g.setColor(n2);
            GameCanvas.g.setClip(0, 0, 128, 160);
            GameCanvas.g.fillRect(0, 0, 128, 160);
            if (dialogStep == 1) {
                GameCanvas.g.drawImage(splashImageA, 64, 80, 3);
            }
            if (dialogStep == 2) {
                GameCanvas.g.drawImage(splashImageB, 64, 80, 3);
            }
            if (dialogStep == 3) {
                drawAnimated(3357, 0, 0, 128, 160, 2624);
            }
        } else if (n == 0) {
            activeSpriteCount = 0;
            int n3 = 0;
            // Both arrays hold 64 entries. Every slot is reset to its own index with no cached
            // image.
            while (n3 < 64) {
                spriteSlots[n3] = (short)n3;
                cachedImages[n3] = null;
                ++n3;
            }
            loadBlockTable(6);
            bgGroup = loadSprite(30, 0, true, false);
            byte[] chunkA = readChunk(32);
            splashImageA = Image.createImage(chunkA, 0, chunkA.length);
            byte[] chunkB = readChunk(33);
            splashImageB = Image.createImage(chunkB, 0, chunkB.length);
            drawSpriteCopy(bgGroup, 0, 0);
            // Centres the background on the 128x160 screen using the size left in clipRect by
            // drawSpriteCopy.
            int n4 = 64 - (clipRect[2] >> 1);
            int n5 = 80 - (clipRect[3] >> 1);
            placeSprite(bgGroup, 0, n4, n5, 0, 0, 3, false, false, -1, -1, 260, 0);
            commandCount = 0;
            dialogTimer = 0;
            dialogStep = 0;
            hasPending = false;
        } else if (n == 1) {
            unloadBlockTable(6);
            actorSlots[0] = null;
            splashImageA = null;
            splashImageB = null;
            bgGroup = null;
            System.gc();
        } else if (n == 5) {
            if (bgGroup != null) {
                setSlotVisible(findSpriteSlot(bgGroup, 0), true);
            }
        }
    }

    private static void loadStageDef(int n) {
        currentLevelDef = DataRecord.load(n);
        // levelReady is cleared before the new state is pushed, so that state starts with the new
        // definition not yet ready.
        levelReady = false;
        pushState(7);
        addCommand(8, 0);
    }

    private static void resetUpgradeSlots() {
        int n = 3;
        resetRow(n);
        rowOffsets[n] = 0;
        rowCursors[n] = 0;
        rowLengths[n] = 0;
        int n2 = 0;
        int n3 = 0;
        // The level definition has four entries spaced 4 shorts apart: an id at 2+4k and a flag at
        // 5+4k. Only entries whose flag is non-zero are added to row 3.
        while (n3 < 4) {
            boolean bl = currentLevelDef.get(5 + n2) != 0;
            if (bl) {
                short s = currentLevelDef.get(2 + n2);
                addEntry(s, 2568, 3);
            }
            n2 += 4;
            ++n3;
        }
        updateSelection();
        rowIndex = 3;
    }

}
