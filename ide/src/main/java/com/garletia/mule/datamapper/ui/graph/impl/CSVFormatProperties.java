/*
 * Keeps the CSV settings of one mapping endpoint inside the ETL graph rather than in fields of its
 * own. The field delimiter lives on the root field of the record metadata that a subclass supplies
 * through getMetadata. Quoting and the sample file path live as properties of the component
 * returned by getComponent. Each getter reads the stored property back and maps a missing value to
 * a default, so a component that was never configured can still be queried.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.core.resources.IProject;

public abstract class CSVFormatProperties extends MappingFormatProperties implements ICSVFormatProperties {

    public static final String DELIMITER_POLICY_PROP = "delimiterPolicy";
    /**
     * Project against which the sample file path is resolved when getDataSourceDefinition builds
     * its definition.
     */
    private IProject project;

    public CSVFormatProperties(ETLGraph graph, IProject project) {
        super(graph);
        this.project = project;
    }

    @Override
    public IDelimiterPolicy[] getAvailableDelimiterPolicies() {
        return DelimiterPolicy.getDelimiterPolicies();
    }

    @Override
    public void setDelimiterPolicy(IDelimiterPolicy delimiterPolicy) {
        // Only the delimiter string of the policy is stored, so getDelimiterPolicy later rebuilds
        // an equivalent policy from that string rather than returning this instance.
        FieldMetadata topLevelField = TreeMetadataUtils.getRootField(getMetadata());
        topLevelField.setPropertyValue("fieldDelimiter", new ExString(delimiterPolicy.getFieldDelimiter()));
    }

    /**
     * Supplies the record metadata whose root field holds the delimiter; both delimiter methods
     * read and write through it.
     */
    public abstract GraphMetadata getMetadata();

    @Override
    public IDelimiterPolicy getDelimiterPolicy() {
        FieldMetadata topLevelField = TreeMetadataUtils.getRootField(getMetadata());
        Object propertyValue = topLevelField.getPropertyValue("fieldDelimiter");
        // With no stored delimiter the comma policy is returned, so a fresh format reads as comma
        // separated.
        return (propertyValue != null) ? DelimiterPolicy.createDelimiterPolicy(propertyValue.toString()) : DelimiterPolicy.getDelimiterFromPolicy(",");
    }

    @Override
    public MappingFormat getMappingFormat() {
        return MappingFormat.CSV;
    }

    @Override
    public void setQuoteString(boolean quoteString) {
        getComponent().setPropertyValue("quotedStrings", new ExBoolean(quoteString));
    }

    @Override
    public void setQuoteCharacter(String quoteChar) {
        getComponent().setPropertyValue("quoteCharacter", new ExString(quoteChar));
    }

    @Override
    public String getQuoteCharacter() {
        ExString quoteCharacter = (ExString) getComponent().getPropertyValue("quoteCharacter");
        return (quoteCharacter != null) ? quoteCharacter.getValue() : null;
    }

    @Override
    public boolean isQuoteString() {
        ExBoolean propertyValue = (ExBoolean) getComponent().getPropertyValue("quotedStrings");
        // A component without the property reports false.
        return (propertyValue != null) ? propertyValue.getValue() : false;
    }

    @Override
    public IMetadataDataSourceDefinition getDataSourceDefinition() {
        // No definition is returned when the stored path is empty by StringUtils.isEmpty;
        // otherwise the path is wrapped as a sample file of the project.
        return StringUtils.isEmpty(getFileDataSource()) ? null : new FileBasedMetadataDataSourceDefinition(getFileDataSource(),
                FileBasedMetadataDataSourceDefinition.FileType.SAMPLE, project);
    }

    @Override
    public String getFileDataSource() {
        Object propertyValue = getComponent().getPropertyValue("__dataSourceDefinition");
        return (propertyValue == null) ? null : propertyValue.toString();
    }

    @Override
    public void setFileDataSource(String filePath) {
        getComponent().setPropertyValue("__dataSourceDefinition", new ExString(filePath));
    }
}
