// Stand-in for org.mule.common.metadata.PojoMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface PojoMetaDataModel extends org.mule.common.metadata.MetaDataModel {
  default java.lang.String getClassName() { return null; }
  default java.lang.String getImplementationClass() { return null; }
}
