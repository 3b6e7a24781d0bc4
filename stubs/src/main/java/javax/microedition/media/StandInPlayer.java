// The Player states and listeners that the stand-in device players (CapturePlayer, AudioPlayer)
// share: UNREALIZED, REALIZED, PREFETCHED, STARTED and CLOSED, each step taking the ones before it
// as JSR-135 sets out, with "started", "stopped" and "closed" told to every PlayerListener. Not
// packed into the MIDlet.
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {

    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    public void realize() throws MediaException {
        open();
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state < STARTED) {
            state = STARTED;
            fire(PlayerListener.STARTED, Long.valueOf(0L));
        }
    }

    public void stop() throws MediaException {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(0L));
        }
    }

    public void deallocate() {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(0L));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("this player cannot seek");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    void open() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    void realized() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player not realized");
        }
    }

    void fire(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
