/*
 * Reports a format's capabilities as boolean flags, such as tree format, root collections, field
 * formatting, create-from-opposite and metadata editing, plus the list of field types it supports.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.List;

public interface IMappingFormatSupports {

  public List<IMetadataType> getSupportedFieldTypes();

  public boolean supportTreeFormat();

  public boolean supportElementMappingCondition();

  public boolean supportRootCollections();

  public boolean supportFieldFormating();

  public boolean supportCreateFromOpposite();

  public boolean supportEditMetadata();

  public boolean supportOutputPropertiesEditor();

}
