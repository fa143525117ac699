/*
 * Holds the properties shared by the fixed-width reader and writer wrappers: quoting options and
 * the sample file that defines the data. Subclasses supply getComponent and getMetadata, and the
 * property accessors here read or write named properties on whichever component the subclass
 * returns. The project given at construction is used only to build the file-based data source
 * definition.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import org.eclipse.core.resources.IProject;

public abstract class FixedWidthFormatProperties extends MappingFormatProperties implements IFixedWidthFormatProperties {
  
  /**
   * Read only in getDataSourceDefinition, where it is handed to the SAMPLE file definition.
   */
  private IProject project;

  public FixedWidthFormatProperties(ETLGraph graph, IProject project) {
    super(graph);
    this.project = project;
  }

  public abstract GraphMetadata getMetadata();

  @Override
  public MappingFormat getMappingFormat() {
    return MappingFormat.FIXED_WIDTH;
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
    // An unset quote character reads as null instead of an empty string.
    return quoteCharacter != null ? quoteCharacter.getValue() : null;
  }

  @Override
  public boolean isQuoteString() {
    ExBoolean propertyValue = (ExBoolean) getComponent().getPropertyValue("quotedStrings");
    // An unset quotedStrings flag reads as false.
    return propertyValue != null ? propertyValue.getValue().booleanValue() : false;
  }

  @Override
  public IMetadataDataSourceDefinition getDataSourceDefinition() {
    // A null or empty sample path yields no definition, and any other path is wrapped as a SAMPLE
    // file definition. The property is read twice, once for the check and once for the wrap.
    return StringUtils.isEmpty(getFileDataSource()) ? null
        : new FileBasedMetadataDataSourceDefinition(getFileDataSource(),
            FileBasedMetadataDataSourceDefinition.FileType.SAMPLE, project);
  }

  @Override
  public String getFileDataSource() {
    Object propertyValue = getComponent().getPropertyValue("__dataSourceDefinition");
    // The raw property value is converted with toString rather than cast, and an unset property
    // gives null.
    return propertyValue == null ? null : propertyValue.toString();
  }

  @Override
  public void setFileDataSource(String filePath) {
    getComponent().setPropertyValue("__dataSourceDefinition", new ExString(filePath));
  }

}
