/*
 * Properties of an XML format: an XML schema and a global element name, each with a setter and
 * getter, plus encoding and metadata-model awareness.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.impl.IMetaDataModelAware;

public interface IXMLFormatProperties extends IMappingFormatProperties, IEncodingPropertyAware, IMetaDataModelAware
{
	void setXmlSchema(String xmlSchema);

	String getXmlSchema();

	void setGlobalElementName(String globalElementName);

	String getGlobalElementName();
}
