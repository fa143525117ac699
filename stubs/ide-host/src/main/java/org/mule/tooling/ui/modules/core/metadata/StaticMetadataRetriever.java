// Stand-in for org.mule.tooling.ui.modules.core.metadata.StaticMetadataRetriever (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class StaticMetadataRetriever {
  public static org.mule.common.metadata.MetaData getStaticTypeInformation(java.lang.String p0, org.mule.tooling.core.model.IMuleProject p1) { return null; }
}
