/*
 * Starts a Casual game with an in-memory store, hides and shows the canvas to bring up the pause
 * window (state 13) over the scene (state 2), and opens options and the sound panel from it,
 * returning each time. It then resumes, pauses again and quits to the main menu. Since quitting
 * leaves a save, New game asks No/Yes before the three modes appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and resume in a location (issue 11): its own JVM, since the game starts once a JVM. */
public class PauseTest {

    @Test
    public void hideAndShowInTheHallOpensThePauseWindow() {
        Phone.start(false);
        StartTest.toMenu(false);
        GameTest.newGame(0);
        Phone.sleep(1000);
        // Hiding only marks the canvas paused; the pause window is pushed on showNotify, so the
        // scene stays on top until then.
        GameCanvas.instance.hideNotify();
        assertTrue("paused", GameCanvas.canvasHidden);
        assertEquals(2, Phone.top());
        GameCanvas.instance.showNotify();
        assertTrue("pause window", Phone.waitTop(13, 2000));
        Phone.sleep(800);
        assertEquals("resume, options, quit, sound", "2358 2333 2359 2354", StartTest.entries());
        // One DOWN from resume (highlight 0) reaches options, 2333.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                         // the options over the pause window
        Phone.sleep(800);
        assertEquals("2312 2321 2335", StartTest.entries());
        Phone.press(Phone.RSK);
        Phone.sleep(800);
        assertEquals("2358 2333 2359 2354", StartTest.entries());
        assertEquals("the highlight back on the first entry", 0, GameCanvas.menuSelection[1]);
        // From the first entry, UP wraps to the last one, sound (2354).
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);                         // the sound panel over the pause window
        assertTrue("sound panel", Phone.waitTop(12, 2000));
        assertEquals(26, GameCanvas.rowMap[GameCanvas.currentSlot]);
        // Cell 73 of row 26 holds the panel's label text id: 2820 while sound is off, 2825 once
        // on.
        assertEquals("shows off", 2820, GameCanvas.itemTable[26][73]);
        Phone.press(Phone.FIRE);
        assertTrue("FIRE turns it on", Sound.enabled);
        assertEquals(2825, GameCanvas.itemTable[26][73]);
        Phone.press(Phone.RSK);
        assertTrue("RSK closes it", Phone.waitTop(13, 2000));
        assertTrue(Sound.enabled);
        Phone.sleep(800);
        Phone.press(Phone.FIRE);                         // resume
        assertTrue(Phone.waitTop(2, 2000));
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertTrue(Phone.waitTop(13, 2000));
        Phone.sleep(800);
        // Two DOWNs from resume reach quit, 2359.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                         // quit
        Phone.sleep(3000);
        assertTrue("main menu", Phone.top() == 13 && Phone.onStack(10) && !Phone.onStack(2));
        assertTrue(StartTest.entries().startsWith(StartTest.CONTINUE + " " + StartTest.NEW_GAME));
        // Continue now comes first, so one DOWN reaches New game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                         // New game over a save: asked first
        Phone.sleep(800);
        assertEquals("no, yes", StartTest.NO + " " + StartTest.YES, StartTest.entries());
        // DOWN moves the highlight from No to Yes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(800);
        assertEquals("the modes", "3368 3369 3370", StartTest.entries());
    }
}
