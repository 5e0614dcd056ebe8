import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and bitmap font. Every Sprite is made by GameCanvas.createSprite from one data
 * chunk.
 *
 * Chunk format (all numbers little endian):
 * <pre>
 * u8   P                      palette count (>= 1)
 * u8   C                      colours per palette; colour index 0 is transparent
 * P*C  u32 ARGB               colour c of palette p at p*C + c
 * u16  M                      module count
 * M x  { u8 w, u8 h }         module sizes
 * M x  w*h u8                 colour indices of each module, row major
 * u16  F                      frame count
 * F x  { u8 n; n x { u16 module, s16 dx, s16 dy, u8 flags } }   modules placed from the anchor
 * u16  A                      animation count
 * A x  u16 steps              steps per animation
 * S x  { u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags }           S = all steps, animation order
 * s8   charSpacing            font: extra pixels after each glyph
 * s8   lineSpacing            pixels between text lines
 * </pre>
 * Flags: bit 0 flips X, bit 1 flips Y; step flags 0x10 and 0x20 ask for the hit and end sounds.
 * A flipped frame mirrors its modules about the anchor. The font's glyph of byte c is frame
 * charMap[c]; its advance is the frame's width (right edge of its modules from x = 0) plus
 * charSpacing, and the line height is module 0's height. In text, bytes 10 and 13 break lines and
 * '^' plus one byte is an escape: a digit selects that palette, any other byte draws nothing.
 */
public class Sprite {

    public int paletteCount;
    public int palette;

    int colours;
    int[] argb;
    int[] moduleW;
    int[] moduleH;
    byte[][] pixels;
    Image[][] images;

    short[][] frameModules;
    short[][] frameX;
    short[][] frameY;
    byte[][] frameFlags;

    public short[] animStart;
    public short[] animSteps;
    public byte[] aframes;

    // Text
    public byte[] charMap;
    public byte[] lineHeights;
    public int lineSpacing;
    public int charSpacing;
    public int textOffset;
    public int tint;
    public static int lineStart = -1;
    public static int lineEnd = -1;
    public static int measuredWidth;
    public static int measuredHeight;

    public void load(byte[] data, int off) {
        paletteCount = data[off++] & 0xFF;
        colours = data[off++] & 0xFF;
        // Colour c of palette p is argb[p * colours + c].
        argb = new int[paletteCount * colours];
        for (int i = 0; i < argb.length; i++) {
            // The top byte needs no mask: its sign bits are shifted out past bit 31.
            argb[i] = (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8 | (data[off + 2] & 0xFF) << 16 | data[off + 3] << 24;
            off += 4;
        }
        int m = u16(data, off);
        off += 2;
        moduleW = new int[m];
        moduleH = new int[m];
        // Every module's height is kept, but text uses only lineHeights[0].
        lineHeights = new byte[m];
        for (int i = 0; i < m; i++) {
            moduleW[i] = data[off++] & 0xFF;
            moduleH[i] = data[off++] & 0xFF;
            lineHeights[i] = (byte) moduleH[i];
        }
        pixels = new byte[m][];
        for (int i = 0; i < m; i++) {
            pixels[i] = new byte[moduleW[i] * moduleH[i]];
            // Pixel data starts only after all M size pairs.
            System.arraycopy(data, off, pixels[i], 0, pixels[i].length);
            off += pixels[i].length;
        }
        // Images are made lazily, one per palette and module, by moduleImage.
        images = new Image[paletteCount][m];
        int f = u16(data, off);
        off += 2;
        frameModules = new short[f][];
        frameX = new short[f][];
        frameY = new short[f][];
        frameFlags = new byte[f][];
        for (int i = 0; i < f; i++) {
            int n = data[off++] & 0xFF;
            frameModules[i] = new short[n];
            frameX[i] = new short[n];
            frameY[i] = new short[n];
            frameFlags[i] = new byte[n];
            for (int j = 0; j < n; j++) {
                frameModules[i][j] = (short) u16(data, off);
                // The cast back to short makes dx and dy signed.
                frameX[i][j] = (short) u16(data, off + 2);
                frameY[i][j] = (short) u16(data, off + 4);
                frameFlags[i][j] = data[off + 6];
                // Each placement is 7 bytes: u16 module, s16 dx, s16 dy, u8 flags.
                off += 7;
            }
        }
        int a = u16(data, off);
        off += 2;
        animStart = new short[a];
        animSteps = new short[a];
        int steps = 0;
        for (int i = 0; i < a; i++) {
            // Start offsets are running sums: step counts 3, 2, 4 give starts 0, 3, 5 and 9 steps
            // in all.
            animStart[i] = (short) steps;
            animSteps[i] = (short) u16(data, off);
            steps += animSteps[i];
            off += 2;
        }
        // Each step is 5 bytes: frame, ticks, dx, dy, flags.
        aframes = new byte[steps * 5];
        System.arraycopy(data, off, aframes, 0, aframes.length);
        off += aframes.length;
        charSpacing = data[off++];
        lineSpacing = data[off];
    }

    private static int u16(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8;
    }

    /** Builds the images of palette pal, modules first..last (-1 = all); copyPal is unused (-1). */
    public void buildCache(int pal, int firstModule, int lastModule, int copyPal) {
        if (lastModule == -1) {
            lastModule = moduleW.length - 1;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            moduleImage(pal, m);
        }
    }

    private Image moduleImage(int pal, int m) {
        Image img = images[pal][m];
        if (img == null) {
            byte[] src = pixels[m];
            int[] rgb = new int[src.length];
            for (int i = 0; i < src.length; i++) {
                int c = src[i] & 0xFF;
                // Index 0 always becomes fully transparent, whatever that palette entry holds.
                rgb[i] = c == 0 ? 0 : argb[pal * colours + c];
            }
            img = images[pal][m] = Image.createRGBImage(rgb, moduleW[m], moduleH[m], true);
        }
        return img;
    }

    /** Drops the colour indices; only the palettes already built can be drawn afterwards. */
    public void freeRawData() {
        // Afterwards moduleImage has no pixels to build a missing image from, so every palette and
        // module to be drawn must be built first, for example with buildCache.
        pixels = null;
    }

    public void release() {
        images = null;
        pixels = null;
    }

    // ---- painting

    public void paintModule(Graphics g, int module, int x, int y, int flags) {
        int transform;
        // Flag bits map to MIDP transforms: X flip is MIRROR, Y flip alone is MIRROR_ROT180, both
        // is ROT180.
        switch (flags & 3) {
            case 1:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case 2:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
            default:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        g.drawRegion(moduleImage(palette, module), 0, 0, moduleW[module], moduleH[module], transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        short[] mods = frameModules[frame];
        for (int j = 0; j < mods.length; j++) {
            int m = mods[j];
            int mx = frameX[frame][j];
            int my = frameY[frame][j];
            if ((flags & 1) != 0) {
                // Mirroring about the anchor: a module at dx = 2, 5 wide, moves to -7 and covers
                // -7..-2.
                mx = -mx - moduleW[m];
            }
            if ((flags & 2) != 0) {
                my = -my - moduleH[m];
            }
            // XOR combines the flips: a module flipped in the frame, drawn in a flipped frame,
            // comes out unflipped.
            paintModule(g, m, x + mx, y + my, frameFlags[frame][j] ^ flags);
        }
    }

    public void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int p = (animStart[anim] + aframe) * 5;
        int dx = aframes[p + 2];
        int dy = aframes[p + 3];
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        // Only the two flip bits reach paintFrame; the sound bits 0x10 and 0x20 are dropped.
        paintFrame(g, aframes[p] & 0xFF, x + dx, y + dy, (aframes[p + 4] ^ flags) & 3, hx, hy);
    }

    /** rc = {left, top, right, bottom} of the frame drawn at (x, y), in pixels << 8. */
    public void getFrameRect(int[] rc, int frame, int x, int y, int flags, int hx, int hy) {
        int left = 0, top = 0, right = 0, bottom = 0;
        short[] mods = frameModules[frame];
        for (int j = 0; j < mods.length; j++) {
            int m = mods[j];
            int mx = frameX[frame][j];
            int my = frameY[frame][j];
            if ((flags & 1) != 0) {
                mx = -mx - moduleW[m];
            }
            if ((flags & 2) != 0) {
                my = -my - moduleH[m];
            }
            // The first module seeds all four edges; a frame with no modules gives an empty rect
            // at (x, y).
            if (j == 0 || mx < left) {
                left = mx;
            }
            if (j == 0 || my < top) {
                top = my;
            }
            if (j == 0 || mx + moduleW[m] > right) {
                right = mx + moduleW[m];
            }
            if (j == 0 || my + moduleH[m] > bottom) {
                bottom = my + moduleH[m];
            }
        }
        // Fixed point with 8 fraction bits: x + left = 10 gives 2560.
        rc[0] = (x + left) << 8;
        rc[1] = (y + top) << 8;
        rc[2] = (x + right) << 8;
        rc[3] = (y + bottom) << 8;
    }

    public void getAnimFrameRect(int[] rc, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int p = (animStart[anim] + aframe) * 5;
        int dx = aframes[p + 2];
        int dy = aframes[p + 3];
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        getFrameRect(rc, aframes[p] & 0xFF, x + dx, y + dy, (aframes[p + 4] ^ flags) & 3, hx, hy);
    }

    // ---- animations

    public int getAnimationCount() {
        return animStart.length;
    }

    public int getAnimFrameCount(int anim) {
        return animSteps[anim];
    }

    public int getAnimFrameTime(int anim, int aframe) {
        return aframes[(animStart[anim] + aframe) * 5 + 1] & 0xFF;
    }

    // ---- text

    public void applyEscape(byte code) {
        if (code >= '0' && code <= '9') {
            // A digit past the last palette takes the last one: '7' with 3 palettes gives palette
            // 2.
            palette = code - '0' < paletteCount ? code - '0' : paletteCount - 1;
        }
    }

    /** Width of a glyph frame: the right edge of its modules, measured from the anchor. */
    private int glyphWidth(int frame) {
        int w = 0;
        short[] mods = frameModules[frame];
        for (int j = 0; j < mods.length; j++) {
            // Only right edges count, so pixels left of the anchor add no width.
            int r = frameX[frame][j] + moduleW[mods[j]];
            if (r > w) {
                w = r;
            }
        }
        return w;
    }

    /** Width of text[start, end): glyph advances, escapes skipped, no spacing after the last glyph. */
    private int lineWidth(byte[] text, int start, int end) {
        int w = 0;
        int glyphs = 0;
        for (int i = start; i < end; i++) {
            if (text[i] == '^') {
                // The escape and its byte take no width.
                i++;
                continue;
            }
            w += glyphWidth(charMap[text[i] & 0xFF] & 0xFF);
            glyphs++;
        }
        // Spacing only between glyphs: three glyphs 5 wide with charSpacing 1 give 17.
        return glyphs > 0 ? w + (glyphs - 1) * charSpacing : 0;
    }

    private static boolean isBreak(byte b) {
        return b == 10 || b == 13;
    }

    /**
     * Sets measuredWidth (widest line) and measuredHeight (block height) of the text range
     * [lineStart, lineEnd), -1 meaning the whole text.
     */
    public void measureText(byte[] text, boolean flag) {
        int start = lineStart == -1 ? 0 : lineStart;
        int end = lineEnd == -1 ? text.length : lineEnd;
        int lines = 1;
        int widest = 0;
        int from = start;
        // i runs up to end so the last line, which has no break after it, is measured too.
        for (int i = start; i <= end; i++) {
            if (i == end || isBreak(text[i])) {
                int w = lineWidth(text, from, i);
                if (w > widest) {
                    widest = w;
                }
                if (i < end) {
                    lines++;
                }
                from = i + 1;
            }
        }
        measuredWidth = widest;
        // 3 lines of height 8 with lineSpacing 2 give 3 * 8 + 2 * 2 = 28.
        measuredHeight = lines * (lineHeights[0] & 0xFF) + (lines - 1) * lineSpacing;
    }

    /** Widest line of text[start..end] (end inclusive); -1, -1 = the whole text. */
    public int measureWidth(byte[] text, int start, int end, boolean flagA, boolean flagB) {
        // The static range and results are saved and put back, so measuring here leaves a caller's
        // range untouched.
        int savedStart = lineStart, savedEnd = lineEnd, savedW = measuredWidth, savedH = measuredHeight;
        lineStart = start == -1 ? 0 : start;
        // end is inclusive here, and the range used by measureText is exclusive, hence + 1.
        lineEnd = end == -1 ? text.length : end + 1;
        measureText(text, false);
        int w = measuredWidth;
        lineStart = savedStart;
        lineEnd = savedEnd;
        measuredWidth = savedW;
        measuredHeight = savedH;
        return w;
    }

    /**
     * Word-wraps text in place to width pixels and returns its line count. Breaks made here are
     * written as 13 and turned back into spaces first, so wrapping again gives the same lines;
     * the text's own line breaks are 10.
     */
    public int wrapText(byte[] text, int width) {
        for (int i = 0; i < text.length; i++) {
            // Earlier wraps are undone first so the same text always wraps alike.
            if (text[i] == 13) {
                text[i] = ' ';
            }
        }
        int lines = 1;
        int lineFrom = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '^') {
                i++;
                continue;
            }
            if (text[i] == 10) {
                lines++;
                lineFrom = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ') {
                // A line is broken at the space before the current word once the line up to here
                // is too wide; a single word wider than width stays whole.
                if (lineWidth(text, lineFrom, i) > width && lastSpace != -1) {
                    text[lastSpace] = 13;
                    lines++;
                    lineFrom = lastSpace + 1;
                }
                lastSpace = i;
            }
        }
        // The last word has no space after it, so it is checked after the loop.
        if (lineWidth(text, lineFrom, text.length) > width && lastSpace != -1) {
            text[lastSpace] = 13;
            lines++;
        }
        return lines;
    }

    /** The bytes after the n-th line break (10 and 13 each count); empty if there are fewer. */
    public static byte[] skipLines(byte[] text, int n) {
        int i = 0;
        while (n > 0 && i < text.length) {
            if (isBreak(text[i])) {
                n--;
            }
            i++;
        }
        // With fewer than n breaks nothing is left.
        byte[] rest = new byte[n > 0 ? 0 : text.length - i];
        System.arraycopy(text, text.length - rest.length, rest, 0, rest.length);
        return rest;
    }

    /**
     * Draws text[lineStart, lineEnd) (-1 = whole text) in the current palette. The anchor's
     * horizontal part applies to each line and its vertical part to the block of lines.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int start = lineStart == -1 ? 0 : lineStart;
        int end = lineEnd == -1 ? text.length : lineEnd;
        int h = lineHeights[0] & 0xFF;
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (isBreak(text[i])) {
                lines++;
            }
        }
        int block = lines * h + (lines - 1) * lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= block;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER lifts by half the block: a 28-pixel block moves up 14.
            y -= block >> 1;
        }
        int from = start;
        for (int i = start; i <= end; i++) {
            if (i < end && !isBreak(text[i])) {
                continue;
            }
            int cx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                cx -= lineWidth(text, from, i);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                cx -= lineWidth(text, from, i) >> 1;
            }
            for (int k = from; k < i; k++) {
                if (text[k] == '^') {
                    // The palette chosen by an escape stays set after drawText returns.
                    applyEscape(text[++k]);
                    continue;
                }
                int frame = charMap[text[k] & 0xFF] & 0xFF;
                paintFrame(g, frame, cx, y, 0, 0, 0);
                cx += glyphWidth(frame) + charSpacing;
            }
            y += h + lineSpacing;
            from = i + 1;
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // getBytes uses the platform's default encoding, so each byte maps through charMap as it
        // stands.
        drawText(g, s.getBytes(), x, y, anchor);
    }
}
