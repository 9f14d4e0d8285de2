/*
 * Plays one looping AMR track, loaded from the first entry of MediaPaths, through a lazily created
 * single instance that holds at most one Player. A static enabled flag gates play(), and play()
 * does nothing while a Player already exists. stop() releases that Player so the next play()
 * builds a new one. The static GameScreen callback is refreshed after every play() call, even when
 * nothing started, and when stopping throws. Both stop() and the endOfMedia event clear
 * DartGame.soundOn.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class BackgroundMusic implements PlayerListener {
    private Player player;
    private static boolean enabled = true;
    private static BackgroundMusic instance;
    private static GameScreen callback;

    private BackgroundMusic() {

    }

    public static BackgroundMusic getInstance() {
        if (instance == null) {
            instance = new BackgroundMusic();
        }
        return instance;
    }

    public static void setCallback(GameScreen cb) {
        callback = cb;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void toggleEnabled() {
        enabled = !enabled;
    }

    public static void setEnabled(boolean enabled) {
        BackgroundMusic.enabled = enabled;
    }

    public final void play() {
        InputStream input = null;
        try {
            // With music disabled, no player is built, but the callback below still refreshes.
            if (enabled && player == null) {
                input = this.getClass().getResourceAsStream(MediaPaths.paths[0]);
                player = Manager.createPlayer(input, "audio/amr");
                // A loop count of -1 repeats the track indefinitely.
                player.setLoopCount(-1);
                // Realizing and prefetching before start() keeps the resource loading out of the
                // start call.
                player.realize();
                player.prefetch();
                player.start();
            }
        } catch (MediaException e) {
            System.out.println(new StringBuffer().append("Exception in sound play ").append(e.toString()).toString());
            release(player, input);
            // Clearing the field lets a later play() retry from scratch.
            player = null;
        } catch (IOException e) {
            release(player, input);
        }

        if (callback != null) {
            callback.refresh();
        }
    }

    public final void stop() {
        try {
            if (player == null) {
                return;
            }

            player.stop();
            // Deallocating and then closing frees the decoder, and nulling the field below marks
            // the music as stopped for play().
            player.deallocate();
            player.close();
            player = null;
            if (DartGame.soundOn) {
                DartGame.soundOn = false;
            }
        } catch (MediaException e) {
            callback.refresh();
        }
    }

    public final void playAsync(int index) {
        (new Thread(new SoundPlayTask(this, index))).start();
    }

    public final void playerUpdate(Player player, String event, Object info) {
        if (event.equals("endOfMedia") && DartGame.soundOn) {
            DartGame.soundOn = false;
        }
    }

    // Closes a player that failed to start, or the stream when no player was made of it
    static void release(Player player, InputStream input) {
        try {
            if (player != null)
                player.close();
            else if (input != null)
                input.close();
        } catch (IOException e) {
        }
    }

    // Accessors used by SoundPlayTask
    static Player getPlayer(BackgroundMusic music) {
        return music.player;
    }

    /**
     * Returns the stored player, so a caller can assign and use it in one expression.
     */
    static Player setPlayer(BackgroundMusic music, Player player) {
        music.player = player;
        return player;
    }

    static GameScreen getCallback() {
        return callback;
    }
}
