/*
 * Contract for storing Serializable values under Serializable ids so they can later be looked up,
 * tested and removed.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;

public interface IdStore<T extends Serializable> {

    void initialise();

    void put(Serializable id, T valueToBeStored);

    T remove(Serializable id);

    boolean contains(Serializable id);

    T get(Serializable id);
}
