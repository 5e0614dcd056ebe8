/*
 * Paints a hand-built sprite chunk into a white 8x4 MIDP image and reads rows back to check
 * frames, flips, animation steps, bounding rectangles, and text measuring, wrapping and drawing. A
 * MicroEmulator J2SE device is installed once so Image.createImage works without a window. chunk()
 * writes little-endian bytes into the shared static stream; sprite() loads a fresh Sprite from it,
 * and font() adds a char map. The text tests also use Sprite's static lineStart, lineEnd,
 * measuredWidth and measuredHeight, and put the line range back to -1 afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteTest {

    /**
     * Opaque ARGB values, matching what row() returns for painted pixels.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;

    /** MIDP images need a device: the emulator's plain J2SE one, without a window. */
    @BeforeClass
    public static void device() {
        // getDisplayComponent returns null, so no window is made; resources come from the test
        // classpath.
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            InputMethod input = new J2SEInputMethod();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    /**
     * Shared by the writers below and replaced on each chunk() call.
     */
    static ByteArrayOutputStream out;

    static void u8(int v) { out.write(v); }
    static void u16(int v) { out.write(v); out.write(v >> 8); }
    /**
     * The unsigned shift keeps the sign bit of colours such as 0xFFFF0000 out of the high half.
     */
    static void u32(int v) { u16(v); u16(v >>> 16); }

    /**
     * Two palettes of {transparent, red, blue}. Module 0: 2x1 {red, blue}; module 1: 1x3 of colour 1.
     * Frame 0: module 0 at (1, 0); frame 1: module 1 at (0, 0) (glyph 'A', width 1).
     * Animation 0: one step, frame 0, 3 ticks, offset (2, 1), flags 0x11.
     */
    static byte[] chunk() {
        out = new ByteArrayOutputStream();
        // Two palettes of three colours each, index 0 transparent.
        u8(2); u8(3);
        u32(0); u32(RED); u32(BLUE);
        u32(0); u32(GREEN); u32(YELLOW);
        u16(2); u8(2); u8(1); u8(1); u8(3);
        // Module 0's pixels as palette indexes: 1 red, then 2 blue.
        u8(1); u8(2);
        u8(1); u8(1); u8(1);
        // Frame count, then one module entry per frame: module index, x, y, flags.
        u16(2);
        u8(1); u16(0); u16(1); u16(0); u8(0);
        u8(1); u16(1); u16(0); u16(0); u8(0);
        u16(1); u16(1);
        // The animation step: frame 0, 3 ticks, offset (2, 1), flags 0x11.
        u8(0); u8(3); u8(2); u8(1); u8(0x11);
        u8(1); u8(2);
        return out.toByteArray();
    }

    static Sprite sprite() {
        Sprite s = new Sprite();
        s.load(chunk(), 0);
        return s;
    }

    static int[] row(Image img, int y, int w) {
        int[] rgb = new int[w];
        img.getRGB(rgb, 0, w, 0, y, w, 1);
        for (int i = 0; i < w; i++) {
            // The white background reads as 0 and any other pixel is forced opaque, so rows
            // compare with the constants whatever alpha the image returns.
            rgb[i] = (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 0 : rgb[i] | 0xFF000000;
        }
        return rgb;
    }

    static Image blank() {
        Image img = Image.createImage(8, 4);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 8, 4);
        return img;
    }

    @Test
    public void drawsFramesWithFlipsAboutTheAnchor() {
        Sprite s = sprite();
        Image img = blank();
        // The arguments are frame, x, y, then flags: frame 0 at (4, 0) puts module 0 at x 5,
        // giving red and blue at 5 and 6.
        s.paintFrame(img.getGraphics(), 0, 4, 0, 0, 0, 0);
        // Flip X mirrors the module about the anchor: 4 - 1 - 2 = 1, so blue and red sit at 1 and
        // 2.
        s.paintFrame(img.getGraphics(), 0, 4, 1, 1, 0, 0);
        // Palette 1 turns indexes 1 and 2 into green and yellow.
        s.palette = 1;
        s.paintFrame(img.getGraphics(), 0, 4, 2, 2, 0, 0);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, RED, BLUE, 0}, row(img, 0, 8));
        // flip Y puts the 1-pixel-high module above the anchor, at y 2 - 0 - 1 = 1
        assertArrayEquals(new int[] {0, BLUE, RED, 0, 0, GREEN, YELLOW, 0}, row(img, 1, 8));
    }

    @Test
    public void animationStepAddsItsOffsetAndFlags() {
        Sprite s = sprite();
        assertEquals(1, s.getAnimationCount());
        assertEquals(1, s.getAnimFrameCount(0));
        assertEquals(3, s.getAnimFrameTime(0, 0));
        // Each step takes five bytes, with its flags at index 4; bit 0x10 is kept as loaded.
        assertEquals(0x10, s.aframes[(s.animStart[0] + 0) * 5 + 4] & 0x10);
        Image img = blank();
        // step flip X: module 0 at -(1) - 2 = -3 from (4 + 2, 0 + 1)
        s.paintAnimFrame(img.getGraphics(), 0, 0, 4, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0, 0, 0, BLUE, RED, 0, 0, 0}, row(img, 1, 8));
        int[] rc = new int[4];
        s.getAnimFrameRect(rc, 0, 0, 0, 0, 0, 0, 0);
        // Rectangles are left, top, right, bottom relative to the anchor, in 8.8 fixed point: with
        // the step's flip X and offset (2, 1), x runs from 2 - 3 = -1 to 1 and y from 1 to 2.
        assertArrayEquals(new int[] {-1 << 8, 1 << 8, 1 << 8, 2 << 8}, rc);
        s.getFrameRect(rc, 0, 0, 0, 1, 0, 0);
        // Frame 0 with flip X alone spans x -3 to -1 and y 0 to 1.
        assertArrayEquals(new int[] {-3 << 8, 0, -1 << 8, 1 << 8}, rc);
    }

    /** The sprite as a font: ' ' is frame 0 (3 px wide), 'A' frame 1 (1 px), 1 px between glyphs. */
    static Sprite font() {
        Sprite s = sprite();
        s.charMap = new byte[256];
        s.charMap['A'] = 1;
        return s;
    }

    @Test
    public void measuresAndWrapsTextInPlace() {
        Sprite s = font();
        byte[] text = "AA AA".getBytes();
        // Glyph widths 1, 1, 3, 1, 1 plus four 1-pixel gaps give 11.
        assertEquals(1 + 1 + 3 + 1 + 1 + 4, s.measureWidth(text, -1, -1, false, false));
        // Characters 3 to 4 are two A's and one gap: 1 + 1 + 1 = 3.
        assertEquals(3, s.measureWidth(text, 3, 4, false, false));
        // At width 5 the 11-pixel text breaks at the space, which is replaced by a carriage return
        // in the same array, giving 2 lines.
        assertEquals(2, s.wrapText(text, 5));
        assertArrayEquals("AA\rAA".getBytes(), text);
        // wrapping again, also wider, starts from the unwrapped text
        assertEquals(2, s.wrapText(text, 5));
        assertEquals(1, s.wrapText(text, 11));
        assertArrayEquals("AA AA".getBytes(), text);
        s.wrapText(text, 5);
        s.measureText(text, false);
        // The widest line, "AA", is 3 pixels wide.
        assertEquals(3, Sprite.measuredWidth);
        assertEquals(2 * 1 + 2, Sprite.measuredHeight);
        // skipLines returns the bytes after the given number of lines, and an empty array past the
        // last line.
        assertArrayEquals("AA".getBytes(), Sprite.skipLines(text, 1));
        assertEquals(0, Sprite.skipLines(text, 2).length);
        // escapes take no width
        assertEquals(3, s.measureWidth("A^1A".getBytes(), -1, -1, false, false));
    }

    @Test
    public void drawsTextRangeWithEscapesAndAnchor() {
        Sprite s = font();
        Image img = blank();
        // Anchored top-right at x 8, the 3-pixel text starts at x 5; the ^1 escape switches to
        // palette 1, so the second A is green and the palette stays 1 afterwards.
        s.drawText(img.getGraphics(), "A^1A".getBytes(), 8, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals(1, s.palette);
        s.palette = 0;
        // The line range limits drawing to the first A, so the escape is never reached and the
        // palette stays 0.
        Sprite.lineStart = 0;
        Sprite.lineEnd = 1;
        s.drawText(img.getGraphics(), "A^1A".getBytes(), 0, 3, Graphics.BOTTOM | Graphics.LEFT);
        // The range is static, so -1 is restored for the tests that follow.
        Sprite.lineStart = -1;
        Sprite.lineEnd = -1;
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, RED, 0, GREEN}, row(img, 1, 8));
        assertArrayEquals(new int[] {RED, 0, 0, 0, 0, RED, 0, GREEN}, row(img, 2, 8));
        assertEquals(0, s.palette);
    }
}
