package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;

/**
 * Common interface for all XML output component format properties.
 */
public interface IXMLFormatOutputProperties extends IXMLFormatProperties, IMemoryCacheAware, IWriteNullValuesAware {
		
	/**
	 * Redeclared here so the XML schema accessors are part of the output-properties contract.
	 */
	@Override
	public String getXmlSchema();
	
	@Override
	public void setXmlSchema(String xmlSchema);
	
}
