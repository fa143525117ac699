package com.garletia.mule.datamapper.ui.graph.service.impl;

/**
 * Used as callback when walking the tree.
 */
public interface Predicate {

	/**
	 * Called when a node is entered, before its children.
	 */
	void start(Node<?> node);

	/**
	 * Called when a node is left, after its children.
	 */
	void end(Node<?> node);
}
