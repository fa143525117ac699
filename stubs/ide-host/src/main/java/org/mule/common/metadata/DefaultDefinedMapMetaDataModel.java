// Stand-in for org.mule.common.metadata.DefaultDefinedMapMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefaultDefinedMapMetaDataModel implements org.mule.common.metadata.DefinedMapMetaDataModel {
  public org.mule.common.metadata.MetaDataModel getKeyMetaDataModel() { return null; }
  public org.mule.common.metadata.MetaDataModel getValueMetaDataModel(java.lang.Object p0) { return null; }
}
