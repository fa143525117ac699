/*
 * Marks a format configuration as output: getMetadataType returns MetadataType.Output whatever the
 * type parameter.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

/**
 * Output metadata type
 */
public class Writer<T extends IMappingFormatProperties> implements Type<T> {

	@Override
	public MetadataType getMetadataType() {
		return MetadataType.Output;
	}

}
