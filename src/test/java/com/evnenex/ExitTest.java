/*
 * Checks that a page's system.stop() ends the session. A page submits a request to a local socket
 * on Phone.PORT, and FIRE confirms a focused Quit button whose script calls system.stop(). The
 * test then drains the connection until the client closes it and waits for the MIDlet to lose its
 * context. After that it expects an empty engine and a disconnected network.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10, exit: system.stop() ends the game loop, disconnects and destroys the MIDlet (own JVM). */
public class ExitTest {

    @Test
    public void stopEndsTheLoopDisconnectsAndDestroysTheMidlet() throws Exception {
        // The listener exists before the page loads, so the onLoad() submit has a port to connect
        // to.
        try (ServerSocket server = new ServerSocket(Phone.PORT)) {
            GameScreen screen = Phone.start();
            MainMIDlet midlet = screen.getMidlet();
            Phone.page("header onLoad() = system.submit(\"/hello\");",
                    "widget quit 2 x=10 y=10 w=60 h=20 text=\"Quit\" onCreate='quit.setFocus();' onBtnConfirm='system.stop();'");
            server.setSoTimeout(5000);
            Socket connection = server.accept();
            connection.setSoTimeout(5000);
            Phone.waitFor(() -> Phone.widget("quit").isFocused());
            Phone.key(Phone.FIRE);
            byte[] buf = new byte[4096];
            while (connection.getInputStream().read(buf) >= 0) {
                // the request, then the end of the stream when the client disconnects
            }
            // Waits until MIDletBridge no longer holds a context for this MIDlet, so the checks
            // below run after teardown.
            Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
            assertEquals("the widgets are disposed", 0, Phone.engine().size());
            assertFalse("the network is closed", screen.getNetwork().isConnected());
        }
    }
}
