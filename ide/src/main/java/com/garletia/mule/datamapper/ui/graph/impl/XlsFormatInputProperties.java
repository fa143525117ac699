/*
 * Keeps spreadsheet-reader settings as property values on the graph's reader component, which is
 * looked up on first use and then cached. buildTreeMappingDefinition runs the inherited step
 * first. It then builds a spreadsheet mapping from the input side of the first association and
 * stores the serialized XML in the "mapping" property. The error policy, maximum error count and
 * sheet accessors read and write "dataPolicy", "maxErrorCount" and "sheet". Blank or zero values
 * clear the property, and the getters turn an unset property back into a default.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IXlsInputProperties;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public class XlsFormatInputProperties extends XlsFormatProperties implements IXlsInputProperties {

	/**
	 * Null until getComponent first runs; every accessor goes through getComponent rather than
	 * this field.
	 */
	private ETLComponent readerComponent;

	public XlsFormatInputProperties(ETLGraph graph, IProject project) {
		super(graph, project);
	}

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		// Only the first association is used; an empty list leaves the "mapping" property as it
		// was.
		if (!mappings.isEmpty()) {
			SpreadsheetMapping mapping = createMapping(mappings.get(0), true);
			if (mapping!=null) {
		    	getComponent().setPropertyValue("mapping", serializeMapping(mapping));
		    }
		}
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToFlatReader(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		// The lookup repeats on later calls only while it keeps returning null.
		if (readerComponent == null) {
			readerComponent = searchReaderComponent();
		}
		return readerComponent;
	}

	@Override
	public void setErrorPolicy(ErrorPolicy policy) {
	    getComponent().setPropertyValue("dataPolicy",  new ExString(policy.getValue()));
	}

	@Override
	public ErrorPolicy getErrorPolicy() {
	    ExString errorPolicyValue = (ExString) getComponent().getPropertyValue("dataPolicy");
	    if (errorPolicyValue != null && errorPolicyValue.getValue() != null && !errorPolicyValue.getValue().trim().equals("")) {
	        // The stored text is upper-cased before the enum lookup. Text that names no constant
	        // makes valueOf throw IllegalArgumentException.
	        return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());
	    } else {
	        // A missing, null or whitespace-only value falls back to STRICT.
	        return ErrorPolicy.STRICT;
	    }
	}
	
	@Override
    public void setMaxErrorCount(int max) {
        // Zero unsets the property, so getMaxErrorCount reads 0 whether the property was cleared
        // or never set.
        if (max != 0) {
            getComponent().setPropertyValue("maxErrorCount", new ExInteger(max));
        } else {
            getComponent().setPropertyValue("maxErrorCount", null);
        }
    }

    @Override
    public int getMaxErrorCount() {
        if (getComponent().isPropertySet("maxErrorCount")) {
            return ((ExInteger)getComponent().getPropertyValue("maxErrorCount")).getValue();
        } else {
            return 0;
        }
    }
    
    @Override
    public void setSheet(String sheetNames) {
        // Null or whitespace-only names unset the property instead of storing blank text.
        if (sheetNames != null  && !sheetNames.trim().equals("")) {
            getComponent().setPropertyValue("sheet", new ExString(sheetNames));
        } else {
            getComponent().setPropertyValue("sheet", null);
        }
    }
    
    @Override
    public String getSheet() {
        ExString sheetNames = (ExString) getComponent().getPropertyValue("sheet");
        if (sheetNames != null && sheetNames.getValue() != null) {
            return sheetNames.getValue();
        }
        // An unset property yields an empty string, never null.
        return "";
    }
}
