package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;

/**
 * Common interface for all XML input component format properties such as XML file
 * reader, XML parser or DTD parser. 
 */
public interface IXMLFormatInputProperties extends IXMLFormatProperties, IErrorPolicyAware, ITrimPropertyAware {
	
}
