// Run-time stand-in for the host's javax.microedition.media.Manager (MicroEmulator 2.0.4), whose
// createPlayer(String) returns null, so that the phone has no camera, and whose audio players need
// an audio device and report neither "started" nor "stopped". This class comes before the host's on
// the run and test classpaths (the stubs jar, target/test-classes) and is not packed into the
// MIDlet; the device supplies the real Manager. createPlayer("capture://image" or
// "capture://video") gives the stand-in camera, CapturePlayer; createPlayer(InputStream, type) for
// MIDI, MPEG, WAV, tone sequence and basic audio the stand-in audio player, AudioPlayer. Every other
// call does what the host's own Manager does, with the host's tone generator.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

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

    /** The stand-in audio player for the types SoundControl plays; for any other type null. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/midi") || type.equals("audio/mpeg") || type.equals("audio/x-wav")
                || type.equals("audio/x-tone-seq") || type.equals("audio/basic")) {
            return new AudioPlayer(stream, type);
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
