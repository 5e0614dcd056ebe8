/**
 * Stand-in for the link part of the "more games" promo module (an ad service, not rebuilt).
 * The Dialog stand-in sets pendingUrl to LINK when the player chooses it; GameCanvas's loop then
 * opens it with platformRequest and ends the game.
 */
public class TEA {

    /** The one link the stand-in offers (a placeholder address). */
    static final String LINK = "http://localhost/more-games";

    public static String pendingUrl;

    public static void init(GloftELIN midlet) {
    }
}
