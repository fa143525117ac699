/*
 * Exposes the settings of the MAP-format writer node in a data-mapper graph and keeps every value
 * as a property on that node, found on first use and cached. getDataSourceDefinition chooses the
 * output metadata in this order: a cached connector operation, then the outgoing DataSense model,
 * then a sample file. A writer-only flag, stored as the text "true" or "false", records whether
 * null values are written.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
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
import org.mule.tooling.metadata.cache.IMetadataCacheIO;
import org.mule.tooling.metadata.cache.MetadataCacheManager;
import org.garletia.mule.metadata.IDataSenseService;

public class MapFormatOutputProperties extends MappingFormatProperties implements IMapFormatOutputProperties {

	private static final String WRITER_NULL_VALUES_PROPERTY = "__nullValues";
	private static final String OUTPUT_FILENAME = "__dataSourceDefinition";
	/**
	 * Cached result of searchWriterComponent. It stays null until getComponent first runs and is
	 * searched again while it remains null.
	 */
	private ETLComponent writerComponent;
	private IProject project;
	private IDataSenseService service;

	public MapFormatOutputProperties(ETLGraph graph, IDataSenseService service, IProject project) {
		super(graph);
		this.service = service;
		this.project = project;
	}

	public String getTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// Unlike the reader call, no boolean flag is passed. A new producer is created on each
		// call and given this object as the format properties.
		return new TreeMappingProducerImpl().createTreeWriterMapping(serverDefinition, mappings, MappingFormat.MAP, this, accessor);
	}

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings,
			IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// The superclass step runs first. The "mapping" property is then replaced by the writer
		// tree mapping.
		getComponent().setPropertyValue("mapping", getTreeMapping(serverDefinition, mappings, accessor));
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToWriter(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		if (writerComponent == null) {
			writerComponent = searchWriterComponent();
		}
		return writerComponent;
	}

	@Override
	public MappingFormat getMappingFormat() {
		return MappingFormat.MAP;
	}

	@Override
	public IMetadataDataSourceDefinition getDataSourceDefinition() {
		// Precedence is operation name, then DataSense, then sample file. The writer side takes
		// the cache entry's input metadata payload, where the reader takes the output payload. The
		// result is null when no entry is cached.
		if (getOperationName() != null) {
			IMetadataCacheIO entry = MetadataCacheManager.getCacheFor(project).getMetadata(getConnectorName(), getOperationName(),
					getType());
			return entry == null ? null : new MetaDataModelDataSourceDefinition(entry.getInputMetadata().getPayload());
		} else if (isDataSense()) {
			MetaDataModel outputMetadata = service.retrieveOutgoingMetaDataModel();
			return outputMetadata != null ? new MetaDataModelDataSourceDefinition(outputMetadata) : null;
		} else {
			// Returns null when the stored path is null or empty.
			return StringUtils.isEmpty(getFileDataSource()) ? null : new FileBasedMetadataDataSourceDefinition(getFileDataSource(), FileBasedMetadataDataSourceDefinition.FileType.SAMPLE, project);
		}
	}

	@Override
	public String getFileDataSource() {
		Object propertyValue = getComponent().getPropertyValue(OUTPUT_FILENAME);
		return propertyValue == null ? null : propertyValue.toString();
	}

	@Override
	public void setFileDataSource(String filePath) {
		getComponent().setPropertyValue(OUTPUT_FILENAME, new ExString(filePath));
	}

	public boolean isWriteNullValues() {
		Object propertyValue = getComponent().getPropertyValue(WRITER_NULL_VALUES_PROPERTY);
		// An absent property means false. The stored text goes through Boolean.parseBoolean, so
		// "TRUE" gives true and any text other than "true" in some letter case gives false. The
		// cast expects the ExString that setWriteNullValues writes.
		return propertyValue != null ? Boolean.parseBoolean(((ExString) propertyValue).getValue()) : false;
	}

	public void setWriteNullValues(boolean value) {
		// Always stores text and never clears the property, so after any call isWriteNullValues
		// reads back exactly this value.
		getComponent().setPropertyValue(WRITER_NULL_VALUES_PROPERTY, new ExString(String.valueOf(value)));
	}

}
