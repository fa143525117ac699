/*
 * Writer-side counterpart of the reader properties: settings live on the writer component, which
 * is looked up on first use and cached. buildTreeMappingDefinition builds the spreadsheet mapping
 * from the output side of the first association and stores its XML in "mapping". The output format
 * is stored as the enum's toString text in "formatterType".
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IXlsOutputProperties;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public class XlsFormatOuputProperties extends XlsFormatProperties implements IXlsOutputProperties {

	private ETLComponent writerComponent;

	public XlsFormatOuputProperties(ETLGraph graph, IProject project) {
		super(graph, project);
	}

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// An empty association list leaves the stored mapping unchanged.
		if (!mappings.isEmpty()) {
			IMetadataAssociation association = mappings.get(0);
			// False makes createMapping read the association's output metadata.
			SpreadsheetMapping mapping = createMapping(association, false);
			if (mapping!=null) {
		    	getComponent().setPropertyValue("mapping", serializeMapping(mapping));
		    }
		}
	}

	@Override
	public void setFormat(SpreadsheetUtils.SpreadsheetFormat sf) {
		getComponent().setPropertyValue("formatterType", new ExString(sf.toString()));
	}

	@Override
	public SpreadsheetUtils.SpreadsheetFormat getFormat() {
		ExString xmlFormatType = (ExString) getComponent().getPropertyValue("formatterType");
		// With no stored format the writer reports AUTO.
		if (xmlFormatType!=null) {
			return SpreadsheetUtils.SpreadsheetFormat.valueOf(xmlFormatType.getValue());
		} else {
			return SpreadsheetUtils.SpreadsheetFormat.AUTO;
		}
	}
	
	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToFlatWriter(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		// Cached after the first non-null lookup, so later changes in the graph are not picked up.
		if (writerComponent == null) {
			writerComponent = searchWriterComponent();
		}
		return writerComponent;
	}
}
