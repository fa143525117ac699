// generated
// Stand-in for org.mule.common.metadata.SimpleMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class SimpleMetaDataModel {
  public org.mule.common.metadata.datatype.DataType getDataType() { return null; }
  public java.lang.String getImplementationClass() { return null; }
}
