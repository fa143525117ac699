// Stand-in for org.mule.common.metadata.DefaultUnknownMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefaultUnknownMetaDataModel implements org.mule.common.metadata.MetaDataModel {
  public org.mule.common.metadata.datatype.DataType getDataType() { return org.mule.common.metadata.datatype.DataType.UNKNOWN; }
}
