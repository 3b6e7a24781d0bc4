// Run-time stand-in for a phone's audio player, which the MicroEmulator host lacks here (no audio
// device; its own players report neither "started" nor "stopped" and have no VolumeControl): the
// JSR-135 Player that the stand-in Manager gives for createPlayer(InputStream, type). It keeps the
// Player states and the loop count, tells its listeners "started", "stopped" and "volumeChanged",
// and hands out a VolumeControl that keeps its level. It plays no sound; it prints one line for
// each start, stop and volume change. Written from SoundControl's calls; not packed into the MIDlet.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

final class AudioPlayer extends StandInPlayer {

    private final String type;
    private final int length;
    private final Volume volume = new Volume();
    private int loops = 1;

    AudioPlayer(InputStream stream, String type) throws IOException {
        int length = 0;
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
            length += n;
        }
        this.type = type;
        this.length = length;
    }

    public String getContentType() {
        return type;
    }

    /** As JSR-135: -1 loops for ever, 0 is refused. */
    public void setLoopCount(int count) {
        open();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loops = count;
    }

    public Control[] getControls() {
        realized();
        return new Control[] {volume};
    }

    public Control getControl(String type) {
        realized();
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? volume : null;
    }

    void fire(String event, Object data) {
        if (event.equals(PlayerListener.STARTED)) {
            System.out.println("[audio] started " + type + ", " + length + " bytes, loop count " + loops);
        } else if (event.equals(PlayerListener.STOPPED)) {
            System.out.println("[audio] stopped " + type);
        } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            System.out.println("[audio] volume " + volume.level + (volume.muted ? " (muted)" : ""));
        }
        super.fire(event, data);
    }

    /** Levels 0 to 100; a change is told to the listeners. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public int setLevel(int level) {
            level = Math.max(0, Math.min(100, level));
            if (level != this.level) {
                this.level = level;
                fire(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                fire(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }
    }
}
