/*
 * Reads and writes CSV reader settings such as skipped rows, quoting, trimming and error handling,
 * all stored as properties of the graph's reader component. That component is located on first
 * access and then cached. The constructor is private, so instances come only from fromGraph. Field
 * metadata is taken from the connector on the reader's first output port.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.core.resources.IProject;

/**
 * Wraps a flow component who is a TordaRel reader for a CSV format
 * {@link ICSVFormatInputProperties}
 * 
 */
public class CSVFormatInputProperties extends CSVFormatProperties implements ICSVFormatInputProperties {

	/**
	 * Null until the first getComponent call fills it.
	 */
	private ETLComponent readerComponent;


	private CSVFormatInputProperties(ETLGraph graph, IProject project) {
		super(graph, project);
	}


	public static CSVFormatInputProperties fromGraph(ETLGraph graph, IProject project) {
		return new CSVFormatInputProperties(graph, project);
	}


	public int getRowsToIgnore() {
		Object propertyValue = getComponent().getPropertyValue("skipRows");
		// A missing or empty skipRows value reads as 0; any other text must parse as an integer,
		// so "3" gives 3.
		return propertyValue == null || String.valueOf(propertyValue).isEmpty() ? 0 : Integer.parseInt(String.valueOf(propertyValue));
	}

	public GraphMetadata getMetadata() {		
		// Requires the reader to have at least one output port with a connector; the metadata of
		// that first connector describes the parsed records.
		return ((Port) getComponent().getOutputPorts().get(0)).getConnector().getMetadata();
	}


	public void setRowsToIgnore(int rowsToIgnore) {
		// The count is stored as text, which getRowsToIgnore parses back into an int.
		getComponent().setPropertyValue("skipRows", new ExString(String.valueOf(rowsToIgnore)));
	}


	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToFlatReader(mapping);
	}


	@Override
	protected ETLComponent getComponent() {
		if (readerComponent == null) {
			// The reader is searched for once and reused by every property getter and setter.
			readerComponent = searchReaderComponent();
		}
		return readerComponent;
	}


	@Override
	public void setTrim(Boolean trimString) {
		getComponent().setPropertyValue("trim", new ExBoolean(trimString));
	}


	@Override
	public void setQuoteCharacter(String quoteCharacter) {
		getComponent().setPropertyValue("quoteCharacter", new ExString(quoteCharacter));
	}


	@Override
	public String getQuoteCharacter() {
		ExString quoteCharacter = (ExString) getComponent().getPropertyValue("quoteCharacter");
		return quoteCharacter.getValue();
	}


	@Override
	public Boolean isTrim() {
		ExBoolean trimValue = (ExBoolean) getComponent().getPropertyValue("trim");
		// An unset trim property reads as false.
		return trimValue != null ? trimValue.getValue() : Boolean.FALSE;
	}


	@Override
	public void setErrorPolicy(ErrorPolicy policy) {
		getComponent().setPropertyValue("dataPolicy", new ExString(policy.getValue()));
	}


	@Override
	public ErrorPolicy getErrorPolicy() {
		ExString errorPolicyValue = (ExString) getComponent().getPropertyValue("dataPolicy");
		// A missing, null or blank value means STRICT; other text is upper-cased to match an enum
		// constant name.
		if (errorPolicyValue == null || errorPolicyValue.getValue() == null || errorPolicyValue.getValue().trim().equals(""))
			return ErrorPolicy.STRICT;
		return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());
	}


	@Override
	public void setMaxErrorCount(int max) {
		// Zero clears the property; getMaxErrorCount then reads the unset property as 0.
		if (max != 0) {
			getComponent().setPropertyValue("maxErrorCount", new ExInteger(max));
		} else {
			getComponent().setPropertyValue("maxErrorCount", null);
		}
	}


	@Override
	public int getMaxErrorCount() {
		if (getComponent().isPropertySet("maxErrorCount"))
			return ((ExInteger) getComponent().getPropertyValue("maxErrorCount")).getValue();
		else
			return 0;
	}
}
