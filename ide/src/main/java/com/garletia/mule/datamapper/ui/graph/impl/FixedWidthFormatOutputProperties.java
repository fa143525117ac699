/*
 * Exposes the fixed-width writer component's settings, such as whether field names are printed as
 * a header. The writer is found by searchWriterComponent on first use and cached, and its metadata
 * is read from the connector on its first input port. Adding a mapping first registers it through
 * addMappingToFlatWriter. Then, if the mapped output holds an internal "__id" field, it marks that
 * field's name for exclusion from the written data.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.core.resources.IProject;

public class FixedWidthFormatOutputProperties extends FixedWidthFormatProperties implements IFixedWidthFormatOutputProperties {

    /**
     * These are the property keys on the writer component. PRINT_HEADERS_PROP holds an ExBoolean,
     * and EXCLUDE_FIELDS holds a field name.
     */
    public static final String PRINT_HEADERS_PROP = "outputFieldNames";
    public static final String EXCLUDE_FIELDS = "excludeFields";

    /**
     * The writer component.
     */
    private ETLComponent writerComponent;

    private FixedWidthFormatOutputProperties(ETLGraph graph, IProject project) {
        super(graph, project);
    }

    public static FixedWidthFormatOutputProperties fromComponent(ETLGraph graph, IProject project) {
        return new FixedWidthFormatOutputProperties(graph, project);
    }

   
    @Override
    public GraphMetadata getMetadata() {
      Connector connector = ((Port) getComponent().getInputPorts().get(0)).getConnector();
      return connector.getMetadata();
    }

    @Override
    public boolean isPrintHeaders() {
        ExBoolean propertyValue = (ExBoolean) getComponent().getPropertyValue(PRINT_HEADERS_PROP);
        // An unset header flag reads as false.
        return propertyValue == null ? false : propertyValue.getValue().booleanValue();
    }

    @Override
    public void setPrintHeaders(boolean printHeaders) {
        getComponent().setPropertyValue(PRINT_HEADERS_PROP, new ExBoolean(printHeaders));
    }

    @Override
    public void addMapping(IMetadataAssociation mapping) {
        addMappingToFlatWriter(mapping);
        
        GraphMetadata output = mapping.getOutput();
        // Only one name is written to excludeFields, replacing any earlier value. When no __id
        // field is found, the property is left as it was.
        FieldMetadata internalField = TreeMetadataUtils.getInternalField(output, "__id");
        if (internalField != null){
            getComponent().setPropertyValue(EXCLUDE_FIELDS, internalField.getName());
        }
    }

    @Override
    protected ETLComponent getComponent() {

        // This is the same lazy lookup as on the reader side: a null result is not cached, so the
        // search repeats on the next call.
        if (writerComponent == null) {
            writerComponent = searchWriterComponent();
        }
        return writerComponent;
    }

}
