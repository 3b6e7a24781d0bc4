package com.evnenex.protocol;

/**
 * Cipher for the data frames the client sends. The output is 16 bytes longer than the input, which
 * is what GmlCodec.encode reserves for it: a 4-byte check value of the plain bytes (big-endian),
 * 12 zero bytes, then the input XORed with the repeating key. XOR with the same key undoes the
 * second part, and the check value tells whether the key was the right one.
 */
public final class ProtocolCipher {

    public final byte[] encrypt(byte[] data, byte[] key) {
        byte[] out = new byte[data.length + 16];
        int check = 0;
        for (int i = 0; i < data.length; i++) {
            check = check * 31 + (data[i] & 0xff);
            out[16 + i] = (byte) (data[i] ^ key[i % key.length]);
        }
        out[0] = (byte) (check >> 24);
        out[1] = (byte) (check >> 16);
        out[2] = (byte) (check >> 8);
        out[3] = (byte) check;
        return out;
    }
}
