package stub;

import com.evnenex.commons.ConfigTables;
import com.evnenex.protocol.ProtocolCipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game server, which cannot be had here: a plain server written from the client's
 * code, not the real one. It reads the client's frames (sign, length, command; data requests are
 * unmasked and deciphered with the session key it handed out or ConfigTables.codeBytes), hands a
 * session key (packet type 3) before the first answer on a connection, answers each request with
 * the GML page that PageBuilder makes from stubs/pages/&lt;requestPath&gt;.page and the request's
 * parameters, answers client pings and can ping the client (type 2).
 * <p>
 * Usage: java stub.GameServer [port [pagesDir]] (defaults 8081 and stubs/pages).
 */
public final class GameServer {

    private static final Random RANDOM = new Random();
    private final ProtocolCipher cipher = new ProtocolCipher();
    private final PageBuilder pages;

    public GameServer(File pagesDir) {
        pages = new PageBuilder(pagesDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File dir = new File(args.length > 1 ? args[1] : "stubs/pages");
        GameServer server = new GameServer(dir);
        ServerSocket socket = new ServerSocket(port);
        log("listening on port " + port + ", pages in " + dir.getAbsolutePath());
        while (true) {
            final Socket client = socket.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }

    /** Serves one connection until the client closes it. */
    public void serve(Socket socket) {
        byte[] sessionKey = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    break;
                }
                int command = frame[2];
                if (command == 1) {
                    log("client answered the ping");
                } else if (command == 2) {
                    // A client keep-alive: a type-1 packet counts as traffic and is ignored.
                    send(out, packet(1, 0, new byte[0]));
                } else if (command == 0) {
                    Map<String, Object> params = readRequest(frame, sessionKey);
                    if (params == null) {
                        log("request could not be deciphered");
                        continue;
                    }
                    log("request " + params.get("requestPath") + " " + params.keySet());
                    if (sessionKey == null) {
                        sessionKey = new byte[8];
                        RANDOM.nextBytes(sessionKey);
                        send(out, packet(3, 0, concat(intBytes(sessionKey.length), sessionKey)));
                    }
                    PageBuilder.Page page = pages.build(params);
                    for (byte[] body : page.packets) {
                        send(out, packet(page.progress ? 4 : 0, page.compress ? 1 : 0, page.compress ? PageBuilder.deflate(body) : body));
                    }
                    if (page.ping) {
                        send(out, packet(2, 0, new byte[0]));
                    }
                }
            }
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        }
    }

    /** Reads up to the next sign and returns the frame after its length field (01 00 cmd ...). */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] sign = ConfigTables.signBytes;
        byte[] window = new byte[sign.length];
        int seen = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            System.arraycopy(window, 1, window, 0, window.length - 1);
            window[window.length - 1] = (byte) b;
            if (++seen >= sign.length && java.util.Arrays.equals(window, sign)) {
                break;
            }
        }
        int length = in.readInt();
        byte[] frame = new byte[length - 4];
        in.readFully(frame);
        return frame;
    }

    /** Undoes cipher and mask of a data frame and reads its header entries; null if no key fits. */
    public Map<String, Object> readRequest(byte[] frame, byte[] sessionKey) throws IOException {
        byte[] enc = java.util.Arrays.copyOfRange(frame, 3, frame.length);
        byte[][] keys = {sessionKey, ConfigTables.codeBytes};
        for (byte[] key : keys) {
            if (key == null) {
                continue;
            }
            byte[] plain = java.util.Arrays.copyOfRange(cipher.encrypt(java.util.Arrays.copyOfRange(enc, 16, enc.length), key), 16, enc.length);
            if (java.util.Arrays.equals(java.util.Arrays.copyOf(cipher.encrypt(plain, key), 4), java.util.Arrays.copyOf(enc, 4))) {
                unmask(plain);
                return parseEntries(plain);
            }
        }
        return null;
    }

    /** The inverse of GmlCodec.applyMask on everything after the two seeds. */
    static void unmask(byte[] plain) {
        int mode = Math.abs(Math.abs((int) plain[0]) % 4);
        byte seed = plain[1];
        for (int i = 2; i < plain.length; i++) {
            switch (mode) {
                case 0: plain[i] ^= 0xff; break;
                case 1: plain[i] ^= seed; break;
                case 2: plain[i] -= seed; break;
                default: plain[i] += seed; break;
            }
        }
    }

    static Map<String, Object> parseEntries(byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain, 2, plain.length - 2));
        Map<String, Object> params = new LinkedHashMap<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            switch (type) {
                case 1: params.put(key, (int) in.readByte()); break;
                case 5: params.put(key, in.readInt()); break;
                case 26: {
                    in.readShort();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    params.put(key, data);
                    break;
                }
                case 29: {
                    String[] values = new String[in.readInt()];
                    for (int j = 0; j < values.length; j++) {
                        values[j] = in.readUTF();
                    }
                    params.put(key, String.join(",", values));
                    break;
                }
                default: params.put(key, in.readUTF()); break;
            }
        }
        return params;
    }

    /** A server-to-client packet: length, type, six zero bytes, feature flags, no padding, body. */
    public static byte[] packet(int type, int flags, byte[] body) {
        byte[] p = new byte[13 + body.length];
        System.arraycopy(intBytes(p.length), 0, p, 0, 4);
        p[4] = (byte) type;
        p[11] = (byte) flags;
        System.arraycopy(body, 0, p, 13, body.length);
        return p;
    }

    static void send(OutputStream out, byte[] packet) throws IOException {
        out.write(ConfigTables.signBytes);
        out.write(packet);
        out.flush();
    }

    static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
