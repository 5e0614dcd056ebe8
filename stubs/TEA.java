/**
 * Stand-in for the link part of the "more games" promo module (an ad service, not rebuilt).
 * GameCanvas's loop opens pendingUrl with platformRequest and ends the game when it is set; the
 * stand-in never chooses a link, so it stays null.
 */
public class TEA {

    public static String pendingUrl;

    public static void init(GloftELIN midlet) {
    }
}
