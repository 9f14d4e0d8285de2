/*
 * Stand-in for the phone's audio device (stubs/, not part of the MIDlet).
 * MicroEmulator 2.0.4 cannot play AMR and returns null from createPlayer, which
 * the game does not expect; placed ahead of MicroEmulator on the class path,
 * this Manager hands out silent players instead.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (stream == null)
            throw new IllegalArgumentException("no stream");
        // Any type gives a player here, whereas MMAPI throws MediaException for types it cannot
        // play.
        return new SilentPlayer(type);
    }
}
