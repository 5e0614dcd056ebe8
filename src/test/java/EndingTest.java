import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Issue 16: the last scripted step ends the game; the save is wiped, so Continue is gone. */
public class EndingTest {

    /** A new Casual game (saved on entering the Hall), the Hatch in the Cellar, the texts, the menu. */
    public static class Finish {
        public static void main(String[] a) {
            try {
                Phone.start(true);
                StartTest.toMenu(false);
                GameTest.newGame(0);
                PuzzleTest.travel(6);
                PuzzleTest.open(100, 68, 9); // the Hatch: opcode 156
                System.out.print("ending=" + GameCanvas.saveOnExit);
                for (int i = 0; i < 10 && Phone.top() == 9; i++) { // ending, credits, last text
                    Phone.sleep(1000);
                    Phone.press(Phone.FIRE);
                }
                Phone.waitTop(11, 2000); // the more games screen the code shows next
                Phone.press(Phone.RSK);
                Phone.waitTop(13, 5000);
                Phone.sleep(500);
                System.out.print(" menu=" + StartTest.entries());
                MenuTest.choose(MenuTest.EXIT);
                // Exit with Yes saves again after the ending, and the restart must still show no
                // Continue.
                Phone.press(Phone.DOWN); // Yes: saves and ends
                Phone.press(Phone.FIRE);
                Phone.sleep(1000);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                // Exits even after a failure, so the process always ends and its printed output is
                // returned.
                System.exit(0);
            }
        }
    }

    public static class Restart {
        public static void main(String[] a) {
            Phone.start(true);
            StartTest.toMenu(false);
            System.out.println("menu=" + StartTest.entries());
            System.exit(0);
        }
    }

    @Test
    public void endingWipesTheSave() throws Exception {
        File home = Files.createTempDirectory("elin").toFile();
        String out = Phone.run("EndingTest$Finish", home);
        // The menu must begin with New game followed by a space, with Continue not first.
        assertTrue(out, out.contains("ending=true menu=" + StartTest.NEW_GAME + " "));
        out = Phone.run("EndingTest$Restart", home);
        assertTrue(out, out.contains("menu=" + StartTest.NEW_GAME + " "));
    }
}
