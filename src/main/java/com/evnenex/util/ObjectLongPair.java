package com.evnenex.util;

/**
 * Package-private and final, so it is usable only within com.evnenex.util and cannot be subclassed.
 */
final class ObjectLongPair {
	public Object object;
	public long first;
	public long second;

	public ObjectLongPair(Object object, long first, long second) {
		this.object = object;
		this.first = first;
		this.second = second;
	}
}
