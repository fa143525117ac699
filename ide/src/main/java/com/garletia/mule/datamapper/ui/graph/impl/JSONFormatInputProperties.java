package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatInputProperties;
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
 * A JSON Reader component adapter
 */
public class JSONFormatInputProperties extends AbstractJsonFormatProperties
		implements IJSONFormatInputProperties {
	/**
	 * Null until getComponent finds a reader, and null again on every call while the graph has
	 * none.
	 */
	private ETLComponent readerComponent;
	private IDataSenseService service;

	/**
	 * The service is kept for getDataSenseMetadata; the graph and project go only to the
	 * superclass.
	 */
	public JSONFormatInputProperties(ETLGraph graph, IDataSenseService service,
			IProject project) {
		super(graph, project);
		this.service = service;
	}

	/**
	 * This returns the service given at construction, which nothing in this class reassigns.
	 */
	public IDataSenseService getService() {
		return service;
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		// Associations are handed to the superclass reader helper, and this class keeps no copy.
		addMappingToReader(mapping);
	}

	/**
	 * Get the adapter for the JSON reader {@link ETLComponent} of the graph.
	 * 
	 * @param graph
	 *            {@link ETLGraph} containing the JSON reader component.
	 * @param service
	 *            DataSense service used to retrieve the incoming metadata.
	 * @param project
	 *            Project the graph belongs to.
	 * @return adapter representing the JSON reader {@link ETLComponent}
	 */
	static public JSONFormatInputProperties fromComponent(ETLGraph graph,
			IDataSenseService service, IProject project) {
		// Each call builds a new adapter, so each one has its own cached reader lookup.
		return new JSONFormatInputProperties(graph, service, project);
	}

	/**
	 * Generates a mapping definition and writes it to the reader's mapping
	 * property.
	 * 
	 * @param serverDefinition
	 *            Information about the mule server bounded to the project.
	 * @param mappings
	 *            Mapping definition to be written to the Reader
	 *            {@link ETLComponent} mapping property.
	 */
	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition,
			List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// The superclass runs first; the mapping property is then overwritten with the reader
		// mapping.
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		getComponent().setPropertyValue("mapping",
				generateTreeMapping(serverDefinition, mappings, accessor));
	}

	public String generateTreeMapping(ServerDefinition serverDefinition,
			List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// The false flag and JSON format select the reader variant of the tree mapping.
		return new TreeMappingProducerImpl().createTreeReaderMapping(
				serverDefinition, mappings, false, MappingFormat.JSON, this, accessor);
	}

	@Override
	protected ETLComponent getComponent() {
		// The reader component is looked up once and cached; a null search result is retried on
		// the next call.
		if (readerComponent == null) {
			readerComponent = searchReaderComponent();
		}
		return readerComponent;
	}

	@Override
	public MappingFormat getMappingFormat() {
		return MappingFormat.JSON;
	}

	@Override
	public void setErrorPolicy(ErrorPolicy policy) {
		// A null policy throws here. The stored text reads back through getErrorPolicy only when
		// it upper-cases to a constant name.
		getComponent().setPropertyValue("dataPolicy",
				new ExString(policy.getValue()));
	}

	@Override
	public ErrorPolicy getErrorPolicy() {
		ExString errorPolicyValue = (ExString) getComponent()
				.getPropertyValue("dataPolicy");
		// A missing or blank policy counts as STRICT; any other value must match an ErrorPolicy
		// name after upper-casing, or valueOf throws.
		if (errorPolicyValue == null || errorPolicyValue.getValue() == null
				|| errorPolicyValue.getValue().trim().equals("")) {
			return ErrorPolicy.STRICT;
		} else {
			return ErrorPolicy.valueOf(errorPolicyValue.getValue()
					.toUpperCase());
		}
	}

	@Override
	public void setMaxErrorCount(int max) {
		// Zero clears the property, so getMaxErrorCount reports 0 for both an unset and a zero
		// limit.
		if (max != 0) {
			getComponent().setPropertyValue("maxErrorCount",
					new ExInteger(max));
		} else {
			getComponent().setPropertyValue("maxErrorCount", null);
		}
	}

	@Override
	public int getMaxErrorCount() {
		// Reads the value only when the property is set, otherwise 0.
		if (getComponent().isPropertySet("maxErrorCount")) {
			// The cast assumes an ExInteger, the only type setMaxErrorCount writes.
			return ((ExInteger) getComponent().getPropertyValue(
					"maxErrorCount")).getValue();
		}

		return 0;
	}

	@Override
	protected IMetadataDataSourceDefinition getDataSenseMetadata() {
		MetaDataModel inputMetadata = getService().retrieveIncomingMetaDataModel();
		// Returns null when DataSense has no incoming metadata.
		return inputMetadata == null ? null : new MetaDataModelDataSourceDefinition(
				inputMetadata);
	}
}
