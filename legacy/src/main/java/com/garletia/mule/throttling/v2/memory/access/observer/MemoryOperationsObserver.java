/*
 * Callbacks that ObservableMemory invokes before each put, get, lock and unlock, receiving the
 * same key and value.
 */
package com.garletia.mule.throttling.v2.memory.access.observer;

import com.garletia.mule.throttling.v2.memory.access.key.Key;

import java.io.Serializable;

public interface MemoryOperationsObserver {
    <T extends Serializable> void prePut(Key key, T object);
    void preGet(Key key);
    void preLock(Key key);
    void preUnlock(Key key);
}
