/*
 * Checks what the MIDlet keeps in RMS: server variables saved with their versions, values pointing
 * at resources or stored table entries, and saved graphic variables rebuilt on load. It also
 * covers the RecordCache of pages driven by page scripts, and the stored keys, cookies, versions
 * and cache list the first request carries. Most tests load a page in the running MIDlet and then
 * read the stores directly. The last one catches the request on a socket bound to Phone.PORT and
 * parses it with NetworkTest's stub.
 */
package com.evnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnenex.commons.GameSettings;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.module.PalmStore;
import com.evnenex.module.RecordCache;
import com.evnenex.mtk.control.ScrollableLabel;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.protocol.TypedBytes;
import com.evnenex.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: server variables kept in RMS, the UI cache, and what of both the requests carry. */
public class StorageTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void serverVariablesAreSavedWithVersionsAndDeleted() throws Exception {
        // The number after the comma shows up as the version in _resVerInfo, and the later pic
        // replaces the earlier one, so v4 is what loads.
        Phone.page("var score:21 = 42", "var pic:31,3 = \"v3\"", "var pic:31,4 = \"v4\"", "var old:31,1 = \"o\"",
                "widget label 3 x=0 y=0 w=100 h=20 text=\"$score\"");
        // savePacket's layout: value type 5, the int, an empty source name.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 42, 0, 0}, PalmStore.getInstance().loadBytes("score"));
        assertEquals("v4", CommonUtil.loadPacket("pic").getValue());
        assertEquals("pic,4,old,1", PalmStore.getInstance().loadString("_resVerInfo"));
        assertEquals("a saved variable still serves its page", "42", ((ScrollableLabel) Phone.widget("label")).getText());
        // Sending score again with :22 removes its saved record, as the next assertion shows.
        Phone.page("var score:22 = 0", "widget b 0 x=0 y=0 w=10 h=10");
        assertNull(PalmStore.getInstance().loadBytes("score"));
    }

    /** A value of this data type, value type 26 and binary type that names a resource or a stored entry. */
    private static ProtocolValue stored(int dataType, int binaryType, String name) {
        // Only dataType, valueType and the value are set; the name bytes go into a TypedBytes
        // tagged with binaryType.
        ProtocolValue pv = new ProtocolValue();
        pv.dataType = (byte) dataType;
        pv.valueType = 26;
        pv.setValue(new TypedBytes(binaryType, name.getBytes()));
        return pv;
    }

    /** A saved binary variable holding a table of one entry, as PalmStore.loadEntry reads it. */
    private static byte[] table(String entry, byte[] value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first short counts the bytes before the value: three shorts (6), the name, the int
        // (4) and the value length (2), so 12 + length, which is 16 for icon.
        out.writeShort(12 + entry.length());
        out.writeShort(1);
        out.writeShort(entry.length());
        out.writeBytes(entry);
        out.writeInt(0);
        out.writeShort(value.length);
        out.write(value);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(record);
        // The outer record wraps the table as a saved variable: type byte 26, a short of -1, the
        // table length as an int, the table, then a UTF source name.
        r.writeByte(26);
        r.writeShort(-1);
        r.writeInt(bytes.size());
        r.write(bytes.toByteArray());
        r.writeUTF("");
        return record.toByteArray();
    }

    @Test
    public void aValueWhoseResourceOrStoredEntryIsMissingStaysUnresolvedUntilItIsThere() throws Exception {
        // A missing resource resolves to null rather than throwing.
        assertNull(stored(11, -1, "no_such_resource.bin").resolve());
        ProtocolValue icon = stored(17, 0, "pack:icon");
        // pack:icon names entry icon in the stored table pack; while no pack is saved it stays
        // null.
        assertNull("no table", icon.resolveFully());
        PalmStore.getInstance().saveBytes("pack", table("other", new byte[] {1}));
        assertNull("no entry", icon.resolveFully());
        PalmStore.getInstance().saveBytes("pack", table("icon", new byte[] {7, 8}));
        // The same object resolves once the entry appears, so an earlier miss is not kept.
        assertArrayEquals("built from the stored bytes once they are there", new byte[] {7, 8}, ((SpriteFrame) icon.resolveFully()).imageData);
    }

    @Test
    public void aSavedGraphicVariableIsBuiltAgainFromWhatWasStored() throws Exception {
        ProtocolValue text = new ProtocolValue();
        text.stringValue = "gfx";
        text.valueType = 50;
        text.setValue(new String[] {"1", "hi"});
        // Saves the array under the stringValue gfx, the name the TypedBytes below points at.
        CommonUtil.savePacket(text);
        // What GmlCodec.decode does after saving: the value now names its record.
        text.setValue(new TypedBytes(-1, "gfx".getBytes()));
        text.dataType = 10;
        assertEquals("hi", ((SpriteFrame) text.resolveFully()).text);
    }

    @Test
    public void uiCacheKeepsReplaysAndDropsPages() throws Exception {
        Phone.page("header onLoad() = system.put(\"menu\",\"v1\");", "widget cached 0 x=0 y=0 w=10 h=10");
        // Entries are listed as name#version, so put("menu","v1") appears as menu#v1.
        assertTrue(RecordCache.getInstance().listEntries().contains("menu#v1"));
        Phone.page("header onLoad() = system.get(\"menu\");", "widget other 0 x=0 y=0 w=10 h=10");
        assertNotNull("the cached page is shown again", Phone.widget("cached"));
        // delete drops the whole store, so a, put before it, is gone and only b#2 remains; menu
        // was removed first.
        Phone.page("header onLoad() = system.remove(\"menu\");system.put(\"a\",\"1\");system.delete();system.put(\"b\",\"2\");",
                "widget w 0 x=0 y=0 w=10 h=10");
        assertEquals("b#2", RecordCache.getInstance().listEntries());
        assertNull(RecordCache.getInstance().get("menu"));

        // With closeStoreWhenIdle off the store stays open between calls, and is deleted while open.
        GameSettings.closeStoreWhenIdle = false;
        try {
            Phone.page("header onLoad() = system.put(\"c\",\"3\");system.delete();system.put(\"d\",\"4\");",
                    "widget w 0 x=0 y=0 w=10 h=10");
            assertEquals("d#4", RecordCache.getInstance().listEntries());
        } finally {
            // GameSettings is static and shared by every test in the JVM, so the flag is restored
            // even when the assertion fails.
            GameSettings.closeStoreWhenIdle = true;
        }
    }

    @Test
    public void firstRequestCarriesStoredKeysCookiesVersionsAndUiCache() throws Exception {
        // Bound before the page loads so the submit in onLoad connects here; closed when the test
        // ends.
        try (ServerSocket server = new ServerSocket(Phone.PORT)) {
            server.setSoTimeout(10000);
            Phone.page("var _cookie_user:21 = \"bob\"", "var skin:31,7 = \"s\"",
                    "header onLoad() = system.put(\"home\",\"v2\");system.submit(\"login\");", "widget a 0 x=0 y=0 w=10 h=10");
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                Map<String, Object> req = NetworkTest.STUB.readRequest(NetworkTest.frame(new DataInputStream(s.getInputStream())), null);
                assertEquals("bob", req.get("_cookie_user"));
                // The leading bar lets each key be matched as |key|; for example
                // _cookie_user|skin| becomes |_cookie_user|skin|.
                String keys = "|" + req.get("_rms_allkeys");
                assertTrue(keys, keys.contains("|_cookie_user|") && keys.contains("|skin|"));
                assertTrue(String.valueOf(req.get("_rms_resVerInfo")).contains("skin,7"));
                assertTrue(String.valueOf(req.get("_sys_rms_ui")).contains("home#v2"));
            }
        }
    }
}
