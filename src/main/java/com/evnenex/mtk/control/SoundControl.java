/*
 * Plays the audio bytes in data through an MMAPI Player built when the widget is laid out, and
 * reports the player starting and stopping as script events. format chooses the MIME type: 1 MIDI,
 * 2 MPEG, 3 WAV, 4 tone sequence and 5 basic audio, and any other value leaves it null. initLayout
 * realizes and prefetches the player, applies defaultVolume and starts playback if autoStart is
 * set. onDestroy releases the player and unregisters the widget from the game screen.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.Widget;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundControl extends Widget implements PlayerListener {
    private String midiMime = "audio/midi";
    private String wavMime = "audio/x-wav";
    private String mpegMime = "audio/mpeg";
    private String toneMime = "audio/x-tone-seq";
    private String basicMime = "audio/basic";
    public int format = 1;
    /**
     * Passed to Player.setLoopCount by play; in MMAPI, -1 loops forever and 0 is rejected.
     */
    public int loopCount = 1;
    public byte[] data = null;
    public boolean autoStart = false;
    public int defaultVolume = GameSettings.defaultVolume;
    private Player player = null;
    private VolumeControl volumeControl = null;

    public SoundControl(String widgetName) {
        super(widgetName);
    }

    public final void initLayout() {
        super.initLayout();

        try {
            // Registration happens before the player is built, so it remains even if creation
            // below throws; onDestroy removes it.
            MainMIDlet.gameScreen.addTouchControl(this);
            ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
            String mimeType = null;
            switch(this.format) {
                case 1:
                    mimeType = this.midiMime;
                    break;
                case 2:
                    mimeType = this.mpegMime;
                    break;
                case 3:
                    mimeType = this.wavMime;
                    break;
                case 4:
                    mimeType = this.toneMime;
                    break;
                case 5:
                    mimeType = this.basicMime;
            }

            this.player = Manager.createPlayer(stream, mimeType);
            this.player.addPlayerListener(this);
            // realize must come before getControl, and prefetch acquires the resources the player
            // needs before start.
            this.player.realize();
            // Null when the player offers no volume control, in which case setVolume does nothing.
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.player.prefetch();
            this.setVolume(this.defaultVolume);
            if (this.autoStart) {
                this.play();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void playWithLoops(int loopCount) {
        if (this.player != null) {
            try {
                // setLoopCount throws on a started player; the exception is printed and start is
                // skipped.
                this.player.setLoopCount(loopCount);
                this.player.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public final void play() {
        this.playWithLoops(this.loopCount);
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public final void releasePlayer() {
        try {
            if (this.player == null) {
                return;
            }

            // The player is deallocated and then closed; clearing the field turns later play, stop
            // and release calls into no-ops.
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onDestroy() {
        super.onDestroy();
        this.releasePlayer();
        MainMIDlet.gameScreen.removeTouchControl(this);
    }

    public final void setVolume(int volume) {
        if (this.volumeControl != null) {
            // MMAPI levels run from 0 to 100, and the control clamps values outside that range.
            this.volumeControl.setLevel(volume);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only started and stopped are matched; other player events, such as end of media, fire
        // nothing.
        if (event.equals("started")) {
            this.fireEvent("onSoundStart");
        } else if (event.equals("stopped")) {
            this.fireEvent("onSoundStop");
        }

    }
}
