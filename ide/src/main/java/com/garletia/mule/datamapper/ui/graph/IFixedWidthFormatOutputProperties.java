/*
 * Fixed-width settings for writing, adding only the choice to print headers.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IFixedWidthFormatOutputProperties extends 
	IFixedWidthFormatProperties,
	PrintHeadersPropertyAware {
}
