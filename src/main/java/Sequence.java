import javax.microedition.lcdui.Graphics;

/**
 * One record of a page: hotspot, sprite prop, page record, cell, trigger or level definition.
 *
 * Record format (little endian):
 * <pre>
 * u8   n                      number of 16-bit words that follow (n <= 127)
 * n x  s16 w[0..n-1]          w[0] type id, w[1..6] = A1..A6, w[7..] = B0..
 * </pre>
 * The type id selects a row {sprite chunk, second chunk, kind, flags} of GameCanvas's type table,
 * which GameCanvas hands over in typeTable. A (getAttr): A1 id, A2 x, A3 y, A4 group mask,
 * A5 animation or code, A6 state flags. B (getParam) depends on the kind. Ids (A1) are unique
 * over the pages loaded together, since find and indexOf search every page.
 */
public class Sequence {

    /** GameCanvas's type table, 4 ints per type id; set by GameCanvas before records load. */
    public static int[] typeTable;
    /** GameCanvas's page arrays of all records and of hotspots; set by GameCanvas. */
    public static Sequence[][] pages;
    public static Sequence[][] hotspots;

    /**
     * Index 0 is never loaded: w[0] is the type id, so A1..A6 live at 1..6 and attrs[0] stays 0.
     */
    private short[] attrs = new short[7];
    private short[] params;
    private short loadedState;

    public int kind;
    public int index;
    public short spriteId;
    private boolean withSprite;
    public Sprite sprite;
    public boolean secondary;
    /** The tile map chunk of a page record: the type's second chunk. */
    public int tileMapId;

    public void setCapacity(int n) {
        params = new short[n];
    }

    public void load(byte[] data, int off) {
        int n = data[off++] & 0xFF;
        int type = word(data, off);
        for (int i = 1; i < 7; i++) {
            // Words beyond the record's count read as 0, so a record with n = 3 has A1, A2 and
            // zeros for A3..A6.
            attrs[i] = i < n ? word(data, off + 2 * i) : 0;
        }
        // At least 28 B slots, so setParam(0..27) works on short records; n = 10 gives 3 loaded
        // values in a 28-slot array, and n < 7 also gives 28.
        params = new short[n - 7 > 28 ? n - 7 : 28];
        for (int i = 7; i < n; i++) {
            params[i - 7] = word(data, off + 2 * i);
        }
        // Each type id owns 4 consecutive ints of the table: type 5 reads typeTable[20..22].
        spriteId = (short) typeTable[type * 4];
        withSprite = spriteId != 0;
        tileMapId = typeTable[type * 4 + 1];
        kind = typeTable[type * 4 + 2];
        // Kept so resetAll can put A6 back to its loaded value.
        loadedState = attrs[6];
    }

    private static short word(byte[] data, int off) {
        // Little endian, signed: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1.
        return (short) ((data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8);
    }

    public short getAttr(int i) {
        return attrs[i];
    }

    public void setAttr(int i, int v) {
        attrs[i] = (short) v;
    }

    public short getParam(int i) {
        return params[i];
    }

    public void setParam(int i, int v) {
        params[i] = (short) v;
    }

    public boolean hasSprite() {
        return withSprite;
    }

    /** Without a sprite, hotspots take their size from B3 and B4. */
    public boolean isHotspot() {
        return kind == 1 || kind == 2;
    }

    /** A trigger is enabled while bit 0 of its state flags is set. */
    public boolean isEnabled() {
        return (attrs[6] & 1) != 0;
    }

    /** Nothing is derived from the B values, so there is nothing to redo after one changes. */
    public void refresh() {
    }

    /** The state of an object is the animation it shows. */
    public void setState(int s) {
        attrs[5] = (short) s;
    }

    /** Paints the object's sprite, animation A5 step 0, at (A2 - ox, A3 - oy). */
    public void draw(Graphics g, int ox, int oy) {
        if (sprite != null && attrs[5] >= 0) {
            sprite.paintAnimFrame(g, attrs[5], 0, attrs[2] - ox, attrs[3] - oy, 0, 0, 0);
        }
    }

    /** Saves the low byte of the state flags at buf[pos]. */
    public int writeState(byte[] buf, int pos) {
        // Only the low 8 bits of the flags survive a save.
        buf[pos] = (byte) attrs[6];
        return pos + 1;
    }

    /** Restores the state flags from buf[pos]; 66 means "not saved" and keeps them. */
    public int readState(byte[] buf, int pos) {
        if (buf[pos] != 66) {
            attrs[6] = (short) (buf[pos] & 0xFF);
        }
        return pos + 1;
    }

    /** The loaded record whose id (A1) is id, with index set to its place in its page; null if none. */
    public static Sequence find(int id) {
        for (int p = 0; p < pages.length; p++) {
            if (pages[p] == null) {
                continue;
            }
            for (int i = 0; i < pages[p].length; i++) {
                Sequence s = pages[p][i];
                if (s != null && s.attrs[1] == id) {
                    // index is a side effect of the search; the first match over all pages wins.
                    s.index = i;
                    return s;
                }
            }
        }
        return null;
    }

    /** Position in its page's hotspot list of the hotspot whose id is id; -1 if none. */
    public static int indexOf(int id) {
        for (int p = 0; p < hotspots.length; p++) {
            if (hotspots[p] == null) {
                continue;
            }
            for (int i = 0; i < hotspots[p].length; i++) {
                if (hotspots[p][i] != null && hotspots[p][i].attrs[1] == id) {
                    // This is the place within one page's hotspot list; which page it was in is
                    // not returned.
                    return i;
                }
            }
        }
        return -1;
    }

    /** Puts the state flags of every loaded record back to their loaded value. */
    public static void resetAll() {
        for (int p = 0; p < pages.length; p++) {
            if (pages[p] == null) {
                continue;
            }
            for (int i = 0; i < pages[p].length; i++) {
                if (pages[p][i] != null) {
                    pages[p][i].attrs[6] = pages[p][i].loadedState;
                }
            }
        }
    }
}
