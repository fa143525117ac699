/*
 * A named, typed rule located by an XPath string, which asField presents as a FieldMetadata.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;

public interface IMetadataRule {

  public String getXPath();

  public void setXPath(String path);

  public String getName();

  public void setName(String name);

  public IMetadataType getType();

  public void setType(IMetadataType type);

  public FieldMetadata asField();

}
