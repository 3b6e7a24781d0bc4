package com.evnenex.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <h3 align="center"> com.evnenex.util.ObjectCache </h3>
 * <p>
 * 소수의 객체를 위한 캐시를 제공한다.
 * </p>
 */
@SuppressWarnings("unchecked")
public final class ObjectCache
{
    private static long totalHits;
    private static long totalMisses;
    public static int DEFAULT_CAPACITY = 10;

    private Hashtable entries;
    /**
     * Most recently put or read key first; the last element is the next to evict.
     */
    private Vector keyOrder;
    private Hashtable entryInfo;
    private int capacity;
    /**
     * Per-instance counts reset by clear; totalHits and totalMisses are static and are not reset
     * here.
     */
    private long hits;
    private long misses;
    private static ObjectCache INSTANCE = new ObjectCache();

    public static ObjectCache getInstance()
    {
        return INSTANCE;
    }

    private ObjectCache()
    {
        this(DEFAULT_CAPACITY);
    }

    private ObjectCache(int capacity)
    {
        this.capacity = capacity;
        this.entries = new Hashtable(capacity);
        this.keyOrder = new Vector(capacity);
        this.entryInfo = new Hashtable(capacity);
    }

    public final void setCapacity(int val)
    {
        capacity = val;
    }

    public final int size()
    {
        return keyOrder.size();
    }

    public final synchronized void put(Object key, Object data)
    {
        Hashtable h = entries;

        if (key == null || data == null)
        {
            return;
        }

        if (!h.containsKey(key))
        {
            // A new key evicts least recently used entries until it fits, also after the capacity
            // was lowered; with capacity 10 the 11th distinct key drops the least recently used
            // one. The new entry itself is always kept.
            while (h.size() >= capacity && h.size() > 0)
            {
                evictOldest();
            }

            h.put(key, data);
            keyOrder.insertElementAt(key, 0);
        }
        else
        {
            h.put(key, data);
            moveToFront(key);
        }

        // put records a ttl of -1; putWithTtl records the given ttl.
        entryInfo.put(key, new ObjectLongPair(data, System.currentTimeMillis(), -1L));
    }

    /**
    * 저장 시각과 ttl을 함께 기록하여 객체를 저장한다.
    *
    * @param key Unique key to register.
    */
    public final synchronized void putWithTtl(Object key, Object data, long ttl)
    {
        Hashtable h = entries;

        if (key == null || data == null)
        {
            return;
        }

        if (!h.containsKey(key))
        {
            while (h.size() >= capacity && h.size() > 0)
            {
                evictOldest();
            }

            h.put(key, data);
            keyOrder.insertElementAt(key, 0);
        }
        else
        {
            h.put(key, data);
            moveToFront(key);
        }

        // keep the timestamp
        entryInfo.put(key, new ObjectLongPair(data, System.currentTimeMillis(), ttl));
    }

    public final synchronized void remove(Object key)
    {
        // keyOrder holds exactly the cached keys, so it decides whether anything is removed.
        if (keyOrder.contains(key))
        {
            keyOrder.removeElement(key);
            entries.remove(key);
            entryInfo.remove(key);
        }
    }

    public final synchronized void clear()
    {
        entries.clear();
        keyOrder.removeAllElements();
        entryInfo.clear();
        // Resets only this instance's counters.
        misses = hits = 0;
    }

    public final synchronized Object get(Object key)
    {
        Object data = entries.get(key);
        ObjectLongPair info = (ObjectLongPair) entryInfo.get(key);

        // An entry put with a ttl (milliseconds, 0 or more) is dropped once that time has passed.
        if (data != null && info.ttl >= 0 && System.currentTimeMillis() - info.storedAt > info.ttl)
        {
            remove(key);
            data = null;
        }

        if (data != null)
        {
            ++hits;
            ++totalHits;
            // A read counts as use, so the key moves to the front and is evicted last.
            moveToFront(key);
        }
        else
        {
            ++misses;
            ++totalMisses;
        }

        return data;
    }

    private void evictOldest()
    {
        Object oldest = keyOrder.lastElement();
        keyOrder.removeElement(oldest);
        entries.remove(oldest);
        entryInfo.remove(oldest);
    }

    private void moveToFront(Object key)
    {
        keyOrder.removeElement(key);
        keyOrder.insertElementAt(key, 0);
    }
}
