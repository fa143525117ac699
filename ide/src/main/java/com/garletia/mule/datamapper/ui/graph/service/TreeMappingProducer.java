/*
 * Contract for turning metadata associations into tree mapping text for readers and writers. Both
 * methods take the server definition, the mapping format, its properties and a metadata accessor.
 */
package com.garletia.mule.datamapper.ui.graph.service;

import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.List;

import org.mule.tooling.core.runtime.server.ServerDefinition;

public interface TreeMappingProducer {

    /**
     * The reader variant also receives whether values are XML attributes; both methods return the
     * mapping as a String.
     */
    String createTreeReaderMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> associations, 
            boolean isXmlAttribute, IMappingFormat format, IMappingFormatProperties formatProperties, IMetadataAccessor<?> accessor);

    String createTreeWriterMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> associations, IMappingFormat format,
            IMappingFormatProperties formatProperties, IMetadataAccessor<?> accessor);
}
