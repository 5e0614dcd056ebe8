import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 12: a new game from the menu reaches the Hall; the cursor moves onto hotspots and FIRE runs them; a close-up opens and closes; the keypad opens the Safe for its code only. */
public class LocationTest {
    /**
     * Steps the cursor towards (x, y) until it is within 2 pixels on both axes. It gives up
     * silently after 80 steps, so callers check the status text or state afterwards.
     */
    static void moveTo(int x, int y) {
        for (int i = 0; i < 80; i++) {
            int dx = x - GameCanvas.cursorPosX, dy = y - GameCanvas.cursorPosY;
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2)
                return;
            // X is corrected before Y.
            int key = Math.abs(dx) > 2 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            GameCanvas.instance.keyPressed(key);
            // Far targets (more than 20 pixels away) hold the key for 120 ms and near ones for 40
            // ms, so the cursor doesn't overshoot the 2-pixel window.
            Phone.sleep(Math.max(Math.abs(dx), Math.abs(dy)) > 20 ? 120 : 40);
            GameCanvas.instance.keyReleased(key);
            Phone.sleep(100);
        }
    }

    /**
     * Records are six entries per item, and bit 0 of the first is read as owned; the Coin (2)
     * starts at index 12.
     */
    static boolean owned(int item) {
        return (GameCanvas.itemRecords[item * 6] & 1) == 1;
    }

    @Test
    public void hotspotsRunTheirScripts() throws Exception {
        // Phone.start runs on its own thread here, so the test waits for the sound question itself
        // and allows 20 s.
        new Thread() { public void run() { Phone.start(false); } }.start();
        Phone.sleep(2000);
        assertTrue(Phone.waitTop(13, 20000));            // "Enable sound?"
        Phone.press(Phone.FIRE);
        Phone.waitTop(12, 5000);                         // title
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitTop(13, 5000);                         // main menu
        Phone.sleep(500);
        for (int i = 0; i < 4; i++) {                    // New game, Casual, its description, Start
            Phone.press(Phone.FIRE);
            Phone.sleep(1200);
        }
        // At most 120 × 250 ms = 30 s. FIRE goes to the intro (state 9) only every eighth round,
        // about every 2 s, and to the loader whenever it waits for a key.
        for (int i = 0; i < 120 && Phone.top() != 2; i++) {   // the intro, then the loader
            Phone.sleep(250);
            if (GameCanvas.inTransition || Phone.top() == 9 && i % 8 == 7)
                Phone.press(Phone.FIRE);
        }
        assertEquals(2, Phone.top());
        Phone.sleep(1000);
        // the intro's text screen turned the cursor input off; the new game turned it on again
        assertEquals(0x762, GameCanvas.inputState);

        moveTo(105, 40);                                  // the Door takes the Key: none held
        assertEquals("Door", GameCanvas.statusText);
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        assertEquals(13, Phone.top());                    // "You need something to use here."
        Phone.press(Phone.FIRE);
        Phone.sleep(800);
        assertEquals(2, Phone.top());

        moveTo(50, 68);                                   // the Drawer gives Key, Coin and Photo
        assertEquals("Drawer", GameCanvas.statusText);
        assertFalse(owned(1));
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        // each "Found:" notice holds the page until FIRE closes it, then the next item comes
        assertEquals(13, Phone.top());
        assertTrue(owned(1) && !owned(2));
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        assertTrue(owned(2) && !owned(16));
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        assertTrue(owned(16));
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        assertEquals(2, Phone.top());
        assertFalse(owned(3) || GameCanvas.waitPending);

        moveTo(45, 112);                                  // the bar: FIRE picks the Coin
        // 0x2762 is 0x762 with bit 0x2000 added while the cursor is over the bar.
        assertEquals(0x2762, GameCanvas.inputState);
        Phone.press(Phone.FIRE);
        // The inventory holds item × 6, the start of the item's record: the Coin gives 12.
        assertEquals(2 * 6, GameCanvas.inventory[GameCanvas.selectedInventoryIndex]);
        moveTo(105, 40);                                  // the Door does not take it
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(2, Phone.top());
        assertTrue(owned(1) && GameCanvas.selectedInventoryIndex == 1);
        moveTo(27, 112);                                  // the Key, on the Door: its page runs
        Phone.press(Phone.FIRE);
        assertEquals(1 * 6, GameCanvas.inventory[GameCanvas.selectedInventoryIndex]);
        moveTo(105, 40);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertFalse(owned(1));
        assertEquals(-1, GameCanvas.selectedInventoryIndex);
        assertEquals(0, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF); // its line
        for (int i = 0; i < 10 && Phone.top() != 2; i++)
            Phone.press(Phone.FIRE);

        moveTo(19, 78);                                   // the Box opens close-up 1 (opcode 171)
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(1, 2000));
        moveTo(57, 50);                                   // the Note, seen only in the close-up
        // Up to 12 LEFT presses, stopping once a hotspot name shows.
        for (int i = 0; i < 12 && GameCanvas.statusText == null; i++)
            Phone.press(Phone.LEFT);                      // where it lies depends on the camera
        assertEquals("Note", GameCanvas.statusText);
        Phone.press(Phone.FIRE);
        Phone.sleep(800);
        assertTrue("its line", Phone.onStack(0));
        for (int i = 0; i < 10 && Phone.top() != 1; i++)
            Phone.press(Phone.FIRE);
        Phone.press(Phone.RSK);
        assertTrue("RSK closes it", Phone.waitTop(2, 2000));

        PuzzleTest.travel(3);                             // the Library's Safe: code 1234
        moveTo(52, 72);
        int[] wrong = {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE};
        int[] right = {Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE,
                Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.FIRE};
        for (int[] keys : new int[][] {wrong, right}) {   // the keypad, then its keys
            for (int i = 0; i < keys.length; i++) {
                Phone.press(keys[i]);
                Phone.sleep(300);
            }
            // The keypad's reply may be on top or already under another window.
            assertTrue(Phone.waitTop(0, 2000) || Phone.onStack(0));
            // keys == right compares references, so it is true on the second pass only.
            assertEquals(keys == right, owned(3));        // the Lamp, behind the right code
            for (int i = 0; i < 10 && Phone.top() != 2; i++)
                Phone.press(Phone.FIRE);
            // Each pass must leave the cursor input back at 0x762, its value in the scene.
            assertEquals(0x762, GameCanvas.inputState);
        }
    }
}
