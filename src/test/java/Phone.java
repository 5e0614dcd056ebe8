import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: runs GloftELIN under MicroEmulator's Headless in this JVM (a fresh JVM for each
 * test class), presses keys on the canvas as a player does and reads GameCanvas's state stack.
 * For a second start of the game, a test runs a scenario in a new JVM with {@link #run}.
 */
public class Phone {
    /**
     * Key codes handed to keyPressed; STAR and POUND are the key characters themselves.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int STAR = '*', POUND = '#';

    /** Starts the MIDlet with a fresh in-memory RecordStore, or with the files under user.home when asked. */
    public static void start(boolean fileStore) {
        // A 128×160 screen. With "file", the RecordStore lives under user.home and outlives the
        // JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", fileStore ? "file" : "memory",
            "--resizableDevice", "128", "160", "GloftELIN"});
    }

    /** The state on top of the stack. */
    public static int top() {
        int slot = GameCanvas.currentSlot;
        // The mask drops the sign bit, which the settle loops read as a separate mark; -1 means
        // the stack is empty.
        return slot < 0 ? -1 : GameCanvas.stateFlags[slot] & 0x7FFFFFFF;
    }

    public static boolean onStack(int state) {
        // Scans from the top slot down to slot 0.
        for (int i = GameCanvas.currentSlot; i >= 0; i--)
            if ((GameCanvas.stateFlags[i] & 0x7FFFFFFF) == state)
                return true;
        return false;
    }

    /** Waits until state is on top, for at most ms; true if it came. */
    public static boolean waitTop(int state, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (top() != state) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    /**
     * Waits (at most 20 s) until the state on top has run its first tick: that tick clears the keys
     * pressed before it, which a slow machine would otherwise lose.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        // The checks must pass on two polls in a row, 50 ms apart.
        for (int ok = 0; ok < 2 && System.currentTimeMillis() < end; sleep(50))
            ok = GameCanvas.currentSlot >= 0 && GameCanvas.stateFlags[GameCanvas.currentSlot] < 0
                && GameCanvas.stateTickCount > 0 ? ok + 1 : 0;
    }

    /** Presses and releases a key once the state on top can take it, letting the game see each for a few frames. */
    public static void press(int key) {
        // Without settling, a key pressed before the state's first tick would be cleared by it.
        settle();
        GameCanvas.instance.keyPressed(key);
        // 150 ms down and 150 ms up give the game a few frames for each.
        sleep(150);
        GameCanvas.instance.keyReleased(key);
        sleep(150);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs main of the class named by scenario in a new JVM with this test class path and user.home
     * set to home, so that its file RecordStore outlives it; returns what it printed.
     */
    public static String run(String scenario, File home) throws Exception {
        // The same java binary and class path let the scenario load the test classes and the
        // emulator.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), scenario);
        // Merging stderr puts stack traces into the returned text and keeps a full error pipe from
        // blocking the child.
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        // a scenario that fails without reaching its System.exit is ended after three minutes
        new Thread() {
            public void run() {
                try {
                    if (!p.waitFor(180, java.util.concurrent.TimeUnit.SECONDS))
                        p.destroyForcibly();
                } catch (InterruptedException e) {
                    p.destroyForcibly();
                }
            }
        }.start();
        StringBuffer out = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads until the end of the stream, which comes when the child exits or is killed.
        for (String line; (line = r.readLine()) != null;)
            out.append(line).append('\n');
        p.waitFor();
        return out.toString();
    }

    /**
     * Calls GameCanvas's static method name with int arguments through Display.callSerially, so
     * that it runs in the event thread between two ticks (paint), as the game's own events do.
     */
    public static Object call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        final Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        final Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // out[2] is set to a non-null value only when the call has finished, whether it returned
        // or threw.
        final Object[] out = new Object[3];         // result, exception, done
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (out) {
                    try {
                        // A throw from the method itself arrives wrapped in an
                        // InvocationTargetException.
                        out[0] = m.invoke(null, values);
                    } catch (Exception e) {
                        out[1] = e;
                    }
                    out[2] = out;
                    out.notify();
                }
            }
        });
        synchronized (out) {
            // The loop covers a notify that came before wait and any spurious wakeup.
            while (out[2] == null)
                out.wait();
        }
        if (out[1] != null)
            throw (Exception) out[1];
        return out[0];
    }
}
