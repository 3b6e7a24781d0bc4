/*
 * Stores keyed records in one MIDP record store through a single shared instance. Every record
 * starts with a writeUTF key, and the instance is its own RecordFilter: each keyed method sets
 * currentKey before enumerating, so matches picks that key's records and the first one yielded is
 * used. Public data methods open the store on demand through ensureOpen and end with closeIfIdle,
 * so by default it closes after every call. openWithMode with a non-idle mode keeps it open until
 * closeWithMode(MODE_EXCLUSIVE). Records hold a UTF string, length-prefixed bytes, or a
 * named-entry table inside such bytes.
 */
package com.evnenex.module;

import com.evnenex.commons.GameSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class PalmStore
    implements RecordFilter
{


    
    /**
     * null until an open succeeds and again after a close; most data methods throw
     * NullPointerException when it is still null after ensureOpen.
     */
    private RecordStore store;
    /**
     * Shared with matches, which reads it during enumerateRecords; each keyed method sets it
     * before its enumeration.
     */
    private String currentKey = null;
    private String storeName;
    /**
     * Tracks whether store holds an open handle; ensureOpen skips reopening while it is true.
     */
    private boolean open = false;

    /**
     * Created eagerly, so every caller shares one store name, mode and currentKey.
     */
    private static PalmStore instance = new PalmStore("_evnenex");
    public static PalmStore getInstance()
    {
        return instance;
    }

    private PalmStore(String storeName)
    {
        this.storeName = storeName;
    }


    /**
     * A failed open leaves store null; methods that check it then throw, while getSize and
     * getAvailableSize hit the null inside their try and return -1.
     */
    private void ensureOpen()
    {
        if(open || storeName == null)
            return;
        openStore();
    }


    private void closeIfIdle()
    {
        // Closes after each call only when no mode is held and closeStoreWhenIdle is true.
        if(!open || openMode != MODE_IDLE || !GameSettings.closeStoreWhenIdle)
            return;
        closeStore();
    }


    /**
     * The true argument creates the store when it does not exist. Exceptions are swallowed and
     * open stays false, so the next call tries again.
     */
    private void openStore()
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            open = true;
        }
        catch(Exception exception) { }
    }
    
    
    /**
     * Any value other than MODE_IDLE stops closeIfIdle and closeStore from closing. The mode
     * constants are mutable statics.
     */
    private int openMode = 0;
    public static int MODE_IDLE = 0;
    public static int MODE_EXCLUSIVE = 1;
    
    
    /**
     * The mode is set before opening so that a failure can reset it to idle. A fresh handle is
     * opened even when one is already open.
     */
    public final void openWithMode(int mode)
    {
        try
        {
            openMode = mode;
            store = RecordStore.openRecordStore(storeName, true);
            open = true;
        }
        catch(Exception exception)
        {
            openMode = MODE_IDLE;
        }
    }




    /**
     * Does nothing while a non-idle mode is held, so an exclusive session survives the per-call
     * close.
     */
    private void closeStore()
    {
        try
        {
            
            if(store != null && openMode == MODE_IDLE)
            {
                store.closeRecordStore();
                open = false;
                store = null;
                openMode = MODE_IDLE;
            }
        }
        catch(Exception exception) { }
    }
    
    
    /**
     * Only MODE_EXCLUSIVE closes; any other argument leaves store and mode untouched. The held
     * mode is not compared with the argument.
     */
    public final void closeWithMode(int mode)
    {
        try
        {
            
            if(store != null && (mode == MODE_EXCLUSIVE))
            {
                store.closeRecordStore();
                open = false;
                store = null;
                // Later calls close the store after use again.
                openMode = MODE_IDLE;
            }
        }
        catch(Exception exception) { }
    }
    
    
    
    
    /**
     * Returns the store size in bytes, or -1 when the store is unavailable or the query fails.
     */
    public final int getSize()
    {
        ensureOpen();
        int size = -1;
        try
        {
            size = store.getSize();
        }
        catch(Exception exception) { }
        closeIfIdle();
        return size;
    }


    /**
     * Returns the free space, or -1 on the same failures as getSize.
     */
    public final int getAvailableSize()
    {
        ensureOpen();
        int avail = -1;
        try
        {
            avail = store.getSizeAvailable();
        }
        catch(Exception exception) { }
        closeIfIdle();
        return avail;
    }
    
            

    /**
     * Layout is writeUTF(key) then writeUTF(value). A null value or unopened store throws
     * NullPointerException before anything is written; a key or value whose encoding exceeds 65535
     * bytes makes writeUTF throw, which is printed, and nothing is saved.
     */
    public final void saveString(String key, String value)
    {
        ensureOpen();
        
        RecordEnumeration recordEnumeration = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        currentKey = key;
        if(value == null || store == null)
            throw new NullPointerException();
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeUTF(value);
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            // matches runs on each record against the currentKey set above; the first yielded
            // record is overwritten, otherwise a new record is added.
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                store.setRecord(index, recordBytes, 0, recordBytes.length);
            } else
            {
                store.addRecord(recordBytes, 0, recordBytes.length);
            }
            dataOutputStream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
    }


    /**
     * Layout is writeUTF(key), an int length, then the raw bytes. Key "ab" with 3 bytes takes 2+2
     * bytes for the key, 4 for the length and 3 data bytes, 11 in all.
     */
    public final void saveBytes(String key, byte[] dataBytes)
    {
        ensureOpen();
        
        RecordEnumeration recordEnumeration = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        currentKey = key;
        if(dataBytes  == null || store == null)
            throw new NullPointerException();
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeInt(dataBytes.length);
            dataOutputStream.write(dataBytes, 0, dataBytes.length);
            
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                store.setRecord(index, recordBytes, 0, recordBytes.length);
            } else
            {
                store.addRecord(recordBytes, 0, recordBytes.length);
            }
            dataOutputStream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
    }


    /**
     * Returns null when no record has the key or reading fails; the first readUTF skips the stored
     * key.
     */
    public final String loadString(String key)
    {
        ensureOpen();
        
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordEnumeration recordEnumeration = null;
        currentKey = key;
        String s = null;
        if(store == null)
            throw new NullPointerException();
        try
        {
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                byte[] recordBytes = store.getRecord(index);
                byteArrayInputStream = new ByteArrayInputStream(recordBytes);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                dataInputStream.readUTF();
                s = dataInputStream.readUTF();
                dataInputStream.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
        return s;
    }


    /**
     * Returns null when the key is absent or reading fails.
     */
    public final byte[] loadBytes(String key)
    {
        ensureOpen();
        
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordEnumeration recordEnumeration = null;
        currentKey = key;
        byte[] recordBytes = null;
        byte[] dataBytes = null;
        if(store == null)
            throw new NullPointerException();
        try
        {
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                recordBytes = store.getRecord(index);
                byteArrayInputStream = new ByteArrayInputStream(recordBytes);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                dataInputStream.readUTF();    
                int totalBytes = dataInputStream.readInt();
                dataBytes = new byte[totalBytes];
                
                
                int bytesRead = 0;
                int readCount = 0;
                // read may return fewer bytes than asked, so it loops; if the record ends early
                // the loop stops and the unread tail stays zero, so length 10 with 6 bytes left
                // gives 4 trailing zeros.
                while(bytesRead < dataBytes.length)
                {
                    readCount = dataInputStream.read(dataBytes, bytesRead, dataBytes.length - bytesRead);
                    if(readCount == -1)
                        break;
                    bytesRead += readCount;
                }
                dataInputStream.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
        return dataBytes;
    }
    

    
    /**
     * After key and int, the record has 7 header bytes, then short tableSize, short itemCount, and
     * entries of (u16 length, UTF-8 key, int offset, short length). Returns null when the record or
     * the entry is not found.
     */
    public final byte[] loadEntry(String key, String entry)
    {
        ensureOpen();

        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordEnumeration recordEnumeration = null;
        currentKey = key;
        byte[] result = null;
        if(store == null)
            throw new NullPointerException();
        try
        {
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                byte[] recordBytes = store.getRecord(index);

                byteArrayInputStream = new ByteArrayInputStream(recordBytes);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                // Skips the key and the length int written by saveBytes, so the table sits inside
                // a byte record.
                dataInputStream.readUTF(); 
                dataInputStream.readInt(); 

                // skip the fixed part of the header
                dataInputStream.skip(7);

                // Counts bytes from the start of the tableSize field, the base that valueOffset is
                // measured from.
                int bytesRead = 0;

                short tableSize = dataInputStream.readShort();
                bytesRead += 2;
                short itemCount = dataInputStream.readShort();
                bytesRead += 2;

                boolean found = false;
                int keyLen = 0;
                String s = null;
                byte[] data = null;

                int valueOffset = 0, valueLen = 0;
                for(int i = 0; i < itemCount; i++)
                {
                    
                    // Entries are read in order and the loop stops at the first key equal to
                    // entry; a null entry never matches.
                    keyLen = dataInputStream.readUnsignedShort();
                    bytesRead += 2;

                    data = new byte[keyLen];
                    dataInputStream.readFully(data, 0, keyLen);
                    bytesRead += keyLen;

                    s = com.evnenex.util.CommonUtil.decodeUtf8(data);

                    valueOffset = dataInputStream.readInt();
                    bytesRead += 4;

                    // valueLen is read as a signed short, so a length above 32767 comes out
                    // negative and the allocation below throws, which the catch turns into a null
                    // result.
                    valueLen = dataInputStream.readShort();
                    bytesRead += 2;

                    if(s.equals(entry))
                    {
                        found = true;
                        break;
                    }
                }

                if(found)
                {
                    // Values start tableSize bytes after the table base; with tableSize 40,
                    // valueOffset 8 and 30 bytes consumed, 18 bytes are skipped.
                    dataInputStream.skip(tableSize + valueOffset - bytesRead);
                    result = new byte[valueLen];
                    dataInputStream.readFully(result, 0, valueLen);
                }

                dataInputStream.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
        return result;
    }


    
    
    /**
     * Parses the same layout as loadEntry straight from the record bytes and returns every entry
     * keyed by name. A later duplicate name replaces an earlier one. If parsing fails midway the
     * entries gathered so far are returned, and an absent record gives an empty table.
     */
    public final Hashtable loadAll(String key)
    {
        ensureOpen();
        
        RecordEnumeration recordEnumeration = null;
        
        currentKey = key;
        if(store == null)
            throw new NullPointerException();
        Hashtable table = new Hashtable();
        try
        {
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                byte[] recordBytes = store.getRecord(index);
                // The first two bytes are the writeUTF length of the key; adding those 2 bytes and
                // the 4-byte int skips key and length. For key "ab" this gives 8, so the table
                // base is 15.
                int totalLength = ((recordBytes[0] & 0xff) << 8) + (recordBytes[1] & 0xff) + 2 + 4;
                int offset = totalLength + 7;
                // values are addressed relative to the start of the table
                int dataStart = offset;
                short tableSize = com.evnenex.util.CommonUtil.readShort(recordBytes, offset);
                offset += 2;
                short itemCount = com.evnenex.util.CommonUtil.readShort(recordBytes, offset);
                offset += 2;
                int keyLen = 0;
                int valueOffset = 0;
                int valueLen = 0;
                String s = null;
                byte[] entryBytes = null;
                for(int i = 0; i < itemCount; i++)
                {
                    
                    // Unsigned big-endian 16-bit key length, as readUnsignedShort reads it in
                    // loadEntry.
                    keyLen = ((recordBytes[offset] & 0xff) << 8) + (recordBytes[offset + 1] & 0xff);
                    offset += 2;

                    entryBytes = new byte[keyLen];
                    System.arraycopy(recordBytes, offset, entryBytes, 0, keyLen);
                    offset += keyLen;
                    s = com.evnenex.util.CommonUtil.decodeUtf8(entryBytes);
                    
                    valueOffset = com.evnenex.util.CommonUtil.readInt(recordBytes, offset);
                    offset += 4;
                    
                    valueLen = com.evnenex.util.CommonUtil.readShort(recordBytes, offset);
                    offset += 2;
                    
                    // Same rule as loadEntry: base 15, tableSize 40 and valueOffset 8 put the
                    // value at byte 63.
                    int valueStart = dataStart + tableSize + valueOffset;
                    entryBytes = new byte[valueLen];
                    System.arraycopy(recordBytes, valueStart, entryBytes, 0, valueLen);
                    table.put(s, entryBytes);
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
        return table;
    }


    
    /**
     * Deletes only the first matching record; an absent key changes nothing.
     */
    public final void deleteRecord(String key)
    {
        ensureOpen();
        
        RecordEnumeration recordEnumeration = null;
        currentKey = key;
        if(store == null)
            throw new NullPointerException();
        try
        {
            recordEnumeration = store.enumerateRecords(this, null, false);
            if(recordEnumeration.numRecords() > 0)
            {
                int index = recordEnumeration.nextRecordId();
                store.deleteRecord(index);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        } finally
        {
            if(recordEnumeration != null)
                recordEnumeration.destroy();
        }
        closeIfIdle();
    }


    /**
     * Accepts a record only when its leading UTF string equals currentKey exactly. A null
     * currentKey accepts none, and a record whose key cannot be read is printed and rejected.
     */
    public final boolean matches(byte[] candidate)
    {
        DataInputStream dataInputStream = null;
        boolean flag = false;
        if(currentKey != null)
            try
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(candidate);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                String s = dataInputStream.readUTF();
                flag = currentKey.equals(s);
                dataInputStream.close();
            }
            catch(Exception exception)
            {
                System.err.println(exception);
            }
        return flag;
    }


    /**
     * Selects records by key prefix through PrefixRecordFilter instead of currentKey. Each value
     * is read with CommonUtil.readUtf16 after the key, an int and one byte, a layout unlike the
     * saveString and saveBytes records. Returns the entries parsed so far if reading fails.
     */
    public final Hashtable loadTable(String prefix)
    {
        ensureOpen();
        
        ByteArrayInputStream byteArrayInputStream = null;
        Hashtable hashtable = null;
        DataInputStream dataInputStream = null;
        RecordEnumeration recordEnumeration = null;
        byte[] data = null;
        if(store == null)
            throw new NullPointerException();
        hashtable = new Hashtable();
        try
        {
            recordEnumeration = store.enumerateRecords(new PrefixRecordFilter(prefix), null, false);
            int remaining;
            // Counts down numRecords instead of asking the enumeration for more elements, so
            // exactly that many ids are fetched.
            for(remaining = recordEnumeration.numRecords(); remaining > 0;)
            {
                int index = recordEnumeration.nextRecordId();
                data = store.getRecord(index);
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                
                String entryKey = dataInputStream.readUTF();
                dataInputStream.readInt();
                dataInputStream.readByte();
                String entryValue = com.evnenex.util.CommonUtil.readUtf16(dataInputStream);
                hashtable.put(entryKey, entryValue);
                remaining--;
                dataInputStream.close();
            }
        } catch(Exception exception)
        {
            exception.printStackTrace();
            // The finally block still runs before this return, destroying the enumeration and
            // closing an idle store.
            return hashtable;
        } finally 
        {
            
            recordEnumeration.destroy();
            closeIfIdle();
        }

        return hashtable;
    }


    /**
     * Lists the key of every record with a readable leading UTF string, each followed by "|", so
     * keys a and b give "a|b|" and an empty store gives an empty string. Order follows the
     * enumeration.
     */
    public final String listKeys()
    {
        ensureOpen();
        
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordEnumeration recordEnumeration = null;
        byte[] data = null;
        String s = "";
        if(store == null)
            throw new NullPointerException();
        try
        {
            recordEnumeration = store.enumerateRecords(new PrefixRecordFilter("*"), null, false);
            for(int remaining = recordEnumeration.numRecords(); remaining > 0;)
            {
                int index = recordEnumeration.nextRecordId();
                data = store.getRecord(index);
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                String entryKey = dataInputStream.readUTF();
                s = s + entryKey + "|";
                remaining--;
                dataInputStream.close();
            }
            
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return s;
        } finally 
        {   
            
            recordEnumeration.destroy();
            closeIfIdle();
        }
        
        return s;
    }


}
