/*
 * CSV settings for reading, adding rows to skip, trimming, error policy and quote character.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface ICSVFormatInputProperties extends 
	ICSVFormatProperties, 
	RowsToIgnorePropertyAware,
	ITrimPropertyAware,
	IErrorPolicyAware,
	IQuoteCharacterPropertyAware {

}
