package com.garletia.mule.datamapper.api;

/**
 * Hands out graphs and takes them back after use.
 */
public interface GraphProvider<T> {
	/**
	 * Callers must hand each taken graph back through releaseGraph.
	 */
	T takeGraph();
	void releaseGraph(T graph);
}
