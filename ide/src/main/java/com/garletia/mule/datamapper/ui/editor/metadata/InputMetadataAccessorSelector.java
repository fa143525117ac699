/*
 * Input-side selector: the flow's input metadata is its own side, the output metadata is the
 * opposite side, and MetadataType.Input is its type.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.editor.properties.InputMappingAccessors;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

public class InputMetadataAccessorSelector implements IMetadataAccesorSelector {

	 @Override
	 public <T extends IMappingFormatProperties> IMetadataAccessor<T> getMetadataAccesor(IDataMapperFlow dataMapper) {
		  // The cast is unchecked, so the caller's choice of T is not checked against the input
		  // metadata at runtime.
		  return (IMetadataAccessor<T>) dataMapper.getInputMetadata();
	 }

	 @Override
	 public <T extends IMappingFormatProperties> IMetadataAccessor<T> getOppositeMetadataAccesor(IDataMapperFlow dataMapper) {
		  return (IMetadataAccessor<T>) dataMapper.getOutputMetadata();
	 }

	 @Override
	 public MetadataType getMetadataType() {
		  return MetadataType.Input;
	 }

	 @Override
	 public IMappingAccessors getMappingAccessors() {
		  // A new InputMappingAccessors is created on every call.
		  return new InputMappingAccessors();
	 }

}
