import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 15 from a new Casual game: each puzzle opened by FIRE on its hotspot, played with keys.
 * Travel is handleCommand(1, loc) as the map's FIRE calls it (MapTest travels with the map's keys).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    /**
     * All tests share this one game, and NAME_ASCENDING makes the a_ to e_ prefixes the play
     * order, so each test starts where the one before left the player.
     */
    @BeforeClass
    public static void newGame() {
        Phone.start(false);
        StartTest.toMenu(false);
        GameTest.newGame(0);
    }

    static void travel(int loc) throws Exception {
        Phone.call("handleCommand", 1, loc);
        GameTest.toScene();
        // done() reads playedPages by selectedSlot, so the travel must leave the slot equal to the
        // location.
        assertEquals(loc, GameCanvas.selectedSlot);
    }

    /** FIRE on the hotspot at world (x, y); waits for state. */
    static void open(int x, int y, int state) {
        LocationTest.moveTo(x, y);
        Phone.press(Phone.FIRE);
        // The state may already sit under another window, such as a dialogue pushed at once, so
        // being on the stack also counts.
        assertTrue(Phone.waitTop(state, 3000) || Phone.onStack(state));
    }

    /** Reads every dialogue line that comes within ms. */
    static void lines(int ms) {
        // The loop ends only when no dialogue (state 0) reaches the top within ms, so a slow line
        // can end it early.
        while (Phone.waitTop(0, ms)) {
            DialogueTest.typed();
            Phone.press(Phone.FIRE);
        }
    }

    /** Reads the lines before play until the puzzle on top takes keys. */
    static void toPlay() {
        // This allows about 100 x 100 ms before failing. Each puzzle has its own step at which it
        // takes keys.
        for (int i = 0; i < 100; i++) {
            int top = Phone.top();
            if (top == 0) {
                DialogueTest.typed();
                Phone.press(Phone.FIRE);
            } else if (top == 21 && GameCanvas.dialState == 10 || top == 25 && GameCanvas.puzzleStep == 3
                || top == 26 && GameCanvas.switchStep == 2) {
                return;
            }
            Phone.sleep(100);
        }
        fail("no play");
    }

    static boolean done(int page) {
        int i = 0;
        // The page must be listed in pageIds; the search has no other bound.
        while (GameCanvas.pageIds[i] != page)
            i++;
        return GameCanvas.playedPages[GameCanvas.selectedSlot][i] == 1;
    }

    static void dial(int slot, int value) {
        // FIRE moves between dials until the wanted one is selected.
        while (GameCanvas.selectedDial != slot)
            Phone.press(Phone.FIRE);
        // This also stops once the lock closes (top leaves 21), as it does on the right
        // combination.
        while (GameCanvas.dialPositions[slot] != value && Phone.top() == 21)
            Phone.press(GameCanvas.dialPositions[slot] < value ? Phone.RIGHT : Phone.LEFT);
    }

    @Test
    public void a_dialLock() throws Exception {
        travel(4);
        open(22, 70, 21);
        toPlay();
        dial(1, 1);
        dial(2, 1); // a wrong combination
        Phone.sleep(300);
        assertEquals(21, Phone.top());
        Phone.press(Phone.RSK); // give up
        lines(1500);
        assertEquals(2, Phone.top());
        // After giving up, neither counter 5 nor counter 6 has bit 0 set.
        assertEquals(0, (GameCanvas.counters[5] | GameCanvas.counters[6]) & 1);
        open(22, 70, 21);
        toPlay();
        dial(1, 6);
        dial(2, 8);
        lines(1500);
        assertEquals(2, Phone.top());
        assertEquals(1, GameCanvas.counters[6] & 1);
        assertEquals(0, GameCanvas.counters[5] & 1);
        open(22, 88, 0); // the Lid: its page starts the outcome's page, which runs after it
        assertEquals(59, GameCanvas.currentTextId); // "The dials stop at 6 and 8. ..."
        lines(1500);
    }

    @Test
    public void b_doorCloseUp() {
        open(48, 35, 23);
        lines(1500);
        assertEquals(0, GameCanvas.counters[2] & 1);
        Phone.press(Phone.FIRE);
        lines(1500);
        assertEquals(2, Phone.top());
        assertEquals(1, GameCanvas.counters[2] & 1); // its quest bit
        assertTrue(done(30)); // and the script's page after it
    }

    @Test
    public void c_slidingTiles() throws Exception {
        travel(5);
        open(25, 35, 25); // the first visit: only the introduction
        lines(1500);
        assertEquals(2, Phone.top());
        open(60, 27, 0); // the plaque
        lines(1500);
        assertEquals(1, GameCanvas.counters[13] & 1);
        open(25, 35, 25);
        toPlay();
        Phone.press(Phone.RSK); // an unsolved board
        assertTrue(Phone.waitTop(2, 2000));
        assertFalse(done(35));
        open(25, 35, 25);
        toPlay();
        int[] cells = { 1, 0, 10, 11, 12, 13, 3, 2, 12, 13, 14, 15, 5, 4, 3, 2, 12, 22, 21, 20, 10, 0, 1, 11, 12, 2,
            3, 4, 5, 15, 25, 24, 14, 4, 5, 15, 25, 35 }; // row * 10 + column, from the data's shuffle
        for (int i = 0; i < cells.length && Phone.top() == 25; i++) {
            // For example, 25 is row 2, column 5.
            int r = cells[i] / 10, c = cells[i] % 10;
            // Here RIGHT and LEFT change boardCursorRow, and DOWN and UP change cursorCol.
            while (GameCanvas.boardCursorRow != r)
                Phone.press(GameCanvas.boardCursorRow < r ? Phone.RIGHT : Phone.LEFT);
            while (GameCanvas.cursorCol != c)
                Phone.press(GameCanvas.cursorCol < c ? Phone.DOWN : Phone.UP);
            // This stops as soon as the board closes, which the last solving move does.
            while (GameCanvas.board[r][c] != 12 && Phone.top() == 25)
                Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitTop(0, 8000)); // the reveal, then "Solved!"
        lines(1500);
        assertEquals(2, Phone.top());
        assertTrue(done(35));
    }

    static void flip(int s) {
        while (GameCanvas.switchCursor != s)
            Phone.press(Phone.RIGHT);
        int was = GameCanvas.switchOn[s];
        while (GameCanvas.switchOn[s] == was)
            Phone.press(Phone.FIRE);
        // The next flip only starts once switchStep leaves 3.
        while (GameCanvas.switchStep == 3)
            Phone.sleep(50);
    }

    @Test
    public void d_sevenSwitches() {
        open(100, 35, 26);
        toPlay();
        flip(0);
        Phone.press(Phone.RSK); // unsolved
        assertTrue(Phone.waitTop(2, 2000));
        assertFalse(done(38));
        open(100, 35, 26);
        toPlay();
        // The board reopens as the quit left it, and flipping switches 2 to 6 from here solves it.
        assertEquals("1010001", switches());
        for (int s = 2; s <= 6; s++)
            flip(s);
        assertTrue(Phone.waitTop(0, 5000));
        lines(1500);
        assertEquals(2, Phone.top());
        assertTrue(done(38));
    }

    static String switches() {
        String s = "";
        // These are the digits of switchOn[0..6] in order, for example "1010001".
        for (int i = 0; i < 7; i++)
            s += GameCanvas.switchOn[i];
        return s;
    }

    @Test
    public void e_cluePicture() throws Exception {
        travel(6);
        open(22, 32, 27); // the faded picture: its narration, then it closes itself
        lines(1500);
        assertEquals(2, Phone.top());
        assertTrue(done(41));
        // the Photo (kind 16) owned, as the Drawer's page leaves it; picked in the bar
        GameCanvas.itemRecords[16 * 6] |= 1;
        Phone.call("collectInventory");
        open(25, 115, 27);
        assertEquals(8, GameCanvas.overlayStep);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(2, 2000));
    }
}
