import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 14: the map and travel (job 18), then the Gate's cutscene (job 19), from a new game, and again in a new game over that save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * All tests share this one game, and each starts where the previous one left off; the name
     * prefixes a_ to d_ fix their order.
     */
    @BeforeClass
    public static void newGame() {
        Phone.start(false);
        StartTest.toMenu(false);
        GameTest.newGame(0);                          // Casual
        assertEquals(2, GameCanvas.currentLocation);
    }

    /**
     * Presses key every 100 ms, at most 60 times, until state is on top; returns whether it came.
     */
    static boolean pressUntil(int key, int state) {
        for (int i = 0; i < 60 && Phone.top() != state; i++) {
            Phone.press(key);
            Phone.sleep(100);
        }
        return Phone.top() == state;
    }

    /** Moves the map cursor with the arrows towards (x, y) until the place's box is under it. */
    static void pointAt(int slot, int x, int y) {
        // At most 40 presses. X is corrected until it is within 4 pixels, then Y.
        for (int i = 0; i < 40 && GameCanvas.hoverSlot != slot; i++)
            Phone.press(Math.abs(GameCanvas.cursorPosX - x) > 4 ? (GameCanvas.cursorPosX > x ? Phone.LEFT : Phone.RIGHT)
                : (GameCanvas.cursorPosY > y ? Phone.UP : Phone.DOWN));
        assertEquals(slot, GameCanvas.hoverSlot);
    }

    /** In the Hall: the Drawer's page (it gives the Key and sets the map places), then the map opened with '*'. */
    static void drawerThenMap() {
        LocationTest.moveTo(50, 68);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(13, 3000));
        assertTrue(pressUntil(Phone.FIRE, 2));        // its three notices
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitTop(0, 3000));           // the map's hint, on its first opening
        assertTrue(pressUntil(Phone.FIRE, 28));
    }

    /** On the map: travels to the Gate, FIRE only closing the loader, and sees the cutscene's first line. */
    static void toGateCutscene() {
        pointAt(3, 63, 128);                          // the Gate's box
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(8, 3000));
        for (int i = 0; i < 40 && Phone.top() != 0; i++) {
            Phone.sleep(250);
            if (GameCanvas.inTransition)
                Phone.press(Phone.FIRE);
        }
        assertEquals(0, Phone.top());
        assertTrue(GameCanvas.cinematic);
    }

    @Test
    public void a_mapTravelsToTheLibraryAndTheSaveHoldsIt() {
        drawerThenMap();
        assertEquals(11, GameCanvas.rowMap[GameCanvas.currentSlot]);
        // 34658 is 0x8762: the scene's 0x762 with bit 0x8000 added.
        assertEquals(34658, GameCanvas.inputState);   // the map's cursor mode
        Phone.press(Phone.RSK);                       // RSK closes the map
        assertTrue(Phone.waitTop(2, 3000));

        Phone.press(Phone.STAR);
        assertTrue(Phone.waitTop(28, 3000));
        pointAt(1, 22, 42);                           // the Library's box
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(8, 3000));           // the loader: travel path, then a key
        assertTrue(pressUntil(Phone.FIRE, 2));
        assertEquals(3, GameCanvas.currentLocation);
        assertEquals(2, GameCanvas.previousLocation);
        assertEquals(3, GameCanvas.selectedSlot);
        // Save sections lie end to end, so section 2 starts after the lengths of sections 0 and 1.
        int pos = GameCanvas.sectionLengths[0] + GameCanvas.sectionLengths[1];   // save section 2
        // Two bytes, low first: location 3 is stored as 3, 0.
        assertEquals(3, (GameCanvas.saveData[pos] & 0xFF) | GameCanvas.saveData[pos + 1] << 8);
        assertTrue(GameCanvas.objects[0].length > 11); // the Library's own records, not the Hall's
        assertEquals(1, GameCanvas.itemRecords[6] & 1); // saved on leaving the Hall, read back here
    }

    @Test
    public void b_gateCutsceneRunsToItsEnd() {
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitTop(28, 3000));
        toGateCutscene();
        boolean letterbox = false, notice = false, follow = false;
        // At most 100 rounds. The three flags are collected with OR because each one holds only
        // for part of the cutscene.
        for (int i = 0; i < 100 && GameCanvas.cinematic; i++) {
            letterbox |= GameCanvas.letterboxShown;
            notice |= GameCanvas.tooltipVisible && GameCanvas.tooltipBox[2] > 0;
            follow |= GameCanvas.followEnabled && GameCanvas.followTarget == 0;
            if (Phone.top() == 0)
                Phone.press(Phone.FIRE);              // each line read and closed
            Phone.sleep(100);
        }
        assertTrue("letterbox, notice over the sign, camera on the sign", letterbox && notice && follow);
        assertFalse(GameCanvas.cinematic || GameCanvas.letterboxShown || GameCanvas.tooltipVisible || GameCanvas.followEnabled);
        assertEquals(-2, GameCanvas.pageCounters[1]); // its page ran to its end
    }

    @Test
    public void c_oldSignCutsceneEndsEarlyOnTheSkipKey() {
        LocationTest.moveTo(64, 30);                  // the Old sign
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(0, 3000));           // the first of its three lines
        assertTrue(GameCanvas.cinematic && GameCanvas.skipRequested);
        int first = GameCanvas.currentTextId;
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(2, 3000));
        assertFalse(GameCanvas.cinematic);
        assertEquals(-2, GameCanvas.pageCounters[2]); // its page ran through to its end
        assertEquals(first, GameCanvas.currentTextId); // without showing the other lines
    }

    @Test
    public void d_newGameOverTheSaveRunsTheGateCutsceneAgain() {
        // From the scene, RSK opens the pause window.
        Phone.press(Phone.RSK);                       // the pause window: quit to the main menu
        assertTrue(Phone.waitTop(13, 3000));
        Phone.sleep(800);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(3000);
        // Back at the main menu (13 over 10), with the scene gone from the stack.
        assertTrue(Phone.onStack(10) && !Phone.onStack(2));
        assertNull("the location texts are unloaded with the scene", GameCanvas.resourceBlocks[0]);
        // With a save, Continue is listed first, so DOWN reaches New game.
        Phone.press(Phone.DOWN);                      // New game, then Yes over the save
        Phone.press(Phone.FIRE);
        Phone.sleep(800);
        // The question lists No, then Yes; newGame's first FIRE confirms Yes before it reaches the
        // modes window.
        Phone.press(Phone.DOWN);
        GameTest.newGame(0);
        assertEquals(0, GameCanvas.itemRecords[6] & 1); // the Key of the earlier game is not read back
        drawerThenMap();
        toGateCutscene();                             // straight from the Hall
    }
}
