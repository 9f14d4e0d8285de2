/*
 * Starts one sound: if sound is enabled and no player exists yet for the given BackgroundMusic, it
 * opens the AMR resource at MediaPaths index soundIndex, creates a player and starts it. Any
 * failure releases the player and stream and clears the stored player, so a later run can try
 * again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;

final class SoundPlayTask implements Runnable
{
    private final BackgroundMusic sound;
    private final int soundIndex;
    
    SoundPlayTask(final BackgroundMusic sound, final int soundIndex) {
        this.sound = sound;
        this.soundIndex = soundIndex;
    }
    
    public final void run() {
        InputStream resourceAsStream = null;
        try {
            if (BackgroundMusic.isEnabled() && BackgroundMusic.getPlayer(this.sound) == null) {
                resourceAsStream = this.getClass().getResourceAsStream(MediaPaths.paths[this.soundIndex]);
    
                BackgroundMusic.setPlayer(this.sound,Manager.createPlayer(resourceAsStream,"audio/amr"));
                if (BackgroundMusic.getPlayer(this.sound) != null) {
                    // Only for index 4, and only while the callback reports state 3, the flag is
                    // set and the sound is registered as a player listener.
                    if (BackgroundMusic.getCallback() != null && BackgroundMusic.getCallback().getState() == 3 && this.soundIndex == 4) {
                        if (this.soundIndex == 4) {
                            DartGame.soundOn = true;
                        }
                        BackgroundMusic.getPlayer(this.sound).addPlayerListener(this.sound);
                    }
                    // realize, prefetch and start follow the order in which MMAPI player states
                    // advance.
                    BackgroundMusic.getPlayer(this.sound).realize();
                    BackgroundMusic.getPlayer(this.sound).prefetch();
                    BackgroundMusic.getPlayer(this.sound).start();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Exception in sound play " + ex.toString());
            BackgroundMusic.release(BackgroundMusic.getPlayer(this.sound), resourceAsStream);
            BackgroundMusic.setPlayer(this.sound, null);
        }
    }
}
