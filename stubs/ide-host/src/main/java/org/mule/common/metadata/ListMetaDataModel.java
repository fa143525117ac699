// Stand-in for org.mule.common.metadata.ListMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface ListMetaDataModel extends org.mule.common.metadata.MetaDataModel {
  default org.mule.common.metadata.MetaDataModel getElementModel() { return null; }
}
