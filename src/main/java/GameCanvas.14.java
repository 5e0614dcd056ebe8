import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static Graphics screenGraphics;
    public static boolean paused = false;
    public static int animationStep = 0;
    public static int currentMode = 0;
    public static int frameDelta = 0; // time since last frame (ms)
    public static long lastFrameTime = 0L;
    public static boolean isRunning = true;
    public static int currentSlot; // active script slot index
    public static int[] stateFlags;
    public static int[] recordOffsets; // record buffer offsets by slot
    public static int recordCursor;
    public static byte[] recordBuffer;
    public static int dataPos; // read position in record buffer
    public static int[] itemValues;
    public static Sprite[] actors = new Sprite[1];
    public static int actionCount;
    public static int scriptSlot;
    public static int pageIndex;
    public static int stateLevel;
    public static byte actionFlag;
    public static int objectCount;
    public static int itemCount;
    public static int previousSceneIndex;
    public static int sceneIndex;
    public static int sceneCount;
    public static boolean dialogOpen;
    public static int highlightIndex = 0;
    public static boolean layoutPending = false;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics; // back-buffer graphics
    public static int[] actionVars;
    public static int[] actionParams;
    public static int actionDelay;
    public static int defaultDelay;
    public static int tileWidth;
    public static Graphics overlayGraphics;
    public static boolean bufferReady;
    public static boolean transitionActive;
    public static boolean showOverlay;
    public static int transitionTimer;
    public static Sprite currentGroup;
    public static short pendingAction = -1;
    public static short[] extensionIds;
    public static boolean dirty;
    public static Sprite[] layers;
    public static int[] loadedIds;
    public static byte layerKeys;
    public static int blockCount;
    public static int blockIndex;
    public static int portraitX;
    public static int panelBottom;
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    public static int textOffsetX;
    public static int textMargin;
    public static int lineOffset;
    public static byte currentIndex;
    public static byte[] rowSizes; // number of lines in each text row block
    public static int lineCount;
    public static int portraitAction;
    public static int portraitId;
    public static int slideSide;
    public static boolean pauseFlag;
    public static short pendingSlot;
    public static short pendingSlotB;
    public static short[] pageSlots;
    public static int panelState;
    public static int anchorX;
    public static int anchorY;
    public static int clipWidth;
    public static int bottomMargin;
    public static int leftBound;
    public static int topBound;
    public static int boundWidth;
    public static int boundHeight;
    public static int scrollWidth;
    public static int scrollHeight;
    public static int scrollPos;
    public static int scrollTarget;
    public static boolean menuVisible;
    public static int menuState;
    public static int charIndex;
    public static boolean animating;
    public static int frameCounter;
    public static int tickCounter;
    public static int[] sizeTable;
    public static int[][] actionTable;
    public static int refreshMask;
    public static int defaultMenu;
    public static int seekCounter;
    public static boolean[] extensionEnabled;
    public static Sprite[] iconSprites;
    public static short[] optionValues;
    public static short leftButton;
    public static short rightButton;
    public static short currentLevelId;
    public static int itemCursor;
    public static int leftSlotState;
    public static int rightSlotState;
    public static int leftSlotIndex;
    public static int rightSlotIndex;
    public static short helpButton;
    public static int selectedSequence;
    public static int activeKind;
    public static int currentPage;
    public static int pointerState;
    public static int pointerX;
    public static int prepareCount;
    public static int selectedCell;
    public static boolean debugMode = false;
    public static int inputState;
    public static short[][] levelTable;
    public static Sequence[][] objects;
    public static Sequence[][] recordsD;
    public static Sequence[] buttons;
    public static byte activePage = 0;
    public static short inputFlags;
    public static short[] levelOrder;
    public static int levelSlot;
    public static boolean selectionChanged;
    public static short[] slotTaken;
    public static boolean soundEnabled = false;
    public static int pressedKey = -1;
    public static int initDelay;
    public static int delayTimer;
    public static boolean twoColumn;
    public static boolean sliding;
    public static int slideDistance;
    public static boolean wasSliding = true;
    public static Image[] digitImages = null;
    public static Sequence activeSequence;

    private static void layoutSlots(boolean reset) {
        short nSlots;
        if ((nSlots = peekShort()) > 0) {
            if (reset) {
                // The argument is 50 when there is no portrait and 30 when there is one.
                resetProgress(portraitId == -1 ? 50 : 30);
                if (pendingAction != -1) {
                    // The same hide/show pair ends every sprite handle in this class before the
                    // handle is set back to -1.
                    hideSprite(pendingAction);
                    showSprite(pendingAction);
                    pendingAction = -1;
                }
                pendingAction = -1;
                animating = false;
            }
            currentLevelId = nSlots;
            byte[] itemInfo = getBlock(currentLevelId);
            setActorFrame(actors[0], 0);
            // Wrap width for measureRows: fixed at 191 in two-column mode, otherwise the panel
            // width less the margin and 36.
            int charsPerLine = twoColumn ? 191 : panelWidth - textMargin - 36;
            int nSlot = twoColumn ? 10 : 3;
            lineCount = actors[0].measureRows(itemInfo, charsPerLine);
            // 12 pixels per row plus 6: 42 for 3 rows, 126 for 10. The panel grows upward from
            // panelBottom.
            panelHeight = nSlot * 12 + 6;
            panelTop = panelBottom - panelHeight;
            int whichRow;
            int nRow;
            int nIcon = lineCount;
            // Adds one extra, partly filled row when the lines don't divide evenly. With 3 lines
            // per row, 7 lines give 3 rows and 6 lines give 2. Zero lines give no rows, and
            // currentIndex stays 0.
            if (nIcon % nSlot == 0) {
                whichRow = 1;
            } else {
                whichRow = 0;
            }
            nRow = (nIcon / nSlot) + (whichRow != 0 ? 0 : 1);
            currentIndex = 0;
            for (int nCount = 0, i = 0; i < nRow; i++) {
                // Example: 7 lines at 3 per row start as 3,3,1, and the last two rows become 2,2,
                // giving 3,2,2. A single row is never rebalanced, because that needs i > 0.
                rowSizes[i] = (byte) nSlot;
                if (i == nRow - 1) {
                    // A single leftover line is moved together with one line of the previous row
                    if (nIcon % nSlot == 1 && i > 0) {
                        rowSizes[i] = (byte) ((nIcon % nSlot) + 1);
                        rowSizes[i - 1] = (byte) (nSlot - 1);
                    }
                }
                // currentIndex counts the rows that start before lineOffset. With rows 3,2,2 and
                // lineOffset 5 it ends at 2, the row that begins at line 5.
                if (nCount < lineOffset) {
                    nCount += rowSizes[i];
                    currentIndex++;
                }
            }

            // On the first row of the last block the left sprite is removed; anywhere else it is
            // created if missing. In both cases the right sprite exists only while canSpend()
            // holds.
            if (lineOffset == 0 && blockIndex >= blockCount) {
                if (pendingSlot != -1) {
                    hideSprite(pendingSlot);
                    showSprite(pendingSlot);
                    pendingSlot = -1;
                }

                if (canSpend()) {
                    if (pendingSlotB == -1) {
                        pendingSlotB = addSprite(iconSprites[5], 0, 0, 0, 2, 0, 2, false, false, -1, -1, 0, 0);
                    }
                } else if (pendingSlotB != -1) {
                    hideSprite(pendingSlotB);
                    showSprite(pendingSlotB);
                    pendingSlotB = -1;
                }
            } else {
                if (pendingSlot == -1) {
                    pendingSlot = addSprite(iconSprites[5], 0, 0, 0, 3, 0, 2, false, false, -1, -1, 0, 0);
                }

                if (canSpend()) {
                    if (pendingSlotB == -1) {
                        pendingSlotB = addSprite(iconSprites[5], 0, 0, 0, 2, 0, 2, false, false, -1, -1, 0, 0);
                    }
                } else if (pendingSlotB != -1) {
                    hideSprite(pendingSlotB);
                    showSprite(pendingSlotB);
                    pendingSlotB = -1;
                }
            }
        }
    }

    private static void resetCounters() {
        blockCount = 0;
        blockIndex = 0;
    }

    private static void addDefaultSprite() {
        if (currentGroup == null) {
            return;
        }
        int whichX;
        int whichY;
        int relX;
        whichX = getSpacing(portraitId);
        whichY = getDelay(portraitId);
        relX = twoColumn || portraitAction < 0 ? 0 : 0 + portraitAction;
        if (sliding) {
            // start off-panel so the portrait can slide in
            if (slideSide == 0) {
                // Starts 140 pixels off to the chosen side. The update message then moves it back
                // to its resting X over 600 ms.
                whichX -= 140;
            } else {
                whichX += 140;
            }
        }
        pendingAction = addSprite(currentGroup, 0, whichX, whichY, relX, -1, 2, false, false, -1, -1, 0, 0);
    }

    private static boolean checkBarAt(int whichY) {
        boolean refreshStopped;
        refreshStopped = updateTimerBar(panelLeft + 0 + textOffsetX, whichY, panelHeight, lineOffset,
                rowSizes[currentIndex]);
        return refreshStopped;
    }

    /// @return always true; the whole block is drawn at once
    private static boolean drawBlockText() {
        byte[] itemInfo;
        int textRow;

        itemInfo = getBlock(currentLevelId);
        setActorFrame(actors[0], 0);
        updateActorPortrait(actors[0], 0);

        textRow = clampProgress(itemInfo.length);
        setPendingRange(charIndex, textRow);

        drawWrappedText(actors[0], overlayGraphics, itemInfo, 34, -1, 20, 0, -1, -1);
        return true;
    }

    private static void handleSceneMessage(int uIndex, int uMsg) {
        // MSG_UPDATE
        if (uMsg == 2) {
            dirty = true;

            if (sliding) {
                // slideDistance accumulates frame time and is clamped at 600 ms, which ends the
                // slide.
                slideDistance += frameDelta;
                if (slideDistance >= 600) {
                    slideDistance = 600;
                    sliding = false;
                }

                if (pendingAction != -1) {
                    // Moves linearly from the off-panel start, 140 pixels out, to the resting X as
                    // slideDistance goes from 0 to 600.
                    int whichX = interpolate(
                            slideSide == 0 ? getSpacing(portraitId) - 140 : getSpacing(portraitId) + 140,
                            getSpacing(portraitId), slideDistance, 0, 600);
                    int whichY = getDelay(portraitId);
                    setSpritePosition(pendingAction, whichX, whichY);
                }
            } else {
                advanceProgress();
            }

            if (twoColumn) {
                stopProgress();
            }

            if (pendingAction != -1) {
                // While text is animating, initDelay counts 20 updates and then rebuilds the
                // portrait sprite once. Past 0 it drops to -1 and stops, until a non-animating
                // update resets it to 20.
                if (animating) {
                    if (initDelay >= 0) {
                        initDelay--;
                    }

                    if (initDelay == 0) {
                        if (pendingAction != -1) {
                            hideSprite(pendingAction);
                            showSprite(pendingAction);
                            pendingAction = -1;
                        }

                        addDefaultSprite();
                    }
                } else {
                    initDelay = 20;
                }
            }

            boolean bActionValid = isActionHeld(262176);
            // A positive delay from the init record acts as a confirm press once it runs out. A
            // delay of 0 never triggers it.
            if (delayTimer > 0) {
                delayTimer -= frameDelta;
                if (delayTimer <= 0) {
                    delayTimer = 0;
                    bActionValid = true;
                }
            }

            if (bActionValid) {
                if (animating || dialogOpen) {
                    // trySpend is only tried when another block is queued. With no queued block,
                    // or a failed spend, the scene is closed.
                    if (peekShort() <= 0 || !trySpend()) {
                        if (soundEnabled) {
                            setStateFlag(17);
                        }
                        popState();
                    } else {
                        layoutSlots(true);
                    }
                }
            } else if (isActionHeld(2064) && (lineOffset != 0 || blockIndex < blockCount) && animating) {
                // step back one row, or move on to the next block
                if (lineOffset != 0) {
                    int nStep = currentIndex > 0 ? currentIndex - 1 : 0;
                    // Subtracts the size of the row before currentIndex, so lineOffset lands on
                    // the start of the previous row.
                    lineOffset -= rowSizes[nStep];
                } else if (blockIndex < blockCount) {
                    lineOffset = 0;
                    blockIndex++;
                }
                layoutSlots(true);
            } else if (isActionHeld(8256) && animating && trySpend()) {
                layoutSlots(true);
            }

            // wasSliding is stored at the end of the paint message and starts true. This sets all
            // four low refresh bits that the paint message tests.
            if (wasSliding) {
                refreshMask |= 0xf;
            }

            // With previous tile id 4 or 28, page scripts and pointer release are skipped for this
            // update.
            if (getPreviousTileId(uIndex) != 4 && getPreviousTileId(uIndex) != 28) {
                runPageScripts();
                handlePointerRelease();
                return;
            }
        }
        // MSG_PAINT
        else if (uMsg == 3) {
            if (getPreviousTileId(uIndex) != 4 && getPreviousTileId(uIndex) != 28) {
                drawMenuPanel();
                if (showOverlay) {
                    drawTitleScreen();
                    beginObjectDraw(13, 0, 0);
                    drawBars();
                }
            }

            if (pendingAction != -1) {
                // Only the low 31 bits of the slot's state flag decide looping. The top bit is
                // tested separately below.
                setSpriteLooping(pendingAction, (stateFlags[currentSlot] & 0x7fffffff) == 0);
            } else {
                addDefaultSprite();
            }

            if ((refreshMask & 0xf) == 15) {
                applyItemEffect(uIndex, 15);
            }

            int nLeft;
            int nTop;
            setRenderLayer(overlayGraphics, 0);

            // panel background
            if (peekShort() > 0 && !sliding) {
                if (twoColumn) {
                    drawPanelWithShadow(-51, -16, 230, 180, -1, -1, 200, false, false, 4095, -2236963);
                    overlayGraphics.setColor(-2236963);
                    overlayGraphics.drawRect(-46, -1, 75, 85);
                    overlayGraphics.setClip(-45, 0, 73, 83);
                } else {
                    nTop = panelTop + 0;
                    if (getPreviousTileId(uIndex) == 28) {
                        // With previous tile id 28 the panel is pinned at y = 25 instead of
                        // sitting above panelBottom.
                        nTop = 25;
                    }
                    drawPanelWithShadow(panelLeft + 0, nTop, panelWidth, panelHeight, portraitX + 0,
                            panelBottom + 0, 200, slideSide == 0, true, -16777216, -2236963);
                    // The two side sprites sit 10 pixels inside the left and right panel edges, at
                    // half the panel height.
                    setSpritePosition(pendingSlot, panelLeft + 0 + 10, nTop + (panelHeight >> 1));
                    setSpritePosition(pendingSlotB, panelLeft + 0 + panelWidth - 10, nTop + (panelHeight >> 1));
                }
            }

            paintSprites(-1, false);
            setRenderLayer(overlayGraphics, 0);

            if (sliding) {
                setSpriteLooping(pendingSlot, false);
                setSpriteLooping(pendingSlotB, false);
            }

            // panel text and buttons
            if (peekShort() > 0 && !sliding) {
                boolean reachedEndOfItem;
                if (twoColumn) {
                    reachedEndOfItem = drawBlockText();
                } else {
                    nTop = panelTop + 0;
                    if (getPreviousTileId(uIndex) == 28) {
                        nTop = 25;
                    }
                    reachedEndOfItem = checkBarAt(nTop);
                }
                // The draw result decides whether the panel counts as animating. In two-column
                // mode it is always true.
                animating = reachedEndOfItem;

                int nBottom;
                if (twoColumn) {
                    nLeft = 179;
                    nBottom = 164;
                } else {
                    nLeft = panelLeft + 0 + panelWidth;
                    nBottom = panelTop + 0 + panelHeight;
                }
                nTop = nBottom;
                if (getPreviousTileId(uIndex) == 28) {
                    nTop = 25 + panelHeight;
                }
                // Places the help sprite 9 pixels in from the panel's bottom-right corner.
                nLeft -= 9;
                nTop -= 9;

                // The help sprite is created only while animating and not spendable. It follows
                // the corner while unspendable and is removed once canSpend() holds.
                if (!canSpend() && helpButton == -1 && animating) {
                    helpButton = addSprite(iconSprites[2], 0, nLeft, nTop, 14, 0, 2, false, false, -1, -1, 0, 0);
                } else if (!canSpend() && helpButton != -1) {
                    setSpritePosition(helpButton, nLeft, nTop);
                } else if (canSpend() && helpButton != -1) {
                    hideSprite(helpButton);
                    showSprite(helpButton);
                    helpButton = -1;
                }

                // The top bit of this entry's state flag enables looping of the side sprites,
                // which follows the animating state.
                if ((stateFlags[uIndex] & 0x80000000) != 0) {
                    if (pendingSlotB != -1) {
                        if (animating && !isSpriteActive(pendingSlotB)) {
                            setSpriteLooping(pendingSlotB, true);
                        } else if (!animating) {
                            setSpriteLooping(pendingSlotB, false);
                        }
                    }

                    if (pendingSlot != -1) {
                        if (animating && !isSpriteActive(pendingSlot)) {
                            setSpriteLooping(pendingSlot, true);
                        } else if (!animating) {
                            setSpriteLooping(pendingSlot, false);
                        }
                    }
                }
            }
            wasSliding = sliding;
        }
        // MSG_INIT
        else if (uMsg == 0) {
            // The init record is six 4-byte ints in a fixed order: block id, layout flags,
            // portrait id, panel width, portrait action and auto-advance delay. After reading
            // them, dataPos is 24 bytes past the slot offset.
            dataPos = recordOffsets[currentSlot];
            int blockId = readInt(recordBuffer, dataPos);
            dataPos += 4;
            int layoutFlags = readInt(recordBuffer, dataPos);
            dataPos += 4;
            portraitId = readInt(recordBuffer, dataPos);
            dataPos += 4;
            panelWidth = readInt(recordBuffer, dataPos);
            dataPos += 4;
            portraitAction = readInt(recordBuffer, dataPos);
            dataPos += 4;
            delayTimer = readInt(recordBuffer, dataPos);
            dataPos += 4;

            // Centres the panel on a 128-pixel-wide screen: a width of 100 gives a left edge of
            // 14.
            panelLeft = (128 - panelWidth) >> 1;
            // Layout flag bits: 0xF0 is the slide side, 0xF00 equal to 0x100 selects two-column
            // mode, and 0x1000 makes the portrait slide in.
            slideSide = (layoutFlags & 0xF0);
            twoColumn = (layoutFlags & 0xF00) == 0x100;
            sliding = (layoutFlags & 0x1000) != 0;
            slideDistance = 0;

            // portraitAction is replaced by the looked-up index here, before addDefaultSprite
            // reads it.
            portraitAction = lookupIndex(portraitId, portraitAction);
            pushShort(blockId);

            int rowCount;
            currentGroup = null;
            // rowCount is only an alias of portraitId; -1 means this scene has no portrait.
            if ((rowCount = portraitId) != -1) {
                short sId = levelTable[rowCount][2];
                // reuse an already loaded sprite, otherwise load it into the next layer slot
                if (containsId(sId)) {
                    currentGroup = findEntry(sId);
                } else {
                    // The slot's id is overwritten before the old sprite is disposed, so
                    // containsId never finds a disposed sprite while the slot is being replaced.
                    loadedIds[layerKeys] = -235;
                    if (layers[layerKeys] != null) {
                        layers[layerKeys].dispose();
                    }
                    layers[layerKeys] = null;
                    // Frees the disposed sprite's memory before createActor allocates the new one.
                    System.gc();

                    loadedIds[layerKeys] = sId;
                    layers[layerKeys] = createActor(sId, -1, true, false);
                    currentGroup = layers[layerKeys];
                    // Adding 4 mod 3 steps the slot 0 -> 1 -> 2 -> 0. This requires layers and
                    // loadedIds to hold at least three entries and layerKeys to stay in 0..2.
                    layerKeys = (byte) ((layerKeys + 4) % 3);
                }
            }

            pendingAction = -1;
            lineOffset = 0;
            textOffsetX = 0;
            textMargin = 0;
            currentIndex = 0;
            rowSizes[0] = (byte) (twoColumn ? 10 : 3);
            if (rowCount == -1) {
                portraitX = -1;
            } else {
                // A slide side other than 0, 0x10 or 0x20 leaves portraitX at its previous value.
                switch (slideSide) {
                    case 0:
                        portraitX = 47;
                        break;
                    case 0x10:
                        portraitX = 81;
                        break;
                    case 0x20:
                        portraitX = 64;
                        break;
                    default:
                        break;
                }
            }
            panelBottom = getDelay(1) - 2;
            setTextAlign(actors[0], false);
            setTextAlign(actors[0], false);
            restoreTextAlign(actors[0], false);
            restoreTextAlign(actors[0], false);
            pendingSlot = pendingSlotB = -1;
            prepareCount = 0;
            dirty = true;
        }
        // MSG_DESTROY
        else if (uMsg == 1) {
            if (pendingAction != -1) {
                hideSprite(pendingAction);
                showSprite(pendingAction);
                pendingAction = -1;
            }
            currentGroup = null;
            portraitAction = -1;
            portraitId = -1;

            // Releases all four sprite handles and resets the block counters, so a later init
            // starts with none.
            resetCounters();
            if (pendingSlot != -1) {
                hideSprite(pendingSlot);
                showSprite(pendingSlot);
                pendingSlot = -1;
            }
            if (pendingSlotB != -1) {
                hideSprite(pendingSlotB);
                showSprite(pendingSlotB);
                pendingSlotB = -1;
            }
            if (helpButton != -1) {
                hideSprite(helpButton);
                showSprite(helpButton);
                helpButton = -1;
            }
            dirty = false;
        }
        // MSG_LAYER_PREPARE_SHOW
        else if (uMsg == 5) {
            // animating is true when no block is queued. layoutSlots resets only on the first show
            // after init, because prepareCount is cleared there.
            animating = peekShort() <= 0;
            refreshPanels();
            layoutSlots(prepareCount++ == 0);
            // Page 11 is pushed unless the previous tile id is 28.
            pushPage(getPreviousTileId(uIndex) != 28 ? 11 : 0, 0);

            if (pendingAction != -1) {
                setSpriteLooping(pendingAction, true);
            }

            if (pendingSlotB != -1) {
                setSpriteLooping(pendingSlotB, true);
            }

            if (pendingSlot != -1) {
                setSpriteLooping(pendingSlot, true);
            }

            if (helpButton != -1) {
                setSpriteLooping(helpButton, true);
            }

            disableLeftSlot();
            disableRightSlot();
        }
        // MSG_LAYER_PREPARE_HIDE
        else if (uMsg == 4) {
            if (pendingAction != -1) {
                setSpriteLooping(pendingAction, false);
            }

            if (pendingSlotB != -1) {
                setSpriteLooping(pendingSlotB, false);
            }

            if (pendingSlot != -1) {
                setSpriteLooping(pendingSlot, false);
            }

            if (helpButton != -1) {
                setSpriteLooping(helpButton, false);
            }

            if (leftButton != -1) {
                setSpriteLooping(leftButton, false);
            }

            if (rightButton != -1) {
                setSpriteLooping(rightButton, false);
            }

            enableLeftSlot();
            enableRightSlot();
        }
    }

    private static void redrawStage(int uIndex, int uMsg) {
        if (selectedCell == -1) {
            resetView();
            drawMenuOverlay(-1);
            fillStripes(uMsg, anchorX, 0, clipWidth, bottomMargin, 2);
        }

        // Writes uIndex as the first int of the next slot's record before pushing state 1.
        // recordOffsets must have an entry for currentSlot + 1.
        dataPos = recordOffsets[currentSlot + 1];
        writeInt(recordBuffer, dataPos, uIndex);
        dataPos += 4;

        pushState(1);
        selectionChanged = false;
    }

    private static void highlightCell(int selId) {
        int pIdx;
        // Draws into the back buffer, then always switches to screenGraphics afterwards, whatever
        // overlayGraphics held on entry.
        overlayGraphics = offscreenGraphics;
        // On MIDP, setColor uses only the low 24 bits, so the top byte has no effect.
        overlayGraphics.setColor(0xFFFFFFFE);
        for (pIdx = 0; pIdx < recordsD[activePage].length; ++pIdx) {
            if (recordsD[activePage][pIdx].getValue(2) == selId) {
                // The outline is inset 1 pixel on every side. Only the first cell whose id matches
                // is drawn.
                overlayGraphics.drawRect(
                        recordsD[activePage][pIdx].getAttr(2) + 1,
                        recordsD[activePage][pIdx].getAttr(3) + 1,
                        recordsD[activePage][pIdx].getValue(0) - 2,
                        recordsD[activePage][pIdx].getValue(1) - 2);
                break;
            }
        }

        overlayGraphics = screenGraphics;
    }

    private static void handleLayoutEvent(int uMsg) {
        if (uMsg == 2) {
            refreshSprites();
            updateSelection2();

            runPageScripts();
            if (!hasFlagBit(0x10)
                    && (seekCounter != -1 || !isActionHeld(0x10000)
                            || canStartSeek() || debugMode)) {
                if (selectionChanged
                        && (hasFlagBit(0x10)
                                || seekCounter == -1 && isActionHeld(0x10000)
                                && canStartSeek())) {
                    runSequenceLoop();
                    if (!Sequence.hasFlag(0x10)) {
                        // Returning here skips handlePointerRelease after the state is popped.
                        popState();
                        return;
                    }
                } else if (isActionHeld(262176)) {
                    handleSelect();
                }
            } else if (!Sequence.hasFlag(0x10)) {
                debugMode = false;
                popState();
                return;
            }
            handlePointerRelease();
        } else if (uMsg == 3) {
            setRenderLayer(overlayGraphics, 1);
            // Anchor 20 is TOP|LEFT, which places the image at (0, 24), the top of the 128x100
            // view area set on show.
            overlayGraphics.drawImage(backgroundImage, 0, 24, 20);

            centerCellById(currentPage);
            centerGroupSprites(defaultMenu, currentPage, true);
            highlightCell(currentPage);
            paintGroup(defaultMenu, currentPage, true, 0);

            if (optionValues[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }

            drawMenuPanel();
            if (showOverlay) {
                drawTitleScreen();
                beginObjectDraw(13, 0, 0);
                drawBars();
            }
        } else if (uMsg == 0) {
            dataPos = recordOffsets[currentSlot];
            // The single int in the record selects the starting page and cell.
            activeKind = readInt(recordBuffer, dataPos);
            dataPos += 4;
            currentPage = activeKind;
            selectedCell = activeKind;
        } else if (uMsg == 1) {
            actionTable[2][0] = actionTable[2][1] = actionTable[2][2] = actionTable[2][4] = actionTable[2][3] = -1;
            scrollPos = 0;
            scrollTarget = -1;
            activeKind = 0;
            currentPage = 0;
            selectedCell = -1;
            if (selectionChanged) {
                // Keeps only bit 0x1000 of the old input state and combines it with the stored
                // action value.
                inputState = actionTable[1][4] | (inputState & 0x1000);
            }
            selectionChanged = false;

            if (pauseFlag) {
                selectedSequence = -1;
                refreshPanels();
            }
        } else if (uMsg == 5) {
            // The view is 128x100 starting 24 pixels down. Both anchor and bound fields receive
            // these values.
            setBounds(0, 24, 128, 100);

            scrollWidth = clipWidth;
            scrollHeight = bottomMargin;
            scrollPos = 0;
            scrollTarget = scrollWidth;
            // With a 128x100 view this is (32, 75): a quarter of the width, and the height less a
            // quarter.
            setScrollArea(clipWidth >> 2, bottomMargin - (bottomMargin >> 2));
            selectedSequence = -1;
            if (selectionChanged) {
                selectedSequence = (short) Sequence.findSequence(objects[activePage][levelOrder[levelSlot]].getAttr(1));
                markSlotUsed(selectedSequence);
                selectPage(101);
            }

            if (!hasActivePages() && pressedKey == -1) {
                clearSelection();
            }

            setSlotStates(0xF02, buttons[activePage].getValue(8), buttons[activePage].getValue(9));

            pushPage(4, 0);
            setScrollIndex(0, 0);
            // Restores slot 2, which the hide message saved with saveState(2).
            restoreState(2);
            return;
        } else if (uMsg == 4) {
            saveState(2);
            if (optionValues[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
        }
    }

    /**
     * Centres the entries of the active page that match the group mask and value.
     */
    private static void centerGroupSprites(int group, int arg, boolean flag2) {
        int i;
        for (i = 0; i < objects[activePage].length; ++i) {
            if (objects[activePage][i] == null)
                continue;

            if (group != -1 && (objects[activePage][i].getAttr(4) & group) == 0) {
                continue;
            }

            boolean bShow;
            if (objects[activePage][i].kind == 1
                    || objects[activePage][i].kind == 2) {
                if (arg != 0) {
                    bShow = objects[activePage][i].getValue(5) == arg;
                } else {
                    bShow = objects[activePage][i].getValue(5) == arg
                            || objects[activePage][i].getValue(5) == 14;
                }
            } else if (objects[activePage][i].kind == 3) {
                bShow = objects[activePage][i].getValue(4) == arg;
            } else {
                bShow = objects[activePage][i].kind != 4 || arg == 0 && flag2;
            }
            if (!bShow) {
                continue;
            }

            if (objects[activePage][i].kind == 3) {
                short f1 = objects[activePage][i].getAttr(5);
                // project leaves the projected size in sizeTable[2] and [3], which are read next.
                project(objects[activePage][i].sprite, f1, 0);

                int w = sizeTable[2];
                int h = sizeTable[3];
                // Centred in a 128x100 area: a width of 40 gives x = 44.
                int nX = (128 - w) / 2;
                int nY = (100 - h) / 2;

                objects[activePage][i].setAttr(2, nX);
                objects[activePage][i].setAttr(3, nY);
            } else if (objects[activePage][i].kind == 1
                    || objects[activePage][i].kind == 2) {
                short width = objects[activePage][i].getValue(3);
                short height = objects[activePage][i].getValue(4);
                int nX = (128 - width) / 2;
                int nY = (100 - height) / 2;

                objects[activePage][i].setAttr(2, nX);
                objects[activePage][i].setAttr(3, nY);
            }
        }
    }

    private static void centerCellById(int id) {
        int pIdx;
        for (pIdx = 0; pIdx < recordsD[activePage].length; ++pIdx) {
            if (recordsD[activePage][pIdx].getValue(2) == id) {
                // Uses the same 2-pixel reduction as the highlight outline. A cell value of 50
                // gives w = 48 and x = 40, and y is shifted 24 down to the view top.
                int w = recordsD[activePage][pIdx].getValue(0) - 2;
                int h = recordsD[activePage][pIdx].getValue(1) - 2;
                int nX = (128 - w) / 2;
                int nY = (100 - h) / 2 + 24;

                recordsD[activePage][pIdx].setAttr(2, nX);
                recordsD[activePage][pIdx].setAttr(3, nY);
                break;
            }
        }
    }

    private static void clearState() {
        clearRecordTables();
        clearPathTable();
        releaseChunks();
        resetPanelState();

        if (slotTaken != null) {
            for (int i = 0; i < slotTaken.length; i++) {
                // -1 marks a slot as free.
                slotTaken[i] = -1;
            }
        }
    }

    /**
     * Returns a new array on each call, so callers may keep or modify it.
     */
    private static int[] getBounds() {
        return new int[] { anchorX, anchorY, clipWidth, bottomMargin };
    }

    private static void setBounds(int x, int y, int width, int height) {
        anchorX = x;
        anchorY = y;
        clipWidth = width;
        bottomMargin = height;
        leftBound = x;
        topBound = y;
        boundWidth = width;
        boundHeight = height;
    }
}
