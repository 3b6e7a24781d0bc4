/*
 * Builds each media control from page lines through page(), which adds buttons a, b and c, and
 * checks it in one of two ways: the focus its events move, or the pixels it paints on a blank
 * 176x220 image. Tests that need answers from the network call serve(). The first call starts one
 * local GameServer on Phone.PORT, and later calls only write page files into its directory. Some
 * checks read control state directly, by cast or by reflection.
 */
package com.evnenex;

import static com.evnenex.Phone.focused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evnenex.mtk.control.ImageControl;
import com.evnenex.mtk.control.SoundControl;
import com.evnenex.mtk.control.StepProgressBar;
import com.evnenex.mtk.control.TimerControl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.GameServer;

/**
 * Job 8, media controls: SpriteAnimation, IconControl, TimerControl, StepProgressBar, SoundControl
 * and ImageControl, each built by ComponentFactory from a page. Events move the focus from button a
 * to b (a start) or c (an end).
 */
public class MediaControlsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A page: buttons a, b, c and the given widgets. */
    static void page(String... widgets) throws Exception {
        // A Vector, because the list from Arrays.asList alone is fixed-size and addAll would fail
        // on it.
        List<String> lines = new Vector<>(Arrays.asList("widget root 0 x=0 y=0 w=176 h=220", "parent root",
                "widget a 2 x=0 y=0 w=20 h=15 text=\"a\"", "widget b 2 x=30 y=0 w=20 h=15 text=\"b\"",
                "widget c 2 x=60 y=0 w=20 h=15 text=\"c\""));
        lines.addAll(Arrays.asList(widgets));
        Phone.page(lines.toArray(new String[0]));
    }

    /** The colour at (x, y) when the widget paints itself on an empty screen. */
    static int pixel(String name, int x, int y) {
        // A fresh image, so the pixel reflects only this widget's own paint.
        Image img = Image.createImage(176, 220);
        Phone.widget(name).paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Null until the first serve() call starts the server.
     */
    static File pages;

    /** The stand-in server on ConnURL's port answers the client's requests with these pages. */
    static synchronized void serve(String name, String... lines) throws IOException {
        if (pages == null) {
            pages = Files.createTempDirectory("pages").toFile();
            ServerSocket socket = new ServerSocket(Phone.PORT);
            GameServer server = new GameServer(pages);
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        // Each client gets its own thread, so an open connection does not hold up
                        // the next accept.
                        Socket s = socket.accept();
                        new Thread(() -> server.serve(s)).start();
                    }
                } catch (IOException e) {
                    // the test JVM ends
                }
            });
            // A daemon thread, so the endless accept loop does not keep the JVM alive.
            accept.setDaemon(true);
            accept.start();
        }
        // The page is stored as name.page with one line per argument; a later call with the same
        // name replaces it.
        Files.write(new File(pages, name + ".page").toPath(), Arrays.asList(lines));
    }

    @Test
    public void spriteShowsTheFramesOfTheChosenSequenceAndFiresOnAnimateStop() throws Exception {
        page("widget s 11 x=100 y=100 w=20 h=20 img1702=\"60x20:0xff0000,0x00ff00,0x0000ff\" 1707=\"3,2,1;1,2,3\""
                + " 1708=1 1709=3 1710=2 onAnimateStop='c.setFocus();'");
        // onAnimateStop moves the focus to c, so the frame checked after this is the one left when
        // the animation stopped.
        Phone.waitFor(() -> focused("c"));
        assertEquals("the last frame of sequence 1 stays", 0x0000ff, pixel("s", 110, 110));
    }

    @Test
    public void iconIsDrawnFromItsGraphicParts() throws Exception {
        page("widget i 30 x=100 y=100 w=20 h=20 g100=\"3:0,0,20,20:color=0xff0000\"");
        // (110, 110) is the centre of the 20x20 icon at (100, 100), inside its graphic part's
        // fill.
        assertEquals(0xff0000, pixel("i", 110, 110));
    }

    @Test
    public void timerCountsDownAndFiresOnTimeEnd() throws Exception {
        // Taken before the page is built, so reaching c must take at least the full 1500 ms.
        long start = System.currentTimeMillis();
        page("widget t 24 2001=1500 onTimeEnd='c.setFocus();'");
        assertFalse(focused("c"));
        Phone.waitFor(() -> focused("c"));
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void pausingOrResumingTwiceKeepsTheTimeLeft() throws Exception {
        page("widget t 24 2001=1000 2002=false onTimeEnd='c.setFocus();'");
        TimerControl t = (TimerControl) Phone.widget("t");
        Phone.frames(18);
        assertFalse("a timer that starts paused does not run", focused("c"));
        t.pause();
        // The check lands 1350 ms after the first resume. That is past the 1000 ms left, but short
        // of the 1700 ms that would be needed if the second resume added the 700 ms again.
        long resumed = System.currentTimeMillis();
        t.resume();
        Thread.sleep(700);
        assertFalse("the full 1000 ms are left", focused("c"));
        t.resume();
        Thread.sleep(resumed + 1350 - System.currentTimeMillis());
        assertTrue("a second resume does not add the 700 ms again", focused("c"));
    }

    @Test
    public void progressBarFollowsAPageLoad() throws Exception {
        serve("loaded", "option progress", "widget done 3 x=0 y=200 w=60 h=15 text=\"done\"");
        page("widget bar 25 x=10 y=100 w=100 h=6 img2102=\"4x6:0x00ff00\"",
                "widget go 2 x=0 y=20 w=20 h=15 text=\"go\" onCreate='go.setFocus();' onBtnConfirm='system.submit(\"loaded\");'");
        Phone.waitFor(() -> focused("go"));
        assertNotEquals("empty before the load", 0x00ff00, pixel("bar", 104, 103));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.widget("done") != null);
        // The bar runs from x=10 to x=110, so (104, 103) is near its right end and green there
        // means it is full.
        assertEquals(4, ((StepProgressBar) Phone.widget("bar")).currentStep);
        assertEquals("full after it", 0x00ff00, pixel("bar", 104, 103));
    }

    @Test
    public void progressBarTakesOneStepAtATimeAndNeverGoesBack() throws Exception {
        page("widget bar 25 x=10 y=100 w=100 h=6 img2102=\"4x6:0x00ff00\"");
        // Called again for the running screen, so dispatchKey reaches the bar on the current page.
        GameScreen screen = Phone.start();
        screen.dispatchKey((byte) 2);
        assertNotEquals("step 2 before step 1 is ignored", 0x00ff00, pixel("bar", 11, 103));
        screen.dispatchKey((byte) 1);
        screen.dispatchKey((byte) 2);
        // After steps 1 and 2, the fill reaches 50% of the bar, which is x=60, so x=55 is green
        // and x=63 is not.
        assertEquals("step 2 starts at 50%", 0x00ff00, pixel("bar", 55, 103));
        assertNotEquals(0x00ff00, pixel("bar", 63, 103));
        screen.dispatchKeyValue((byte) 2, 40);
        // 50 + 0.4*25 = 60%, so the fill reaches x=70.
        assertEquals("40% of step 2 (50..75) is 60%", 0x00ff00, pixel("bar", 67, 103));
        screen.dispatchKeyValue((byte) 2, 20);
        screen.dispatchKey((byte) 4);
        // After the lower value for step 2 and the jump to step 4, the fill must still end at
        // x=70: green at 67, not at 71.
        assertEquals("no going back", 0x00ff00, pixel("bar", 67, 103));
        assertNotEquals("nor skipping step 3", 0x00ff00, pixel("bar", 71, 103));
    }

    @Test
    public void imageRequestAnsweredShowsTheImage() throws Exception {
        serve("picture", "widget img 27 mode=2 img2306=\"40x30:0x00ff00\"");
        // The started widget appears only if onImageLoadStart's submit ran.
        serve("started", "widget started 3 x=0 y=200 w=60 h=15 text=\"started\"");
        page("widget img 27 x=10 y=60 2301=\"picture\" 2302=40 2303=30 onImageLoadStart='system.submit(\"started\");'"
                + " onImageLoadEnd='c.setFocus();'",
                "widget go 2 x=0 y=20 w=20 h=15 text=\"go\" onCreate='go.setFocus();' onBtnConfirm='img.startLoad();'");
        ImageControl img = (ImageControl) Phone.widget("img");
        // 46x36 is the 40x30 from 2302/2303 plus 6 in each direction.
        assertEquals("sized from 2302/2303 and its padding", 46, img.width);
        assertEquals(36, img.height);
        // The image spans x 10..56 and y 60..96, so (43, 83) shows the placeholder before the load
        // and the image after it.
        assertEquals("placeholder", 0xffffee, pixel("img", 43, 83));
        Phone.waitFor(() -> focused("go"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> focused("c"));
        assertTrue(img.isLoaded());
        assertTrue("onImageLoadStart ran", Phone.widget("started") != null);
        assertEquals(0x00ff00, pixel("img", 43, 83));
    }

    @Test
    public void soundPlaysStopsAndSetsTheVolumeThroughThePlayer() throws Exception {
        page("widget snd 28 2401=3 tone2402=\"300:440\" 2404=50 onSoundStart='halt.setFocus();' onSoundStop='c.setFocus();'",
                "widget go 2 x=0 y=20 w=20 h=15 text=\"go\" onBtnConfirm='snd.play();' onCreate='go.setFocus();'",
                "widget halt 2 x=30 y=20 w=20 h=15 text=\"halt\" onBtnConfirm='snd.stop();snd.setVolume(20);'");
        SoundControl snd = (SoundControl) Phone.widget("snd");
        assertTrue("registered", Phone.start().touchControls.contains(snd));
        // volumeControl is private, so reflection reads the player's VolumeControl to check the
        // level set on it.
        Field control = SoundControl.class.getDeclaredField("volumeControl");
        control.setAccessible(true);
        VolumeControl volume = (VolumeControl) control.get(snd);
        assertEquals("the page's volume", 50, volume.getLevel());
        Phone.waitFor(() -> focused("go"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> focused("halt"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> focused("c"));
        assertEquals(20, volume.getLevel());
        Phone.page("widget other 3 x=0 y=0 w=20 h=15");
        assertFalse("unregistered with its page", Phone.start().touchControls.contains(snd));
    }
}
