import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start: splash, loader, "enable sound?" window, title screen and main menu (issue 9). */
public class StartTest {
    /**
     * These are the text ids that entries() lists for these menu items.
     */
    static final int YES = 3349, NO = 3348, CONTINUE = 2330, NEW_GAME = 2331, EXIT = 2337;

    /** Texts of the entries that the window on top lists. */
    static String entries() {
        StringBuffer b = new StringBuffer();
        // rowEnds[1] is the number of entries in the window on top.
        for (int i = 0; i < GameCanvas.rowEnds[1]; i++)
            b.append(GameCanvas.menuItemText[1][i]).append(' ');
        return b.toString().trim();
    }

    /** From the start to the main menu, answering the sound window with Yes or No. */
    static void toMenu(boolean sound) {
        // The splash and loader come first, hence the long wait.
        assertTrue("sound window", Phone.waitTop(13, 40000));
        Phone.sleep(500);
        // With the top bit masked off, 30 marks the sound window and 10 the main menu.
        assertEquals(30, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);
        assertEquals(YES + " " + NO, entries());
        // Yes is listed first, so DOWN moves to No.
        if (!sound)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(sound, Sound.enabled);
        assertTrue("title", Phone.waitTop(12, 10000));
        // a first sound can hold the frames up: press again while the title stays
        for (int i = 0; i < 5 && Phone.top() == 12; i++) {
            Phone.press(Phone.FIRE);
            Phone.waitTop(13, 2000);
        }
        assertTrue("main menu", Phone.waitTop(13, 1000));
        Phone.sleep(500);
        assertEquals(10, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);
    }

    @Test
    public void startAnswerNoThenTitleThenMenu() throws Exception {
        Phone.start(false);
        toMenu(false);
        // no save: Continue is not listed; New game first, Exit last
        assertEquals(NEW_GAME + " 2332 2333 2335 2336 " + EXIT, entries());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.menuSelection[1]);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.menuSelection[1]);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Going UP from entry 0 wraps to the sixth entry, index 5.
        assertEquals("wraps to the last entry", 5, GameCanvas.menuSelection[1]);

        // a save record of the wrong size, as the start reads it, is deleted and made anew
        int size = GameCanvas.saveData.length;
        RecordStore rs = RecordStore.openRecordStore("ELInternado", true);
        // A 10-byte record 1 is the wrong size, so loadSaveData has to replace it with one of
        // saveData.length.
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        Phone.call("loadSaveData");
        assertEquals(size, GameCanvas.saveData.length);
        rs = RecordStore.openRecordStore("ELInternado", true);
        assertEquals(size, rs.getRecordSize(1));
        rs.closeRecordStore();
    }

    /** Yes turns the sound on; a save made then lists Continue first at the next start. */
    @Test
    public void yesAndContinueAfterSave() throws Exception {
        // This is a fresh home with no record store. Both runs share it, so MenuRun sees what
        // SaveRun saved.
        File home = Files.createTempDirectory("elin").toFile();
        String out = Phone.run("StartTest$SaveRun", home);
        assertTrue(out, out.contains("sound=true"));
        out = Phone.run("StartTest$MenuRun", home);
        assertTrue(out, out.contains("menu=" + CONTINUE + " " + NEW_GAME + " "));
    }

    /** First run: answers Yes, then saves as a started game does (loader command 16, a game section). */
    public static class SaveRun {
        public static void main(String[] a) throws Exception {
            try {
                Phone.start(true);
                toMenu(true);
                System.out.println("sound=" + Sound.enabled);
                GameCanvas.inputFlags &= ~1;
                Phone.call("writeSection", 1);
                Phone.call("writeSection", 3);
                Phone.call("saveGame");
            } catch (Throwable t) {
                // Failures go to stdout, so they appear in the output that the test asserts on.
                t.printStackTrace(System.out);
            } finally {
                // Exiting in finally ends the run whether it failed or not; only the printed
                // output tells.
                System.exit(0);
            }
        }
    }

    public static class MenuRun {
        public static void main(String[] a) {
            try {
                Phone.start(true);
                toMenu(false);
                System.out.println("menu=" + entries());
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
