/*
 * Static helpers shared across the program: loading classpath resources and images, writing
 * ProtocolValue packets to PalmStore as type-tagged byte records and reading them back, decoding
 * big-endian numbers and UTF-16 text, lenient type conversions with defaults, string and script
 * splitting, rectangle intersection, deferred garbage collection, and small formatting helpers.
 * savePacket and loadPacket form a pair: a record is one type byte, a payload whose layout depends
 * on that type, then the packet's source name as a UTF string, stored under the packet's
 * stringValue key. The only shared state is the garbage-collection request flag.
 */
package com.evnenex.util;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.module.PalmStore;
import com.evnenex.protocol.GmlCodec;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.protocol.TypedBytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 *
 * <h3 align="center"> com.evnenex.util.CommonUtil </h3>
 * <p>
 * 일반적인 유틸리티 메소드를 모아놓은 클래스.<p>
 */
public final class CommonUtil
{
    /**
     * Set by requestGc and cleared by runGcIfRequested, so several requests between two checks
     * lead to a single collection.
     */
    private static boolean gcRequested = false;

    /**
     * Copies the stream in 1024-byte chunks until end of stream; an empty stream or any read
     * failure yields null rather than an empty array.
     */
    private static byte[] readAll(DataInputStream dis)
    {
        try
        {
            byte[] result = null;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;

            while ((read = dis.read(buf, 0, 1024)) != -1)
            {
                out.write(buf, 0, read);
            }

            // A stream that produced no bytes leaves result null, so callers only ever get null or
            // a non-empty array.
            if (out.size() > 0)
            {
                result = out.toByteArray();
            }

            return result;
        }
        catch (Exception e)
        {
            System.out.println("Err while loadData : " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a null or blank path, and also when the resource is absent, because
     * getResourceAsStream then gives null and the first read fails inside readAll.
     */
    public static byte[] loadResource(String path)
    {
        if (path == null || path.trim().equals(""))
        {
            return null;
        }

        // Class.getResourceAsStream resolves a path without a leading slash relative to the
        // class's package, so "attach.png" becomes "/attach.png" to look it up from the classpath
        // root.
        if (!path.substring(0, 1).equals("/"))
        {
            path = "/" + path;
        }

        DataInputStream dis = new DataInputStream(MainMIDlet.getGameScreen().getClass().getResourceAsStream(path));
        byte[] data = readAll(dis);

        // A failure on close is ignored; the bytes have already been read.
        try
        {
            dis.close();
        }
        catch (Exception e)
        {
        }

        return data;
    }

    /**
     * 패킷의 값을 직렬화해서 저장소에 저장함.
     *
     * @param packet 저장할 패킷
     */
    public static void savePacket(ProtocolValue packet)
    {
        // The record is written to an in-memory stream first and stored only when writing finishes
        // without an exception, so a failing value leaves the stored entry as it was.
        int resultType = packet.valueType;
        Object value = null;
        // The value as it came, before resolving; a frame other than type 8 is stored from it.
        Object raw = packet.getValue();
        String key = packet.stringValue;

        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;

        byte[] result = null;

        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);

        try
        {
            // An unresolved packet of type 26 is written from its raw value; every other case asks
            // the packet to resolve its value fully first.
            if (!packet.resolved)
            {
                if (resultType == 26)
                {
                    value = packet.getValue();
                }
                else
                {
                    value = packet.resolveFully();
                }
            }
            else
            {
                value = packet.resolveFully();
            }

            // 8번 타입의 SpriteFrame은 바이트 데이터를 26번 타입으로 저장함
            if (packet.resolved && value instanceof SpriteFrame)
            {
                // Reached only when the packet is marked resolved after that step and the value is
                // a SpriteFrame.
                SpriteFrame sf = (SpriteFrame) value;
                if (sf.type == 8)
                {
                    // The caller's packet is changed here too: it now reports type 26 and
                    // unresolved, matching what was written.
                    packet.valueType = 26;
                    packet.resolved = false;

                    // Uses the same layout as case 26 below with a TypedBytes type of 0: type byte
                    // 26, short 0, int length, then the image bytes (length 0 when there are
                    // none).
                    dos.writeByte(26);
                    dos.writeShort(0);

                    byte[] b = sf.imageData;

                    if (b != null)
                    {
                        dos.writeInt(b.length);
                        dos.write(b, 0, b.length);
                    }
                    else
                    {
                        dos.writeInt(0);
                    }
                }
                else
                {
                    // Other frames are stored as the value they were built from (type 50, or a
                    // "&name" or "$name" of type 100) and built again once loaded.
                    packet.resolved = false;
                    dos.writeByte(resultType);

                    // Type 50 expects a two-element String array: the first element is parsed as a
                    // number and written as one byte, the second as UTF.
                    if (resultType == 50)
                    {
                        String[] graph = (String[]) raw;
                        dos.writeByte(Integer.parseInt(graph[0]));
                        dos.writeUTF(graph[1]);
                    }
                    else
                    {
                        dos.writeUTF((String) raw);
                    }
                }
            }
            else
            {
                // Each case writes the payload for one type tag; a value whose class does not
                // match its tag throws ClassCastException, which is caught below and nothing is
                // stored.
                dos.writeByte(resultType);

                switch (resultType)
                {
                case 1: // byte
                    dos.writeByte(((Byte) value).byteValue());

                    break;

                case 2: // boolean
                    dos.writeBoolean(((Boolean) value).booleanValue());

                    break;

                case 4: // short
                    dos.writeShort(((Short) value).shortValue());

                    break;

                case 5: // int
                    dos.writeInt(((Integer) value).intValue());

                    break;

                case 9: // UTF-16 문자열
                    String text = (String) value;
                    if (text != null && text.length() > 0)
                    {
                        // Written with a 16-bit length prefix; encodeUtf16 produces two bytes per
                        // char plus one trailing zero byte, so "AB" is stored as length 5.
                        byte[] sb = encodeUtf16(text);
                        dos.writeShort(sb.length);
                        dos.write(sb);
                    }
                    else
                    {
                        dos.writeShort(0);
                    }

                    break;

                case 10: // UTF-8 문자열
                    String str = (String) value;
                    if (str != null && str.length() > 0)
                    {
                        dos.writeUTF(str);
                    }
                    else
                    {
                        // Writing a zero short gives the same bytes as writeUTF of an empty
                        // string, so null and empty both read back as an empty UTF string.
                        dos.writeShort(0);
                    }

                    break;

                case 21: // byte[]
                    byte[] bytes = (byte[]) value;
                    // Byte arrays use a 32-bit length prefix, unlike the 16-bit element counts of
                    // the other array types.
                    dos.writeInt(bytes.length);
                    dos.write(bytes);

                    break;

                case 22: // boolean[]
                    boolean[] booleans = (boolean[]) value;
                    // One byte per boolean after a 16-bit count.
                    dos.writeShort(booleans.length);

                    for (int i = 0; i < booleans.length; ++i)
                    {
                        dos.writeBoolean(booleans[i]);
                    }

                    break;

                case 25: // int[] (int 단위)
                    int[] ints = (int[]) value;
                    // Full 32-bit ints after a 16-bit count; compare case 27, which keeps only 16
                    // bits of each value.
                    dos.writeShort(ints.length);

                    for (int j = 0; j < ints.length; ++j)
                    {
                        dos.writeInt(ints[j]);
                    }

                    break;

                case 26: // TypedBytes
                    TypedBytes actualBytes = (TypedBytes) value;
                    // The TypedBytes type is written as 16 bits, then the byte count as an int;
                    // null bytes are written as count 0.
                    dos.writeShort(actualBytes.type);

                    byte[] b = actualBytes.bytes;

                    if (b != null)
                    {
                        dos.writeInt(b.length);
                        dos.write(b, 0, b.length);
                    }
                    else
                    {
                        dos.writeInt(0);
                    }

                    break;

                case 27: // int[] (short 단위)
                    int[] shorts = (int[]) value;
                    dos.writeShort(shorts.length);

                    for (int i = 0; i < shorts.length; ++i)
                    {
                        // writeShort keeps only the low 16 bits, so an element of 70000 is written
                        // as 4464 (70000 minus 65536).
                        dos.writeShort(shorts[i]);
                    }

                    break;

                case 29: // UTF-16 문자열 배열
                    String[] strings = (String[]) value;
                    dos.writeShort(strings.length);

                    for (int k = 0; k < strings.length; ++k)
                    {
                        // Each string goes through writeString, which uses a 32-bit length prefix,
                        // whereas case 9 uses a 16-bit one.
                        writeString(dos, strings[k]);
                    }

                    break;

                case 30: // UTF-8 문자열 배열
                    String[] utf8 = (String[]) value;
                    dos.writeShort(utf8.length);

                    for (int k = 0; k < utf8.length; ++k)
                    {
                        // Each element uses writeUTF's own 16-bit byte-length prefix.
                        dos.writeUTF(utf8[k]);
                    }

                    break;

                case 100:
                    dos.writeUTF((String) value);

                    break;

                // Any other tag writes only the type byte, followed by the source name.
                default:
                    break;
                }
            }

            // A null source name is written as an empty string; readUTFOrNull turns it back into
            // null on load.
            dos.writeUTF((packet.sourceName == null ? "" : packet.sourceName));

            result = bos.toByteArray();

            // The store entry key is the packet's stringValue.
            if (result != null && result.length > 0)
            {
                PalmStore.getInstance().saveBytes(key, result);
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed; note that the packet may already have been
            // changed by the type-8 branch.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a packet from a record written by savePacket: the type byte selects how GmlCodec
     * reads the payload, and the trailing source name becomes null when empty.
     */
    public static ProtocolValue loadPacket(String key)
    {
        byte[] data = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        ProtocolValue packet = null;

        try
        {
            data = PalmStore.getInstance().loadBytes(key);

            // No stored entry, or an empty one, gives null.
            if (data == null || data.length == 0)
            {
                return null;
            }

            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            packet = new ProtocolValue();
            packet.valueType = dis.readByte();
            packet.setValue(GmlCodec.readValue(packet.valueType, dis));
            packet.sourceName = readUTFOrNull(dis);

            dis.close();
            bis.close();
        }
        catch (Exception e)
        {
            // Once the packet object exists it is returned even if reading failed part way, so it
            // may carry only some fields.
            e.printStackTrace();
        }

        return packet;
    }

    /**
     * Null arguments give null without touching the store.
     */
    public static byte[] loadBytes(String storeName, String entryName)
    {
        if (storeName == null || entryName == null)
        {
            return null;
        }

        return PalmStore.getInstance().loadEntry(storeName, entryName);
    }

    /**
     * Returns whatever PalmStore.loadAll gives for the store, or null for a null name.
     */
    public static Hashtable loadTable(String storeName)
    {
        if (storeName == null)
        {
            return null;
        }

        return PalmStore.getInstance().loadAll(storeName);
    }

    /**
     * Writes a 32-bit byte length followed by encodeUtf16's bytes, or just 0 for null or empty
     * text; a write failure is printed and leaves the stream partly written.
     */
    private static void writeString(DataOutputStream dos, String str)
    {
        try
        {
            if (str != null && str.length() > 0)
            {
                byte[] sb = encodeUtf16(str);
                dos.writeInt(sb.length);
                dos.write(sb);
            }
            else
            {
                dos.writeInt(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static int readInt(byte[] in, int ptr)
    {
        // Big-endian: masking with 0xff stops sign extension, so bytes 00 00 01 2C give 300.
        return ((in[ptr] & 0xff) << 24) + ((in[ptr + 1] & 0xff) << 16) + ((in[ptr + 2] & 0xff) << 8) + ((in[ptr + 3] & 0xff));
    }

    public static short readShort(byte[] in, int ptr)
    {
        // Big-endian 16-bit value, sign restored by the cast: bytes FF FE give 65534, which
        // becomes -2.
        return (short) (((in[ptr] & 0xff) << 8) + (in[ptr + 1] & 0xff));
    }

    /**
     * Reads len/2 chars of two bytes each, most significant first; an odd final byte is ignored.
     */
    private static String decodeUtf16(byte[] buf, int ptr, int len)
    {
        // 한 글자당 두 바이트 (MSB,LSB), 0x0000에서 끝남
        char[] ca = new char[len / 2];

        for (int i = 0; i < ca.length; i++)
        {
            if (buf[ptr + i * 2] == 0 && buf[ptr + i * 2 + 1] == 0)
            {
                break;
            }

            ca[i] = (char) (((buf[ptr + i * 2] & 0xff) << 8) | (buf[ptr + i * 2 + 1] & 0xff));
        }

        return new String(ca);
    }

    /**
     * Returns null if the bytes cannot be decoded or the array is null, since both fail inside the
     * try.
     */
    public static String decodeUtf8(byte[] buf)
    {
        try
        {
            return new String(buf, 0, buf.length, "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Produces two bytes per char, high byte first, plus one extra byte; "AB" becomes 00 41 00 42
     * 00.
     */
    private static byte[] encodeUtf16(String str)
    {
        int len = str.length();
        // The extra byte is left at zero by array allocation and acts as the terminator that
        // decodeUtf16 stops at when read in pairs.
        byte[] result = new byte[str.toCharArray().length * 2 + 1];

        int i = 0;

        for (i = 0; i < len; i++)
        {
            result[i * 2 + 1] = (byte) str.toCharArray()[i];
            result[i * 2] = (byte) (str.toCharArray()[i] >> 8);
        }

        if (i * 2 + 1 < result.length)
        {
            result[i * 2 + 1] = 0;
            result[i * 2] = 0;
        }

        return result;
    }

    /**
     * A Boolean is returned as is; a String gives true only when it is exactly "true"
     * (case-sensitive) and false otherwise; null or any other type gives the default.
     */
    public static boolean toBoolean(Object data, boolean defaultVal)
    {
        if (data == null)
        {
            return defaultVal;
        }

        boolean result = defaultVal;

        try
        {
            if (data instanceof Boolean)
            {
                result = ((Boolean) data).booleanValue();
            }
            else if (data instanceof String)
            {
                result = data.equals("true");
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Works on the value's string form, so an Integer, a decimal string or a "0x" hex string all
     * convert; anything unparsable gives the default.
     */
    public static int toInt(Object data, int defaultVal)
    {
        if (data == null)
        {
            return defaultVal;
        }

        int result = defaultVal;

        try
        {
            result = parseInt(String.valueOf(data));
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public static int parseInt(String data)
    {
        // Only a lowercase "0x" prefix is treated as hex: "0x1F" gives 31, while "0X1F" fails to
        // parse.
        if (data.startsWith("0x"))
        {
            return Integer.parseInt(data.substring(2), 16);
        }

        return Integer.parseInt(data);
    }

    /**
     * Unlike toInt, no hex prefix is accepted; "0x10" gives the default.
     */
    public static long toLong(Object data, long defaultVal)
    {
        if (data == null)
        {
            return defaultVal;
        }

        long result = defaultVal;

        try
        {
            result = Long.parseLong(String.valueOf(data));
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Any non-null value becomes its String.valueOf form; only null gives the default.
     */
    public static String asText(Object data, String defaultVal)
    {
        if (data == null)
        {
            return defaultVal;
        }

        String result = defaultVal;

        try
        {
            result = String.valueOf(data);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Convert the value to an int array.
     *
     * @param data The value to convert.
     */
    public static int[] asIntArray(Object data)
    {
        int[] result = null;

        try
        {
            // A value of another type throws ClassCastException here, which is caught, so the
            // result is null; the same holds for the array and image casts below.
            result = (int[]) data;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Convert the value to a byte array.
     *
     * @param data The value to convert.
     */
    public static byte[] asByteArray(Object data)
    {
        byte[] result = null;

        try
        {
            result = (byte[]) data;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Convert the value to a String array.
     *
     * @param data The value to convert.
     */
    public static String[] asStringArray(Object data)
    {
        String[] result = null;

        try
        {
            result = (String[]) data;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Returns the value as an Image, or null when it is null or of another type.
     */
    public static Image asImage(Object data)
    {
        Image result = null;

        try
        {
            result = (Image) data;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Returns -1 when the short cannot be read, such as at end of stream, so a stored -1 cannot be
     * told apart from a failure.
     */
    public static int readShortOrDefault(DataInputStream dis)
    {
        int value = -1;

        try
        {
            value = dis.readShort();
        }
        catch (Exception e2)
        {
        }

        return value;
    }

    /**
     * Maps an empty string to null, the inverse of how savePacket writes a null source name.
     */
    public static String readUTFOrNull(DataInputStream dis)
    {
        String result = null;

        try
        {
            result = dis.readUTF();

            if (result.length() == 0)
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a 16-bit byte count and that many bytes, then decodes them as UTF-16; a count of zero
     * or less gives null.
     */
    public static String readUtf16(DataInputStream dis)
    {
        String result = null;

        try
        {
            short len = dis.readShort();

            if (len <= 0)
            {
                return null;
            }

            byte[] buf = new byte[len];
            dis.read(buf);
            result = decodeUtf16(buf, 0, buf.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 when the byte cannot be read.
     */
    public static byte readByteOrZero(DataInputStream dis)
    {
        byte value = 0;

        try
        {
            value = dis.readByte();
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }

        return value;
    }

    /**
     * Create image object using image path.
     *
     * @param path
     **/
    public static Image loadImage(String path)
    {
        // Applies the same blank check and leading-slash rule as loadResource; a missing or
        // undecodable image is printed and gives null.
        if (path == null || path.trim().equals(""))
        {
            return null;
        }

        if (!path.substring(0, 1).equals("/"))
        {
            path = "/" + path;
        }

        Image image = null;

        try
        {
            image = Image.createImage(path);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        return image;
    }

    /**
     * A null array or undecodable data gives null after the stack trace is printed.
     */
    public static Image createImage(byte[] data)
    {
        Image image = null;

        try
        {
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Empty pieces are skipped, so "a,,b," split on ',' gives {"a", "b"}: the piece between the
     * two commas is empty and the loop ends at the string's end.
     */
    public static String[] splitChar(String value, char splitCha)
    {
        Vector vector = new Vector();
        String str = null;
        int idx = 0;
        int start = 0;

        for (; start < value.length(); start = idx + 1)
        {
            idx = value.indexOf(splitCha, start);

            if (idx == -1)
            {
                idx = value.length();
            }

            str = value.substring(start, idx);

            if (str.length() > 0)
            {
                vector.addElement(str);
            }
        }

        String[] result = new String[vector.size()];
        vector.copyInto(result);

        return result;
    }

    /**
     * Empty pieces are skipped here too: "a::::b" split on "::" gives {"a", "b"}, the empty piece
     * between the two separators being dropped.
     */
    public static String[] splitString(String original, String separator)
    {
        Vector nodes = new Vector();
        int index;
        String str = original;

        for (index = 0; index >= 0;)
        {
            index = str.indexOf(separator);

            String value;

            if (index < 0) // 마지막 문자열
            {
                value = str;
            }
            else
            {
                value = str.substring(0, index);
            }

            if (value.length() > 0)
            {
                nodes.addElement(value);
            }

            str = str.substring(index + separator.length());
        }

        String[] result = new String[nodes.size()];
        nodes.copyInto(result);

        return result;
    }

    /**
     * Only records the request; the collection happens at the next runGcIfRequested call.
     */
    public static void requestGc()
    {
        gcRequested = true;
    }

    /**
     * Runs the collector and yields the thread once, then clears the flag so later calls do
     * nothing until a new request.
     */
    public static void runGcIfRequested()
    {
        if (gcRequested)
        {
            System.gc();
            Thread.yield();
            gcRequested = false;
        }
    }

    /**
     * Rectangles are given as x, y, width, height; {0,0,10,10} and {5,5,10,10} give {5,5,5,5}.
     * Rectangles that only touch at an edge give null, since the comparisons are strict.
     */
    private static int[] intersectRect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
    {
        int left1 = Math.max(x1, x2);
        int top1 = Math.max(y1, y2);
        int right1 = Math.min(x1 + width1, x2 + width2);
        int bottom1 = Math.min(y1 + height1, y2 + height2);

        if (left1 < right1 && top1 < bottom1)
        {
            return new int[] {left1, top1, right1 - left1, bottom1 - top1 };
        }

        return null;
    }

    /**
     * Each array must hold at least four values in x, y, width, height order; a null argument
     * gives null.
     */
    public static int[] intersect(int[] r1, int[] r2)
    {
        if (r1 == null || r2 == null)
        {
            return null;
        }

        return intersectRect(r1[0], r1[1], r1[2], r1[3], r2[0], r2[1], r2[2], r2[3]);
    }

    /**
     * Splits script text at ';', '{' and '}' outside quotes, drops the delimiters themselves, and
     * inserts "endif" where an if block ends without an else. "if(a){x;}else{y;}z;" gives
     * {"if(a)", "x", "else", "y", "endif", "z"}. Text after the last delimiter is not emitted.
     */
    public static String[] splitStatements(String script)
    {
        Vector vec = new Vector();
        script = script.trim();

        int startIdx = 0;
        int endIdx = 0;
        // ifCount tracks open if blocks; ifEndCount marks that a '}' just closed one whose end is
        // still pending, until the next piece shows whether an else follows.
        int ifCount = 0;
        int ifEndCount = 0;

        // 구문을 나눔.
        // 모르면 걍 ;으로 나눠버림
        try
        {
            do
            {
                endIdx = findStatementEnd(script, startIdx);

                // No delimiter remains, so a pending if end is closed and the loop stops.
                if (endIdx < 0)
                {
                    // 구문의 끝 : if의 끝 }를 넣어준다.
                    // 그 전에 if가 있었는지 체크함.
                    if (ifEndCount > 0)
                    {
                        vec.addElement("endif");
                        ifCount--;
                        ifEndCount--;
                    }
                }
                else if (endIdx == startIdx) // 두 인덱스가 같으면,
                {
                    // if의 끝인 것을 확인한다.
                    if (ifEndCount > 0)
                    {
                        vec.addElement("endif");
                        ifCount--;
                        ifEndCount--;
                    }

                    char endc = script.charAt(endIdx);

                    if (ifCount > 0 && endc == '}')
                    {
                        // 다음에도 if의 끝일 가능성이 있음.
                        ifEndCount++;
                    }

                    startIdx = endIdx + 1;
                }
                else
                {
                    String snip = script.substring(startIdx, endIdx).trim();

                    // A pending if end followed by "else" keeps the block open; anything else
                    // emits "endif" before the piece.
                    if (ifEndCount > 0)
                    {
                        // if 다음의 else가 아니면 if를 끝낸다.
                        if (!snip.trim().equals("else"))
                        {
                            vec.addElement("endif");
                            ifCount--;
                        }

                        ifEndCount--;
                    }

                    vec.addElement(snip);

                    startIdx = endIdx + 1;

                    // if문의 시작 : if 다음에 공백을 제외한 첫 문자가 '('인지 확인.
                    if (snip.startsWith("if"))
                    {
                        // A piece counts as an if only when the first non-space char after "if" is
                        // '(', so a piece such as "ifx" does not open a block.
                        String sub = snip.substring(2).trim();
                        char startc = sub.charAt(0);

                        if (startc == '(')
                        {
                            ifCount++;
                        }
                    }
                }
            }
            while (endIdx != -1);
        }
        catch (Exception e)
        {
            // On any exception splitting stops and whatever was collected so far is returned.
            e.printStackTrace();
        }

        // Null rather than an empty array when nothing was collected.
        if (vec.size() == 0)
        {
            return null;
        }

        String[] result = new String[vec.size()];
        vec.copyInto(result);

        return result;
    }

    /**
     * Returns the index of the first ';', '{' or '}' at or after start that is not inside quotes,
     * or -1 when there is none.
     */
    private static int findStatementEnd(String str, int start)
    {
        if (str == null)
        {
            return -1;
        }

        char c;
        // 따옴표 안에 있는지 여부
        int dQuote = 0;
        int len = str.length();

        for (int i = start; i < len; i++)
        {
            c = str.charAt(i);

            // A quote closes the quoted text only when the next non-space char is ')' or ',' or
            // the string ends; otherwise it counts as opening, so in say("a;b"); the inner ';' is
            // skipped and the final ';' is found.
            if (c == '"')
            {
                if (dQuote != 0 && isStatementEnd(str, i + 1))
                {
                    dQuote--;
                }
                else
                {
                    dQuote++;
                }
            }

            if ((c == '{' || c == ';' || c == '}') && dQuote == 0)
            {
                // Return statement's index
                return i;
            }
        }

        return -1;
    }

    /**
     * True when start is past the end or the first non-space char from start is ')' or ','; any
     * other char, or only spaces to the end, gives false.
     */
    public static boolean isStatementEnd(String str, int start)
    {
        int len = str.length();

        if (start < len)
        {
            for (int i = start; i < len; i++)
            {
                char c = str.charAt(i);

                if (c != ' ') // 공백을 무시.
                {
                    if (c != ')' && c != ',')
                    {
                        return false;
                    }

                    return true;
                }
            }

            return false;
        }

        return true;
    }

    // 한자 10글자 폭의 평균으로 한 글자의 폭을 구함.
    public static int measureCjkCharWidth(Font f)
    {
        // Integer division, so a fractional average width is truncated.
        return f.stringWidth("一二三四五六七八九十") / 10;
    }

    /**
     * Reads the "attach.png" resource as CRLF-separated "key=value" lines and returns one {key,
     * value} pair per line; "a=1\r\nb=2" gives {{"a","1"},{"b","2"}}.
     */
    public static String[][] loadAttachInfo()
    {
        try
        {
            byte[] data = loadResource("attach.png");

            if (data == null)
            {
                return null;
            }

            Vector v = new Vector();
            int nPrev = 0;

            for (int i = 0; i < data.length; i++)
            {
                // A LF counts as a line end only right after a CR; the new String excludes both,
                // taking bytes from nPrev up to two before the LF.
                if (data[i] == 10 && data[i - 1] == 13)
                {
                    byte[] buff = new byte[(i - 2) - nPrev + 1];
                    System.arraycopy(data, nPrev, buff, 0, buff.length);
                    v.addElement(new String(buff));

                    nPrev = i + 1;
                }
            }

            // Text after the last CRLF is kept only when at least two bytes remain, so a final
            // line of a single byte is not returned.
            if (data.length - 1 > nPrev)
            {
                byte[] last = new byte[data.length - nPrev];
                System.arraycopy(data, nPrev, last, 0, last.length);
                v.addElement(new String(last));
            }

            if (v.size() > 0)
            {
                String[][] attachs = new String[v.size()][2];

                for (int i = 0; i < v.size(); i++)
                {
                    String str = (String) v.elementAt(i);
                    int index = str.indexOf('=');

                    // A line without '=', or starting with it, leaves both cells of its pair null.
                    if (index > 0)
                    {
                        attachs[i][0] = str.substring(0, index);
                        attachs[i][1] = str.substring(index + 1);
                    }
                }

                return attachs;
            }

            return null;
        }
        catch (Exception e)
        {
            System.out.print("AttachInfo read failed : " + e.getMessage());
            return null;
        }
    }

    /**
     * Formats the current local time as month/day hour:minute, each part padded to two digits, so
     * hour 9 and minute 5 give "09:05".
     */
    public static String formatTimestamp()
    {
        // Calendar.MONTH counts from 0, hence the added 1.
        int nMon = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int nMday = Calendar.getInstance().get(Calendar.DATE);

        int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int nMin = Calendar.getInstance().get(Calendar.MINUTE);

        String strMon = null;
        String strMonth = "" + nMon;

        if (strMonth.length() < 2)
        {
            strMon = "0" + nMon;
        }
        else
        {
            strMon = "" + nMon;
        }

        String strHour = null;
        String strH = "" + nHour;

        if (strH.length() < 2)
        {
            strHour = "0" + nHour;
        }
        else
        {
            strHour = "" + nHour;
        }

        String strMin = null;
        String strM = "" + nMin;

        if (strM.length() < 2)
        {
            strMin = "0" + nMin;
        }
        else
        {
            strMin = "" + nMin;
        }

        String strDate = null;
        String strD = "" + nMday;

        if (strD.length() < 2)
        {
            strDate = "0" + nMday;
        }
        else
        {
            strDate = "" + nMday;
        }

        return strMon + "/" + strDate + " " + strHour + ":" + strMin;
    }

    /**
     * Maps 0, 1 and 2 to small, medium and large; any other value falls back to medium.
     */
    public static int toFontSize(int size)
    {
        switch (size)
        {
        case 0:
            return Font.SIZE_SMALL;

        case 1:
            return Font.SIZE_MEDIUM;

        case 2:
            return Font.SIZE_LARGE;
        }

        return Font.SIZE_MEDIUM;
    }
}
