// Stand-in for org.mule.common.metadata.ParameterizedMapMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface ParameterizedMapMetaDataModel extends org.mule.common.metadata.MetaDataModel {
  default org.mule.common.metadata.MetaDataModel getKeyMetaDataModel() { return null; }
  default org.mule.common.metadata.MetaDataModel getValueMetaDataModel() { return null; }
}
