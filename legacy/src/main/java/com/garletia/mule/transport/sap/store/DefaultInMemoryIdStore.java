/*
 * Keeps id-to-value entries in a Hashtable owned by this instance, so they last only as long as
 * the object. Each call maps onto one table operation, and initialise does nothing.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class DefaultInMemoryIdStore<T extends Serializable> implements IdStore<T> {

    /**
     * Hashtable synchronizes each call and throws NullPointerException for a null id or value.
     */
    private final Map<Serializable, T> store = new Hashtable<Serializable, T>();

    @Override
    public void initialise() {
        // No-op
    }

    @Override
    public void put(Serializable id, T obj) {
        store.put(id, obj);
    }

    @Override
    public T remove(Serializable id) {
        return store.remove(id);
    }

    @Override
    public boolean contains(Serializable id) {
        return store.containsKey(id);
    }

    @Override
    public T get(Serializable id) {
        return store.get(id);
    }
}
