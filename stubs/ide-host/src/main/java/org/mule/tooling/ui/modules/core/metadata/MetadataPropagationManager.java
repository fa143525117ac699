// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetadataPropagationManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetadataPropagationManager {
  public org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData getExpectedOutputMetadata(java.lang.Object p0, org.mule.tooling.core.model.IMuleProject p1) { return null; }
  public org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData getIncomingMetadata(java.lang.Object p0, org.mule.tooling.core.model.IMuleProject p1) { return null; }
}
