/*
 * Plays one looping MIDI track, picked by trackIndex, and a fixed set of WAV effects through the
 * MIDP media Manager. createPlayer is the only path from resource to Player: it reads the resource
 * next to the canvas's class, prefetches it, and returns null when that fails, so the other
 * methods check for null. Callers set trackIndex, then call loadTrack, which closes the old track
 * first, then startTrack. init must run before playEffect, or every effect slot stays null and
 * nothing plays.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the music tracks (/m0.mid to /m7.mid) and the effects (/NAME.wav).
// Sound errors are caught here, so a machine without a sound device plays on, silent.
public final class SoundPlayer {
    /**
     * Each name's position here is its slot in effects, and playEffect matches names exactly.
     */
    private static final String[] EFFECTS = {"objection", "objection02", "takethat", "holdit", "hammer"};
    /**
     * Read only by loadTrack, with no range check: an index without a /m<index>.mid resource
     * leaves track null.
     */
    public int trackIndex = 0;
    private GameCanvas canvas;
    /**
     * Null when no track is loaded or after stop, which makes startTrack do nothing.
     */
    private Player track;
    private Player[] effects = new Player[EFFECTS.length];

    public SoundPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Prefetches the effects so that they start at once.
    public void init() {
        for (int i = 0; i < EFFECTS.length; i++) {
            effects[i] = createPlayer(new StringBuffer().append("/").append(EFFECTS[i]).append(".wav").toString(), "audio/x-wav");
        }
    }

    public void loadTrack() {
        // Closing the old player first keeps at most one track open.
        stop();
        // For example, trackIndex 3 gives "/m3.mid".
        track = createPlayer(new StringBuffer().append("/m").append(trackIndex).append(".mid").toString(), "audio/midi");
        if (track != null) {
            // A loop count of -1 repeats the track until it is stopped or closed.
            track.setLoopCount(-1);
        }
    }

    public void startTrack() {
        try {
            if (track != null) {
                track.start();
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (track != null) {
            try {
                track.close();
            } catch (Exception e) {
            }
            track = null;
        }
    }

    // Holds the caller while a track that has just started gets going.
    public void setDelay(int milliseconds) {
        try {
            // An interrupt ends the wait early, with no error passed on.
            Thread.sleep(milliseconds);
        } catch (Exception e) {
        }
    }

    public void playEffect(String name) {
        for (int i = 0; i < EFFECTS.length; i++) {
            if (EFFECTS[i].equals(name) && effects[i] != null) {
                try {
                    // Stopping and rewinding to 0 makes an effect that is still playing start over
                    // from its beginning.
                    effects[i].stop();
                    effects[i].setMediaTime(0);
                    effects[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    private Player createPlayer(String name, String type) {
        InputStream stream = canvas.getClass().getResourceAsStream(name);
        Player player = null;
        try {
            player = Manager.createPlayer(stream, type);
            player.prefetch();
            return player;
        } catch (Exception e) {
            // The player is non-null here only if prefetch failed, so it is closed before null is
            // returned.
            if (player != null) {
                player.close();
            }
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            return null;
        }
    }
}
