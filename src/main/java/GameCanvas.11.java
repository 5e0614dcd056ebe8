import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int frameCounter = 0;
    public static long currentTime = 0L;
    public static int stateDepth;
    public static int[] stateStack;
    public static int stateValue;
    public static Sprite[] fonts = new Sprite[1];
    public static int activeKey;
    public static byte modeFlag;
    public static short[][][] tileData;
    public static int[] valueTable;
    public static int[][] valueGrid;
    public static int[] colorTable;
    public static short[][][][] animationData;
    public static Graphics drawGraphics;
    public static Sprite activeSprite;
    public static short pendingTextId = -1;
    public static short[] textIds;
    public static int textCount;
    public static int typingIndex;
    public static int textStart;
    public static int typeProgress;
    public static int typeTarget;
    // x, y, width, height of the area currently being laid out
    public static int[] rect;
    public static boolean[] flagTable;
    public static Sprite[] uiSprites;
    public static short promptTextId;
    public static int[] activeBits;
    public static short[][] menuItemText;
    public static short[][] menuItemStyle;
    public static short[][] menuItemState;
    public static int[] menuItemCount;
    public static int[] menuSelection;
    public static int[] menuFirstVisible;
    public static int[] menuLastVisible;
    public static byte currentMenu;
    public static int scrollTimer;
    public static short displayFlags;
    public static boolean suppressBlink;
    public static boolean highlightDisabled;
    public static int panelShadeHeight;
    public static int altPanelShadeHeight;
    public static boolean useAltShade = false;

    /**
     * updateEntryState runs whenever state is not negative, even if the entry then hides. Bit
     * 0x1000 always hides and clears the entry's bit in activeBits. Bit 0x4000 hides on frame
     * remainders 7 to 11, except in menu 14 while suppressBlink is set.
     */
    private static boolean isEntryHidden(int menu, int bit, int state, int style) {
        if (state >= 0) {
            updateEntryState(menu, state, true);
        }
        if ((style & 0x1000) != 0) {
            activeBits[menu] &= ~(1 << bit);
            return true;
        }
        if ((style & 0x4000) != 0) {
            if (menu == 14 && suppressBlink) {
                return false;
            }
            // blinking: hidden during half of every 12 frames
            if (frameCounter % 12 > 6) {
                return true;
            }
        }
        return false;
    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int style) {
        if (textId < 0) {
            return 0;
        }
        return drawTextBox(getText((short) textId), x, y, width, height, style, 0);
    }

    /**
     * Draws text in a box and returns the lines drawn, or 0 for null text. The low two style bits
     * pick the font. 0x300 sets horizontal placement: 0 left, 0x100 right, 0x300 marquee,
     * otherwise centred. 0xc00 sets vertical placement: 0 top, 0x400 bottom, otherwise centred.
     * 0x3c goes to applyTextStyle and 0x40 turns on wrapping.
     */
    private static int drawTextBox(byte[] text, int x, int y, int width, int height, int style, int startLine) {
        if (text == null) {
            return 0;
        }
        int clipX = drawGraphics.getClipX();
        int clipY = drawGraphics.getClipY();
        int clipWidth = drawGraphics.getClipWidth();
        int clipHeight = drawGraphics.getClipHeight();
        // The clip is widened by 2 px on every side and restored on each return path.
        drawGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int textWidth = 0;
        int font = style & 3;
        boolean repeat = false;
        int hAnchor;
        // 4, 8 and 1 are the Graphics LEFT, RIGHT and HCENTER values, and 0x10, 0x20 and 2 below
        // are TOP, BOTTOM and VCENTER. x and y are moved to the matching edge or centre of the
        // box.
        switch (style & 0x300) {
            case 0:
                hAnchor = 4;
                break;
            case 256:
                hAnchor = 8;
                x += width;
                break;
            case 768:
                {
                    // scrolling marquee text
                    hAnchor = 4;
                    textWidth = fonts[font].measureWidth(text, -1, -1, false, false);
                    // The text moves left one pixel every 10 ticks of scrollTimer and wraps after
                    // its width plus a 20 px gap. Example: textWidth 80 and scrollTimer 950 give
                    // scroll 95 of a 100 cycle. With width 40 > 5, a second copy is drawn 100 px
                    // to the right.
                    int scroll = scrollTimer / 10 % (textWidth + 20);
                    x -= scroll;
                    repeat = width > textWidth - scroll + 20;
                    break;
                }
            default:
                hAnchor = 1;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (style & 0xc00) {
            case 0:
                anchor = hAnchor | 0x10;
                break;
            case 1024:
                anchor = hAnchor | 0x20;
                y += height;
                break;
            default:
                anchor = hAnchor | 2;
                y += height >> 1;
                break;
        }
        int lines = 1;
        applyTextStyle(fonts[font], style & 0x3c);
        // Lines before startLine are skipped. When none remain, the clip is restored and 0 is
        // returned.
        if (startLine > 1) {
            fonts[font].countLines(text, width);
            if ((text = Sprite.skipLines(text, startLine)).length == 0) {
                drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return 0;
            }
            startLine = 0;
        }
        setTextRange(0, text.length);
        if ((style & 0x40) == 64) {
            lines = (byte) fonts[font].countLines(text, width);
        }
        // Lines are dropped until the block fits the height, with spacing counted only between
        // lines. Example: line height 10, spacing 2, height 30: three lines need 34, two need 22.
        // If one line does not fit, lines reaches 0, which callers treat as no room.
        while (lines * ((fonts[font].lineHeights[0] & 0xff) + fonts[font].lineSpacing) - fonts[font].lineSpacing > height) {
            lines--;
        }
        // textStart is put back after drawing, so drawing leaves it as setTextRange set it.
        int savedStart = textStart;
        drawText(fonts[font], drawGraphics, text, x, y, anchor, startLine, lines, lines);
        if (repeat) {
            // The range is set again so the second marquee copy also covers the whole text.
            setTextRange(0, text.length);
            drawText(fonts[font], drawGraphics, text, x + textWidth + 20, y, anchor, startLine, lines, lines);
        }
        textStart = savedStart;
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Same setup as drawTextBox, but it draws nothing and does not trim to the height. It gives
     * the lines the text needs, which menus compare with the lines drawn to spot an item cut
     * short.
     */
    private static int countTextLines(byte[] text, int x, int y, int width, int height, int style) {
        if (text == null) {
            return 0;
        }
        int clipX = drawGraphics.getClipX();
        int clipY = drawGraphics.getClipY();
        int clipWidth = drawGraphics.getClipWidth();
        int clipHeight = drawGraphics.getClipHeight();
        drawGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int font = style & 3;
        switch (style & 0x300) {
            case 768:
                {
                    fonts[font].measureWidth(text, -1, -1, false, false);
                    break;
                }
            default:
                break;
        }
        byte lines = 1;
        applyTextStyle(fonts[font], style & 0x3c);
        setTextRange(0, text.length);
        if ((style & 0x40) == 64) {
            lines = (byte) fonts[font].countLines(text, width);
        }
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Like drawTextBox without the marquee case, so 0x300 is centred here. While typingIndex is
     * not -1, only the typed part is in range and true is returned.
     */
    private static boolean drawTypedText(byte[] text, int x, int y, int width, int height, int style, int startLine) {
        if (text == null) {
            return false;
        }
        int clipX = drawGraphics.getClipX();
        int clipY = drawGraphics.getClipY();
        int clipWidth = drawGraphics.getClipWidth();
        int clipHeight = drawGraphics.getClipHeight();
        drawGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int font = style & 3;
        boolean typing = false;
        int hAnchor;
        switch (style & 0x300) {
            case 0:
                hAnchor = 4;
                break;
            case 256:
                hAnchor = 8;
                x += width;
                break;
            default:
                hAnchor = 1;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (style & 0xc00) {
            case 0:
                anchor = hAnchor | 0x10;
                break;
            case 1024:
                anchor = hAnchor | 0x20;
                y += height;
                break;
            default:
                anchor = hAnchor | 2;
                y += height >> 1;
                break;
        }
        int lines = 1;
        applyTextStyle(fonts[font], style & 0x3c);
        int visibleLength = typedLength(text.length);
        if (typingIndex != -1) {
            setTextRange(0, visibleLength);
            typing = true;
        } else {
            setTextRange(0, text.length);
        }
        if ((style & 0x40) == 64) {
            lines = (byte) fonts[font].countLines(text, width);
        }
        while (lines * ((fonts[font].lineHeights[0] & 0xff) + fonts[font].lineSpacing) - fonts[font].lineSpacing > height) {
            lines--;
        }
        int savedStart = textStart;
        drawText(fonts[font], drawGraphics, text, x, y, anchor, startLine, lines, lines);
        textStart = savedStart;
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return typing;
    }

    /**
     * Linear blend from 'from' at start to 'to' at end. start must differ from end. Example: 0 to
     * 100 over 0..10 at t 5 gives 50.
     */
    private static int interpolate(int from, int to, int t, int start, int end) {
        long time = t;
        return (int) (from * (end - time) + to * (time - start)) / (end - start);
    }

    /**
     * Draws the decoration for one item type and returns the style for its text. bounds holds x,
     * y, width, height; x and width may be moved to make room for an icon and are written back. A
     * height of 0 or less draws nothing and returns 0.
     */
    private static int decorateMenuItem(int type, int[] bounds, int style, int index) {
        boolean selected = index == menuSelection[currentMenu];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height;
        if ((height = bounds[3]) <= 0) {
            return 0;
        }
        // Unselected marked items get their marker here. Selected ones get it after the highlight
        // so it stays on top.
        if (!selected && (type == 8 || type == 16) && menuItemState[currentMenu][index] == 8) {
            drawItemMarker(x, y, width, height, fonts[0], menuItemText[currentMenu][index], false);
        }
        switch (type) {
            case 0:
                return style;
            case 1:
                // The 6 px icon is added only when one line of the item's font fits the row.
                if ((fonts[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                uiSprites[5].drawFrame(drawGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 2:
                if ((fonts[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                uiSprites[5].drawFrame(drawGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 4:
                if ((fonts[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                uiSprites[5].drawFrame(drawGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 8:
                if (selected) {
                    drawHighlightBar(x, y + (height >> 1) - 5 + 1, width, 11, 3811, 3954, true, true);
                    if (menuItemState[currentMenu][index] == 8) {
                        drawItemMarker(x, y, width, height, fonts[0], menuItemText[currentMenu][index], true);
                    }
                    // 2580 is 0xA14: font 0, centred both ways, style bits 0x14.
                    style = 2580;
                }
                break;
            case 16:
                if (selected) {
                    // The highlight is drawn only while the top state, with its sign bit masked
                    // off, is 10.
                    if ((stateStack[stateDepth] & 0x7fffffff) == 10) {
                        byte[] text = getText(menuItemText[currentMenu][index]);
                        drawHighlightBar(0, y + (height >> 1) - 5 + 1, 128, 11, getColor(3811), getColor(3954), false, true);
                        drawTextBox(text, x, y, width, height, 2580, 0);
                        if (menuItemState[currentMenu][index] == 8) {
                            drawItemMarker(x, y, width, height, fonts[0], menuItemText[currentMenu][index], true);
                        }
                    }
                    style = 2580;
                }
                break;
            case 256:
                {
                    fonts[0].textOffset = 0;
                    byte[] text = getText(menuItemText[currentMenu][index]);
                    fonts[0].setText(text, false);
                    Graphics target;
                    int colorId;
                    if (selected && !highlightDisabled) {
                        target = drawGraphics;
                        colorId = 4053;
                    } else {
                        target = drawGraphics;
                        colorId = 3821;
                    }
                    target.setColor(getColor(colorId));
                    drawGraphics.fillRoundRect(x + 2, y + (height >> 1) - 5 + 1, width - 4, 8, 4, 4);
                    drawGraphics.setColor(0);
                    drawGraphics.drawRoundRect(x + 2, y + (height >> 1) - 5 + 1, width - 4, 8, 4, 4);
                    break;
                }
            case 512:
                {
                    Math.abs((int) (currentTime % 1000L - 500L));
                    screenGraphics.setClip(0, 0, 128, 160);
                    drawBubble(x - 3, y - 4, width + 6, height + 7, -1, -1, true, -16777216, selected ? -13227 : -2236963,
                            selected ? 2 : 1);
                    style = 2048;
                    break;
                }
            case 1024:
                {
                    // The marker area is one and a half times the height. Example: height 10 gives
                    // 15 px, so the bar starts at x+15.
                    int iconSize = height + height / 2;
                    int barX = x + iconSize;
                    int barWidth = width - iconSize;
                    int markerX = x + iconSize;
                    style = 2568;
                    int fillColor = getColor(2729);
                    int lineColor = getColor(0);
                    if (selected) {
                        fillColor = getColor(3821);
                        lineColor = getColor(0);
                    }
                    // State 16 overrides the selection colours and style.
                    if (menuItemState[currentMenu][index] == 16) {
                        style = 2576;
                        fillColor = getColor(2729);
                        lineColor = getColor(0);
                    }
                    drawMarker(drawGraphics, markerX, y + height, height, 3, lineColor, fillColor, true);
                    // The clip is left on the bar. drawTextBox swaps it while drawing and then
                    // restores it.
                    drawGraphics.setClip(barX, y, barWidth, height);
                    drawGraphics.setColor(fillColor);
                    drawGraphics.fillRect(barX, y, barWidth, height);
                    drawGraphics.setColor(lineColor);
                    drawGraphics.drawRect(barX - 1, y, barWidth, height);
                    break;
                }
            case 4096:
                if (selected) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    uiSprites[10].drawFrame(screenGraphics, 0, x + width / 2, y + height / 2, 0, 0, 0);
                    style = 2580;
                }
                break;
            default:
                break;
        }
        bounds[0] = x;
        bounds[2] = width;
        return style;
    }

    private static void drawItemMarker(int x, int y, int width, int height, Sprite font, int textId, boolean highlighted) {
        font.textOffset = 0;
        font.setText(getText(textId), false);
        // Sprite.measuredWidth is read right after setText, so these calls must stay in this
        // order. The marker sits 6 px past the right end of the centred text.
        int offset = (Sprite.measuredWidth >> 1) + 6;
        drawSpriteFrame(getSprite(22, -1), 0, x + (width >> 1) + offset, y + (height >> 1), 0, 0, 0);
    }

    /**
     * Negative frames draw nothing. align places the frame in a width by height box: 0x100 right,
     * 0x200 centre, 0x400 bottom, 0x800 middle. rect is overwritten with the frame bounds.
     */
    private static void drawSpriteFrame(Sprite sprite, int frame, int x, int y, int width, int height, int align) {
        if (sprite == null) {
            return;
        }
        if (frame >= 0) {
            loadFrameBounds(sprite, -1, frame);
            if ((align & 0x100) == 256) {
                x += width - rect[2];
            } else if ((align & 0x200) == 512) {
                x += (width - rect[2]) >> 1;
            }
            if ((align & 0x400) == 1024) {
                y += height - rect[3];
            } else if ((align & 0x800) == 2048) {
                y += (height - rect[3]) >> 1;
            }
            sprite.drawFrame(drawGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawSimpleBubble(int x, int y, int width, int height, int tipX, int tipY, int ignoredStyle,
            boolean tipLeft, boolean ignoredFlag, int fillColor, int borderColor) {
        drawBubble(x, y, width, height, tipX, tipY, tipLeft, fillColor, borderColor, 1);
    }

    /**
     * The border is a larger rounded rect painted first, with the fill on top. The 10 by 10 tail
     * is drawn only when neither tip coordinate is -1, and tipLeft puts its point under the left
     * corner.
     */
    private static void drawBubble(int x, int y, int width, int height, int tipX, int tipY, boolean tipLeft,
            int fillColor, int borderColor, int borderWidth) {
        drawGraphics.setColor(borderColor);
        drawGraphics.fillRoundRect(x - borderWidth, y - borderWidth, width + (borderWidth << 1),
                height + (borderWidth << 1), 8, 8);
        drawGraphics.setColor(fillColor);
        drawGraphics.fillRoundRect(x, y, width, height, 8, 8);
        if (tipX != -1 && tipY != -1) {
            int leftX = tipX;
            int leftY = tipY;
            int rightX = tipX + 10;
            int rightY = tipY;
            int pointX = tipLeft ? leftX : rightX;
            int pointY = tipY + 10;
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillTriangle(leftX, leftY, rightX, rightY, pointX, pointY);
            screenGraphics.setColor(0xff000000 | borderColor & 0xffffff);
            screenGraphics.drawLine(leftX, leftY, pointX, pointY);
            screenGraphics.drawLine(pointX, pointY, rightX, rightY);
        }
    }

    /**
     * Returns true when there is no prompt, or when typing has reached its target after
     * onTypingDone has run. Both counters must be nonzero for the second case.
     */
    private static boolean drawPrompt(int x, int y, int height, int startLine, int lines) {
        if (promptTextId < 0) {
            return true;
        }
        applyTextStyle(fonts[0], 0);
        byte[] text;
        int visibleLength = typedLength((text = getText(promptTextId)).length);
        setTextRange(textStart, visibleLength);
        drawText(fonts[0], drawGraphics, text, x + 18, y + (height >> 1), 6, startLine, lines, 3);
        if (typeTarget != 0 && typeProgress != 0 && typeProgress >= typeTarget) {
            onTypingDone();
            return true;
        }
        return false;
    }

    /**
     * Any exception ends drawing, leaving the panel partly drawn and the clip not restored.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        try {
            Sprite border = uiSprites[10];
            screenGraphics.setClip(x, y, width, height);
            screenGraphics.setColor(-868675581);
            screenGraphics.fillRect(x + 1, y + 2, width - 2, height - 4);
            screenGraphics.fillRect(x + 1, y + 2, width - 2, useAltShade ? altPanelShadeHeight : panelShadeHeight);
            // corners
            border.drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
            border.drawFrame(screenGraphics, 2, x + width, y, 0, 0, 0);
            border.drawFrame(screenGraphics, 3, x, y + height, 0, 0, 0);
            border.drawFrame(screenGraphics, 4, x + width, y + height, 0, 0, 0);
            // top and bottom edges
            screenGraphics.setClip(x + 8, y, width - 16, height);
            for (int offset = 8; offset < width - 8; offset += 16) {
                border.drawFrame(screenGraphics, 7, x + offset, y, 0, 0, 0);
                border.drawFrame(screenGraphics, 8, x + offset, y + height, 0, 0, 0);
            }
            // left and right edges
            screenGraphics.setClip(x, y + 8, width, height - 16);
            for (int offset = 8; offset < height - 8; offset += 16) {
                border.drawFrame(screenGraphics, 5, x, y + offset, 0, 0, 0);
                border.drawFrame(screenGraphics, 6, x + width, y + offset, 0, 0, 0);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Types 32 and 64, and empty menus, draw nothing. menuLastVisible ends as the last item that
     * fully fitted.
     */
    private static void drawMenuVertical(int x, int y, int width, int height, int type) {
        if (menuItemCount[currentMenu] <= 0) {
            return;
        }
        if (type != 32 && type != 64) {
            y += 4;
            height -= 4;
            int rowY = y;
            for (int item = menuFirstVisible[currentMenu]; item < menuItemCount[currentMenu]; item++) {
                // A selected type 4096 row gets one line height less one pixel of extra space
                // above and below.
                if (type == 4096 && item == menuSelection[currentMenu]) {
                    rowY += (fonts[menuItemStyle[currentMenu][0] & 3].lineHeights[0] & 0xff) - 1;
                }
                int rowX = x;
                int rowWidth = width;
                int rowHeight = height - (rowY - y);
                short itemStyle;
                // With bit 0x800 the row is capped at 5 px. This is checked again after decoration
                // because the returned style may set the bit.
                if (((itemStyle = menuItemStyle[currentMenu][item]) & 0x800) == 2048 && 5 < rowHeight) {
                    rowHeight = 5;
                }
                rect[0] = rowX;
                rect[1] = rowY;
                rect[2] = rowWidth;
                rect[3] = rowHeight;
                int style = decorateMenuItem(type, rect, itemStyle, item);
                int itemX = rect[0];
                int itemWidth = rect[2];
                if ((style & 0x800) == 2048 && 5 < rowHeight) {
                    rowHeight = 5;
                }
                byte[] text = getText(menuItemText[currentMenu][item]);
                // This text id gets its 0x3c style bits replaced by 0x1c.
                if (menuItemText[currentMenu][item] == 2307) {
                    style = style & ~0x3c | 0x1c;
                }
                // An item that draws nothing, or fewer lines than it needs, counts as not visible
                // and ends the list.
                int drawnLines = drawTextBox(text, itemX, rowY, itemWidth, rowHeight, style, 0);
                menuLastVisible[currentMenu] = item;
                int neededLines = countTextLines(text, itemX, rowY, itemWidth, rowHeight, style);
                // stop once an item no longer fits completely
                if (drawnLines == 0 || neededLines != drawnLines) {
                    menuLastVisible[currentMenu]--;
                    return;
                }
                // This uses the same blink phase as hidden entries. The cursor goes right of text
                // centred on 64, half the 128 px width used for the screen.
                if (menuItemText[currentMenu][item] == 2307 && (displayFlags & 0x40) == 64 && frameCounter % 12 > 6) {
                    int textWidth = fonts[style & 3].rangeWidth(text, 0, text.length - 1);
                    Sprite cursor;
                    (cursor = uiSprites[12]).drawFrame(screenGraphics, 0, 64 + (textWidth >> 1) + 1, rowY, 0, 0, 0);
                }
                // Example: line height 10, two lines, type 8: rowY advances 10*2 + 4 + 8 = 32.
                rowY = rowY + (fonts[menuItemStyle[currentMenu][0] & 3].lineHeights[0] & 0xff) * drawnLines
                        + 4 * (drawnLines - 1);
                if (type == 256) {
                    rowY += 10;
                } else if (type == 512) {
                    rowY += 10;
                } else {
                    rowY += 8;
                }
                if (type == 4096 && item == menuSelection[currentMenu]) {
                    rowY += (fonts[menuItemStyle[currentMenu][0] & 3].lineHeights[0] & 0xff) - 1;
                }
            }
            return;
        }
    }

    private static void drawMenuHorizontal(int x, int y, int width, int height, int type) {
        if (menuItemCount[currentMenu] > 0 && type != 32 && type != 64) {
            int count = menuItemCount[currentMenu];
            int slotWidth;
            // Items overlap. Each is a third wider than its even share, and the next one starts
            // two thirds of an item width further left. Example: width 120 with 3 items gives slot
            // 40, overlap 13, item width 53 and step 34, so items start at x+67, x+33 and x-1. The
            // guard above keeps count above zero.
            int overlap = (slotWidth = width / count) / 3;
            int itemWidth = slotWidth + overlap;
            int rowY = y;
            int itemX = x + width - itemWidth;
            // Items are drawn from the last to the first, so each lower index is painted over its
            // right-hand neighbour.
            for (int item = count - 1; item >= 0; item--) {
                int cellWidth = itemWidth;
                int cellHeight = height - (rowY - y);
                short itemStyle = menuItemStyle[currentMenu][item];
                rect[0] = itemX;
                rect[1] = rowY;
                rect[2] = cellWidth;
                rect[3] = cellHeight;
                int style = decorateMenuItem(type, rect, itemStyle, item);
                // Text starts past one and a half times the cell height, the same width the 1024
                // decoration gives its marker.
                int textX = rect[0] + (rect[3] + (rect[3] >> 1));
                int textWidth = rect[2] - (rect[3] + (rect[3] >> 1));
                byte[] text = getText(menuItemText[currentMenu][item]);
                int drawnLines = drawTextBox(text, textX, rowY + 1, textWidth, cellHeight, style, 0);
                menuLastVisible[currentMenu] = item;
                byte neededLines = (byte) fonts[style & 3].countLines(text, textWidth);
                // This is a break, not a return, so the selected item is still redrawn on top when
                // a later item did not fit.
                if (drawnLines == 0 || neededLines != drawnLines) {
                    menuLastVisible[currentMenu]--;
                    break;
                }
                itemX -= itemWidth / 3 * 2;
            }
            // draw the selected item again so it lies on top of its neighbours
            int selectedY = y;
            int slotX = x + width - itemWidth;
            // This loop walks the same slots from the right, stepping slotX as the first pass did,
            // so the selected item lands where it was first drawn.
            for (int item = count - 1; item >= menuSelection[currentMenu]; item--) {
                if (item == menuSelection[currentMenu]) {
                    int cellWidth = itemWidth;
                    int cellHeight = height - (selectedY - y);
                    short itemStyle = menuItemStyle[currentMenu][item];
                    rect[0] = slotX;
                    rect[1] = selectedY;
                    rect[2] = cellWidth;
                    rect[3] = cellHeight;
                    int style = decorateMenuItem(type, rect, itemStyle, item);
                    int textX = rect[0] + (rect[3] + (rect[3] >> 1));
                    int textWidth = rect[2] - (rect[3] + (rect[3] >> 1));
                    byte[] text = getText(menuItemText[currentMenu][item]);
                    int drawnLines = drawTextBox(text, textX, selectedY + 1, textWidth, cellHeight, style, 0);
                    menuLastVisible[currentMenu] = item;
                    byte neededLines = (byte) fonts[style & 3].countLines(text, textWidth);
                    if (drawnLines == 0 || neededLines != drawnLines) {
                        menuLastVisible[currentMenu]--;
                        return;
                    }
                }
                slotX -= itemWidth / 3 * 2;
            }
            return;
        }
    }
}
