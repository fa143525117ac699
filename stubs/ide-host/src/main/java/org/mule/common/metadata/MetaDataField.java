// Stand-in for org.mule.common.metadata.MetaDataField (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataField {
  public org.mule.common.metadata.MetaDataModel getMetaDataModel() { return null; }
  public java.lang.String getName() { return null; }
}
