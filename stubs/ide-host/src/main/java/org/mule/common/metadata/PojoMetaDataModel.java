// generated
// Stand-in for org.mule.common.metadata.PojoMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class PojoMetaDataModel {
  public java.lang.String getClassName() { return null; }
  public java.lang.String getImplementationClass() { return null; }
}
