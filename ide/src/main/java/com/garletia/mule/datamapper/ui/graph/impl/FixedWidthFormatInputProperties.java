/*
 * Exposes the settings of the fixed-width reader component in an ETL graph as typed getters and
 * setters, each stored as a named property on that component. The component is found through
 * getComponent on first use and then cached in readerComponent, and every accessor here reaches it
 * that way. Writes wrap values in ExString, ExBoolean or ExInteger, and reads unwrap them with
 * defaults, so unset properties read as 0, false or STRICT. Mappings are passed on to
 * addMappingToFlatReader.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.core.resources.IProject;

public class FixedWidthFormatInputProperties extends FixedWidthFormatProperties implements IFixedWidthFormatInputProperties {

    /**
     * The reader component.
     */
    private ETLComponent readerComponent;

    private FixedWidthFormatInputProperties(ETLGraph graph, IProject project) {
        super(graph, project);
    }

    public static FixedWidthFormatInputProperties fromGraph(ETLGraph graph,IProject project) {
        return new FixedWidthFormatInputProperties(graph, project);
    }

    @Override
    public int getRowsToIgnore() {
      final Object propertyValue = getComponent().getPropertyValue("skipRows");
      // skipRows is stored as text. Null or an empty string reads as 0, and any other text is
      // parsed, so a non-numeric value throws NumberFormatException. For example, "3" gives 3.
      return propertyValue != null && !String.valueOf(propertyValue).isEmpty() ? Integer.parseInt(String.valueOf(propertyValue)) : 0;
    }

    @Override
    public GraphMetadata getMetadata() {
      // Metadata comes from the connector on the reader's first output port, so the reader must
      // have at least one output port with an attached connector.
      Connector connector = ((Port) getComponent().getOutputPorts().get(0)).getConnector();
      return connector.getMetadata();
    }
    
    @Override
    public void setRowsToIgnore(int rowsToIgnore) {
      // The value is written as a string for getRowsToIgnore to parse back, and 0 is written as
      // "0" rather than cleared.
      getComponent().setPropertyValue("skipRows", new ExString(String.valueOf(rowsToIgnore)));
    }

    @Override
    public void addMapping(IMetadataAssociation mapping) {
        addMappingToFlatReader(mapping);
    }

    @Override
    protected ETLComponent getComponent() {

        // The search runs only while nothing is cached, and a null result is not kept, so the next
        // call searches again.
        if (readerComponent == null) {
            readerComponent = searchReaderComponent();
        }
        return readerComponent;
    }

	@Override
	public void setTrim(Boolean trimString) {
		getComponent().setPropertyValue("trim", new ExBoolean(trimString));
	}

	@Override
	public Boolean isTrim() {
		// The cast assumes "trim" holds an ExBoolean; an unset flag reads as false.
		final ExBoolean trimValue = (ExBoolean) getComponent().getPropertyValue("trim");
		return trimValue != null ? trimValue.getValue() : Boolean.FALSE;
	}

	@Override
	public void setErrorPolicy(ErrorPolicy policy) {
		getComponent().setPropertyValue("dataPolicy", new ExString(policy.getValue()));
	}

	@Override
	public ErrorPolicy getErrorPolicy() {
	  ExString errorPolicyValue = (ExString) getComponent().getPropertyValue("dataPolicy");
	  // A missing, null or blank dataPolicy falls back to STRICT. Otherwise the stored text is
	  // upper-cased and passed to valueOf, so a lowercase name resolves to its capitalised
	  // constant and an unknown name throws IllegalArgumentException.
	  if (errorPolicyValue == null || errorPolicyValue.getValue() == null || errorPolicyValue.getValue().trim().equals("")){
	    return ErrorPolicy.STRICT;
	  }
	  return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());

	}

	@Override
	public void setMaxErrorCount(int max) {
      // Zero means no limit. The property is cleared with null instead of storing 0, and
      // getMaxErrorCount reads it back as 0.
      if (max != 0) {
        getComponent().setPropertyValue("maxErrorCount", new ExInteger(max));
        } else {
          getComponent().setPropertyValue("maxErrorCount", null);
        }
	}

	@Override
	public int getMaxErrorCount() {
	  if (getComponent().isPropertySet("maxErrorCount")){
	     // The cast assumes the stored value is the ExInteger that setMaxErrorCount writes.
	     return ((ExInteger)getComponent().getPropertyValue("maxErrorCount")).getValue();
	  }else{
        return 0;
	  }
	}
}
