// Stand-in for org.mule.common.metadata.MetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface MetaDataModel {
  default org.mule.common.metadata.datatype.DataType getDataType() { return null; }
  default java.lang.String getImplementationClass() { return null; }
}
