// Compile stand-in for the phone's JSR-135 (MMAPI) javax.microedition.media.control.VideoControl,
// which the MicroEmulator 2.0.4 API jar lacks. The device supplies the real class, so this file is
// not packed into the MIDlet. It declares only what CameraCapture calls.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
