/*
 * Keeps two lazily created Hashtables: values maps keys to objects, and counters keeps an Integer
 * count for each name. items, list and data are plain public fields with no logic here.
 */
package com.evnenex.protocol;

import java.util.Hashtable;
import java.util.Vector;

public final class ValueTable {
    public Hashtable values = null;
    public ProtocolValue[] items = null;
    public Hashtable counters = null;
    public Vector list = null;
    public byte[] data = null;

    public final Object getValue(String key) {
        return this.values == null ? null : this.values.get(key);
    }

    public final void putValue(String key, Object value) {
        // Pairs with a null key or a null value are skipped, because Hashtable rejects nulls.
        if (key != null && value != null) {
            if (this.values == null) {
                this.values = new Hashtable();
            }

            this.values.put(key, value);
        }
    }

    public final void incrementCounter(String name) {
        if (this.counters == null) {
            this.counters = new Hashtable();
        }

        // A name that has no counter yet reads as 0, so its first increment stores 1.
        this.counters.put(name, new Integer(this.getCounter(name) + 1));
    }

    public final int getCounter(String name) {
        if (this.counters == null) {
            return 0;
        } else {
            Integer count;
            if ((count = (Integer)this.counters.get(name)) == null) {
                return 0;
            } else {
                return count;
            }
        }
    }
}
