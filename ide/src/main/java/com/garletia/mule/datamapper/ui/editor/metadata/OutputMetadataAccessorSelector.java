/*
 * Supplies the output side of a data mapper flow. The primary accessor is the flow's output
 * metadata, the opposite accessor is its input metadata, the type is MetadataType.Output, and
 * mapping accessors come from OutputMappingAccessors.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.editor.properties.OutputMappingAccessors;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

public class OutputMetadataAccessorSelector implements IMetadataAccesorSelector {

	@Override
	public <T extends IMappingFormatProperties> IMetadataAccessor<T> getMetadataAccesor(IDataMapperFlow flow) {
		return flow.getOutputMetadata();
	}

	@Override
	public <T extends IMappingFormatProperties> IMetadataAccessor<T> getOppositeMetadataAccesor(IDataMapperFlow flow) {
		return flow.getInputMetadata();
	}

	@Override
	public MetadataType getMetadataType() {
		return MetadataType.Output;
	}

	@Override
	public IMappingAccessors getMappingAccessors() {
		// Each call returns a new OutputMappingAccessors instance.
		return new OutputMappingAccessors();
	}

}
