import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** Main menu jobs: options, help, about, more games, exit (issue 10). */
public class MenuTest {
    /**
     * Text ids of the main menu entries, as menuItemText holds them.
     */
    static final int NEW_GAME = 2331, MORE_GAMES = 2332, OPTIONS = 2333, HELP = 2335, ABOUT = 2336, EXIT = 2337;

    /** Moves the main menu highlight to the entry with text id and confirms it. */
    static void choose(int text) {
        // Slot 1 holds the main menu window.
        await(1);
        int n = 0;
        // There is no bound: a text missing from the menu runs off the array and throws.
        while (GameCanvas.menuItemText[1][n] != text)
            n++;
        for (int k = 0; k < n; k++)
            Phone.press(Phone.DOWN);
        assertEquals(text, GameCanvas.menuItemText[1][GameCanvas.menuSelection[1]]);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
    }

    /**
     * Waits (a first sound can hold the frames up) until the window in slot is on top and has
     * ticked: keys pressed before its first tick are dropped (event 5 clears them).
     */
    static void await(int slot) {
        long end = System.currentTimeMillis() + 20000;
        // The checks must pass on two polls in a row, 50 ms apart. The sign bit of stateFlags is
        // read as the ready mark; elsewhere 0x7FFFFFFF masks it away.
        for (int ok = 0; ok < 2 && System.currentTimeMillis() < end; Phone.sleep(50))
            ok = GameCanvas.currentSlot == slot && GameCanvas.stateFlags[slot] < 0
                && GameCanvas.stateTickCount > 0 ? ok + 1 : 0;
    }

    static boolean ended(Thread game) throws InterruptedException {
        game.join(20000);
        // The game counts as ended only when its thread has stopped and gameThread is cleared.
        return !game.isAlive() && GameCanvas.gameThread == null;
    }

    @Test
    public void helpAboutAndMoreGamesReturnToTheMenu() throws Exception {
        // the MIDlet's properties (MIDlet-Version) as the jar's manifest gives them
        File jad = File.createTempFile("elin", ".jad");
        // The jad gives MIDlet-Version 2.3.4, which the about check looks for.
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Elin,,GloftELIN\nMIDlet-Name: Elin\nMIDlet-Version: 2.3.4\n");
        w.close();
        // This starts Headless directly because Phone.start passes no properties file.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", jad.getPath(), "--resizableDevice", "128", "160", "GloftELIN"});
        StartTest.toMenu(false);
        assertEquals(NEW_GAME + " " + MORE_GAMES + " " + OPTIONS + " " + HELP + " " + ABOUT + " " + EXIT,
            StartTest.entries());

        // help: the topics, the second topic's text window, back to the topics and the menu
        choose(HELP);
        assertEquals("2560 2562 2564 2566", StartTest.entries());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        // Rows are 15 entries per slot: with slotIndex 3 the text window's row starts at 30.
        int row = (GameCanvas.slotIndex - 1) * 15;
        assertEquals(2562, GameCanvas.rowData[row]);
        assertEquals(2563, GameCanvas.rowData[row + 1]);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals("2560 2562 2564 2566", StartTest.entries());
        Phone.press(Phone.RSK);
        Phone.sleep(500);
        // State 10 lies under the top window again, as under the main menu.
        assertEquals(10, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);

        // the picture help (options, third entry): its pages turn with RIGHT and LEFT, RSK closes it
        choose(OPTIONS);
        await(2);
        // UP from the first entry wraps to the third.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitTop(12, 2000));
        assertEquals(27, GameCanvas.rowMap[GameCanvas.currentSlot]);
        Phone.sleep(500);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.indexB);
        // Cells are 8 entries wide: cell 10's text is at 10 × 8 + 1 = 81.
        assertEquals(2571, GameCanvas.itemTable[27][10 * 8 + 1]); // page 2's text in cell 10
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.indexB);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(13, 2000));
        assertEquals(10, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);

        // about: the version spliced in, DOWN speeds the scroll up, RSK goes back
        choose(ABOUT);
        assertTrue(Phone.waitTop(9, 2000));
        assertTrue(new String(GameCanvas.pageText).contains("Version 2.3.4\r"));
        GameCanvas.instance.keyPressed(Phone.DOWN);
        Phone.sleep(500);
        // Above 256 only while DOWN is held.
        assertTrue(GameCanvas.textScrollSpeed > 256);
        GameCanvas.instance.keyReleased(Phone.DOWN);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(13, 2000));
        assertEquals(10, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);

        // more games: the promo screen, RSK comes back to the main menu
        Phone.sleep(500);
        choose(MORE_GAMES);
        assertTrue(Phone.waitTop(11, 2000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitTop(13, 5000));
        assertEquals(10, GameCanvas.stateFlags[GameCanvas.currentSlot - 1] & 0x7FFFFFFF);
    }

    /** Options switch sound and hints; hints stand after a restart; a promo link and Exit end the game. */
    @Test
    public void optionsStandAfterRestartAndTheGameEnds() throws Exception {
        File home = Files.createTempDirectory("elin").toFile();
        String out = Phone.run("MenuTest$OptionsRun", home);
        // The child JVM's output is checked by substrings.
        for (String s : new String[] {"labels=2312 2321", "sound=2315", "hints=2320", "link=true"})
            assertTrue(out, out.contains(s));
        out = Phone.run("MenuTest$RestartRun", home);
        assertTrue(out, out.contains("hints=2320") && out.contains("exit=true"));
    }

    public static class OptionsRun {
        public static void main(String[] a) {
            try {
                Phone.start(true);
                StartTest.toMenu(false);
                choose(OPTIONS);
                await(2);
                System.out.print("labels=" + StartTest.entries());
                Phone.press(Phone.FIRE);          // Sound...
                await(3);
                Phone.press(Phone.DOWN);          // On
                Phone.press(Phone.FIRE);
                await(2);
                System.out.print(" sound=" + StartTest.entries().split(" ")[0]);
                Phone.press(Phone.DOWN);          // Hints...
                Phone.press(Phone.FIRE);
                await(3);
                Phone.press(Phone.FIRE);          // Off: saves and closes the options
                await(1);
                System.out.print(" hints=" + GameCanvas.mapLinks[14][5]);
                // Taken before the link, since ending the game clears the field.
                Thread game = GameCanvas.gameThread;
                choose(MORE_GAMES);
                Phone.waitTop(11, 20000);
                await(GameCanvas.currentSlot);
                Phone.press(Phone.FIRE);          // the link: platformRequest, then the game ends
                // True only if the game ended and no URL is left pending.
                System.out.println(" link=" + (ended(game) && TEA.pendingUrl == null));
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                // Exiting in finally makes Phone.run return even after a failure, whose trace is
                // printed to the output.
                System.exit(0);
            }
        }
    }

    public static class RestartRun {
        public static void main(String[] a) {
            try {
                Phone.start(true);
                StartTest.toMenu(false);
                choose(OPTIONS);
                await(2);
                // The second entry is the hints label. 2320 here can only come from the save of
                // the first run.
                System.out.print("hints=" + StartTest.entries().split(" ")[1]);
                Phone.press(Phone.RSK);
                Thread game = GameCanvas.gameThread;
                choose(EXIT);
                await(2);
                Phone.press(Phone.DOWN);          // Yes: saves and ends
                Phone.press(Phone.FIRE);
                System.out.println(" exit=" + ended(game));
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
