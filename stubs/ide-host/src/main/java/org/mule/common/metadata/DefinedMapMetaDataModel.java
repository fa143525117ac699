// generated
// Stand-in for org.mule.common.metadata.DefinedMapMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefinedMapMetaDataModel {
  public org.mule.common.metadata.datatype.DataType getDataType() { return null; }
  public java.util.Set<java.lang.String> getKeys() { return null; }
  public org.mule.common.metadata.MetaDataModel getValueMetaDataModel(java.lang.String p0) { return null; }
}
