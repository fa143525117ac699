/*
 * Keeps transaction-ID values in a Hashtable owned by this instance, so entries last only as long
 * as the object; initialise has nothing to prepare.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class DefaultInMemoryTIdStore<T extends Serializable> implements TIdStore<T>
{
    /**
     * Hashtable synchronizes each call and rejects null keys and values with a
     * NullPointerException.
     */
    private final Map<Serializable, T> store = new Hashtable<Serializable, T>();

    public DefaultInMemoryTIdStore()
    {
    }

    @SuppressWarnings("unchecked")
    public T get(Serializable key)
    {
        return (T) this.store.get(key);
    }

    public void put(Serializable key, T value)
    {
        this.store.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public T remove(Serializable key)
    {
        T detachValue = (T) store.remove(key);

        return detachValue;
    }

    public boolean contains(Serializable key)
    {
        return this.store.containsKey(key);
    }

    @Override
    public void initialise()
    {
    }
}
