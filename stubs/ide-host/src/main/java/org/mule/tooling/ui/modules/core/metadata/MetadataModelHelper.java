// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetadataModelHelper (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetadataModelHelper {
  public static java.lang.String getJavaClassName(org.mule.common.metadata.MetaDataModel p0) { return null; }
  public java.lang.String getLabel(java.lang.Object p0) { return null; }
  public static java.lang.String getLabel(org.mule.common.metadata.MetaDataModel p0) { return null; }
}
