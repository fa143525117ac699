/*
 * Key-addressed store of serializable values, with per-key lock and unlock calls meant to bracket
 * access.
 */
package com.garletia.mule.throttling.v2.memory;

import com.garletia.mule.throttling.v2.memory.access.key.Key;

import java.io.Serializable;

public interface Memory {

	void lock(Key key);

	<T> T get(Key key);

	void put(Key key, Serializable object);

	void unlock(Key key);
}
