/*
 * A policy lookup that can also return the persistence-aware throttling algorithms it holds.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;

import java.util.List;

public interface PersistenceAwareThrottlingPolicyLookup extends ThrottlingPolicyLookup {
    public List<PersistenceAwareThrottlingAlgorithm> getThrottlingAlgorithms();
}
