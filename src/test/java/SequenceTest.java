/*
 * Builds Sequence records by hand and checks what Sequence reads from them: the kind and sprite
 * that the type table gives, attributes and parameters, lookup by id over the page and hotspot
 * arrays, and one state byte per record in a save buffer. Sequence.typeTable, pages and hotspots
 * are static and shared, so each test assigns them before it loads or finds anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequenceTest {

    /** Type 0: sprite chunk 54, kind 3; type 1: no sprite, kind 1 (hotspot); type 2: page record. */
    static final int[] TYPES = {54, 0, 3, 0, 0, 0, 1, 0, 132, 126, 4, 0};

    /** A record: length byte, then type id and words as 16-bit little endian. */
    static byte[] record(int... words) {
        // One length byte plus two bytes per word, so record(0, 5) is 5 bytes.
        byte[] r = new byte[1 + 2 * words.length];
        r[0] = (byte) words.length;
        for (int i = 0; i < words.length; i++) {
            // Low byte first; -5 becomes 0xFB, 0xFF, and the getAttr(2) assertion shows the loader
            // reads it back signed.
            r[1 + 2 * i] = (byte) words[i];
            r[2 + 2 * i] = (byte) (words[i] >> 8);
        }
        return r;
    }

    static Sequence load(byte[] data, int off) {
        Sequence s = new Sequence();
        s.load(data, off);
        return s;
    }

    @Test
    public void loadsARecordAtItsLengthByte() {
        Sequence.typeTable = TYPES;
        // Word 0 is the type id; getAttr(n) reads word n (700, -5, and 2 at word 6), and
        // getParam(k) reads word k + 7, so B3 is word 10 (16) and B17 is word 24 (300).
        byte[] rec = record(1, 700, -5, 40, 3, 14, 2, 0, 0, 0, 16, 12, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300);
        byte[] data = new byte[2 + rec.length];
        // Two bytes of padding in front check that load starts at the given offset.
        System.arraycopy(rec, 0, data, 2, rec.length);
        Sequence s = load(data, 2);
        assertEquals(1, s.kind);
        assertFalse(s.hasSprite());
        assertTrue(s.isHotspot());
        assertEquals(700, s.getAttr(1));
        assertEquals(-5, s.getAttr(2));
        assertEquals(2, s.getAttr(6));
        assertEquals(16, s.getParam(3));
        assertEquals(300, s.getParam(17));
        // B reads 0 past the record, up to B27
        assertEquals(0, s.getParam(27));

        Sequence prop = load(record(0, 5), 0);
        assertEquals(3, prop.kind);
        assertEquals(54, prop.spriteId);
        prop.spriteId = 0;
        // A zeroed spriteId still counts as a sprite, so hasSprite does not test for a non-zero
        // id.
        assertTrue(prop.hasSprite());
        Sequence page = load(record(2, 9, 0, 0, 0, 132), 0);
        assertEquals(4, page.kind);
        assertEquals(126, page.tileMapId);
    }

    @Test
    public void findsRecordsByIdOverThePages() {
        Sequence.typeTable = TYPES;
        Sequence prop = load(record(0, 11), 0);
        Sequence spot = load(record(1, 12, 0, 0, 0, 0, 7), 0);
        Sequence.pages = new Sequence[4][];
        Sequence.hotspots = new Sequence[4][];
        Sequence.pages[2] = new Sequence[] {null, prop, spot};
        Sequence.hotspots[2] = new Sequence[] {spot};
        // find walks every page array, skips null slots, and sets index to the record's slot in
        // its page: spot 2, prop 1.
        assertSame(spot, Sequence.find(12));
        assertEquals(2, spot.index);
        assertSame(prop, Sequence.find(11));
        assertEquals(1, prop.index);
        assertNull(Sequence.find(13));
        // indexOf counts only in the hotspot arrays, so the non-hotspot prop gives -1.
        assertEquals(0, Sequence.indexOf(12));
        assertEquals(-1, Sequence.indexOf(11));

        // state: one byte per record, 66 keeps it, resetAll restores the loaded value
        byte[] save = {0, 3, 66};
        // readState sets attribute 6 from the byte and returns the next offset.
        assertEquals(2, spot.readState(save, 1));
        assertEquals(3, spot.getAttr(6));
        // The byte 66 leaves attribute 6 unchanged but still advances the offset.
        assertEquals(3, spot.readState(save, 2));
        assertEquals(3, spot.getAttr(6));
        Sequence.resetAll();
        assertEquals(7, spot.getAttr(6));
        assertEquals(1, spot.writeState(save, 0));
        assertEquals(7, save[0]);
    }
}
