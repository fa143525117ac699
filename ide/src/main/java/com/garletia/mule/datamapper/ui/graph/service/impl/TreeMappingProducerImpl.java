/*
 * Hands mapping generation to producers taken from the format's own factory. Reader mappings come
 * from its input mapping producer and writer mappings from its output mapping producer, each
 * called with the server definition, the associations, the format, its properties and the
 * accessor. The generated mapping text is returned unchanged.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.service.TreeMappingProducer;

import java.util.List;

import org.mule.tooling.core.runtime.server.ServerDefinition;

public class TreeMappingProducerImpl implements TreeMappingProducer {

	@Override
	public String createTreeReaderMapping(ServerDefinition serverDefinition,
			List<IMetadataAssociation> associations, boolean namespaceAware,
			IMappingFormat format,
			IMappingFormatProperties formatProperties, IMetadataAccessor<?> accessor) {

		return format.getFactory().createInputMappingProducer()
				.generateTreeMapping(serverDefinition, associations,
						format, formatProperties, accessor);
	}

	@Override
	public String createTreeWriterMapping(ServerDefinition serverDefinition,
			List<IMetadataAssociation> associations,
			IMappingFormat format,
			IMappingFormatProperties formatProperties, IMetadataAccessor<?> accessor) {
		// Same arguments as the reader path, but taken from the output-side producer.
		return format.getFactory().createOutputMappingProducer()
				.generateTreeMapping(serverDefinition, associations,
						format, formatProperties, accessor);
	}

}
