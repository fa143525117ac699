package com.garletia.mule.datamapper.clover.api;

import java.util.Properties;

import org.aldetec.graph.runtime.GraphRuntimeContext;

/**
 * Supplies a fresh runtime context for each graph run.
 */
public interface GraphRuntimeContextFactory {
    /**
     * Get a new GraphRuntimeContext instance initialized with default
     * properties.
     */
    GraphRuntimeContext createGraphRuntimeContext();

    /**
     * Get a new GraphRuntimeContext instance initialized with the specified
     * {@link Properties} object.
     */
    GraphRuntimeContext createGraphRuntimeContext(Properties properties);

}
