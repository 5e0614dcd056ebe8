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
        assertTrue("scene entered", Phone.onStack(2) || Phone.waitTop(8, 10000));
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
        int x = GameCanvas.cursorPosX;
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.sleep(600);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertTrue("cursor moves", GameCanvas.cursorPosX > x);
    }

    /** First start of the continue test: a Classic game is started and saved on the way into the Hall. */
    public static class FirstStart {
        public static void main(String[] a) {
            Phone.start(true);
            StartTest.toMenu(false);
            newGame(1);
            Phone.sleep(1000);
            System.out.println("mode=" + GameCanvas.itemFlags[16] + " map=" + GameCanvas.counters[11]);
            System.exit(0);
        }
    }

    /** Second start: Continue is listed first and resumes the Hall with the saved mode and map bit. */
    public static class SecondStart {
        public static void main(String[] a) {
            Phone.start(true);
            StartTest.toMenu(false);
            System.out.println("first=" + StartTest.entries().split(" ")[0]);
            Phone.press(Phone.FIRE);
            toScene();
            System.out.println("at=" + GameCanvas.selectedSlot + " mode=" + GameCanvas.itemFlags[16]
                + " map=" + GameCanvas.counters[11]);
            System.exit(0);
        }
    }

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        File home = Files.createTempDirectory("elin").toFile();
        String first = Phone.run("GameTest$FirstStart", home);
        // the map bit of the Hall (counters[11] bit 0) is set on the way in
        assertTrue(first, first.contains("mode=1 map=1"));
        String second = Phone.run("GameTest$SecondStart", home);
        assertTrue(second, second.contains("first=" + StartTest.CONTINUE));
        assertTrue(second, second.contains("at=2 mode=1 map=1"));
    }
}
