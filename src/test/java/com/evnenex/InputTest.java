/*
 * Drives input into one shared GameScreen and judges each outcome in one of two ways: which of
 * buttons a, b and c holds the focus, or whether a colour shows on the host display. Every test
 * loads a fresh page through buttons(), which waits for a to take the focus before any key is
 * sent. Scripts in that page move the focus, and that makes each key, tap or pointer event
 * visible.
 */
package com.evnenex;

import static com.evnenex.Phone.focused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnenex.util.BufferedLogger;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Jobs 5, 6, 9 and 10: keys, pointer, tooltips, the debug log, pause and resume. */
public class InputTest {

    /**
     * Set once in start() and shared by every test.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
    }

    /** The host's display: what the phone shows. */
    static int[] display() {
        // The display is read as a fixed 176x220 ARGB array, row by row, so index y*176+x is pixel
        // (x, y).
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(0, 0, 176, 220, null, 0, 176);
    }

    static int pixel(int x, int y) {
        // Alpha is masked off so the result compares with 0xRRGGBB; for example, (150, 150) is
        // index 150*176+150 = 26550.
        return display()[y * 176 + x] & 0xffffff;
    }

    /**
     * Waits until the display shows (or does not show) this colour in five frames running: the
     * tip and the debug log are drawn over each frame after it is copied to the display.
     */
    static void waitShown(int color, boolean shown) {
        // A one-element array, because the lambda may capture only effectively final locals but
        // must count across calls.
        int[] frames = {0};
        Phone.waitFor(() -> {
            int n = 0;
            for (int p : display()) {
                n += (p & 0xffffff) == color ? 1 : 0;
            }
            // More than 20 matching pixels counts as shown, and any frame that disagrees resets
            // the run to 0.
            frames[0] = (n > 20) == shown ? frames[0] + 1 : 0;
            return frames[0] >= 5;
        });
    }

    /** A root (with these attributes) holding buttons a, b, c one under the other; b has a tip; a takes the focus. */
    static void buttons(String root, String a, String b, String... headers) throws Exception {
        String[] lines = {"widget root 0 " + root + " g100=\"3:0,0,176,220:color=0x1a3d66\"",
                "parent root",
                "widget a 2 x=10 y=10 w=60 h=20 text=\"A\" onCreate='a.setFocus();' " + a,
                "widget b 2 x=10 y=40 w=60 h=20 text=\"B\" tip=\"Tip of B\" " + b,
                "widget c 2 x=10 y=70 w=60 h=20 text=\"C\""};
        String[] all = new String[headers.length + lines.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(lines, 0, all, headers.length, lines.length);
        Phone.page(all);
        // Waiting for a's onCreate focus gives each test a known start on the shared screen.
        Phone.waitFor(() -> focused("a"));
    }

    static final String FULL = "x=0 y=0 w=176 h=220";

    @Test
    public void softKeysAndBoundKeysRunTheirScripts() throws Exception {
        buttons(FULL, "onKeyPressOption='b.setFocus();'", "", "header onLoad() = system.bindKey(23,262144,\"c.setFocus();\");");
        Phone.key(Phone.SOFT1);
        assertTrue("the left soft key reached the focused widget's script", focused("b"));
        // The focus is on b, and b has no key script, so reaching c can only come from the bound
        // script.
        Phone.key(Phone.SOFT2);
        assertTrue("the release of the right soft key ran its bound script", focused("c"));
    }

    @Test
    public void aKeyScriptPassesBlocksOrHandsOnTheKeyByItsEventMode() throws Exception {
        // Keys go to the focused widget, so a's pass on DOWN runs first, then b's block on DOWN,
        // then b's hand-off of UP to the parent.
        buttons(FULL, "onKeyPressDown='system.eventPass();'", "onKeyPressDown='system.eventBlock();' onKeyPressUp='system.eventTransParent();'");
        Phone.key(Phone.DOWN);
        assertTrue("eventPass: the focus moves on", focused("b"));
        Phone.key(Phone.DOWN);
        assertTrue("eventBlock: the key stops at the script", focused("b"));
        Phone.key(Phone.UP);
        assertTrue("eventTransParent: the parent moves the focus", focused("a"));
    }

    @Test
    public void aHeldKeyRepeatsItsPress() throws Exception {
        buttons(FULL, "", "");
        // DOWN is held by calling keyPressed and then keyRepeated twice, 350 ms apart; the focus
        // must end on c, the last button.
        screen.keyPressed(Phone.DOWN);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(350);
            screen.keyRepeated(Phone.DOWN);
        }
        Phone.frames(3);
        screen.keyReleased(Phone.DOWN);
        Phone.frames(3);
        assertTrue("two rows down", focused("c"));
    }

    /** A function that calls itself overflows the stack: in a key script and in a page's onLoad(). */
    @Test
    public void aScriptThatNeverEndsStopsNoLaterKey() throws Exception {
        // loop() calls itself without end; it runs from a's RIGHT script and from the sent page's
        // onLoad(), and DOWN must still move a to b.
        buttons(FULL, "onKeyPressRight='loop();'", "", "header loop() = loop();");
        Phone.key(Phone.RIGHT);
        Phone.send("header onLoad() = loop();", "widget late 2 x=0 y=200 w=5 h=5");
        Phone.key(Phone.DOWN);
        assertTrue("the key after them moved the focus", focused("b"));
    }

    @Test
    public void tapsInTheBottomCornersActAsSoftKeys() throws Exception {
        buttons(FULL, "onKeyPressOption='b.setFocus();'", "", "header onLoad() = system.bindKey(23,262144,\"c.setFocus();\");");
        // (5, 215) and (170, 215) are the bottom-left and bottom-right corners of the 176x220
        // screen.
        Phone.tap(5, 215);
        assertTrue("the left corner pressed the left soft key", focused("b"));
        Phone.tap(170, 215);
        assertTrue("the right corner released the right soft key", focused("c"));
    }

    @Test
    public void pointerPressDragAndReleaseReachTheFocusedWidget() throws Exception {
        // The handlers are on the full-screen root, so the press, drag and release all land inside
        // it.
        buttons(FULL + " onPointerPress='b.setFocus();' onPointerDrag='c.setFocus();' onPointerRelease='a.setFocus();'", "", "");
        screen.pointerPressed(100, 100);
        Phone.waitFor(() -> focused("b"));
        screen.pointerDragged(100, 120);
        Phone.waitFor(() -> focused("c"));
        screen.pointerReleased(100, 120);
        Phone.waitFor(() -> focused("a"));
    }

    @Test
    public void aTapReachesTheNavigableWidgetUnderThePointer() throws Exception {
        // (30, 50) is inside b's box (x 10..70, y 40..60); b's confirm script then moves the focus
        // to c.
        buttons(FULL + " 20=true", "", "20=true onBtnConfirm='c.setFocus();'");
        Phone.tap(30, 50);
        assertTrue("the tapped button confirmed", focused("c"));
    }

    @Test
    public void pressAndReleaseOutsideTheFocusedWidgetFireOutEvents() throws Exception {
        // The root ends at y=150, so the press at y=180 and the release at y=170 fall outside it
        // and must fire the Out handlers.
        buttons("x=0 y=0 w=176 h=150 onPointerPress='c.setFocus();' onPointerPressOut='b.setFocus();' "
                + "onPointerRelease='c.setFocus();' onPointerReleaseOut='a.setFocus();'", "", "");
        screen.pointerPressed(100, 180);
        Phone.waitFor(() -> focused("b"));
        screen.pointerDragged(100, 100);
        screen.pointerReleased(100, 170);
        Phone.waitFor(() -> focused("a"));
    }

    @Test
    public void aTipShowsOnTheHeldWidgetForItsTime() throws Exception {
        buttons(FULL, "", "");
        // The tip colour must first be absent, then appear once DOWN focuses b, then vanish when
        // its time ends.
        waitShown(0xffffe1, false);
        Phone.key(Phone.DOWN);
        waitShown(0xffffe1, true);
        waitShown(0xffffe1, false);
    }

    @Test
    public void releasingFireClearsTheDebugLog() throws Exception {
        buttons(FULL, "", "");
        // A line added straight to the buffer is enough to make red show over the frame.
        BufferedLogger.getBuffer().addElement("a line of the debug log");
        waitShown(0xff0000, true);
        Phone.key(Phone.FIRE);
        assertEquals(0, BufferedLogger.getBuffer().size());
        waitShown(0xff0000, false);
    }

    /** A key held down while the MIDlet is paused is dropped on resume, until it is pressed again. */
    @Test
    public void pausedTheScreenKeepsItsFrameUntilResumed() throws Exception {
        buttons(FULL, "", "");
        screen.keyPressed(Phone.DOWN);
        Phone.frames(2);
        MIDletBridge.getMIDletAccess(screen.getMidlet()).pauseApp();
        // The new root is only 100 wide, so (150, 150) would change once this page is drawn; while
        // paused, the old colour must stay.
        buttons(FULL.replace("w=176", "w=100"), "", "");
        Phone.frames(3);
        assertEquals("the old frame stays", 0x1a3d66, pixel(150, 150));
        MIDletBridge.getMIDletAccess(screen.getMidlet()).startApp();
        // After startApp, the repeat and release of the DOWN held since before the pause must
        // leave the focus on a.
        Phone.waitFor(() -> pixel(150, 150) != 0x1a3d66);
        Thread.sleep(350);
        screen.keyRepeated(Phone.DOWN);
        screen.keyReleased(Phone.DOWN);
        Phone.frames(3);
        assertTrue("the held key does not repeat", focused("a"));
        Phone.key(Phone.DOWN);
        assertTrue("keys work again", focused("b"));
    }
}
