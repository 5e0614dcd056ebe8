import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, one at a time. A sound is a data chunk holding a whole MIDI file
 * ("MThd") or WAVE file ("RIFF"); GameCanvas puts the chunks in data, indexed by chunk id. A
 * sound that cannot play (no chunk, no audio device) is skipped.
 */
public class Sound {

    public static boolean enabled;
    /** Sound chunks by chunk id; filled by GameCanvas. */
    public static byte[][] data;

    private static Player player;
    private static boolean paused;

    public static void play(int id) {
        play(id, 0);
    }

    /** Plays sound id, looping while loop is non-zero, after stopping the current one. */
    public static void play(int id, int loop) {
        // Id 0 and ids past the table never play; a disabled sound returns before stopping the
        // current one.
        if (!enabled || id <= 0 || data == null || id >= data.length || data[id] == null) {
            return;
        }
        // Only one Player exists at a time, so the old one is closed first.
        stop();
        byte[] bytes = data[id];
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(bytes),
                    bytes[0] == 'R' ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.prefetch();
            if (loop != 0) {
                // -1 loops without end, whatever non-zero value loop has.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // On any failure no player is kept, so stop, pauseAll and resumeAll then do nothing.
            player = null;
        }
    }

    public static void stop() {
        // Cleared so a resumeAll after a stop never restarts anything.
        paused = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // Closed even if stop threw.
            player.close();
            player = null;
        }
    }

    public static void stopAll() {
        stop();
    }

    /** Halts the playing sound where it is, for resumeAll. */
    public static void pauseAll() {
        // Only a started player is marked paused; a finished one stays unmarked.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                paused = true;
            } catch (Exception e) {
            }
        }
    }

    public static void resumeAll() {
        // If sound was turned off while paused, nothing restarts; paused is cleared either way.
        if (paused && player != null && enabled) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
        paused = false;
    }
}
