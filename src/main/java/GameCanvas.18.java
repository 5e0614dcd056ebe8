import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static GloftELIN midlet;
    public static Graphics screenGraphics;
    public static int frameCounter = 0;
    public static int frameDelta = 0;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int frameCounter2;
    public static int cursorPos;
    public static int[] cellWidths;
    public static Sprite[] actorSlots = new Sprite[1];
    public static int cameraX4;
    public static int cameraY3;
    public static byte activeLayer;
    public static Graphics offscreenGraphics;
    public static int viewX;
    public static int[] colors;
    public static short[][][][] collisionMaps;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static Graphics overlayGraphics;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int attackTimer;
    public static boolean flagJ;
    public static boolean altHeld;
    public static int counterY;
    public static byte animPhase2;
    public static short[] slotWidths;
    public static int animationStep;
    public static int menuCount;
    public static int dialogTimer;
    public static int budget;
    public static int anchorY;
    public static int hudWidth;
    public static int dialogIndex2;
    public static int defaultAction;
    public static boolean saveOnExit;
    public static int[] clipRect;
    public static int flagBits;
    public static int counterAc;
    public static boolean[] blockLoaded;
    public static Sprite[] actors;
    public static short[] itemFlags;
    public static short[][] itemData;
    public static int[] levelLimits;
    public static short[][] dataIds;
    public static int[] animA;
    public static int[] animD;
    public static byte activeRow;
    public static int cursorHeight;
    public static int leftX;
    public static int bestScore2;
    public static int fadeTarget;
    public static int rightY;
    public static int currentPage;
    public static short flags;
    public static short[] itemBuffer;
    public static short[] destBytes;
    public static int slotIndex;
    public static short activeEffect;
    public static int cameraX2;
    public static int exitDelay;
    public static int contentHeight;
    public static byte[] keyStates = new byte[0x40];
    public static int saveMode = 0;
    public static Sequence currentLevelDef;
    public static boolean exitRequested;
    public static byte[] pageText;
    public static boolean loadedPhase;
    public static boolean initialized;
    public static int fillHeight;
    public static boolean isDragging = false;
    public static int scrollAnchor = -1;
    public static int scrollStep = 0;
    public static boolean isScrolling = false;
    public static int[] savedView;

    private static void handleCommand(int cmd, int type) {
        if (type != 2) {
            if (type == 3) {
                // The scrolling credits draw unless loadedPhase, initialized and saveOnExit are
                // all set. In that case a single static page is centred instead.
                if (!loadedPhase || !initialized || !saveOnExit) {
                    overlayGraphics.setClip(0, 0, 128, 160);
                    overlayGraphics.fillRect(0, 0, 128, 160);
                    int lineHeight = 5 + actorSlots[0].lineSpacing;
                    // Negative leftX pushes the first row down from the clip top at 20. Otherwise
                    // the partial row is shifted up: leftX 21 with line height 8 gives top row 2
                    // and clipY 15.
                    int clipY = leftX < 0 ? -leftX + 20 : 20 - leftX % lineHeight;
                    int topRow = leftX < 0 ? 0 : leftX / lineHeight;
                    // One extra row covers the partly visible row at the bottom; line height 8
                    // gives 16 rows.
                    int visibleRowCount = 120 / lineHeight + 1;
                    overlayGraphics.setClip(0, 20, 128, 120);
                    setPendingRange(0, pageText.length);
                    drawWrappedText(actorSlots[0], overlayGraphics, pageText, 64, clipY, 17, topRow, visibleRowCount, visibleRowCount);
                    drawHeader(overlayGraphics, 1);
                    return;
                }
                overlayGraphics.setColor(0);
                overlayGraphics.setClip(0, 0, 128, 160);
                overlayGraphics.fillRect(0, 0, 128, 160);
                setPendingRange(0, pageText.length);
                drawWrappedText(actorSlots[0], overlayGraphics, pageText, 64, 64, 3, 0, -1, -1);
                return;
            }
            if (type == 0) {
                unlockAction(exitRequested ? 12 : 10);
                loadMi(4, -1);
                if (exitRequested) {
                    pageText = getBlock(6912);
                } else if (!saveOnExit) {
                    pageText = getBlock(7168);
                    byte[] vBytes = new byte[] { 0, 0, 0 };
                    try {
                        vBytes = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                    } catch (Exception ex) {
                    }
                    // Replace the "X." placeholder with the MIDlet version
                    for (int idx = 0; idx < pageText.length; idx++) {
                        if (pageText[idx] == 88 && pageText[idx + 1] == 46) {
                            int vLen = vBytes.length;
                            // The terminator goes at idx + vLen before the copy because the copy
                            // loop advances idx. With a three-byte version, "X." at 40 becomes the
                            // version in bytes 40 to 42 and a 13 at 43.
                            pageText[idx + vLen] = 13;
                            for (int vIdx = 0; vIdx < vBytes.length; vIdx++) {
                                pageText[idx++] = vBytes[vIdx];
                            }
                            break;
                        }
                    }
                } else {
                    pageText = getBlock(6656);
                }
                int linesHeight = 5 + actorSlots[0].lineSpacing;
                int lineCount = 0;
                // Every 10 and every 13 counts, so a 13 10 pair adds two lines.
                for (int charIdx = 0, pLen = pageText.length; charIdx < pLen; charIdx++) {
                    byte iByte = pageText[charIdx];
                    if (iByte == 10 || iByte == 13) {
                        lineCount++;
                    }
                }
                // Starting at -120, the full height of the text clip, places the text just below
                // the visible area so it scrolls in. rightY is where it has left the top; 10 line
                // breaks at line height 8 give 88.
                leftX = -120;
                bestScore2 = leftX << 8;
                cursorHeight = 256;
                fadeTarget = -120;
                rightY = (lineCount + 1) * linesHeight;
                isCellSet(9);
                if (saveOnExit) {
                    resetPanelsOnce();
                } else if (!exitRequested) {
                    initPanel(3, 0);
                    // The current slot's item data is kept equal to the panel just passed to
                    // initPanel.
                    itemData[levelLimits[currentSlot]][0] = 3;
                    itemData[levelLimits[currentSlot]][1] = 0;
                    altHeld = false;
                    return;
                }
                initPanel(0, 26);
                itemData[levelLimits[currentSlot]][0] = 0;
                itemData[levelLimits[currentSlot]][1] = 26;
                altHeld = false;
                return;
            }
            if (type == 1) {
                exitRequested = false;
                unloadBlockGroup(28);
                pageText = null;
                return;
            }
            if (type == 5) {
                savedView = saveViewState();
                setViewRect(0, 5, 128, 94);
                hasSavedView = false;
                showOverlay = false;
                initPanels();
                return;
            }
            // Type 4 restores only a view saved by type 5. Clearing savedView makes a second
            // restore do nothing.
            if (type == 4 && savedView != null) {
                setViewRect(savedView[0], savedView[1], savedView[2], savedView[3]);
                savedView = null;
                return;
            }
            return;
        }
        // While dialogIndex2 is non-negative the whole update, scrolling included, is skipped.
        if (dialogIndex2 >= 0) {
            return;
        }
        // Each report of mask 393248 while saveOnExit is set advances one step. It loads the
        // versioned page, then block 2324, then clears both flags and switches to state 41.
        if (hasKeyFlag(393248) && saveOnExit) {
            if (!initialized) {
                pageText = getBlock(7168);
                byte[] vBytes = new byte[] { 0, 0, 0 };
                try {
                    vBytes = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                } catch (Exception ex) {
                }
                // Replace the "X." placeholder with the MIDlet version
                for (int idx = 0; idx < pageText.length; idx++) {
                    if (pageText[idx] == 88 && pageText[idx + 1] == 46) {
                        int vLen = vBytes.length;
                        pageText[idx + vLen] = 13;
                        for (int vIdx = 0; vIdx < vBytes.length; vIdx++) {
                            pageText[idx++] = vBytes[vIdx];
                        }
                        break;
                    }
                }
                int linesHeight = 5 + actorSlots[0].lineSpacing;
                int lineCount = 0;
                for (int charIdx = 0, pLen = pageText.length; charIdx < pLen; charIdx++) {
                    byte iByte = pageText[charIdx];
                    if (iByte == 10 || iByte == 13) {
                        lineCount++;
                    }
                }
                leftX = -120;
                bestScore2 = leftX << 8;
                cursorHeight = 256;
                fadeTarget = -120;
                rightY = (lineCount + 1) * linesHeight;
                initialized = true;
            } else if (!loadedPhase) {
                loadedPhase = true;
                pageText = getBlock(2324);
            } else {
                loadedPhase = false;
                initialized = false;
                switchState(41, 0);
            }
        }
        if (!hasKeyFlag(65536) && !isCellSet(9)) {
            if (hasKeyFlag(393248) && exitRequested) {
                hasSavedView = true;
                showOverlay = true;
                initGameSession();
                itemFlags[16] = (short) saveMode;
                int newFlags;
                // Mode 2 clears bits 4 and 8 and any other mode sets both; bit 2 is always set
                // afterwards.
                if (itemFlags[16] == 2) {
                    flags &= ~4;
                    newFlags = flags & ~8;
                } else {
                    flags |= 4;
                    newFlags = flags | 8;
                }
                flags = (short) newFlags;
                flags |= 2;
                applySettings();
                defaultAction = -1;
                drawVehicle(14, 9);
                drawVehicle(14, 10);
                drawVehicle(14, 13);
                drawVehicle(14, 14);
                prepareEntry(40, -1);
                prepareEntry(15, -1);
                addCommonCommands();
                changeScreen(1, 2);
            } else if (isKeyHeld(1028)) {
                // Velocity changes by 3328 per second scaled by frameDelta in milliseconds; 50 ms
                // gives 166. The 64-bit product keeps large deltas from overflowing.
                cursorHeight = clamp(cursorHeight - (int) (3328L * frameDelta / 1000L), -8448, 8448);
            } else if (isKeyHeld(4352)) {
                cursorHeight = clamp(cursorHeight + (int) (3328L * frameDelta / 1000L), -8448, 8448);
            } else if (cursorHeight < 256) {
                // Without keys the velocity drifts back to 256 at 3840 per second. The clamp bound
                // of 256 keeps it from overshooting the resting value.
                cursorHeight = clamp(cursorHeight + (int) (3840L * frameDelta / 1000L), -8448, 256);
            } else if (cursorHeight > 256) {
                cursorHeight = clamp(cursorHeight - (int) (3840L * frameDelta / 1000L), 256, 8448);
            }
        } else if (!exitRequested && !saveOnExit) {
            exitScreen();
        }
        // Position is fixed point with 8 fractional bits, and each frame adds half the velocity.
        // At the resting velocity 256 that is 128, half a pixel per frame.
        bestScore2 += cursorHeight / 2;
        leftX = bestScore2 >> 8;
        // Scrolling past either end wraps around to the other end
        if (leftX < fadeTarget) {
            leftX = rightY;
            // The fixed-point value is reset with the integer position so the next frame continues
            // from the wrapped point.
            bestScore2 = leftX << 8;
        } else if (leftX > rightY) {
            leftX = fadeTarget;
            bestScore2 = leftX << 8;
        }
        refreshPanel(cmd);
    }

    /**
     * Copies the 15-short template into the record at slotIndex * 15; an argument of -1 keeps the
     * template value. The record holds box x, y, width and height in 0 to 3 and flag bits in 4.
     * Text, menu and title styles sit in 5, 6 and 14, and the height limit in 10. The other
     * methods read the record at slotIndex - 1.
     */
    private static void openWindow(int x, int y, int width, int height) {
        System.arraycopy(itemBuffer, 0, destBytes, slotIndex * 15, 15);
        if (x != -1) {
            destBytes[slotIndex * 15 + 0] = (short) x;
        }
        if (y != -1) {
            destBytes[slotIndex * 15 + 1] = (short) y;
        }
        if (width != -1) {
            destBytes[slotIndex * 15 + 2] = (short) width;
        }
        if (height != -1) {
            destBytes[slotIndex * 15 + 3] = (short) height;
        }
        // This is false only when anchorY is -20.
        if (anchorY + 19 != -1) {
            destBytes[slotIndex * 15 + 8] = (short) (anchorY + 19);
        }
        activateWindow(13);
    }

    private static int computeContentHeight(int width, int titleId, int textId, int spriteRef, int frame, int menuFlag) {
        int frameHeight = 0;
        int titleHeight = 0;
        int textHeight = 0;
        // Each side has a fixed 5-pixel margin.
        int innerWidth = width - 5 - 5;
        if (frame >= 0) {
            setSpriteFrame(actors[spriteRef & 0x7f], frame, 0);
            frameHeight = clipRect[3];
        }
        // fillHeight takes the title height if there is a title, otherwise the text height,
        // otherwise it stays -1.
        fillHeight = -1;
        if (titleId >= 0) {
            int font = destBytes[(slotIndex - 1) * 15 + 14] & 3;
            int palette = destBytes[(slotIndex - 1) * 15 + 14] & 0x3c;
            setEffectAnimation(actorSlots[font], palette);
            int lines = actorSlots[font].countLines(getBlock((short) titleId), innerWidth);
            // The mask applies to lines * metrics[0] as a whole, since * binds tighter than &.
            // With metrics[0] 10, spacing 2 and three lines the height is 30 + 6 + 4 = 40.
            titleHeight = ((lines * actorSlots[font].metrics[0] & 0xff) + 6) + (lines - 1) * actorSlots[font].lineSpacing;
            if (fillHeight == -1) {
                fillHeight = titleHeight;
            }
        }
        if (textId >= 0) {
            int font = destBytes[(slotIndex - 1) * 15 + 5] & 3;
            int palette = destBytes[(slotIndex - 1) * 15 + 5] & 0x3c;
            setEffectAnimation(actorSlots[font], palette);
            // Flag bit 1 reserves 28 pixels beside the text.
            int textWidth = (destBytes[(slotIndex - 1) * 15 + 4] & 1) == 1 ? innerWidth - 28 : innerWidth;
            int lines = actorSlots[font].countLines(getBlock((short) textId), textWidth);
            textHeight = ((lines * actorSlots[font].metrics[0] & 0xff) + 6) + (lines - 1) * actorSlots[font].lineSpacing;
            if (fillHeight == -1) {
                fillHeight = textHeight;
            }
        }
        int total = 0 + (frameHeight + titleHeight + textHeight);
        if (menuFlag > -1) {
            total += 8;
            int font = destBytes[(slotIndex - 1) * 15 + 6] & 3;
            if ((destBytes[(slotIndex - 1) * 15 + 4] & 8) == 8) {
                total += 2 * ((actorSlots[font].metrics[0] & 0xff) - 1);
            }
            // Items from animD to animA of the active row are added only while the total stays
            // within the record's height limit. Later items are left out of the height, and every
            // item but the last adds an 8-pixel gap.
            for (int idx = animD[activeRow]; idx < animA[activeRow]; idx++) {
                int lines = actorSlots[font].countLines(getBlock(dataIds[activeRow][idx]), width);
                int itemHeight = (lines * actorSlots[font].metrics[0] & 0xff) + (lines - 1) * actorSlots[font].lineSpacing;
                if (idx < animA[activeRow] - 1) {
                    itemHeight += 8;
                }
                if (total + itemHeight > destBytes[(slotIndex - 1) * 15 + 10]) {
                    break;
                }
                total += itemHeight;
            }
        }
        total += 10;
        // The clamp only floors the result at 0.
        return clamp(total, 0, total);
    }

    /**
     * Setting exitDelay to contentHeight lets drawWindow draw the content on the next call. The
     * method always returns false.
     */
    private static boolean finishWindowAnimation() {
        cameraX2 = destBytes[(slotIndex - 1) * 15 + 7];
        exitDelay = contentHeight;
        isDragging = false;
        return false;
    }

    private static void drawWindow(int x, int y, int width, int height, int style, int spriteRef, int titleId, int textId, int frame, int menuFlag, int titleFont) {
        // The box draws while bit 8 of flagBits is set, while dragging, or while exitDelay is
        // below contentHeight. Content draws only when fully open and not dragging.
        if ((flagBits & 8) == 8 || isDragging || exitDelay < contentHeight) {
            if ((destBytes[(slotIndex - 1) * 15 + 4] & 8) == 8) {
                // Nine extra pixels leave room for the scroll arrows. The height is restored after
                // the box so the content layout uses the original height.
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    height += 9;
                }
                drawDecoratedBox(x, y, width, height);
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    height -= 9;
                }
            } else {
                drawBox(x, y, width, height, -1, -1, 200, false, false, getColor(785), getColor(3985));
            }
            if (!isDragging && exitDelay >= contentHeight) {
                int innerX = x + 5;
                int innerWidth = width - 5 - 5;
                int innerY = y + 5;
                int innerHeight = height - 5 - 5;
                if (titleId > -1) {
                    int titleStyle = titleFont;
                    if (textId < 0 && menuFlag < 0) {
                        // A title standing alone has its 0xc00 bits replaced with 0x800.
                        titleStyle = (titleStyle & ~0xc00) | 0x800;
                    }
                    int lines = drawTextById(titleId, innerX, innerY + 2, innerWidth, innerHeight, titleStyle);
                    innerY = innerY + ((lines * actorSlots[titleStyle & 3].metrics[0] & 0xff) + 6) + (lines - 1) * actorSlots[titleStyle & 3].lineSpacing;
                    innerHeight = innerHeight - ((lines * actorSlots[titleStyle & 3].metrics[0] & 0xff) + 6) - (lines - 1) * actorSlots[titleStyle & 3].lineSpacing;
                    if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                        innerY += 3;
                    }
                }
                if (frame > -1 && activeEffect != -1) {
                    if ((keyStates[activeEffect] & 0x40) == 0) {
                        setSpriteVisibility(activeEffect, true);
                        showSprite(activeEffect);
                    }
                    setSpriteFrame(actors[spriteRef & 0x7f], frame, 0);
                    int frameWidth = clipRect[2];
                    int frameHeight = clipRect[3];
                    int frameX = innerX + (innerWidth - frameWidth) / 2;
                    setSpritePosition(activeEffect, frameX, innerY + 0);
                    innerY += frameHeight + 2;
                    innerHeight -= frameHeight + 2;
                }
                if (textId > -1) {
                    int textStyle = destBytes[(slotIndex - 1) * 15 + 5];
                    if (frame > -1) {
                        textStyle = (textStyle & ~0x300) | 0x200;
                    }
                    int margin = style == 4096 ? 6 : 0;
                    int lines;
                    if (textId < 0) {
                        lines = 0;
                    } else if (scrollAnchor == -1) {
                        lines = drawText(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, 0);
                    } else {
                        // A page turn advances the first shown line by the count drawn on the
                        // previous page.
                        if (isScrolling) {
                            scrollAnchor += scrollStep;
                            isScrolling = false;
                        }
                        lines = drawText(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, scrollAnchor);
                        int nextStep;
                        if (scrollAnchor == 0 && lines == actorSlots[textStyle & 3].countLines(getBlock((short) textId), innerWidth)) {
                            // The whole text fits, so paging stops
                            scrollAnchor = -1;
                            isScrolling = false;
                            nextStep = 0;
                        } else {
                            // When no lines fit from the current anchor, paging restarts from line
                            // 0.
                            if (lines <= 0) {
                                scrollAnchor = 0;
                                lines = drawText(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, scrollAnchor);
                            }
                            nextStep = lines;
                        }
                        scrollStep = nextStep;
                    }
                    short panelRow;
                    short panelColumn;
                    if (scrollAnchor == -1) {
                        panelRow = destBytes[(slotIndex - 1) * 15 + 12];
                        panelColumn = destBytes[(slotIndex - 1) * 15 + 13];
                    } else {
                        panelRow = destBytes[(slotIndex - 1) * 15 + 12];
                        // While paging, the panel column is forced to 16.
                        panelColumn = 16;
                    }
                    initPanel(panelRow, panelColumn);
                    innerY = innerY + ((lines * actorSlots[textStyle & 3].metrics[0] & 0xff) + 6) + (lines - 1) * actorSlots[textStyle & 3].lineSpacing;
                    innerHeight = innerHeight - ((lines * actorSlots[textStyle & 3].metrics[0] & 0xff) + 6) - (lines - 1) * actorSlots[textStyle & 3].lineSpacing;
                }
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    Sprite arrows = actors[10];
                    // The arrows rise one pixel on two of every five frames, with the lower arrow
                    // moving opposite the upper.
                    int bounce = frameCounter % 5 > 2 ? -1 : 0;
                    arrows.paintFrame(screenGraphics, 10, x + width / 2, innerY + bounce, 0, 0, 0);
                    arrows.paintFrame(screenGraphics, 9, x + width / 2, y + height - 2 - 4 - bounce + 3, 0, 0, 0);
                }
                if (menuFlag > -1) {
                    drawMenuItems(innerX, innerY, innerWidth, innerHeight, style);
                }
                // Clearing bit 8 means the content is not redrawn until it is set again.
                flagBits &= ~8;
            }
        }
    }
}
