/*
 * An algorithm builder that also exposes a list of persistence-aware algorithms.
 */
package com.garletia.mule.throttling.builder;

import java.util.List;

public interface PersistenceAwareThrottlingAlgorithmBuilder extends ThrottlingAlgorithmBuilder {
    List<PersistenceAwareThrottlingAlgorithm> getCachedAlgorithms();
}
