// Run-time stand-in for the host's javax.microedition.media.Manager (MicroEmulator 2.0.4), whose
// createPlayer(String) returns null, so that the phone has no camera. This class comes before the
// host's on the run and test classpaths (the stubs jar, target/test-classes) and is not packed into
// the MIDlet; the device supplies the real Manager. createPlayer("capture://image" or
// "capture://video") gives the stand-in camera, CapturePlayer. Every other call does what the
// host's own Manager does, with the host's own players (SampledAudioPlayer, MidiAudioPlayer: classes
// of this package in the host jar) and tone generator.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static PCTone pcTone;

    /** As the host: no content types are listed. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As the host: no protocols are listed. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /** The stand-in camera for the capture locators; for any other locator null, as the host. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && (locator.startsWith("capture://image") || locator.startsWith("capture://video"))) {
            return new CapturePlayer(locator);
        }
        if (locator != null && locator.startsWith("capture://")) {
            throw new MediaException("no capture device: " + locator);
        }
        return null;
    }

    /** The host's players: sampled audio for WAV, AU and MP3, MIDI for MIDI, otherwise null. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** The host's tone generator (made on first use). */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }
}
