import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the screen of the "more games" promo module (an ad service of the phone
 * operator, not rebuilt). The promo is not available (shown is false); if state 11 opens it
 * anyway, the screen is blank and any key closes it back to the menu. maxWidth and totalWidth
 * are two text results that GameCanvas.drawWrappedText writes here.
 */
public class Dialog {

    public static boolean shown;
    public static int maxWidth;
    public static int totalWidth;

    public static void enter(String loadingText, int lang) {
    }

    /** Takes the action code of the held key (0 none); true closes the screen. */
    public static boolean update(int action) {
        return action != 0;
    }

    public static void paint(Graphics g) {
    }
}
