// Stand-in for org.mule.common.metadata.DefinedMapMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface DefinedMapMetaDataModel extends org.mule.common.metadata.MetaDataModel {
  default org.mule.common.metadata.datatype.DataType getDataType() { return null; }
  default java.util.Set<java.lang.String> getKeys() { return null; }
  default org.mule.common.metadata.MetaDataModel getValueMetaDataModel(java.lang.String p0) { return null; }
}
