import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts GameCanvas and its thread. */
public class GloftELIN extends MIDlet {

    /**
     * instance is null only on the first start; a later startApp, after a pause, just shows the
     * existing canvas again and starts no second thread.
     */
    protected void startApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.midlet = this;
            // The constructor is relied on to set GameCanvas.instance; the new object is not kept
            // here.
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }
    }

    /** The canvas pauses itself in hideNotify. */
    protected void pauseApp() {
    }

    /** Ends the MIDlet; called by the phone, or by GameCanvas.run when its loop ends. */
    public void destroyApp(boolean unconditional) {
        GameCanvas.gameThread = null;
        notifyDestroyed();
    }
}
