/*
 * Selects one side of a data mapper flow's metadata: the accessor for that side, the accessor for
 * the opposite side, the side's MetadataType, and its mapping accessors. This lets editor code
 * serve either side through one type.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

public interface IMetadataAccesorSelector {
	public <T extends IMappingFormatProperties> IMetadataAccessor<T> getMetadataAccesor(IDataMapperFlow dataMapper);
	
	public MetadataType getMetadataType();
	
	public <T extends IMappingFormatProperties> IMetadataAccessor<T> getOppositeMetadataAccesor(IDataMapperFlow dataMapper);

	public IMappingAccessors getMappingAccessors();
}
