package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import javax.xml.namespace.QName;

/**
 * Builds GraphMetadata records and their fields, each placed under a parent XPath.
 */
public interface ITreeMetadataFactory {
	
	/**
	 * The "__" prefix sets these internal property keys apart from user field names.
	 */
	public static final String METADATA_SCHEMA_TYPE = "__schemaType";
	public static final String METADATA_XSI_TYPE = "__xsiType";
	public static final String STRUCTURED_SOURCE_NAME = "__sourcePath";
	public static final String SYSTEM_MANAGED_FIELD = "__systemManaged";
	
	/**
	 * These key names link a child record to its parent record.
	 */
	public static final String KEY_FIELD_ID = "__id";
	public static final String PARENT_KEY_FIELD_ID = "__parent_id";
	public static final String INDEX_PROPERTY = "__index";
	
	GraphMetadata createListMetadata(GraphMetadata parent, XPath parentXPath, QName name);

	GraphMetadata createMultiListMetadata(GraphMetadata parent, XPath parentXPath, QName name);

	GraphMetadata createSimpleMetadata(GraphMetadata parent, XPath parentXPath, QName name);

	/**
	 * Creates an empty {@link GraphMetadata} that will not be connected to a container.
	 * 
	 * That means it is not an input to any container, nor an output.
	 * 
	 * @param parent
	 *            the current parent, if exist.
	 * @return a new metadata.
	 */
	GraphMetadata createEmptyMetadata(GraphMetadata parent);
	
	FieldMetadata addField(GraphMetadata graph, XPath parentXPath, QName name, IMetadataType metadataFieldType);

	/**
	 * sourceName keeps the unescaped original name next to the escaped QName.
	 */
	FieldMetadata addField(GraphMetadata graph, XPath parentXPath, QName name, String sourceName, IMetadataType metadataFieldType);
	
	/**
	 * systemManaged marks fields added by the system rather than taken from the source.
	 */
	FieldMetadata addField(GraphMetadata graph, XPath parentXPath, QName name, IMetadataType metadataFieldType, boolean systemManaged);

	FieldMetadata addField(GraphMetadata graph, XPath parentXPath, QName name, String sourceName, IMetadataType metadataFieldType, boolean systemManaged);

	
}
