/*
 * Builds GraphRuntimeContext instances for graph runs, either with no arguments or from given
 * Properties.
 */
package com.garletia.mule.module.datamapper.clover.api;

import java.util.Properties;

import org.aldetec.graph.runtime.GraphRuntimeContext;

public interface GraphRuntimeContextFactory {
    public GraphRuntimeContext createGraphRuntimeContext();
    public GraphRuntimeContext createGraphRuntimeContext(Properties properties);
}
