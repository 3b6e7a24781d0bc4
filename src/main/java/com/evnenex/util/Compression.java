/*
 * Inflates a whole zlib stream held in memory through JZlib. All input is handed over at once, and
 * output is drained 1024 bytes at a time until the stream reports its end. inflateEnd runs even
 * when inflating throws.
 */
package com.evnenex.util;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * zlib (RFC 1950) for the pages a server sends with the feature flag set, through JZlib.
 */
public final class Compression {

    public static byte[] decompress(byte[] in) throws IOException {
        ZStream z = new ZStream();
        if (z.inflateInit() != JZlib.Z_OK) {
            throw new IOException("inflateInit: " + z.msg);
        }
        z.next_in = in;
        z.next_in_index = 0;
        z.avail_in = in.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3);
        byte[] buf = new byte[1024];
        try {
            while (true) {
                z.next_out = buf;
                z.next_out_index = 0;
                z.avail_out = buf.length;
                int err = z.inflate(JZlib.Z_NO_FLUSH);
                // Copied before the status is checked, so the bytes from the call that returns
                // Z_STREAM_END are kept.
                out.write(buf, 0, buf.length - z.avail_out);
                if (err == JZlib.Z_STREAM_END) {
                    break;
                }
                if (err != JZlib.Z_OK) {
                    throw new IOException("inflate " + err + ": " + z.msg);
                }
            }
        } finally {
            z.inflateEnd();
        }
        return out.toByteArray();
    }
}
