package com.evnenex;

import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import stub.GameServer;
import stub.PageBuilder;

/**
 * Test helper: starts the MIDlet the way a phone does (the MicroEmulator host, headless, RMS in
 * memory, ConnURL from a JAD pointing at a free local port) once per test JVM, and drives it with
 * pages, keys and pointer through the program's own entry points.
 */
public final class Phone {

    /** Host key codes: game actions UP, DOWN, LEFT, RIGHT, FIRE and the two soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** The port ConnURL names; a test listens on it for what the client sends. */
    public static final int PORT = freePort();

    private static GameScreen screen;

    public static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            File jad = File.createTempFile("evnenex", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: evnenex,,com.evnenex.MainMIDlet\nMIDlet-Name: evnenex\nMIDlet-Vendor: evnenex\n"
                        + "MIDlet-Version: 1.0.0\nConnURL: socket://127.0.0.1:" + PORT + "\n");
            }
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "com.evnenex.MainMIDlet"});
            waitFor(() -> MainMIDlet.gameScreen != null && MainMIDlet.gameScreen.isInitialized()
                    && MainMIDlet.gameScreen.isShown());
            screen = MainMIDlet.gameScreen;
        }
        return screen;
    }

    public static UiManager2 engine() {
        return GameScreen.getEngine();
    }

    public static Widget widget(String name) {
        return engine().findComponent(name);
    }

    public static boolean focused(String name) {
        return widget(name).isFocused();
    }

    /** A page packet from PageBuilder description lines, as the server sends it (sign stripped). */
    public static byte[][] packets(String... lines) throws Exception {
        PageBuilder.Page page = PageBuilder.build(Arrays.asList(lines), new LinkedHashMap<String, Object>());
        byte[][] packets = new byte[page.packets.size()][];
        for (int i = 0; i < packets.length; i++) {
            byte[] body = page.packets.get(i);
            packets[i] = GameServer.packet(0, page.compress ? 1 : 0, page.compress ? PageBuilder.deflate(body) : body);
        }
        return packets;
    }

    /**
     * Clears the screen, hands the page to GameScreen.onPacket as the network thread does and
     * waits until the widget named on the last "widget" line is there.
     */
    public static void page(String... lines) throws Exception {
        engine().removeExcept(new String[] {" "});
        send(lines);
        List<String> all = Arrays.asList(lines);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).startsWith("widget ")) {
                final String name = all.get(i).split("\\s+")[1];
                waitFor(() -> widget(name) != null);
                break;
            }
        }
        frames(3);
    }

    /** Hands a page to GameScreen.onPacket as the network thread does and waits a few frames. */
    public static void send(String... lines) throws Exception {
        for (byte[] packet : packets(lines)) {
            screen.onPacket(packet);
        }
        frames(4);
    }

    public static void key(int keyCode) {
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(3);
    }

    public static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        frames(2);
        screen.pointerReleased(x, y);
        frames(3);
    }

    /** Waits about n painted frames of the game loop. */
    public static void frames(int n) {
        try {
            Thread.sleep(60L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            frames(1);
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
