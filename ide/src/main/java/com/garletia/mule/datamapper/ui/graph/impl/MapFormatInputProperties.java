/*
 * Exposes the settings of the MAP-format reader node in a data-mapper graph and stores every value
 * as a property on that node. getComponent finds the node on first use and caches it, so all
 * getters and setters work on the same component. getDataSourceDefinition chooses where the input
 * metadata comes from: a cached connector operation when an operation name is set, otherwise the
 * incoming DataSense model, otherwise a sample file path stored on the node.
 * buildTreeMappingDefinition runs the superclass step first and then stores a newly produced
 * reader tree mapping under the "mapping" property.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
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

public class MapFormatInputProperties extends MappingFormatProperties implements IMapFormatInputProperties {

	private static final String MAX_ERROR_COUNT_PROPERTY = "maxErrorCount";
	private static final String DATA_POLICY_PROPERTY = "dataPolicy";
	/**
	 * Key of the sample-file path on the reader node. getFileDataSource reads it, and
	 * getDataSourceDefinition uses it when neither an operation nor DataSense applies.
	 */
	private static final String INPUT_SOURCE_FILENAME = "__dataSourceDefinition";

	/**
	 * Cached result of searchReaderComponent. It stays null until getComponent first runs.
	 */
	private ETLComponent readerComponent;
	private IProject project;
	private IDataSenseService service;

	/**
	 * The reader component is looked up lazily on first access.
	 */
	public MapFormatInputProperties(ETLGraph component, IDataSenseService service, IProject project) {
		super(component);
		this.service = service;
		this.project = project;
	}

	public String getTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// Each call creates a new producer and passes it this object as the format properties, so
		// the mapping reflects the node settings at the time of the call.
		return new TreeMappingProducerImpl().createTreeReaderMapping(serverDefinition, mappings, true, MappingFormat.MAP, this, accessor);
	}

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings,
			IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// The super call must come first. The "mapping" property is then overwritten with the
		// reader tree mapping built from the same arguments.
		getComponent().setPropertyValue("mapping", getTreeMapping(serverDefinition, mappings, accessor));
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		// Mappings are routed to the reader side through the superclass helper.
		addMappingToReader(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		// The lookup is lazy. If the search returns null, it runs again on the next call.
		if (readerComponent == null) {
			this.readerComponent = searchReaderComponent();
		}
		return readerComponent;
	}

	@Override
	public MappingFormat getMappingFormat() {
		return MappingFormat.MAP;
	}

	@Override
	public IMetadataDataSourceDefinition getDataSourceDefinition() {
		// The branches set a precedence: an operation name wins over DataSense, and DataSense wins
		// over a sample file. On the reader side the cache entry's output metadata payload becomes
		// the model. When nothing is cached for that connector, operation and type, the result is
		// null.
		if (getOperationName() != null) {
			IMetadataCacheIO entry = MetadataCacheManager.getCacheFor(project).getMetadata(getConnectorName(), getOperationName(),
					getType());
			return entry == null ? null : new MetaDataModelDataSourceDefinition(entry.getOutputMetadata().getPayload());
		} else if (isDataSense()) {
			MetaDataModel retrieveInputMetadata = service.retrieveIncomingMetaDataModel();
			return retrieveInputMetadata == null ? null : new MetaDataModelDataSourceDefinition(retrieveInputMetadata);
		} else {
			// A null or empty path gives null instead of a file definition. getFileDataSource is
			// called twice and reads the property each time.
			return StringUtils.isEmpty(getFileDataSource()) ? null : new FileBasedMetadataDataSourceDefinition(getFileDataSource(), FileBasedMetadataDataSourceDefinition.FileType.SAMPLE, project);
		}
	}

	@Override
	public String getFileDataSource() {
		Object propertyValue = getComponent().getPropertyValue(INPUT_SOURCE_FILENAME);
		// Any stored value is turned into text with toString, so the path comes back as a plain
		// string or null.
		return propertyValue == null ? null : propertyValue.toString();
	}

	@Override
	public void setFileDataSource(String filePath) {
		getComponent().setPropertyValue(INPUT_SOURCE_FILENAME, new ExString(filePath));
	}

	public void setErrorPolicy(ErrorPolicy errorPolicy) {
		// Stores the policy's getValue text. getErrorPolicy upper-cases that text before calling
		// valueOf, so it must match a constant name apart from letter case.
		getComponent().setPropertyValue(DATA_POLICY_PROPERTY, new ExString(errorPolicy.getValue()));
	}

	public ErrorPolicy getErrorPolicy() {
		ExString errorPolicyValue = (ExString) getComponent().getPropertyValue(DATA_POLICY_PROPERTY);
		// A missing property, null text or blank text all mean STRICT. Any other text is
		// upper-cased and passed to ErrorPolicy.valueOf. If that text names no constant, valueOf
		// throws IllegalArgumentException.
		if (errorPolicyValue == null || errorPolicyValue.getValue() == null || errorPolicyValue.getValue().trim().equals("")) {
			return ErrorPolicy.STRICT;
		} else {
			return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());
		}
	}

	public void setMaxErrorCount(int max) {
		// Zero clears the property instead of storing it, so getMaxErrorCount returns 0 both when
		// the count was never set and when it was set to 0. Negative values are stored as given.
		if (max != 0) {
			getComponent().setPropertyValue(MAX_ERROR_COUNT_PROPERTY, new ExInteger(max));
		} else {
			getComponent().setPropertyValue(MAX_ERROR_COUNT_PROPERTY, null);
		}
	}

	public int getMaxErrorCount() {
		// When the property is set, its value is cast to the ExInteger that setMaxErrorCount
		// wrote. Otherwise 0 is returned.
		if (getComponent().isPropertySet(MAX_ERROR_COUNT_PROPERTY)) {
			return ((ExInteger) getComponent().getPropertyValue(MAX_ERROR_COUNT_PROPERTY)).getValue();
		} else {
			return 0;
		}
	}

}
