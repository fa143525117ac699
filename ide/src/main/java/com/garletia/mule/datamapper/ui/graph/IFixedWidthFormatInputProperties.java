/*
 * Fixed-width settings for reading, adding rows to skip, trimming and error policy.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IFixedWidthFormatInputProperties extends 
	IFixedWidthFormatProperties,
	RowsToIgnorePropertyAware,
	ITrimPropertyAware,
	IErrorPolicyAware {
}
