/*
 * Pairs a byte array with an integer type tag in public fields.
 */
package com.evnenex.protocol;

public final class TypedBytes {
    public int type;
    public byte[] bytes;

    public TypedBytes(int type, byte[] data) {
        this.type = type;
        this.bytes = data;
    }
}
