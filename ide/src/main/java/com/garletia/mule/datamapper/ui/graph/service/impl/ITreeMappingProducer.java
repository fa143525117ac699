package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;

import java.util.List;

import org.mule.tooling.core.runtime.server.ServerDefinition;

/**
 * Builds a tree mapping document from metadata associations for one format.
 */
public interface ITreeMappingProducer {

	/**
	 * Generate a Tree Mapping in XML format for the given mappings
	 * 
	 * @return TreeMapping in XML format
	 */
	public String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMappingFormat mappingFormat, IMappingFormatProperties mappingFormatProperties, IMetadataContainer mdContainer);
	
}
