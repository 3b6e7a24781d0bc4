package com.evnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evnenex.protocol.TypedBytes;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.GameServer;

/**
 * Job 8, CameraCapture, on the stand-in camera (stubs/): FIRE opens the viewfinder form, its cancel
 * command goes back without a snapshot, its capture command fires onCameraFinish with the snapshot
 * in getData(), and a submit carries the bytes to the server.
 */
public class CameraTest {

    static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerSocket(Phone.PORT);
        server.setSoTimeout(10000);
        Phone.start();
    }

    /** Opens the camera with FIRE and gives the form's command of this type as the host does. */
    static void openAndCommand(int type) throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> MainMIDlet.getDisplay().getCurrent() instanceof Form);
        Form form = (Form) MainMIDlet.getDisplay().getCurrent();
        assertEquals("Camera", form.getTitle());
        assertEquals("the viewfinder item", 1, form.size());
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == type) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, form);
            }
        }
        Phone.waitFor(() -> MainMIDlet.getDisplay().getCurrent() == MainMIDlet.getGameScreen());
        Phone.frames(3);
    }

    @Test
    public void captureFiresOnCameraFinishAndASubmitCarriesTheSnapshot() throws Exception {
        Phone.page("header onLoad() = cam.setFocus();",
                "widget root 0 x=0 y=0 w=176 h=220",
                "parent root",
                "widget cam 29 x=38 y=22 w=100 h=75 1502=\"Camera\" 2501=100 2502=75 "
                        + "onCameraFinish='system.submit(\"shot?pic=$cam\");'");
        openAndCommand(Command.BACK);
        // The host gives a command on its soft key's press; the release reaches the game screen.
        MainMIDlet.getGameScreen().keyReleased(Phone.SOFT1);
        Phone.frames(5);
        assertSame("cancel leaves the camera closed", MainMIDlet.getGameScreen(), MainMIDlet.getDisplay().getCurrent());
        assertNull("cancel keeps no snapshot", Phone.widget("cam").getData());
        openAndCommand(Command.OK);
        TypedBytes shot = (TypedBytes) Phone.widget("cam").getData();
        assertEquals(1, shot.type);
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Method readFrame = GameServer.class.getDeclaredMethod("readFrame", DataInputStream.class);
            Method readRequest = GameServer.class.getDeclaredMethod("readRequest", byte[].class, byte[].class);
            readFrame.setAccessible(true);
            readRequest.setAccessible(true);
            Map<?, ?> request = (Map<?, ?>) readRequest.invoke(new GameServer(null), readFrame.invoke(null, in), null);
            assertEquals("shot", request.get("requestPath"));
            assertTrue(shot.bytes.length > 0);
            assertArrayEquals("the submit carries the snapshot", shot.bytes, (byte[]) request.get("pic"));
        }
    }
}
