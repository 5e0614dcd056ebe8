import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 15-17 from a new game (Casual: hints on): a dialogue line, talking to Ada, then the journal after those pages, in the Library.
 * A page starts as FIRE on its hotspot starts it (requestPage(page)); everything after is keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogueTest {

    @BeforeClass
    public static void newGame() {
        // The phone runs on a thread of its own while this thread presses keys.
        new Thread() {
            public void run() {
                Phone.start(false);
            }
        }.start();
        Phone.sleep(3000);
        assertTrue(Phone.waitTop(13, 20000)); // "Enable sound?"
        Phone.press(Phone.FIRE);
        Phone.sleep(2000);
        // Up to 8 FIRE presses, stopping as soon as screen 9 is on top.
        for (int i = 0; i < 8 && Phone.top() != 9; i++) { // title, New game, Casual, Start
            Phone.press(Phone.FIRE);
            Phone.sleep(1000);
        }
        // At most 80 x 250 ms = 20 s for the intro and loader to reach the game screen.
        for (int i = 0; i < 80 && Phone.top() != 2; i++) { // intro, loader
            // FIRE only on screen 9 or during a transition, so no press reaches the game screen
            // once it shows.
            if (Phone.top() == 9 || GameCanvas.inTransition)
                Phone.press(Phone.FIRE);
            Phone.sleep(250);
        }
        assertEquals(2, Phone.top());
    }

    static void startPage(int page) throws Exception {
        Phone.call("requestPage", page);
    }

    /** Waits until the dialogue on top has typed out its rows. */
    static void typed() {
        Phone.sleep(300);
        // Waits up to 4 s, after a first 300 ms, for the rows to type out.
        for (int i = 0; i < 40 && !GameCanvas.animating; i++)
            Phone.sleep(100);
        assertTrue(GameCanvas.animating);
    }

    @Test
    public void b_dialoguePagesAndCloses() throws Exception {
        startPage(1); // the Portrait: a long line, a wait, then a hint-only line
        assertTrue(Phone.waitTop(0, 3000));
        typed();
        int text = GameCanvas.currentTextId;
        assertTrue(GameCanvas.lineCount > 6);
        Phone.press(Phone.RIGHT);
        // RIGHT pages forward by 3 lines, and LEFT back to the start.
        assertEquals(3, GameCanvas.lineOffset);
        typed();
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.lineOffset);
        typed();
        Phone.press(Phone.FIRE);
        // FIRE pages forward as well while lines are left; it closes the line only on its last
        // page.
        assertEquals(3, GameCanvas.lineOffset);
        for (int i = 0; i < 10 && Phone.top() == 0 && GameCanvas.currentTextId == text; i++) {
            typed();
            Phone.press(Phone.FIRE);
        }
        // the page waited for the close, then the hint-only line (hints on)
        for (int i = 0; i < 30 && GameCanvas.currentTextId == text; i++)
            Phone.sleep(100);
        assertEquals(0, Phone.top());
        assertTrue(GameCanvas.currentTextId != text);
        typed();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(2, 3000));
    }

    @Test
    public void c_hintOnlyLineNeedsHints() throws Exception {
        short flags = GameCanvas.inputFlags;
        // Clearing bit 1 of inputFlags turns hints off; the saved flags are restored so later
        // tests keep hints on.
        GameCanvas.inputFlags &= ~2;
        assertFalse((Boolean) Phone.call("showDialogueLine", 3372, 1, -1, -1, 0));
        GameCanvas.inputFlags = flags;
        // a delay closes the line by itself once it has typed out
        assertTrue((Boolean) Phone.call("showDialogueLine", 3372, 0, -1, -1, 3000));
        assertEquals(0, Phone.top());
        assertTrue(Phone.waitTop(2, 5000));
    }

    @Test
    public void d_talkTopicAndItem() throws Exception {
        // Key, Coin and Photo owned, as the Drawer's page leaves them
        GameCanvas.itemRecords[6] |= 1;
        GameCanvas.itemRecords[12] |= 1;
        GameCanvas.itemRecords[96] |= 1;
        PuzzleTest.travel(3); // the map's travel to the Library
        Phone.sleep(500);
        startPage(6); // Ada: talk definition 11
        assertTrue(Phone.waitTop(7, 3000));
        Phone.sleep(500);
        Phone.press(Phone.FIRE); // topic 0 "Who are you?"
        assertTrue(Phone.waitTop(0, 3000));
        assertEquals(36, GameCanvas.currentTextId);
        typed();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(2, 3000));
        assertEquals("the Hall's saved state outlives the talk", 1, GameCanvas.saveData[13]);

        startPage(6);
        assertTrue(Phone.waitTop(7, 3000));
        Phone.sleep(500);
        Phone.press(Phone.DOWN);
        // Two DOWN presses reach the item row because topic 2 is skipped.
        Phone.press(Phone.DOWN); // the item row (topic 2 is off)
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(15, 3000));
        Phone.press(Phone.RIGHT); // the Coin: no answer of its own
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(0, 3000));
        assertEquals(41, GameCanvas.currentTextId); // the fallback answer
        typed();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(2, 3000));
    }

    @Test
    public void e_journalTabsAndClose() {
        Phone.press(Phone.POUND);
        // The tips may already cover the journal, so being on the stack is enough.
        assertTrue(Phone.waitTop(4, 3000) || Phone.onStack(4));
        // the first opening shows the two tips (hints on), each on a journal tick after its sound
        for (int tip = 3372; tip <= 3373; tip++) {
            for (int i = 0; i < 50 && !(Phone.top() == 0 && GameCanvas.currentTextId == tip); i++)
                Phone.sleep(100);
            assertEquals(tip, GameCanvas.currentTextId);
            typed();
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitTop(4, 3000));
        // Both low bits of counters[15] are set once both tips have been shown.
        assertEquals(3, GameCanvas.counters[15] & 3);
        assertEquals(1, GameCanvas.selectedTab);
        point(106, 90); // the other tab
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.selectedTab);
        point(106, 40);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.selectedTab);
        point(94, 119); // next page of the first tab
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.tabCursors[1]);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(2, 3000));
    }

    /** Puts the cursor at screen (x, y). */
    static void point(int x, int y) {
        // Screen to world: the inverse of the camera offset, with the centre of the clip and view
        // plus the anchor.
        GameCanvas.cursorPosX = GameCanvas.cursorTargetX = x + GameCanvas.cameraX - (GameCanvas.clipWidth >> 1) - GameCanvas.anchorX;
        GameCanvas.cursorPosY = GameCanvas.cursorTargetY = y + GameCanvas.cameraY - (GameCanvas.viewHeight >> 1) - GameCanvas.anchorY;
    }
}
