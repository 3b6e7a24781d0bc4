/*
 * Runs the client against a ServerSocket on Phone.PORT that the test holds itself, and reads each
 * frame by hand. A GameServer decodes requests and builds packets. frame() checks and strips the
 * leading signBytes and the length, and send() writes the sign before each reply. The socket and
 * the screen are shared, and after each test the client must reach network status -2 before the
 * next test starts.
 */
package com.evnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnenex.commons.ConfigTables;
import com.evnenex.mtk.control.ScrollableLabel;
import com.evnenex.net.SocketClient;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.GameServer;

/** Job 3: requests to the ConnURL server, answers, session key, pings, timeouts and a lost connection. */
public class NetworkTest {

    /**
     * Given no directory, so here it only reads requests and builds packets.
     */
    static final GameServer STUB = new GameServer(null);
    static ServerSocket server;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
        server = new ServerSocket(Phone.PORT);
        // The accept timeout turns a client that never connects into a failure rather than a hang.
        server.setSoTimeout(10000);
    }

    @After
    public void disconnected() {
        // Keeps one test's connection from leaking into the next.
        Phone.waitFor(() -> screen.getNetwork().getStatus() == -2);
    }

    /** The next frame the client sends; it must start with the sign. */
    static byte[] frame(DataInputStream in) throws Exception {
        byte[] sign = new byte[4];
        in.readFully(sign);
        assertArrayEquals(ConfigTables.signBytes, sign);
        // The length is taken to count 4 more bytes than the body, so a value of 20 reads 16
        // bytes.
        byte[] frame = new byte[in.readInt() - 4];
        in.readFully(frame);
        return frame;
    }

    static void send(OutputStream out, byte[] packet) throws Exception {
        out.write(ConfigTables.signBytes);
        out.write(packet);
        out.flush();
    }

    static Socket accept() throws Exception {
        Socket s = server.accept();
        s.setSoTimeout(10000);
        return s;
    }

    @Test
    public void submitSendsAnEncryptedRequestAndShowsTheAnswer() throws Exception {
        Phone.page("header onLoad() = system.submit(\"menu?k=v\");system.submit(\"more\");", "widget a 0 x=0 y=0 w=10 h=10");
        try (Socket s = accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Map<String, Object> first = STUB.readRequest(frame(in), null);
            assertEquals("menu", first.get("requestPath"));
            assertEquals("v", first.get("k"));
            assertTrue("system headers on the first packet", first.containsKey("_sys_screen.width"));
            Map<String, Object> more = STUB.readRequest(frame(in), null);
            assertEquals("more", more.get("requestPath"));
            assertFalse(more.containsKey("_sys_screen.width"));
            // Junk before the sign, then a key packet with two padding bytes.
            byte[] key = {9, 8, 7, 6, 5};
            // The body ends with the same five bytes as key, which is used below to read the next
            // request.
            byte[] keyPacket = GameServer.packet(3, 0, new byte[] {1, 1, 0, 0, 0, 5, 9, 8, 7, 6, 5});
            keyPacket[12] = 2;
            s.getOutputStream().write(new byte[] {1, 2, 3});
            send(s.getOutputStream(), keyPacket);
            String text = new String(new char[1500]).replace('\0', 'y');
            send(s.getOutputStream(), Phone.packets("header onLoad() = system.submit(\"next\");",
                    "widget answer 3 x=0 y=0 w=100 h=20 text=\"" + text + "\"")[0]);
            Phone.waitFor(() -> Phone.widget("answer") != null);
            assertEquals(text, ((ScrollableLabel) Phone.widget("answer")).getText());
            byte[] next = frame(in);
            // The same frame must fail without a key and parse with key, so the client switched to
            // the session key.
            assertNull("not enciphered with codeBytes after a key packet", STUB.readRequest(next, null));
            assertEquals("next", STUB.readRequest(next, key).get("requestPath"));
            send(s.getOutputStream(), GameServer.packet(2, 0, new byte[0]));
            assertEquals("a server ping is answered with command 1", 1, frame(in)[2]);
        }
    }

    @Test
    public void lostConnectionRunsOnNetBreakAndTheNextRequestConnectsAgain() throws Exception {
        Phone.page("header onNetBreak() = system.submit(\"again\");", "header onLoad() = system.submit(\"first\");",
                "widget a 0 x=0 y=0 w=10 h=10");
        try (Socket s = accept()) {
            frame(new DataInputStream(s.getInputStream()));
            // Closing this socket after one reply drops the connection, so onNetBreak must submit
            // again on a new one.
            send(s.getOutputStream(), GameServer.packet(3, 0, new byte[] {0, 0, 0, 1, 42}));
        }
        try (Socket s = accept()) {
            Map<String, Object> again = STUB.readRequest(frame(new DataInputStream(s.getInputStream())), null);
            assertEquals("a new connection starts with codeBytes again", "again", again.get("requestPath"));
            assertTrue(again.containsKey("_sys_screen.width"));
            // A byte at a time, as a slow network delivers it: all of it must reach one reader.
            byte[] page = Phone.packets("header onNetBreak() = b.setFocus();", "widget b 0 x=0 y=0 w=10 h=10")[0];
            // i starts at -4, so the first four writes are the sign, followed by the page one byte
            // every 2 ms.
            for (int i = -4; i < page.length; i++) {
                s.getOutputStream().write(i < 0 ? ConfigTables.signBytes[i + 4] : page[i]);
                Thread.sleep(2);
            }
            Phone.waitFor(() -> Phone.widget("b") != null);
        }
    }

    @Test
    public void refusedConnectionRunsOnNetBreak() throws Exception {
        // With the listener closed the connection is refused; finally reopens it for the later
        // tests.
        server.close();
        try {
            Phone.page("header onNetBreak() = system.removeByPrefix(\"x\");", "header onLoad() = system.submit(\"nobody\");",
                    "widget x 0 x=0 y=0 w=10 h=10");
            Phone.waitFor(() -> Phone.widget("x") == null);
        } finally {
            server = new ServerSocket(Phone.PORT);
            server.setSoTimeout(10000);
        }
    }

    /** The 45/67/90 s schedule, run in moments by moving the client's last inbound time back. */
    @Test
    public void silentServerGetsTwoPingsThenTheClientGivesUp() throws Exception {
        Phone.page("header onNetBreak() = system.removeByPrefix(\"alive\");", "header onLoad() = system.submit(\"idle\");",
                "widget alive 0 x=0 y=0 w=10 h=10");
        try (Socket s = accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            frame(in);
            SocketClient net = screen.getNetwork();
            // lastPingTime is private, so setting it back fakes silence without the real wait.
            Field last = SocketClient.class.getDeclaredField("lastPingTime");
            last.setAccessible(true);
            long now = System.currentTimeMillis();
            // Each value sits one second past a threshold (46 past 45, 68 past 67, 91 past 90):
            // the first two each bring a frame with command 2, and the last closes the connection.
            last.setLong(net, now - 46000);
            assertEquals(2, frame(in)[2]);
            last.setLong(net, now - 68000);
            assertEquals(2, frame(in)[2]);
            last.setLong(net, now - 91000);
            Phone.waitFor(() -> Phone.widget("alive") == null);
            assertEquals("the client closed the connection", -1, in.read());
        }
    }

    @Test
    public void compressedPageLargerThanTheInflateBufferIsShown() throws Exception {
        String text = new String(new char[3000]).replace('\0', 'x');
        // 3000 characters under option compress must come back whole.
        Phone.page("option compress", "widget big 3 x=0 y=0 w=176 h=100 text=\"" + text + "\"");
        assertEquals(text, ((ScrollableLabel) Phone.widget("big")).getText());
    }
}
