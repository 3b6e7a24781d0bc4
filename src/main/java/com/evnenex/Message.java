/*
 * Mutable event record holding a type code, an integer argument, an enabled flag and an untyped
 * payload.
 */
package com.evnenex;

public final class Message {
    public byte type;
    public int arg;
    public boolean enabled = true;
    public Object payload;
}
