package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeMappingProducerImpl;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.runtime.server.ServerDefinition;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * A JSON Writer component adapter
 */
public class JSONFormatOutputProperties extends AbstractJsonFormatProperties
		implements IJSONFormatOutputProperties {
	private ETLComponent writerComponent;
	private IDataSenseService service;

	public JSONFormatOutputProperties(ETLGraph graph,
			IDataSenseService service, IProject project) {
		super(graph, project);
		this.service = service;
	}

	public IDataSenseService getService() {
		return service;
	}

	public String createTreeMapping(ServerDefinition serverDefinition,
			List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		return new TreeMappingProducerImpl().createTreeWriterMapping(
				serverDefinition, mappings, MappingFormat.JSON, this, accessor);
	}

	/**
	 * Gets the adapter for the JSON writer component of the graph.
	 * 
	 * @param graph
	 *            {@link ETLGraph} containing the JSON writer component.
	 * @param service
	 *            DataSense service used to retrieve the outgoing metadata.
	 * @param project
	 *            Project the graph belongs to.
	 * @return Adapter for the JSON writer component
	 */
	static public JSONFormatOutputProperties fromComponent(ETLGraph graph,
			IDataSenseService service, IProject project) {
		return new JSONFormatOutputProperties(graph, service, project);
	}

	/**
	 * Generates a mapping definition and writes it to the writer's mapping
	 * property, setting the charset to UTF-8.
	 * 
	 * @param serverDefinition
	 *            Information about the mule server bounded to the project.
	 * @param mappings
	 *            Mapping definition to be written to the writer
	 *            {@link ETLComponent} mapping property.
	 */
	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition,
			List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// The mapping is written after the superclass step, overriding anything it set for that
		// property.
		getComponent().setPropertyValue("mapping",
				createTreeMapping(serverDefinition, mappings, accessor));
		// The charset is forced to UTF-8 on every rebuild.
		getComponent().setPropertyValue("charset", "UTF-8");
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToWriter(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		// The writer component is searched once and cached; a null result is searched again next
		// time.
		if (writerComponent == null) {
			writerComponent = searchWriterComponent();
		}
		return writerComponent;
	}

	@Override
	public MappingFormat getMappingFormat() {
		return MappingFormat.JSON;
	}

	@Override
	public boolean isWriteNullValues() {
		Object propertyValue = getComponent().getPropertyValue(
				"__nullValues");
		// An unset property means null values are not written; otherwise the stored string is
		// parsed, so anything but "true" (ignoring case) is false.
		if (propertyValue != null) {
			return Boolean.parseBoolean(((ExString) propertyValue).getValue());
		} else {
			return false;
		}
	}

	@Override
	public void setWriteNullValues(boolean value) {
		// Stored as the string "true" or "false", the form isWriteNullValues parses.
		getComponent().setPropertyValue(
				"__nullValues",
				new ExString(String.valueOf(value)));
	}

	@Override
	protected IMetadataDataSourceDefinition getDataSenseMetadata() {
		// Returns null when DataSense has no outgoing metadata.
		MetaDataModel inputMetadata = getService().retrieveOutgoingMetaDataModel();
		return inputMetadata == null ? null : new MetaDataModelDataSourceDefinition(
				inputMetadata);
	}
}
