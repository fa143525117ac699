package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import org.mule.api.MuleEvent;

/**
 * Abstraction for building a {@link ThrottlingAlgorithm} for a given id and event.
 */
public interface ThrottlingAlgorithmBuilder
{
    /**
     * The id takes part in the identity of the built algorithm, so different ids give separate
     * counters.
     */
    ThrottlingAlgorithm build(String applicationId, MuleEvent event);
}
