/*
 * Stand-in for the phone's audio device (stubs/, not part of the MIDlet):
 * a Player with no sound that goes through the MIDP 2.0 player states and
 * tells its listeners about them.
 */
package javax.microedition.media;

import java.util.Vector;

final class SilentPlayer implements Player {

    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;

    SilentPlayer(String type) {
        this.type = type;
    }

    public void realize() {
        open();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    /** the sound is empty: a start that does not loop forever ends at once */
    public void start() {
        prefetch();
        if (state == STARTED)
            return;
        state = STARTED;
        tell(PlayerListener.STARTED, new Long(0));
        if (loopCount != -1) {
            state = PREFETCHED;
            tell(PlayerListener.END_OF_MEDIA, new Long(0));
        }
    }

    public void stop() {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            tell(PlayerListener.CLOSED, null);
        }
    }

    public void setLoopCount(int count) {
        open();
        if (state == STARTED)
            throw new IllegalStateException("started");
        if (count == 0)
            throw new IllegalArgumentException("loop count 0");
        loopCount = count;
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        open();
        return type;
    }

    public void addPlayerListener(PlayerListener listener) {
        open();
        if (listener != null)
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        open();
        listeners.removeElement(listener);
    }

    /**
     * Ignores the requested time and returns 0 in every state, whereas a MIDP Player throws
     * IllegalStateException when unrealized or closed.
     */
    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    /**
     * Returns null for any name, even null, where a MIDP Player throws IllegalArgumentException on
     * a null name.
     */
    public Control getControl(String name) {
        return null;
    }

    private void open() {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
    }

    private void tell(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++)
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }
}
