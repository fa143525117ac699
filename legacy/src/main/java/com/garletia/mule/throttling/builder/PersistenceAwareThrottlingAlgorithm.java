/*
 * A throttling algorithm that can write its current state to an object store and exposes an id
 * naming that state.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import org.mule.api.store.ObjectStoreException;

public interface PersistenceAwareThrottlingAlgorithm extends ThrottlingAlgorithm {
    public void updatePersistenceData() throws ObjectStoreException;

    public String getAlgorithmId();
}
