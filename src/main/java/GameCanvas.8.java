import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
    extends Canvas
    implements Runnable
{

    public static Graphics screenGraphics;
    public static int frameDelta = 0;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int bonusB;
    public static byte[][][] tileData;
    public static int[] eventFlags;
    public static Sprite[] actorSlots = new Sprite[1];
    public static int colCount;
    public static int rowIndex;
    public static boolean needsRedraw2;
    public static byte action;
    public static int frameCounter2;
    public static int continues = 0;
    public static String[] debugLabels = new String[7];
    public static byte[][] debugData = new byte[7][];
    public static Graphics offscreenGraphics;
    public static int viewX;
    public static int viewY;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static short[][][] levelTiles;
    public static int[] mapHeights;
    public static int[] hitCounts;
    public static short[][][][] collisionMaps;
    /**
     * This holds the left tile column of the last drawTiles call.
     */
    public static int scrollY;
    /**
     * This holds the top tile row of the last drawTiles call.
     */
    public static int viewWidth;
    public static Graphics overlayGraphics;
    public static int offsetX;
    public static int offsetY;
    public static int posS;
    public static int scrollPos;
    public static int layerCount;
    public static int layerIndex;
    public static int tickCount;
    public static short[] pairC;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int anchorX;
    public static int anchorY;
    public static int clipWidth;
    public static int bottomMargin;
    public static int hoverX;
    public static int flashTimer;
    public static int cameraFocus;
    public static int flashPeriod;
    public static int dialogIndex2;
    public static int bottomBound;
    public static boolean flagP;
    /**
     * In six-int records per bar: color, x, y, width, height.
     */
    public static int[] barFills;
    /**
     * Each bar has six ints and there are two bars: width steps, height steps, step counter, width
     * delta, height delta, phase. A width delta of 666 marks a finished bar.
     */
    public static int[] barStates;
    public static int dragY;
    public static int lastAl;
    public static int frameCount;
    public static int level;
    public static int activeMenu;
    public static int ammo;
    public static int health;
    public static int remaining;
    public static int totalUnits;
    public static short[] itemIcons2;
    public static int defaultMenu;
    public static int[] levelLimits;
    public static int[] dirtyFlags2;
    public static int animTick;
    public static int currentPage;
    public static boolean flagAA;
    public static byte[] charMap;
    public static int savedAlign;
    public static Sequence[][] objects;
    public static byte actionPage = 0;
    public static boolean autoSaveDone;
    public static int[] lineOffsets = new int[200];

    // Builds the character map: control codes map to 0, the rest are shifted down by 32.
	private static void initCharMap() {charMap = new byte[256]; for(int i = 0; i < 32; i++) charMap[i] = 0; for(int i = 32; i < 256; i++) charMap[i] = (byte)(i - 32);}
	/**
	 * charMap is built first because the slot's buffer points at it. The slot is created once and
	 * reused, and spacing ends at 4 whatever the frame calls leave.
	 */
	private static void ensureActorSlot() {if (charMap == null) initCharMap(); if (actorSlots[0] == null) {actorSlots[0] = createActor(36, -1, false, true); actorSlots[0].buffer = charMap;} actorSlots[0].spacing = 4; setActorFrame(actorSlots[0], 0); updateActorPortrait(actorSlots[0], 0); actorSlots[0].spacing = 4;}

    // Either redraws only the tile strips uncovered by scrolling, or the whole visible map.
    public static void drawTiles(final boolean redrawAll) {
        final int viewLeft = getViewLeft();
        final int viewTop = getViewTop();
        int leftTile = viewLeft / tileWidths[actionPage];
        int topTile = viewTop / tileHeights[actionPage];
        int rightTile = leftTile;
        int bottomTile = topTile;
        final int viewportWidth = viewX / tileWidths[actionPage];
        final int viewportHeight = viewY / tileHeights[actionPage];
        int previousLeftTile = leftTile;
        int previousRightTile = rightTile;
        int previousTopTile = topTile;
        int previousBottomTile = bottomTile;
        // scrollY and viewWidth still hold the left column and top row from the previous call, so
        // comparing them with the new ones shows which way the view scrolled. Scrolling right
        // exposes columns at the right edge: with viewportWidth 8, scrollY 3 and leftTile 5 give
        // columns 11 and 12.
        if (scrollY < leftTile) {
            previousLeftTile = scrollY + viewportWidth;
            previousRightTile = leftTile + viewportWidth;
            // A jump wider than the viewport exposes every column. With scrollY 0 and leftTile 20
            // the start is pulled up to 20, so only the visible columns are drawn.
            if (previousLeftTile < previousRightTile - viewportWidth) {
                previousLeftTile = previousRightTile - viewportWidth;
            }
            if (previousRightTile > hitCounts[actionPage]) {
                previousRightTile = hitCounts[actionPage];
            }
        }
        else if (leftTile < scrollY) {
            previousRightTile = scrollY;
            previousLeftTile = leftTile;
            if (previousRightTile > previousLeftTile + viewportWidth) {
                previousRightTile = previousLeftTile + viewportWidth;
            }
            if (previousLeftTile < 0) {
                previousLeftTile = 0;
            }
        }
        if (viewWidth < topTile) {
            previousTopTile = viewWidth + viewportHeight;
            previousBottomTile = topTile + viewportHeight;
            if (previousTopTile < previousBottomTile - viewportHeight) {
                previousTopTile = previousBottomTile - viewportHeight;
            }
            if (previousBottomTile > mapHeights[actionPage]) {
                previousBottomTile = mapHeights[actionPage];
            }
        }
        else if (topTile < viewWidth) {
            previousBottomTile = viewWidth;
            previousTopTile = topTile;
            if (previousBottomTile > previousTopTile + viewportHeight) {
                previousBottomTile = previousTopTile + viewportHeight;
            }
            if (previousTopTile < 0) {
                previousTopTile = 0;
            }
        }
        // The new position is stored so the next call compares against this one.
        scrollY = leftTile;
        viewWidth = topTile;
        if (redrawAll) {
            // The exposed columns are drawn in two parts, the rows above the exposed row strip and
            // the rows below it. The corner where the two strips cross is then drawn once, by the
            // row loop. With no vertical scroll the first part is empty and the second covers the
            // whole column.
            if (previousLeftTile < previousRightTile) {
                int endY = previousTopTile;
                if (previousTopTile > mapHeights[actionPage]) {
                    endY = mapHeights[actionPage];
                }
                int startY = topTile;
                if (topTile < 0) {
                    startY = 0;
                }
                for (int y = startY; y < endY; ++y) {
                    drawTileRow(previousLeftTile, previousRightTile, y);
                }
            }
            if (previousTopTile < previousBottomTile) {
                int endX;
                if ((endX = leftTile + viewportWidth) > hitCounts[actionPage]) {
                    endX = hitCounts[actionPage];
                }
                int x = previousTopTile;
                while (x < previousBottomTile) {
                    drawTileRow(leftTile, endX, x);
                    ++x;
                }
            }
            if (previousLeftTile < previousRightTile) {
                int endY;
                if ((endY = topTile + viewportHeight) > mapHeights[actionPage]) {
                    endY = mapHeights[actionPage];
                }
                int startY = previousBottomTile;
                if (previousBottomTile < 0) {
                    startY = 0;
                }
                for (int y = startY; y < endY; ++y) {
                    drawTileRow(previousLeftTile, previousRightTile, y);
                }
            }
            return;
        }
        // This is the pixel offset of the partly visible first tile: viewLeft 37 with 16-pixel
        // tiles starts drawing at -5.
        int x = -(viewLeft % tileWidths[actionPage]);
        int y = -(viewTop % tileHeights[actionPage]);
        for (int row2 = previousLeftTile; row2 < previousRightTile; ++row2) {
            int y2 = y;
            for (int tile = previousTopTile; tile < previousBottomTile; ++tile) {
                // levelTiles is indexed by row, then by column.
                drawTile(levelTiles[actionPage][tile][row2], x, y2);
                y2 += tileHeights[actionPage];
            }
            x += tileWidths[actionPage];
        }
    }
    /*
    Progressbars
    */

    private static void tickAnimation()
    {
        updateBars();
        if(!autoSaveDone)
        {
            // animTick climbs by 10 and wraps to 0 after passing 1,000,000. It stops while
            // autoSaveDone is set.
            animTick += 10;
            if(animTick > 0xf4240)
                animTick = 0;
        }
    }

    private static void setBarState(int bar, int targetA, int targetB, int x, int y, int w, int h, int state, int phase)
    {
        int yB = bar * 6;
        barStates[yB + 0] = targetA;
        barStates[yB + 1] = targetB;
        barStates[yB + 2] = 0;
        // Deltas are the target minus the current size, so the bar animates from its present size,
        // and a negative delta shrinks it.
        barStates[yB + 3] = w - barFills[yB + 3];
        barStates[yB + 4] = h - barFills[yB + 4];
        barStates[yB + 5] = phase;
        barFills[yB + 0] = state;
        barFills[yB + 1] = x;
        barFills[yB + 2] = y;
    }

    // A bar whose state slot holds 666 has finished its animation.
    private static void updateBars()
    {
        int barIndex = 0;
        for(int i = 0; i < 12; i += 6)
        {
            if(barStates[i + 3] != 666) {
                int phase = barStates[i + 2];

                int targetA = barStates[i + 0];
                int targetB = barStates[i + 1];

                if(phase < targetA)
{
    // Each step adds the integer share of the delta, and the last step adds the remainder, so the
    // total is exact. A delta of 50 over 4 steps grows 12, 12, 12, 14.
    barFills[i + 3] += barStates[i + 3] / targetA;
    if(phase + 1 == targetA)
        barFills[i + 3] += barStates[i + 3] % targetA;
}
                if(phase < targetB)
{
    barFills[i + 4] += barStates[i + 4] / targetB;
    if(phase + 1 == targetB)
        barFills[i + 4] += barStates[i + 4] % targetB;
    // While the height shrinks, dirty flags 13 and 14 are set on every step.
    if(barStates[i + 4] < 0) {
						dirtyFlags2[14] |= 1;
						dirtyFlags2[13] |= 1;
					}
}
                if(phase >= targetB) {
                    // Addition binds tighter than |, so the two bars post 0x107 and 0x108 when
                    // their height steps run out.
                    postEvent(7 + barIndex | 0x100);
                    // 0x29a is 666, so the bar stops updating and drawBars adds its sprite.
                    barStates[i + 3] = 0x29a;
                }
                barStates[i + 2]++;
            }
            barIndex++;
        }
    }

    private static void drawBars()
    {
        if(!flagP)
            return;

        for(int i = 0; i < 12; i += 6)
        {
            if(barFills[i + 3] == 0 || barFills[i + 4] == 0)
                continue;

            // The second bar is hidden while the current slot's limit is 27.
            if(i == 6 && levelLimits[currentSlot] == 27)
                continue;

            screenGraphics.setColor(barFills[i + 0]);

            int x = barFills[i + 1];
            int y = barFills[i + 2];
            int w = barFills[i + 3];
            int h = barFills[i + 4];

            // A negative size grows from the anchor towards the left or top: x 100 with width -30
            // fills 70 to 100.
            if(w < 0)
            {
                x -= w = -w;
            }
            if(h < 0)
            {
                y -= h = -h;
            }

            screenGraphics.setClip(x, y, w, h);
            screenGraphics.fillRect(x, y, w, h);
            if(barStates[i + 3] == 0x29a)
                drawSpriteById(pairC[i / 6], x + 5, y, w - 4 - 5, h, 2112);

            needsRedraw2 = true;
        }

    }
    /*
    Menu transitions
    */

    private static void startFlash(int duration, int period)
    {
        flashTimer = 0;
        // This scales by 18/12, multiplying first to keep precision: a duration of 10 becomes 15
        // ticks.
        cameraFocus = (duration * 18) / 12;
        flashPeriod = (period * 18) / 12;
		menuIndexes(13);
    }

    public static void updateFlash()
    {
        // flashTimer -1 means no flash is running, so event 269 is posted only once, when the
        // count passes cameraFocus.
        if(flashTimer > cameraFocus)
        {
            flashTimer = -1;
            postEvent(269);
        }
        if(flashTimer < 0)
            return;

        // The overlay shows during the first flashPeriod ticks of each cycle twice that long.
        // period must be at least 1, because 0 gives flashPeriod 0 and a modulo by zero.
        if(flashTimer % (flashPeriod << 1) < flashPeriod)
        {
            paintLayer(overlayGraphics, 1);
            // MIDP setColor ignores the top byte, so this is the color 0xfffffe.
            screenGraphics.setColor(0xfffffffe);
            screenGraphics.fillRect(anchorX, anchorY, clipWidth, bottomMargin);
        }
		// The count pauses while flagAA is set.
		if(!flagAA)
            flashTimer++;
    }
    /*
    Popups
    */

    private static void resetPopup()
    {
        dialogIndex2 = -1;
        menuIndexes(14);
		dialogIndex2 = 0;
        bottomBound = 1;
        needsRedraw2 = true;
    }

    private static void openPopup(int menuEnd, int menuPrev, boolean cationic, int x, int y)
    {
        resetPopup();
    }

    private static void openCenteredPopup(int menuEnd, int menuPrev, boolean cationic)
    {
        openPopup(menuEnd, menuPrev, cationic, 64, 80);
    }

    private static void updatePopup()
    {
        // dialogIndex2 -1 means closed. With bottomBound 1 the count runs 0, 1, 2, and the third
        // update closes the popup and posts 270.
        if(dialogIndex2 > bottomBound)
        {
            dialogIndex2 = -1;
            menuIndexes(14);
            postEvent(270);
        }
        if(dialogIndex2 < 0)
            return;

        dialogIndex2++;

		dirtyFlags2[14] |= 1;
		dirtyFlags2[13] |= 1;
    }
    /*
    Misc
    */

    // Progress is kept in 8.8 fixed point.
    private static void resetProgress(int index)
    {
        activeMenu = 0;
        frameCount = 0;
        level = 0;
        ammo = 0;
        // This uses 8.8 fixed point: an index of 2 is stored as 512, and an index of zero or less
        // counts as 1.
        health = (index <= 0 ? 1 : index) << 8;
    }

    private static int clampProgress(int limit)
    {
        if(activeMenu == -1)
            return limit;
        // Reaching the limit stops progress, and later calls keep returning the limit.
        if(frameCount >= limit)
        {
            stopProgress();
            return limit;

        } else
        {
            return frameCount;
        }
    }

    private static void stopProgress()
    {
        activeMenu = -1;
    }

    private static void advanceProgress()
    {
        // activeMenu -1 means stopped. Otherwise it is reset to 0 on each call, so level advances
        // on every call.
        if(activeMenu >= 0)
            activeMenu++;
        if(activeMenu >= 1)
        {
            // level grows by health per 1000 units of frameDelta. With health 512 and frameDelta
            // 50 it gains 25, and frameCount takes the integer part.
            level += (health * frameDelta) / 1000;
            frameCount = level >> 8;
            activeMenu = 0;
        }
    }
    /*
    Drawing routines
    */

    private static void resetView()
    {
        overlayGraphics = offscreenGraphics;
        resetCounters();
        drawTiles(false);
    }

    private static void drawMenuOverlay(int menuId)
    {
        overlayGraphics = offscreenGraphics;
        int viewOld = hoverX;
        setClipArea(anchorX, hoverX, clipWidth, bottomMargin);
        int menu;
        int page;
        boolean flag;
        if(menuId == -1)
        {
            menu = defaultMenu;
            page = currentPage;
            flag = false;
        } else
        {
            menu = menuId;
            page = currentPage;
            flag = true;
        }
        paintSprites(menu, page, flag, -viewOld);
        setClipArea(anchorX, viewOld, clipWidth, bottomMargin);
    }

    private static void fillStripes(int color, int left, int top, int width, int height, int spacing)
    {
        fillStripesOn(color, left, top, width, height, spacing, overlayGraphics);
    }

    private static void fillStripesOn(int color, int left, int top, int width, int height, int spacing, Graphics g)
    {
        g.setColor(color);
        g.setClip(left, top, width, height);
        int bi = left + width;
        int ih = top + height;
        // spacing must be positive or the loop never ends.
        for(int y = top; y < ih; y += spacing)
        {
            g.drawLine(left, y, bi, y);
        }

    }

    private static void setPendingRange(int start, int length)
    {
        dragY = start;
        lastAl = length;
    }

    // '^' (94) escapes the following byte, which is handed to the sprite.
    private static void scanEscapes(Sprite sprite, byte data[], int start, int end)
    {
        if(end > data.length)
            end = data.length;
        // A '^' must not be the last byte of data, because the byte after it is read
        // unconditionally.
        for(int i = start; i < end; i++)
        {
            int symbol = data[i] & 0xff;
            if(symbol == 94)
            {
                symbol = data[++i] & 0xff;
                sprite.appendChar((byte)symbol);
            }
        }

    }

    private static int drawWrappedText(Sprite sprite, Graphics g, byte data[], int x, int y, int flags, int skip, int maxLines, int lastLine)
    {
        int lines = 0;
        int dataLen = data.length;
        int ends[] = lineOffsets;
        // Each CR and each LF counts as its own break, so CRLF yields an empty line. lineOffsets
        // holds 200 entries, so text may have at most 199 breaks.
        for(int i = 0; i < dataLen; i++)
        {
            byte overlay = data[i];
            if(overlay == 10 || overlay == 13)
                ends[lines++] = i;
        }

        ends[lines++] = dataLen;
        if(maxLines == -1)
            maxLines = lines;
        if(lastLine == -1)
            lastLine = lines;
        int lineHeight = sprite.spacing + (sprite.widths[0] & 0xff);
        // Flag 0x20 anchors the last line at y, and flag 2 centers the block. With lineHeight 12
        // and three lines, y moves up 24 or 12.
        if((flags & 0x20) != 0)
            y -= lineHeight * (lastLine - 1);
        else if((flags & 2) != 0)
            y -= (lineHeight * (lastLine - 1)) >> 1;
        Dialog.maxWidth = 0;
        Dialog.totalWidth = sprite.spacing * (lastLine - 1) + (sprite.widths[0] & 0xff) * lastLine;
        int count = skip + maxLines;
        if(count > lines)
            count = lines;
        if(skip > 0)
        {
            // The pending range is given relative to the first drawn line, so it is shifted to
            // offsets in data.
            dragY += ends[skip - 1] + 1;
            lastAl += ends[skip - 1] + 1;
            if(lastAl >= data.length)
                lastAl = data.length;
        }
        // A range ending right after '^' is extended by one byte, so an escape is never split from
        // the byte it carries.
        if(lastAl > 0 && lastAl < data.length && (data[lastAl - 1] & 0xff) == 94)
            lastAl++;
        remaining = 0;
        totalUnits = count > 0 ? ends[count - 1] - 1 - (skip > 0 ? ends[skip - 1] + 2 : 1) : lastAl - 1;
        for(int i = skip; i < count; i++)
        {
            int len = x;
            int offs = i <= 0 ? 0 : ends[i - 1] + 1;
            int lne = ends[i];
            if(lastAl != -1 && lastAl < lne)
                lne = lastAl;
            if(offs > lastAl)
                break;
            if(dragY <= lne)
            {
                // Text of this line before dragY is measured but not drawn. Drawing starts at
                // dragY, shifted right by that width plus the indent, so the earlier text keeps
                // its place.
                if(dragY > offs)
                {
                    scanEscapes(sprite, data, 0, offs);
                    Sprite.lineStart = offs;
                    Sprite.lineEnd = dragY;
                    sprite.measureLine(data, true);
                    len += Sprite.lineWidth;
                    if(Dialog.maxWidth < Sprite.lineWidth)
                        Dialog.maxWidth = Sprite.lineWidth;
                    if(Sprite.lineWidth > 0)
                        len += sprite.indent;
                    offs = dragY;
                } else
                {
                    scanEscapes(sprite, data, 0, offs + 1);
                }
                Sprite.lineStart = offs;
                Sprite.lineEnd = lne;
                sprite.drawTextLine(g, data, len, y, flags);
                remaining += Sprite.lineEnd - Sprite.lineStart;
            }
            y += lineHeight;
        }

        Sprite.lineStart = -1;
        Sprite.lineEnd = -1;
        if(skip > 0)
            lastAl -= ends[skip - 1] + 1;
        ammo = 0;
        // The pending range applies to this call only.
        dragY = -1;
        lastAl = -1;
        setTextAlign(sprite, false);
        restoreTextAlign(sprite, false);
        return lines;
    }

    public static void setTextAlign(Sprite sprite, boolean align)
    {
        if(sprite == null)
            return;

        // Frames go in steps of 4. true moves 0 to 4 and 8 to 12, false moves 4 to 0 and 12 to 8,
        // and any other frame falls back to 4 or 0.
        int al = sprite.align << 2;
        int newAl;

        if(align)
        {
            switch(al)
            {
            case 0:
                newAl = 4;
                break;

            case 8:
                newAl = 12;
                break;

            default:
                newAl = 4;
                break;
            }
        } else
        {
            switch(al)
            {
            case 4:
                newAl = 0;
                break;

            case 12:
                newAl = 8;
                break;

            default:
                newAl = 0;
                break;
            }
        }

        setActorFrame(sprite, newAl);
    }

    public static void restoreTextAlign(Sprite sprite, boolean align)
    {
        if(sprite == null)
            return;

        int t = sprite.align << 2;
        int newAl = t;

        if(align)
        {
            // Frame 20 is never saved, so switching to it twice keeps the frame from before the
            // first switch.
            if(t != 20)
                savedAlign = t;
            newAl = 20;
        } else
        {
            newAl = savedAlign;
        }
        setActorFrame(sprite, newAl);
    }

    private static void drawBeveledBox(Graphics g, int x, int y, int size, int dir, int color, int bevel, boolean shadow)
    {
        g.setClip(0, 0, 128, 160);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        // dir 0 puts the middle point above (x, y), 1 to its right, 2 below, and any other value
        // to its left. The second pass is inset by 1 to 2 pixels in the bevel color.
        switch(dir)
        {
        case 0: // '\0'
            x1 = x - size;
            y1 = y;
            x2 = x;
            y2 = y - size;
            x3 = x + size;
            y3 = y;
            break;

        case 1: // '\001'
            x1 = x;
            y1 = y - size;
            x2 = x + size;
            y2 = y;
            x3 = x;
            y3 = y + size;
            break;

        case 2: // '\002'
            x1 = x + size;
            y1 = y;
            x2 = x;
            y2 = y + size;
            x3 = x - size;
            y3 = y;
            break;

        default:
            x1 = x;
            y1 = y + size;
            x2 = x - size;
            y2 = y;
            x3 = x;
            y3 = y - size;
            break;
        }
        if(shadow)
        {
            switch(dir)
            {
            case 0: // '\0'
                g.setClip(x - size + 1, 0, size * 2 - 1, 160);
                break;

            case 1: // '\001'
                g.setClip(0, y - size + 1, 128, size);
                break;

            case 2: // '\002'
                g.setClip(x - size + 1, 0, size * 2 - 1, 160);
                break;

            default:
                g.setClip(0, y - size + 1, 128, size);
                break;
            }
        } else
        {
            g.setClip(0, 0, 128, 160);
        }
        g.setColor(color);
        drawSprite(g, x1, y1, x2, y2, x3, y3);
        switch(dir)
        {
        case 0: // '\0'
            x1 += 2;
            y1--;
            y2++;
            x3 -= 2;
            y3--;
            break;

        case 1: // '\001'
            x1++;
            y1 += 2;
            x2--;
            x3++;
            y3 -= 2;
            break;

        case 2: // '\002'
            x1 -= 2;
            y1++;
            y2--;
            x3 += 2;
            y3++;
            break;

        default:
            x1--;
            y1 -= 2;
            x2++;
            x3--;
            y3 += 2;
            break;
        }
        g.setColor(bevel);
        drawSprite(g, x1, y1, x2, y2, x3, y3);
        if(shadow && (dir == 1 || dir > 2))
        {
            g.setColor(color);
            g.drawLine(x2, y2, x1, y2);
        }
    }

    /**
     * The camera marks the view center: cameraX 200 with clipWidth 128 gives 136.
     */
    public static int getViewLeft() {return cameraX - (clipWidth >> 1);}
    public static int getViewTop() {return cameraY - (bottomMargin >> 1);}

    private static void initScaleTable()
    {
        itemIcons2[0] = 0;
        itemIcons2[1] = 24;
        itemIcons2[2] = 128;
        itemIcons2[3] = 100;
    }

    private static void drawMenuItems(int vflags)
    {
        paintSprites(defaultMenu, currentPage, true, vflags);
    }

    private static void paintSprites(int filter, int value, boolean valid, int drawFlags)
    {
        for(int i = 0; i < objects[actionPage].length; i++)
        {
            Sequence seq;
            if((seq = objects[actionPage][i]) == null)
                continue;
            // A filter of -1 skips the flag test, so every object is considered.
            if(filter != -1 && (seq.getFlags(4) & filter) == 0)
				continue;

            boolean visible;
            switch(seq.kind)
            {
            case 1: // '\001'
            case 2: // '\002'
                // For kinds 1 and 2 on page 0, objects whose value 5 is 14 also show.
                if(value != 0)
                    visible = seq.getValue(5) == value;
                else
                    visible = seq.getValue(5) == value || seq.getValue(5) == 14;
                break;

            case 3: // '\003'
                visible = seq.getValue(4) == value;
                break;

            case 4: // '\004'
                // Kind 4 shows only on page 0, and only when valid is set.
                visible = value == 0 && valid;
                break;

            default:
                visible = true;
                break;
            }
            if(visible)
                seq.draw(overlayGraphics, drawFlags);
        }

    }

    // Each record starts with its length in 2-byte units.
    private static int countLines(int a1r) {byte[] data = readChunk(a1r);int ret = 0;byte length;for (int j = 0; j < data.length; j += length << 1) {length = (byte) readUnsignedByte2a(data, j++);ret++;}return ret;}
}
