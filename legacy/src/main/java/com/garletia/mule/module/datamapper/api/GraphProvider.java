/*
 * Hands out graphs through takeGraph and takes them back through releaseGraph or invalidateObject.
 */
package com.garletia.mule.module.datamapper.api;

public interface GraphProvider<T> {
    public T takeGraph();
    public void releaseGraph(T graph);
    public void invalidateObject(T graph);
}
