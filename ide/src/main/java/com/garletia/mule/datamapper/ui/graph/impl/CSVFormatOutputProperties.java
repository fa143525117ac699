/*
 * Exposes CSV writer settings stored on the graph's writer component, which is located lazily and
 * cached. The settings cover whether a header row of field names is printed and which field is
 * left out of the output. Instances come from fromComponent, and metadata is read from the
 * connector on the writer's first input port.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.core.resources.IProject;

public class CSVFormatOutputProperties extends CSVFormatProperties implements ICSVFormatOutputProperties {

	public static final String EXCLUDE_FIELDS = "excludeFields";
	/**
	 * Property holding the header-row flag; when it is unset, isPrintHeaders returns false.
	 */
	public static final String PRINT_HEADERS_PROP = "outputFieldNames";
	private ETLComponent writerComponent;


	private CSVFormatOutputProperties(ETLGraph graph, IProject project) {
		super(graph, project);
	}


	public static CSVFormatOutputProperties fromComponent(ETLGraph graph, IProject project) {
		return new CSVFormatOutputProperties(graph, project);
	}


	public GraphMetadata getMetadata() {		
		// Requires the writer to have at least one input port with a connector.
		return ((Port) getComponent().getInputPorts().get(0)).getConnector().getMetadata();
	}


	public boolean isPrintHeaders() {
		ExBoolean propertyValue = (ExBoolean) getComponent().getPropertyValue(PRINT_HEADERS_PROP);
		if (propertyValue == null)
			return false;
		return propertyValue.getValue();
	}


	public void setPrintHeaders(boolean printHeaders) {
		getComponent().setPropertyValue(PRINT_HEADERS_PROP, new ExBoolean(Boolean.valueOf(printHeaders)));
	}


	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToFlatWriter(mapping);
		GraphMetadata output = mapping.getOutput();
		// the internal id field is excluded from the written output
		FieldMetadata internalField = TreeMetadataUtils.getInternalField(output, "__id");
		// Only when the output metadata has an __id internal field is its name written to
		// excludeFields, replacing any earlier value.
		if (internalField != null) {
			getComponent().setPropertyValue(EXCLUDE_FIELDS, internalField.getName());
		}
	}


	@Override
	protected ETLComponent getComponent() {
		// The writer is searched for once, then reused for every property access.
		if (writerComponent == null) {
			writerComponent = searchWriterComponent();
		}
		return writerComponent;
	}

}
