package com.evnenex.module;

import com.evnenex.commons.GameSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Persists UI cache records into a dedicated {@link RecordStore}.
 * <p>
 * Each record holds the cache key (UTF), a name (UTF), the value length (int)
 * and the value bytes. The helper exposes simple
 * {@link #put(String, String, byte[])}, {@link #get(String)} and
 * {@link #remove(String)} operations and opens the record store on demand.
 */
public final class RecordCache implements RecordFilter {

    /**
     * Lazily opened record store.
     */
    private RecordStore store;
    /**
     * Cache key currently processed by matches callback.
     */
    private String key = null;
    /**
     * Name of the record store used for persistence.
     */
    private String storeName;
    /**
     * Indicates whether the record store is currently open.
     */
    private boolean opened = false;
    /**
     * Singleton instance backed by the "_uicache" store.
     */
    private static RecordCache INSTANCE = new RecordCache("_uicache");
    /**
     * Generation counter compared against {@link #generation} before closing.
     */
    private int localGeneration = 0;
    /**
     * Global generation counter; the store is only closed while it matches
     * the local counter.
     */
    public static int generation = 0;

    /**
     * All callers share this one instance and its key field.
     */
    public static RecordCache getInstance() {
        return INSTANCE;
    }

    private RecordCache(String storeName) {
        this.storeName = storeName;
    }

    private void openIfNeeded() {
        if (opened) return;
        if (storeName == null) return;
        open();
    }

    private void closeIfIdle() {
        if (!opened) return;
        // If the instance counter differs from the shared static counter, the store stays open.
        if (localGeneration != generation) return;
        // The store is closed only while GameSettings.closeStoreWhenIdle is set; otherwise it stays open
        // and openIfNeeded reuses it on the next call.
        if (GameSettings.closeStoreWhenIdle) {
            close();
        }
    }

    /**
     * Failures are swallowed, so opened stays false and store stays null; put, get, remove and
     * listEntries then throw NullPointerException.
     */
    private void open() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            opened = true;
        } catch (Exception ignored) {
        }
    }

    private void close() {
        try {
            if (store != null) {
                if (localGeneration == generation) {
                    store.closeRecordStore();
                    opened = false;
                    store = null;
                    localGeneration = generation;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the provided binary value using the supplied key.
     *
     * @throws NullPointerException if {@code value} is {@code null} or the
     *                              store is not initialised
     */
    public final void put(String key, String name, byte[] value) {
        openIfNeeded();
        // The key must be set before enumerateRecords, because matches() reads it as the filter
        // for this call.
        this.key = key;
        if (value == null || this.store == null)
            throw new NullPointerException();

        RecordEnumeration re = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // Record layout, read back by get and matches: key, name, value length, value bytes.
            // Example: key "ab", name "n" and 3 value bytes give (2+2)+(2+1)+4+3 = 14 bytes, since
            // writeUTF adds a two-byte length prefix.
            dos.writeUTF(key);
            dos.writeUTF(name);
            dos.writeInt(value.length);
            dos.write(value, 0, value.length);
            data = bos.toByteArray();

            re = this.store.enumerateRecords(this, null, false);
            int recordID;

            // Only the first matching record is overwritten. With no match a new record is
            // appended, so each key maps to one record.
            if (re.numRecords() > 0) {
                recordID = re.nextRecordId();
                this.store.setRecord(recordID, data, 0, data.length);
            } else {
                this.store.addRecord(data, 0, data.length);
            }
            dos.close();
        } catch (Exception e) {
            // Errors are only printed, and the caller gets no signal that the value was not
            // stored.
            e.printStackTrace();
        } finally {
            if (re != null) {
                re.destroy();
            }
        }
        closeIfIdle();
    }

    /**
     * Retrieves the binary value for {@code key} or {@code null} when absent.
     *
     * @throws NullPointerException if the store is not initialised
     */
    public final byte[] get(String key) {
        openIfNeeded();
        this.key = key;
        byte[] data = null;
        if (this.store == null) {
            throw new NullPointerException();
        }
        RecordEnumeration re = null;
        try {
            re = this.store.enumerateRecords(this, null, false);
            if (re.numRecords() > 0) {
                int id = re.nextRecordId();
                data = this.store.getRecord(id);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                // Skip the key and name fields written by put.
                dis.readUTF();
                dis.readUTF();
                int len = dis.readInt();
                data = new byte[len];
                // If the record ends early, the loop stops on -1 and the tail of the returned
                // array stays zero.
                int off = 0, readCount, totalLen = data.length;
                while (off < totalLen) {
                    if ((readCount = dis.read(data, off, totalLen - off)) == -1)
                        break;
                    off += readCount;
                }
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null) {
                re.destroy();
            }
        }
        closeIfIdle();
        return data;
    }

    /**
     * Removes a record associated with {@code key}.
     *
     * @throws NullPointerException if the store is not initialised
     */
    public final void remove(String key) {
        openIfNeeded();
        this.key = key;
        RecordEnumeration re = null;
        if (this.store == null) {
            throw new NullPointerException();
        }
        try {
            re = this.store.enumerateRecords(this, null, false);
            // Only the first matching record is deleted.
            if (re.numRecords() > 0) {
                int id = re.nextRecordId();
                this.store.deleteRecord(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (re != null) {
                re.destroy();
            }
        }
        closeIfIdle();
    }

    /**
     * The store is closed first because RecordStore.deleteRecordStore refuses a store that is
     * still open. Failures are only ignored or printed.
     */
    public final void delete() {
        try {
            try {
                if (this.store != null) {
                    this.store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            // The next put, get or remove opens (and so creates) the store again.
            this.opened = false;
            this.store = null;
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * RecordFilter callback. It accepts a record only when the record's leading UTF field equals
     * the key set by the last put, get or remove. A null key or an unreadable record yields false.
     */
    public final boolean matches(byte[] data) {
        boolean valid = false;
        if (this.key != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                String key = dis.readUTF();
                valid = this.key.equals(key);
                dis.close();
            } catch (Exception e) {
                System.err.println(e);
            }
        }
        return valid;
    }

    /**
     * Returns a textual representation of all records. Each record is formatted
     * as {@code key#name}; records are separated by {@code |}.
     *
     * @throws NullPointerException if the store is not initialised
     */
    public final String listEntries() {
        openIfNeeded();
        if (this.store == null) {
            throw new NullPointerException();
        }
        RecordEnumeration re = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        byte[] data = null;
        String key = null;
        String value = null;

        StringBuffer strBuf = new StringBuffer();
        try {
            re = this.store.enumerateRecords(new PrefixRecordFilter("*"), null, false);
            int len = re.numRecords();

            while (len > 0) {
                int id = re.nextRecordId();
                data = this.store.getRecord(id);
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);

                key = dis.readUTF();
                // The second field is the name written by put, not the value bytes.
                value = dis.readUTF();

                // len counts down the remaining records, so no separator follows the last one.
                // Example: two records give "a#x|b#y", and no records give an empty string.
                strBuf = --len > 0
                        ? strBuf.append(key + "#" + value + "|")
                        : strBuf.append(key + "#" + value);

                dis.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (re != null) {
                re.destroy();
            }
            closeIfIdle();
        }
        return strBuf.toString();
    }
}
