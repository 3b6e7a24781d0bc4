/*
 * Runs event scripts from pages in the live MIDlet and checks their effects: branches, page
 * variables and functions, key bindings, frame rate, widget removal, host calls and the UI cache.
 * Requests the scripts submit are caught on a server socket bound to Phone.PORT. They are parsed
 * with GameServer's private readers through reflection, so the test reads them as the server
 * would. openUrl and dialTel are seen through the host's message listener, and the page helper
 * builds two buttons under a root carrying the key scripts under test.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import stub.GameServer;

/** Job 4: event scripts run by the script runtime UiManager, with the host functions they reach. */
public class ScriptTest {

    /**
     * Bound in start before the MIDlet boots, since the client's ConnURL points at this port; the
     * connection is accepted lazily by request.
     */
    private static ServerSocket server;
    /**
     * The stream of the one accepted connection, kept across calls and tests so every later
     * request is read from it.
     */
    private static DataInputStream in;
    /**
     * Texts the host reports through Message; a CopyOnWriteArrayList lets the test read it while
     * the listener appends.
     */
    private static final List<String> hostMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerSocket(Phone.PORT);
        Message.addListener((level, title, text, e) -> hostMessages.add(text));
        Phone.start();
    }

    /** The next request the client sends, read as the server stand-in reads it; null if none comes. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> request() throws Exception {
        // readFrame and readRequest are private in GameServer, so they are reached by reflection.
        Method readFrame = GameServer.class.getDeclaredMethod("readFrame", DataInputStream.class);
        Method readRequest = GameServer.class.getDeclaredMethod("readRequest", byte[].class, byte[].class);
        readFrame.setAccessible(true);
        readRequest.setAccessible(true);
        try {
            if (in == null) {
                server.setSoTimeout(5000);
                Socket s = server.accept();
                s.setSoTimeout(5000);
                in = new DataInputStream(s.getInputStream());
            }
            // Frames whose third byte is not zero are skipped; the first one with zero is parsed
            // and returned.
            while (true) {
                byte[] frame = (byte[]) readFrame.invoke(null, in);
                if (frame[2] == 0) {
                    // readRequest is an instance method, so a GameServer built with null serves as
                    // its receiver.
                    return (Map<String, Object>) readRequest.invoke(new GameServer(null), frame, null);
                }
            }
        } catch (SocketTimeoutException | java.lang.reflect.InvocationTargetException e) {
            // Anything thrown inside readFrame or readRequest arrives wrapped in
            // InvocationTargetException; that, or an accept timeout, gives null.
            return null;
        }
    }

    @Test
    public void buttonScriptTakesTheRightBranchAndSubmitsValues() throws Exception {
        // off is false, so the outer else runs, and on is true, so submit runs and neither
        // name.setFocus branch should.
        Phone.page("var on = true", "var off = false",
                "widget root 0 x=0 y=0 w=176 h=220",
                "parent root",
                "widget name 1 x=10 y=10 w=100 h=20 text=\"bob\"",
                "widget go 2 x=10 y=40 w=60 h=20 text=\"Go\" onCreate='go.setFocus();' "
                        + "onBtnConfirm='if($off){name.setFocus();}else{if($on){"
                        + "system.submit(\"/right?user=$name&on=$on&n=7&empty\");}else{name.setFocus();}}'");
        Phone.waitFor(() -> Phone.widget("go").isFocused());
        Phone.key(Phone.FIRE);
        Map<String, Object> r = request();
        assertEquals("/right", r.get("requestPath"));
        assertEquals("the TextInput's text", "bob", r.get("user"));
        assertEquals("a page variable", "true", String.valueOf(r.get("on")));
        assertEquals("7", r.get("n"));
        assertFalse("a pair without a value is skipped", r.containsKey("empty"));
        Phone.frames(3);
        // Had a name.setFocus branch run as well, focus would have left go.
        assertTrue("no other branch ran", Phone.widget("go").isFocused());
    }

    /** Buttons a and b in a root with these key scripts; a takes the focus. */
    static void page(String rootScripts, String... headers) throws Exception {
        // Header lines go first, ahead of the root and its children; a takes the focus in onCreate
        // so each test starts from the same state.
        String[] lines = {"widget root 0 x=0 y=0 w=176 h=220 " + rootScripts, "parent root",
                "widget a 2 x=10 y=10 w=60 h=20 text=\"A\" onCreate='a.setFocus();'",
                "widget b 2 x=10 y=40 w=60 h=20 text=\"B\""};
        String[] all = new String[headers.length + lines.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(lines, 0, all, headers.length, lines.length);
        Phone.page(all);
        Phone.waitFor(() -> Phone.widget("a").isFocused());
    }

    @Test
    public void boundKeyRunsAPageFunctionThatReadsAPageVariable() throws Exception {
        // The bound script calls the page function send and then submits /after, so two requests
        // arrive in that order.
        page("", "header send() = system.submit(\"/fn?x=$v\");",
                "header onLoad() = system.bindKey(21,262144,\"send();system.submit(\"/after\");\");",
                "var v = \"abc\"");
        Phone.key(Phone.SOFT2);
        Map<String, Object> r = request();
        assertEquals("/fn", r.get("requestPath"));
        assertEquals("abc", r.get("x"));
        assertEquals("the statement after the call ran too", "/after", request().get("requestPath"));
    }

    @Test
    public void keyBindingsAreDisabledEnabledAndUnbound() throws Exception {
        page("onKeyPressNum1='system.enableKeyBinding(21,16384);' onKeyPressNum3='system.unbindKey(21,16384);'",
                "header onLoad() = system.bindKey(21,16384,\"b.setFocus();\");system.disableKeyBinding(21,16384);");
        // The binding is disabled at load, so this press leaves a focused.
        Phone.key('9');
        assertTrue("disabled", Phone.widget("a").isFocused());
        Phone.key('1');
        Phone.key('9');
        assertTrue("enabled again", Phone.widget("b").isFocused());
        // UP puts focus back on a so the next press can show whether the binding still moves it to
        // b.
        Phone.key(Phone.UP);
        Phone.key('3');
        Phone.key('9');
        assertTrue("unbound", Phone.widget("a").isFocused());
    }

    @Test
    public void frameRateAndGameActionKeysAreSet() throws Exception {
        Field delay = GameScreen.class.getDeclaredField("frameDelayMs");
        delay.setAccessible(true);
        page("onKeyPressNum2='b.setFocus();system.setGameActionKeys(true);system.setFrameRate(25);'",
                "header onLoad() = system.setGameActionKeys(false);system.setFrameRate(10);");
        // setFrameRate(10) gives a delay of 1000 / 10 = 100 ms; the later setFrameRate(25) gives
        // 1000 / 25 = 40 ms.
        assertEquals(100L, delay.get(Phone.start()));
        // With game action keys off, '2' reaches onKeyPressNum2 instead of being read as UP; that
        // script then turns them back on.
        Phone.key('2');
        assertTrue("key 2 is Num2, not UP", Phone.widget("b").isFocused());
        assertEquals(40L, delay.get(Phone.start()));
    }

    @Test
    public void widgetsAreRemovedByPrefixAndAllButTheNamedOnes() throws Exception {
        Phone.page("widget keep 2 x=0 y=0 w=60 h=20 onCreate='keep.setFocus();' "
                        + "onKeyPressNum1='system.removeByPrefix(\"p_\",\"q_\");' onKeyPressNum3='system.removeExcept(\"keep\",\"other\");'",
                "widget p_1 2 x=0 y=30 w=60 h=20", "widget q_1 2 x=0 y=60 w=60 h=20",
                "widget other 2 x=0 y=90 w=60 h=20", "widget x_1 2 x=0 y=120 w=60 h=20");
        Phone.waitFor(() -> Phone.widget("keep").isFocused());
        Phone.key('1');
        assertNull(Phone.widget("p_1"));
        assertNull(Phone.widget("q_1"));
        assertTrue(Phone.widget("x_1") != null && Phone.widget("other") != null);
        // removeExcept keeps keep, which holds these scripts, and other, so x_1 goes.
        Phone.key('3');
        assertNull(Phone.widget("x_1"));
        assertTrue(Phone.widget("keep") != null && Phone.widget("other") != null);
    }

    @Test
    public void openUrlAndDialTelGoToTheHost() throws Exception {
        hostMessages.clear();
        // dialTel only runs if openUrl returns true, so seeing tel:10086 shows both calls reached
        // the host.
        page("", "header onLoad() = if(system.openUrl(\"http://x.example/\")){system.dialTel(\"10086\");}");
        Phone.waitFor(() -> hostMessages.toString().contains("tel:10086"));
        assertTrue(hostMessages.toString(), hostMessages.toString().contains("http://x.example/"));
    }

    @Test
    public void aPageKeptInTheUiCacheIsShownAgain() throws Exception {
        Phone.page("header onLoad() = system.put(\"pg\",\"v1\");", "widget cached 2 x=10 y=10 w=60 h=20 text=\"Kept\"");
        // The page helper clears the screen first, so cached can only come back if get replays the
        // stored page.
        page("onKeyPressNum1='system.get(\"pg\");'");
        Phone.key('1');
        Phone.waitFor(() -> Phone.widget("cached") != null);
    }
}
