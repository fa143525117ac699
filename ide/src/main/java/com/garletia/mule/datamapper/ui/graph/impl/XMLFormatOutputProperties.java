/*
 * Configures the XML writer component of a graph, which is looked up on first use and cached like
 * the reader side. Building the tree mapping runs the base step, then stores writer mapping text
 * from TreeMappingProducerImpl under "mapping". DataSense metadata comes from the service's
 * outgoing model. A "__nullValues" flag, kept as the text "true" or "false", is read and written
 * here for whether null values are written.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IXMLFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeMappingProducerImpl;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.runtime.server.ServerDefinition;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * Xml writer job configuration.
 */
public class XMLFormatOutputProperties extends XMLFormatProperties implements IXMLFormatOutputProperties {

	/**
	 * Cached writer component, null until getComponent first searches for it.
	 */
	private ETLComponent writerComponent;

	public XMLFormatOutputProperties(ETLGraph graph, IDataSenseService service, IProject project) {
		super(graph, service, project);
	}

	public static XMLFormatOutputProperties fromComponent(ETLGraph graph, IDataSenseService service, IProject project) {
		return new XMLFormatOutputProperties(graph, service, project);
	}

	public String getCharacterSetPropertyName() {
		return "charset";
	};

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// Unlike the reader, no charset default is enforced after the mapping is stored.
		getComponent().setPropertyValue("mapping", createTreeMapping(serverDefinition, mappings, accessor));
	}

	public String createTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		return new TreeMappingProducerImpl().createTreeWriterMapping(serverDefinition, mappings, MappingFormat.XML, this, accessor);
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToWriter(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		if (writerComponent == null) {
			// The search runs once and the result is cached; a null result is searched for again
			// on the next call.
			writerComponent = searchWriterComponent();
		}
		return writerComponent;
	}

	@Override
	protected IMetadataDataSourceDefinition getDataSenseMetadata() {
		MetaDataModel inputMetadata = getService().retrieveOutgoingMetaDataModel();
		// A null outgoing model yields null instead of a wrapper.
		return inputMetadata == null ? null : new MetaDataModelDataSourceDefinition(inputMetadata);
	}

	@Override
	public boolean isWriteNullValues() {
		Object propertyValue = getComponent().getPropertyValue("__nullValues");
		// An absent flag reads as false; otherwise the stored text is parsed, so anything other
		// than "true", in any case, gives false.
		return propertyValue != null ? Boolean.parseBoolean(((ExString)propertyValue).getValue()) : false;
	}

	@Override
	public void setWriteNullValues(boolean value) {
		getComponent().setPropertyValue("__nullValues", new ExString(String.valueOf(value)));
	}
}
