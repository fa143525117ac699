package com.garletia.mule.datamapper.ui.graph;

/**
 * Supports writing null field values to DataMapper output
 *
 */
public interface IWriteNullValuesAware {
	
	/**
	 * Property key that stores the write-null-values flag.
	 */
	String NULL_VALUES_PROPERTY_NAME = "__nullValues";
	
	boolean isWriteNullValues();
	
	void setWriteNullValues(boolean writeNullValues);
}
