package com.evnenex.util;

/**
 * Package-private and final, so it is usable only within com.evnenex.util and cannot be subclassed.
 */
final class ObjectLongPair {
	public Object object;
	public long storedAt;
	public long ttl;

	public ObjectLongPair(Object object, long storedAt, long ttl) {
		this.object = object;
		this.storedAt = storedAt;
		this.ttl = ttl;
	}
}
