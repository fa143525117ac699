/*
 * In-process Memory backed by a plain HashMap that stores and returns values under their keys.
 */
package com.garletia.mule.throttling.v2.memory;

import com.garletia.mule.throttling.v2.memory.access.key.Key;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocalMemory implements Memory {

	protected final Map<Key, Serializable> map = new HashMap<>();

	public LocalMemory() {}

	/**
	 * Lock and unlock are no-ops, so wrapping this memory in Atomically adds no mutual exclusion.
	 */
	@Override
	public void lock(Key key) {}

    @Override @SuppressWarnings("unchecked")
    public <T> T get (Key key) {
        return (T) map.get(key);
    }

	@Override
	public void put (Key key, Serializable object) {
		map.put(key, object);
	}

	@Override
	public void unlock(Key key) {}
}
