/*
 * CSV settings for writing, adding only the choice to print headers.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface ICSVFormatOutputProperties extends 
	ICSVFormatProperties, 
	PrintHeadersPropertyAware {

}
