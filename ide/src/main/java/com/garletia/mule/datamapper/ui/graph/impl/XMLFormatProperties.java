/*
 * Shared base for the XML reader and writer configurations. Subclasses supply the component
 * through getComponent, and the schema location and root element name are stored on it as string
 * properties. getDataSourceDefinition chooses between DataSense metadata supplied by the subclass
 * and a schema-based definition built from the stored schema paths resolved against the project.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;

import org.eclipse.core.resources.IProject;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * Xml reader and writer job base configuration
 */
public abstract class XMLFormatProperties extends MappingFormatProperties implements IXMLFormatProperties {

    /**
     * Component property holding the root global element name that the schema-based definition is
     * built with.
     */
    private static final String ROOT_GLOBAL_ELEMENT_NAME = "__rootGlobalElementName";
    /**
     * Several schema paths can share one property, separated by this string.
     */
    public static final String MULTI_FILE_PATH_SEPARATOR = ",";
    private IProject project;
    private IDataSenseService service;

    public XMLFormatProperties(ETLGraph component, IDataSenseService service, IProject project) {
        super(component);
        this.service = service;
        this.project = project;
    }

    public IProject getProject() {
        return project;
    }

    public IDataSenseService getService() {
        return service;
    }

    @Override
    public void setXmlSchema(String xmlSchema) {
        getComponent().setPropertyValue("xmlSchemaURL", new ExString(xmlSchema));
    }

    @Override
    public String getXmlSchema() {
        Object propertyValue = getComponent().getPropertyValue("xmlSchemaURL");
        return propertyValue != null ? propertyValue.toString() : null;
    }

    @Override
    public IMappingFormat getMappingFormat() {
        return MappingFormat.XML;
    }

    protected abstract IMetadataDataSourceDefinition getDataSenseMetadata();

    @Override
    public void setGlobalElementName(String globalElementName) {
        getComponent().setPropertyValue(ROOT_GLOBAL_ELEMENT_NAME, new ExString(globalElementName));
    }

    @Override
    public String getGlobalElementName() {
        Object propertyValue = getComponent().getPropertyValue(ROOT_GLOBAL_ELEMENT_NAME);
        return propertyValue == null ? null : propertyValue.toString();
    }

    @Override
    public IMetadataDataSourceDefinition getDataSourceDefinition() {
        // With DataSense on, the subclass supplies the definition. Otherwise both a root element
        // name and at least one schema path are required, or the result is null.
        if (isDataSense()) {
            return getDataSenseMetadata();
        } else {
            String[] absolutePaths = getAbsoluteSchemaPath();
            boolean validConfig = !(getGlobalElementName() == null || absolutePaths == null || absolutePaths.length == 0);
            return validConfig ? new XmlBasedMetadataDataSourceDefinition(absolutePaths, getGlobalElementName()) : null;
        }
    }

    public String[] getAbsoluteSchemaPath() {
        String xmlSchema = getXmlSchema();
        // A null or empty schema property gives null, which getDataSourceDefinition treats as
        // having no schema.
        if (StringUtils.isEmpty(xmlSchema)) {
            return null;
        }
        // Each piece is resolved against the project with FilePathUtils, so "a.xsd,b.xsd" gives
        // two absolute paths in the same order. Pieces are not trimmed, so a space after a comma
        // stays part of the next path.
        String[] schemas = xmlSchema.split(MULTI_FILE_PATH_SEPARATOR);
        String[] absolutePaths = new String[schemas.length];
        int pathIndex = 0;
        for (String relativePath : schemas) {
            absolutePaths[pathIndex] = FilePathUtils.toAbsolutePath(relativePath, project);
            pathIndex++;
        }
        return absolutePaths;
    }

}
