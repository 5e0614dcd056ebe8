import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the screen of the "more games" promo module (an ad service of the phone
 * operator, not rebuilt). It reports the promo as available (shown), so the main menu lists
 * "More games"; state 11 then shows one plain link: FIRE or 5 chooses it (TEA.pendingUrl), the
 * right soft key closes the screen back to the menu. maxWidth and totalWidth are two text
 * results that GameCanvas.drawWrappedText writes here.
 */
public class Dialog {

    public static boolean shown = true;
    public static int maxWidth;
    public static int totalWidth;

    public static void enter(String loadingText, int lang) {
    }

    /** Takes the action code of the held key (0 none, 25 FIRE/5, 26 right soft key); true closes. */
    public static boolean update(int action) {
        if (action == 25) {
            TEA.pendingUrl = TEA.LINK;
        }
        return action == 26;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("More games", 64, 60, Graphics.TOP | Graphics.HCENTER);
        g.drawString("5: open link", 64, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
