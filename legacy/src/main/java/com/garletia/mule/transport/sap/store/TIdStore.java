/*
 * Keyed storage of serializable values by transaction ID, offering put, get, remove and contains;
 * initialise prepares the store before use.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;

public interface TIdStore<T extends Serializable>
{
    public abstract void initialise();

    public abstract void put(Serializable key, T value);

    public abstract T remove(Serializable key);

    public abstract boolean contains(Serializable key);

    public abstract T get(Serializable key);
}
