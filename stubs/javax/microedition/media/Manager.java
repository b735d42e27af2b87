/*
 * Stand-in for the phone's speaker, not part of the game: MicroEmulator's own
 * javax.microedition.media.Manager has no player for "audio/X-wav" and its sampled
 * players have no VolumeControl. This Manager hands out players that keep their
 * state and volume level and play no sound.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) {
        return new SilentPlayer();
    }
}
