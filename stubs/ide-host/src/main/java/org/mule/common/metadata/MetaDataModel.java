// generated
// Stand-in for org.mule.common.metadata.MetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataModel extends org.mule.common.metadata.DefinedMapMetaDataModel {
  public org.mule.common.metadata.datatype.DataType getDataType() { return null; }
  public java.lang.String getImplementationClass() { return null; }
}
