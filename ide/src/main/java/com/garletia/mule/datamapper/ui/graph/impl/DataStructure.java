/*
 * Kinds of data shape: a single object, or a one- or multi-dimensional collection.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

public enum DataStructure {
	
	OBJECT,
	SINGLE_DIMENSIONAL_COLLECTION,
	MULTI_DIMENSIONAL_COLLECTION;

}
