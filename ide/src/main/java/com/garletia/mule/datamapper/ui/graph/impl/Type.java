package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

/**
 * Represents metadata type
 */
public interface Type<T extends IMappingFormatProperties> {

	/**
	 * Gets the metadata type Input or Output.
	 * 
	 * @return MetadataType
	 */
	public abstract MetadataType getMetadataType();

}
