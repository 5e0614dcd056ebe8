import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** New game in a mode, the first location, and continuing a saved game at the next start (issue 11). */
public class GameTest {

    /**
     * From the main menu: New game, the mode (0 Casual, 1 Classic, 2 Expert), Start, the intro's
     * confirm; waits for the loader and closes it with FIRE once loading is done.
     */
    static void newGame(int mode) {
        Phone.press(Phone.FIRE);
        assertTrue("modes window", Phone.waitTop(13, 3000));
        Phone.sleep(500);
        for (int i = 0; i < mode; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        assertTrue("intro text", Phone.waitTop(9, 3000));
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        toScene();
    }

    /** Waits through the loader (state 8 over 2), confirming it when it waits for a key. */
    static void toScene() {
        // The scene may already be on top if the loader finished early; otherwise the loader
        // (state 8) must show within 10 s.
        assertTrue("scene entered", Phone.onStack(2) || Phone.waitTop(8, 10000));
        // At most 40 rounds of 500 ms, about 20 s, for the loader to give way to the scene (state
        // 2).
        for (int i = 0; i < 40 && Phone.top() != 2; i++) {
            Phone.sleep(500);
            if (GameCanvas.inTransition)
                Phone.press(Phone.FIRE);
        }
        assertTrue("scene shown", Phone.waitTop(2, 1000));
    }

    @Test
    public void newGameInExpertModeReachesTheHall() {
        Phone.start(false);
        StartTest.toMenu(false);
        newGame(2);
        assertEquals("the stack holds the scene only", 0, GameCanvas.currentSlot);
        assertEquals("first location", 2, GameCanvas.selectedSlot);
        assertEquals("mode", 2, GameCanvas.itemFlags[16]);
        // Expert turns off the hotspot hints (bits 4 and 8); bit 2 is always set
        assertEquals(2, GameCanvas.inputFlags & 14);
        // entering saved the location (section 2, written flag at byte 1)
        assertEquals(1, GameCanvas.saveData[1]);
        // RIGHT is held for 600 ms so the cursor gets frames to move; Phone.press would hold it
        // for only 150 ms.
        int x = GameCanvas.cursorPosX;
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.sleep(600);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertTrue("cursor moves", GameCanvas.cursorPosX > x);
    }

    /**
     * First start of the continue test: a Classic game, the Drawer's items taken, then quit from the
     * pause window to the main menu, which saves the Hall on leaving it.
     */
    public static class FirstStart {
        public static void main(String[] a) {
            Phone.start(true);
            StartTest.toMenu(false);
            newGame(1);
            Phone.sleep(1000);
            LocationTest.moveTo(50, 68);
            for (int i = 0; i < 4; i++) {                 // the Drawer, then its three notices
                Phone.press(Phone.FIRE);
                Phone.sleep(600);
            }
            // Hiding and then showing the canvas opens the pause window (state 13).
            GameCanvas.instance.hideNotify();
            GameCanvas.instance.showNotify();
            Phone.waitTop(13, 2000);
            Phone.sleep(800);
            // Two DOWNs go from Resume past Options to Quit.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);                      // quit
            Phone.sleep(3000);
            // The result goes back to the parent JVM only as printed text, which the test matches.
            System.out.println("mode=" + GameCanvas.itemFlags[16] + " map=" + GameCanvas.counters[11]
                + " key=" + (GameCanvas.itemRecords[6] & 1) + " top=" + Phone.top());
            // Exiting ends the child JVM, so Phone.run sees the end of its output instead of
            // waiting out the three-minute limit.
            System.exit(0);
        }
    }

    /** Second start: Continue is listed first and resumes the Hall with the saved mode, map bits and items. */
    public static class SecondStart {
        public static void main(String[] a) {
            Phone.start(true);
            StartTest.toMenu(false);
            // The main menu's entries are text ids separated by spaces; the first one should be
            // Continue.
            System.out.println("first=" + StartTest.entries().split(" ")[0]);
            Phone.press(Phone.FIRE);
            toScene();
            System.out.println("at=" + GameCanvas.selectedSlot + " mode=" + GameCanvas.itemFlags[16]
                + " map=" + GameCanvas.counters[11] + " key=" + (GameCanvas.itemRecords[6] & 1)
                + " bar=" + GameCanvas.columnCount);
            System.exit(0);
        }
    }

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        // A fresh user.home holds the file RecordStore both starts share, so no save from an
        // earlier run is read.
        File home = Files.createTempDirectory("elin").toFile();
        String first = Phone.run("GameTest$FirstStart", home);
        // the Hall's map bit (counters[11] bit 0) is set on the way in, the Drawer's page sets bits 1-6
        assertTrue(first, first.contains("mode=1 map=127 key=1 top=13"));
        String second = Phone.run("GameTest$SecondStart", home);
        assertTrue(second, second.contains("first=" + StartTest.CONTINUE));
        assertTrue(second, second.contains("at=2 mode=1 map=127 key=1"));
    }
}
