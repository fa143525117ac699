package com.garletia.mule.datamapper.ui.graph;

/**
 * Represents available properties to be defined in the Fixed Width Format. The properties should be mapped to a value and the value will be selected through the UI widgets. 
 *
 */

public interface IFixedWidthFormatProperties extends 
	IMappingFormatProperties,
	IEncodingPropertyAware, 
	QuotePropertyAware, 
	IFileDataSourcePropertyAware {

}
